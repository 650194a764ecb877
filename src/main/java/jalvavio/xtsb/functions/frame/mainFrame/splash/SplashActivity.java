/*
 * Shows a splash screen with a percentage counter and closes itself once startup work, a version
 * check and the location permission step have reported in. Three local broadcasts and a
 * SimpleStore flag raise the shared target gross under the activity's lock. A background thread
 * ticks every 10 ms, moves the shown progress one point toward gross and posts the text to the UI
 * thread. When progress is 100, at least 3 seconds have passed since onCreate, and both
 * isPermission and isVersionUpdated are set, it posts finish() to the UI thread. onDestroy stops
 * the loop and unregisters the receivers.
 */
package jalvavio.xtsb.functions.frame.mainFrame.splash;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.adaptive.VirtualKBAdaptive;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version.VersionControl;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.mainFrame.splash.base.LoadingBaseActivity;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;
import jalvavio.xtsb.functions.frame.util.location.LocationManager;

public class SplashActivity extends LoadingBaseActivity {
    /**
     * Request code passed to requestPermissions and matched again in onActivityResult.
     */
    public static int PERMISSION_REQ = 2;//权限请求
    /**
     * Time onCreate ran; the worker thread keeps the splash open for at least 3000 ms after it.
     */
    private long firstTime;
    private String TAG = "[from:SplashActivity]";
    private RelativeLayout mProgressRel;//进度表
    private TextView progressTv;//展示数据
    private List<String> mRequestPermission = new ArrayList<>();//请求集合
    /**
     * Target percentage built from +40 per preload flag, +40 per finish broadcast and the per-step
     * process shares, capped at 100; each write after initialization happens under the activity's
     * monitor.
     */
    private volatile int gross = 0;//总共的百分比
    /**
     * Shown percentage, written only by the worker thread, which raises it one point per tick
     * until it meets gross, so it never goes past 100.
     */
    private int progress = 0;//最终进度表
    //显示完成广播
    BroadcastReceiver mBRFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locked like the worker thread's add, so neither loses the other's step.
            synchronized (SplashActivity.this) {
                gross += 40;
                gross = gross <= 100 ? gross : 100;
            }
            Log.e("---进度：", gross + "");
        }
    };
    private boolean isVersionUpdated = false;
    //进度条广播
    BroadcastReceiver mBRProcess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int totle = intent.getIntExtra("totle", 0);
            int process = intent.getIntExtra("process", 0);
            synchronized (SplashActivity.this) {
                // Each step adds 1.1/totle of 60 points, truncated; the 1.1 factor offsets the
                // truncation, e.g. totle 20 gives (int)3.3 = 3 per step and 60 over 20 steps,
                // while totle 2 gives 33 per step.
                gross += (int) (1.1F / totle * 60.0F);
                Log.e("加载中》。。。", gross + "  --   " + process + " / " + totle);
                gross = gross <= 100 ? gross : 100;
            }
        }
    };
    BroadcastReceiver mBRVersion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One of the two flags the worker thread waits on before it closes the splash.
            isVersionUpdated = true;
            Log.e("版本更更是你", isVersionUpdated + "");
        }
    };
    /**
     * Volatile because the worker thread reads it while the UI thread clears it.
     */
    private volatile boolean isCircle = true;
    private boolean isPermission = false;
    private String[] mPermission = new String[]
            {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBRProcess, new IntentFilter("process"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBRFinished, new IntentFilter("splash_finish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBRVersion, new IntentFilter("versionUpdateSuccess"));
        VersionControl.getInstance().checkVersion(this);
        Preload.startup(this);
        setContentView(R.layout.activity_splash);
        mProgressRel = (RelativeLayout) findViewById(R.id.progress_rel);
        progressTv = (TextView) findViewById(R.id.progress_tv);
        firstTime = System.currentTimeMillis();
        isPermission = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends once isCircle is cleared on the UI thread after finish() or in onDestroy().
                while (isCircle) {
                    //预加载完成，加40%

                    if (SimpleStore.getData("preload_finished").equals("1")) {
                        synchronized (SplashActivity.this) {
                            gross += 40;
                            gross = gross <= 100 ? gross : 100;
                        }
                        // Resetting the flag straight away means each time it is set to "1" adds
                        // 40 only once.
                        SimpleStore.putData("preload_finished", "0");
                        Log.e("预加载完毕", SimpleStore.getData("preload_finished"));
                    }
                    // One point per 10 ms tick, so the counter needs at least a second to go from
                    // 0 to 100, even if gross jumps at once.
                    if (progress < gross)
                        progress++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressTv.setText(progress + "%");
                        }
                    });
                    if (progress == 100) {
                        // Holds at 100% until 3 s have passed since onCreate; continue skips the
                        // exit check below.
                        if (System.currentTimeMillis() - firstTime < 3000) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Both flags are set by callbacks; until both arrive, the loop keeps
                        // spinning at 100%.
                        if (isPermission && isVersionUpdated) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Several ticks can post this runnable before it runs;
                                    // checking isCircle lets only the first one call finish().
                                    if (isCircle) {
                                        Log.e("第一闪屏也关闭", "关闭啦啦" + (System.currentTimeMillis() - firstTime));
                                        finish();
                                        isCircle = false;
                                    }
                                }
                            });

                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        VirtualKBAdaptive.assistActivity(this, findViewById(android.R.id.content));
        // The callback marks the permission step done for the worker thread's exit check.
        LocationManager.startLocationService(this, new LocationManager.permissionCB() {
            @Override
            public void complete() {
                isPermission = true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result for PERMISSION_REQ is handled, and only by logging.
        if (requestCode == PERMISSION_REQ) {
            if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "onActivityResult: ");
            }
        }
    }

    /**
     * 申请存储权限
     */
    private void ManifestPermission() {
        // On API 23+, permissions in mPermission that are not granted are collected and requested
        // with PERMISSION_REQ, and the method returns; on older versions, or with none missing, it
        // goes on to startActiviy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //如果版本是6.0以上进行请求
            for (String p : mPermission)
                if (checkPermission(p, android.os.Process.myPid(), android.os.Process.myUid()) !=
                        PackageManager.PERMISSION_GRANTED) {
                    mRequestPermission.add(p);
                }
            if (!mRequestPermission.isEmpty()) {
                requestPermissions(mRequestPermission.toArray(new String[mRequestPermission.size()]), PERMISSION_REQ);
                return;
            }
        }
        startActiviy();
    }

    //开始
    public void startActiviy() {
        //没有需要请求的权限
        if (mRequestPermission.isEmpty()) {
            final ProgressDialog mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("权限管理");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // When called on the UI thread, runOnUiThread runs the action at once, so the spinner
            // is cancelled straight after show().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.cancel();
                    Log.i(TAG, "startActivity: ");
                }
            });
        } else {
            ToastUtil.toast("请打开您的权限");
        }
    }

    public void goHomeActivity() {
        Intent intent = new Intent(this, MainActivity2.class);
        startActivity(intent);
        finish();
        // Called after startActivity and finish, this sets the slide animations for the switch to
        // MainActivity2.
        overridePendingTransition(R.anim.anim_slide_in, R.anim.anim_slide_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker loop so it no longer posts to this activity; the three unregister calls
        // match the registrations made in onCreate.
        isCircle = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRFinished);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRProcess);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRVersion);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user from leaving the splash early.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
