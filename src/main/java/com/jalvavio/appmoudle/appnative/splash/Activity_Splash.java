/*
 * Runs the splash screen: it shows a bundled image, fetches a list of image entries (showtime,
 * key, top and bottom image URLs), caches those images under
 * Config.ABSOLUTEPATH/PIXIU/<showtime>/<key>/, and checks storage permissions. The field isResume
 * is shared state, written by the network callbacks, JudgeFile and crSDFile. toMainActivity reads
 * it 2.5 s after a "splash_finish" local broadcast: true opens Main2Activity, false opens
 * Activity_Loading. A "progress" local broadcast advances a percentage label. Both receivers are
 * registered in onCreate and removed in onDestroy.
 */
package com.jalvavio.appmoudle.appnative.splash;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import jalvavio.xtsb.R;
import com.jalvavio.appmoudle.appnative.home.main.Main2Activity;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import com.jalvavio.appmoudle.appnative.push.RegistratPush;
import jalvavio.xtsb.functions.frame.bean.FestivalBean;
import jalvavio.xtsb.functions.frame.bean.UserInfoBean;
import jalvavio.xtsb.functions.frame.util.FileUtils;
import com.jalvavio.appmoudle.util.IsJsonStringUtil;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import com.jalvavio.appmoudle.util.SharedPreference;
import jalvavio.xtsb.functions.frame.util.TimeUtils;
import com.jalvavio.appmoudle.util.ToastUtil;
import jalvavio.xtsb.functions.custom.config.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class Activity_Splash extends AppCompatActivity{

    private String TAG = "Activity_Splash";
    ImageView imgSplash;
    RelativeLayout mProgressRel;
    private CompositeSubscription mSubscriptions;
    /**
     * Storage permissions not yet granted. startActiviy treats an empty list as all granted, and
     * onRequestPermissionsResult removes each permission the user grants.
     */
    private List<String> mRequestPermission = new ArrayList<>();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult
     * and onActivityResult.
     */
    public static int PERMISSION_REQ = 2;
    /**
     * Showtime of every entry in the last response; onNext only checks whether it contains "0".
     */
    List<String> times = new ArrayList<>();
    private String nowTime = null;
    private String EXCISION = "/";
    private String timeFolder = null;
    /**
     * Chooses the target of toMainActivity: true opens Main2Activity and false opens
     * Activity_Loading. Several callbacks write it, so the last write before the 2.5 s delay ends
     * decides.
     */
    private boolean isResume = false;
    private int isNumber = 0;
    /**
     * Counts PIXIU children whose name differs from today's. It is never reset, so the default
     * folder "0" is scanned only on the first such child in this activity's life.
     */
    private int Tag = 0;
    /**
     * Cache states matched by the switch in JudgeFile: 1 means only the default folder listed, 2
     * means the default folder and today's folder, 3 means no default folder.
     */
    private int defaultNumber = 1;
    private int defaultNumberAndisFestival = 2;
    private int isFestival = 3;
    private boolean defaultFileImg;
    private boolean isFestivalFileImg;
    /**
     * File counts of today's key folders that hold more than one file; only the list size is read.
     */
    List<Integer> fileNumber = new ArrayList<>();
    /**
     * File counts of the default folder's key folders that hold more than one file; only the list
     * size is read.
     */
    List<Integer> fileNumbers = new ArrayList<>();
    TextView progressTv;
    /**
     * Percentage step per "progress" broadcast, using integer division: 3 urls gives 33.
     * Config.urls must be non-empty, or this initializer throws ArithmeticException.
     */
    int rate= 100/Config.urls.length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mSubscriptions = new CompositeSubscription();

        imgSplash = (ImageView)findViewById(R.id.img_splash);
        mProgressRel = (RelativeLayout) findViewById(R.id.progress_rel);
        progressTv = (TextView)findViewById(R.id.progress_tv);

        // The image request, the countdown and the permission check all start here. Their results
        // meet later in isResume and the broadcasts.
        subscribe();
        cacheRandomImg();
        timeTask();
        ManifestPermission();
        SharedPreference.putData("isError", "true");
        SharedPreference. putData("isShow", "true");

        //向第三方推送平台注册
        RegistratPush.registratPushDevice();

        // Navigation happens only when a "splash_finish" local broadcast arrives. Both receivers
        // registered here are removed again in onDestroy.
        final IntentFilter intentFilter =new IntentFilter("splash_finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver,intentFilter);


        final IntentFilter progressFilter =new IntentFilter("progress");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mProgressBroadcastReceiver,progressFilter);

    }

    public void subscribe() {
        // Loads the bundled drawable with Glide; no network request is made here.
        Glide.with(Activity_Splash.this).load(R.drawable.splash).into(imgSplash);
    }

    private void timeTask(){

        // Three-second timer with an empty tick. When it ends, the progress layout becomes
        // visible, so the percentage label appears only after 3 s.
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                mProgressRel.setVisibility(View.VISIBLE);
            }
        }.start();
    }
    private void cacheRandomImg() {
        // Requests the entry list for "pixiu" on an IO thread and handles it on the main thread.
        // The subscription goes into mSubscriptions so onDestroy can cancel it.
        Observable<FestivalBean> observable = NetWork.getApi(NetWork.OTHER_URL).getRandomBeauties("pixiu");
        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<FestivalBean>() {
                              @Override
                              public void onCompleted() {
                                  Log.i(TAG, "onCompleted: ");
                              }

                              @Override
                              public void onError(Throwable e) {
                                  Log.i(TAG, "onError: " + e.toString());
                                  // With no response, the decision falls back to the images
                                  // already cached on disk.
                                  JudgeFile();
                                  Log.i(TAG, "onError: " + isResume);
                              }

                              @Override
                              public void onNext(FestivalBean FestivalResult) {
                                  Log.i(TAG, "onNext: " + FestivalResult.getStatus());

                                  // With data and an existing cache, the disk check runs only when
                                  // no entry has showtime "0". Example: showtimes ["0", X] skip
                                  // JudgeFile, so isResume stays false unless crSDFile starts a
                                  // download. With no cache, isResume becomes true and the app
                                  // goes straight to Main2Activity.
                                  if (FestivalResult != null && FestivalResult.getData() != null) {
                                      if (FileUtils.isFileExists()) {
                                          for (int i = 0; i < FestivalResult.getData().size(); i++) {
                                              times.add(FestivalResult.getData().get(i).getShowtime());
                                          }
                                          if (!times.contains("0")) {
                                              JudgeFile();
                                          }
                                      } else {
                                          isResume = true;
                                      }
                                      // Runs after JudgeFile, so a download started by crSDFile
                                      // sets isResume to true even if JudgeFile had set it to
                                      // false.
                                      createFiles(FestivalResult);
                                  } else {
                                      isResume = true;
                                  }
                              }
                          });
        mSubscriptions.add(subscription);
        NetWork.gankApi = null;
    }
    private void JudgeFile() {
        // Scans PIXIU and sets isResume. It is false when today's folder or the default folder "0"
        // has at least one key folder with more than one file. It is true otherwise, or when
        // FileUtils.isFileExists() is false.
        nowTime = TimeUtils.getNowTime();

        if (FileUtils.isFileExists()) {

            String absolutePath = Config.ABSOLUTEPATH;

            File dircontent = new File(absolutePath + EXCISION + "PIXIU");
            // Only direct children of PIXIU are examined, and each one is treated as a showtime
            // folder.
            File[] dircontents = dircontent.listFiles();
            if (dircontents != null) {

                for (File dircontent_son : dircontents) {

                    // The child name is the text after "PIXIU/", and it is compared as a string
                    // with TimeUtils.getNowTime().
                    timeFolder = dircontent_son.toString().split("PIXIU" + EXCISION)[1];
                    Log.i(TAG, "subscribe: " + timeFolder);

                    if (nowTime.equals(timeFolder)) {
                        File dircontent_time = new File(absolutePath + EXCISION + "PIXIU" + EXCISION + timeFolder);
                        File[] timecontents = dircontent_time.listFiles();

                        if (timecontents != null) {
                            // Set as soon as today's folder can be listed, even if none of its key
                            // folders qualify.
                            isFestivalFileImg = true;
                            for (int i = 0; i < timecontents.length; i++) {

                                File[] timecontentsFile = timecontents[i].listFiles();
                                Log.i(TAG, "subscribe: " + timecontentsFile.length);
                                // A key folder counts only with two or more files; the condition
                                // is the same as length <= 1.
                                if (timecontentsFile.length == 0 || timecontentsFile.length <= 1) {
                                    Log.i(TAG, "活动文件夹2222---: " + timecontents[i] + " 文件的内容长度 ： " + timecontents[i].listFiles().length);
                                } else {
                                    Log.i(TAG, "活动文件夹1111---: " + timecontents[i] + " 文件的内容长度 ： " + timecontents[i].listFiles().length);
                                    fileNumber.add(timecontents[i].listFiles().length);
                                }
                            }
                        }
                    } else {
                        Tag++;
                        if (Tag == 1) {
                            // The default folder is looked up only on the first non-matching
                            // child, however many there are.
                            File dircontent_time_default = new File(absolutePath + EXCISION + "PIXIU" + EXCISION + "0");
                            if (("" + dircontent_time_default).contains("PIXIU" + EXCISION + "0")) {
                                File[] timecontentsFile_default = dircontent_time_default.listFiles();
                                if (timecontentsFile_default != null) {
                                    defaultFileImg = true;
                                    for (int i1 = 0; i1 < timecontentsFile_default.length; i1++) {
                                        File[] timecontentsFile_time_default = timecontentsFile_default[i1].listFiles();
                                        if (timecontentsFile_time_default.length == 0 || timecontentsFile_time_default.length <= 1) {
                                            Log.i(TAG, "默认文件夹2222---: " + timecontentsFile_default[i1] + " 文件的内容长度 ： " + timecontentsFile_default[i1].listFiles().length);
                                        } else {
                                            Log.i(TAG, "默认文件夹1111---: " + timecontentsFile_default[i1] + " 文件的内容长度 ： " + timecontentsFile_default[i1].listFiles().length);
                                            fileNumbers.add(timecontentsFile_default[i1].listFiles().length);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Example: if the default folder lists and today's folder was found, the state is 2.
            // If neither was found, the state is 3; fileNumber is then empty, so isResume is true.
            if(defaultFileImg){
                isNumber = defaultNumber;
                if(isFestivalFileImg){
                    isNumber = defaultNumberAndisFestival;
                }
            }else {
                isNumber = isFestival;
            }

            switch (isNumber) {
                case 1:
                    Log.i(TAG, "获取:默认文件夹: " + fileNumbers.size() );
                    if (fileNumbers.size() == 0) {
                        isResume = true;
                    } else {
                        isResume = false;
                    }
                    break;
                case 2:
                    Log.i(TAG, "获取:活动文件夹 : " + fileNumber.size() + " 默认文件夹: " + fileNumbers.size());
                    // In this state, one usable key folder in either location is enough to show
                    // Activity_Loading.
                    if (fileNumber.size() == 0 && fileNumbers.size() == 0) {
                        isResume = true;
                    } else {
                        isResume = false;
                    }
                    break;
                case 3:
                    if (fileNumber.size() == 0) {
                        isResume = true;
                    } else {
                        isResume = false;
                    }
                    Log.i(TAG, "获取:活动文件夹 : " + fileNumber.size());
                    break;
            }
            Log.i(TAG, "onNext: " + isResume);
        } else {
            isResume = true;
        }
    }

    private void createFiles(FestivalBean FestivalResult) {
        // For each entry, builds PIXIU/<showtime>/<key>/ and downloads its top and bottom images
        // when they are missing.
        for (int i = 0; i < FestivalResult.getData().size(); i++) {
            String showtime = FestivalResult.getData().get(i).getShowtime();
            String key = FestivalResult.getData().get(i).getKey();
            // An entry whose showtime or key would resolve outside PIXIU, for example through
            // "..", is skipped before any folder is made.
            if (!isInsideFolder(Config.ABSOLUTEPATH + EXCISION + "PIXIU", showtime, key)) {
                Log.i(TAG, "createFiles: skip folder " + showtime + EXCISION + key);
                continue;
            }
            String topImg = FestivalResult.getData().get(i).getImg().getTop();
            String buttomImg = FestivalResult.getData().get(i).getImg().getBottom();
            // The download path is the text after the first ".com" in each URL. A URL without
            // ".com" has no index 1 and throws ArrayIndexOutOfBoundsException.
            String[] topParts = topImg.split("\\.com");
            String[] bottomParts = buttomImg.split("\\.com");
            crSDFile(topParts[1], "top", "PIXIU", showtime, key);
            crSDFile(bottomParts[1], "buttom", "PIXIU", showtime, key);
        }
    }

    /**
     * Resolves the base and the joined names to canonical paths and accepts only a target strictly
     * below the base. The trailing separator rejects the base itself and siblings such as PIXIU2.
     * Example: base /d/PIXIU with names ("..", "k") resolves to /d/k, so the result is false. A
     * null name becomes the folder "null", and an IOException counts as outside.
     */
    private boolean isInsideFolder(String baseFolder, String... names) {
        try {
            File base = new File(baseFolder).getCanonicalFile();
            File target = base;
            for (String name : names) {
                target = new File(target, String.valueOf(name));
            }
            return target.getCanonicalPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //创建文件
    public void crSDFile(String img_url,String img_type,String... folder){
        // Builds the path one level at a time and creates each missing level with mkdir, so a
        // parent always exists before its child. Example: ("PIXIU", S, K) yields …/PIXIU/,
        // …/PIXIU/S/, …/PIXIU/S/K/. The image check is done only at the last level.
        int length = folder.length;
        int apnType = NetUtil.getAPNType(Activity_Splash.this);
        String genFolder = Config.ABSOLUTEPATH;
        String folderPath = genFolder+"/";

        for (int i = 0; i < length; i++) {
            folderPath += folder[i]+"/";
            File file = new File(folderPath);
            if (i==folder.length-1) {
                Log.i(TAG, "crSDFile:--- img_file: " + folderPath + "img_url: " + img_url  + "img_name: " + img_type);
                // A download starts, and isResume becomes true, only when the image is absent and
                // getAPNType returns neither 0 nor 2. This check runs before mkdir on the same
                // level in this iteration.
                if (!FileUtils.isExist(folderPath, img_type) && !(apnType == 0) && !(apnType == 2)) {
                    isResume = true;
                    downLoadImg(img_url,folderPath, img_type );
                }
            }
            if (!file.exists()) {
                file.mkdir();
            }
        }
    }

    public void downLoadImg(String top,final String img_file_path, final String img_type){
        // The target file is prepared before the request is enqueued. Retrofit delivers onResponse
        // on the Android main thread, so the body is written on a new thread. A failure or
        // non-success response writes nothing.
        final File file = FileUtils.createFile(img_file_path,img_type);
        Call<ResponseBody> call = NetWork.getApi(NetWork.OTHER_URL).downloadFile(top);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                //错误状态（如 404）没有图片内容
                if (!response.isSuccessful()) return;
                new Thread() {
                    public void run() {
                        super.run();
                        FileUtils.writeFile2Disk(response.body().byteStream(),file);
                    }
                }.start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        NetWork.gankApi = null;
    }

    /**
     *
     * 权限获取
     */

    private String[] mPermission = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for the permission request code is only logged.
        if (requestCode == PERMISSION_REQ && resultCode == RESULT_CANCELED) {
            Log.i(TAG, "onActivityResult: ");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ) {
            // grantResults lines up with permissions by index. After each grant is removed, an
            // empty list means both storage permissions are held.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) mRequestPermission.remove(permissions[i]);
            }
            startActiviy();
        }
    }

    // 获取权限
    private void ManifestPermission() {
        // Runtime permissions exist only from Android 6.0 (M). Below that, startActiviy runs
        // directly with the list still empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String one : mPermission) {
                if (checkPermission(one, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    mRequestPermission.add(one);
                }
            }
            if (!mRequestPermission.isEmpty()) {
                requestPermissions(mRequestPermission.toArray(new String[mRequestPermission.size()]), PERMISSION_REQ);
            } else {
                startActiviy();

            }
        } else {
            startActiviy();
        }
    }

    public void startActiviy() {
        // Shows a non-cancelable spinner and dismisses it from a background thread through
        // runOnUiThread, so it closes almost at once; it does not navigate. If permissions are
        // still missing, it only shows a toast.
        if (mRequestPermission.isEmpty()) {
            final ProgressDialog mProgressDialog;
            mProgressDialog = new ProgressDialog(Activity_Splash.this);//new 一个ProgressDialog 对象
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置进度条风格，风格为圆形，旋转的
            mProgressDialog.setTitle("权限管理");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mProgressDialog.cancel();
                            Log.i(TAG, "startActivity: ");
                        }
                    });
                }
            }).start();
        } else {
            ToastUtil.toast("请打开您的权限");
        }

    }

    private void toMainActivity(){
        // isResume is read when the 2.5 s delay ends, not when the broadcast arrives, so callbacks
        // that finish within that time still change the target.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isResume){
                    goHomeActivity();
                }else {
                    goSplashActivity();
                }
            }
        },2500);
    }
    public void goHomeActivity(){
        Intent intent = new Intent(this, Main2Activity.class);
        intent.putExtra("splashShow", false);
        startActivity(intent);
        finish();
        // The slide transition applies to this switch because it follows startActivity and finish.
        overridePendingTransition(R.anim.anim_slide_in,R.anim.anim_slide_out);
    }
    public void goSplashActivity(){
        Intent intent = new Intent(this, Activity_Loading.class);
        startActivity(intent);

        // This activity finishes 1 s after Activity_Loading is started, not at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity_Splash.this.finish();
            }
        },1000);

    }

    /**
     * 接收本地广播
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the broadcast's message_info extra in SharedPreference before the delayed
            // navigation starts.
            String message_info = intent.getStringExtra("message_info");
            Log.i(TAG, "onReceive: "+ message_info );
            SharedPreference. putData("message_info", message_info);
            toMainActivity();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending entry request and removes both receivers registered in onCreate.
        mSubscriptions.unsubscribe();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressBroadcastReceiver);
    }

    BroadcastReceiver mProgressBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Shows the current value, then adds one step. With 3 urls the label reads
                    // 33%, 66%, 99%.
                    Log.e(TAG, "run: "+ rate );
                    progressTv.setText(rate +"%");
                    rate+=100/Config.urls.length;
                }
            });
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot leave the splash screen with it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void isLogin(){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        final Request.Builder requestBuilder = new Request.Builder().url("http://ucenter.example/ucenter/User/getUserInfoByTokenAjax?token="+SharedPreference.getData("token"));
        Log.e(TAG + "hu", "http://ucenter.example/ucenter/User/getUserInfoByTokenAjax");
        //可以省略，默认是GET请求
        requestBuilder.method("GET",null);
        Request request = requestBuilder.build();
        okhttp3.Call mcall= mOkHttpClient.newCall(request);
        mcall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Activity_Splash.this, Activity_Login.class));
                        Activity_Splash.this.finish();
                        ToastUtil.toast("数据加载失败，请查看网络是否连接");
                    }
                });

            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                if (response.cacheResponse() != null)
                {
                    String str = response.cacheResponse().toString();
                    Log.e(TAG + "hu2", "" + str);
                }
                else
                {
                    final String message=response.body().string();
                    Log.e(TAG+"hu", "" + message);
                    final Gson gson = new Gson();
                    if(IsJsonStringUtil.isGoodJson(message)){
                        UserInfoBean returnModel = gson.fromJson(message, UserInfoBean.class);
                        if(returnModel.getStatus()==0){
                            Activity_Splash.this.goHomeActivity();
                        }else {
                            startActivity(new Intent(Activity_Splash.this, Activity_Login.class));
                            Activity_Splash.this.finish();
                        }
                    }
                }

            }

        });

    }
}
