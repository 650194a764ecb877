/*
 * Gives activities a press-back-twice-to-exit rule: the first back press shows a toast and records
 * its time, and a second back press within two seconds closes the app through
 * ActivityManager.exit.
 */
package jalvavio.xtsb.functions.frame.home.main.base;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;

public class BaseActivity extends AppCompatActivity {
    private long firstTime = 0;


    // 捕获返回按键之  双击才真的退出程序  2秒之内均没有点击 则老老实实重新计数
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {  //退出程序
            long secondTime = System.currentTimeMillis();
            // Example: with firstTime 0, a press at 10000 ms gives 10000 > 2000, so the toast
            // shows and firstTime becomes 10000; a press at 11500 gives 1500, so the app exits.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return false;
            } else {
                ActivityManager.exit(); //退出程序
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
