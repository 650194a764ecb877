/*
 * Shows a festival splash from two local image files passed as the "top" and "bottom" intent
 * extras, then closes itself. When both paths are given and both files exist, Glide loads each one
 * into its image view and the screen closes three seconds later; otherwise it closes at once.
 * Every exit goes through finished(), which sends the local "splash_2_finish" broadcast before
 * finishing with a fade, so whatever listens for it can carry on.
 */
package jalvavio.xtsb.functions.frame.mainFrame.splash2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.File;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.adaptive.Adaptive;
import jalvavio.xtsb.functions.frame.mainFrame.splash.base.LoadingBaseActivity;

/**
 * 节日闪屏页
 */
public class Splash2Activity extends LoadingBaseActivity {
    private static final String TAG = "[from:Splash2Activity]";
    private AppCompatImageView iv_top, iv_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        iv_top = (AppCompatImageView) findViewById(R.id.iv_top);
        iv_bottom = (AppCompatImageView) findViewById(R.id.iv_bottom);
        String top = getIntent().getStringExtra("top");
        String bottom = getIntent().getStringExtra("bottom");
        Log.e(TAG, "Splash2Activity onCreate: ");
        Log.e(TAG, "top" + top);
        Log.e(TAG, "bottom" + bottom);
        Adaptive.darkStatusBar(this);
        // A missing or empty extra means there is nothing to show, so close at once; finished()
        // still sends the broadcast that listeners wait for.
        if (TextUtils.isEmpty(top) || TextUtils.isEmpty(bottom)) {
            finished();
        } else {
            loadImg(new File(top), new File(bottom));
        }
    }

    public void loadImg(File top, File bottom) {
        if (top != null && bottom != null && top.exists() && bottom.exists()) {
            try {
                Glide.with(this)
                        .load(top)
                        .into(iv_top);
                Glide.with(this)
                        .load(bottom)
                        .into(iv_bottom);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Sitting in finally, the 3000 ms close is scheduled even if a Glide call throws,
                // so the screen never stays open without a timer.
                finished(3000);
            }
        } else {
            finished();
        }

    }

    private void finished(int milli) {
        // new Handler() binds to the calling thread's Looper, which from onCreate is the main
        // thread, so finished() runs there after milli ms (3000 gives three seconds after the
        // image loads were requested).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finished();
            }
        }, milli);
    }

    private void finished() {
        // All exit paths end here: in-process receivers first learn the second splash is over,
        // then the activity closes with a fade instead of the default transition.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("splash_2_finish"));
        finish();
        // Activity切换使用淡入淡出动画
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
