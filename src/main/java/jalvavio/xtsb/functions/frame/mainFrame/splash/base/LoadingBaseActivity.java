/*
 * Base for loading screens that consumes the back key, so it neither closes the screen nor reaches
 * BaseActivity; other keys fall through.
 */
package jalvavio.xtsb.functions.frame.mainFrame.splash.base;

import android.view.KeyEvent;

import jalvavio.xtsb.functions.frame.home.main.base.BaseActivity;

public class LoadingBaseActivity extends BaseActivity {

    String TAG = LoadingBaseActivity.class.getSimpleName();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
