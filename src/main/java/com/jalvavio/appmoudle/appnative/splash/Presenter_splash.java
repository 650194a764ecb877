/*
 * Prepares festival splash images on external storage. subscribe() requests the image list from
 * the API on an IO thread and observes it on the main thread. Each entry's top and bottom image
 * then goes through crSDFile, which builds the PIXIU/showtime/key folder chain and calls
 * downLoadImg when the file is absent. downLoadImg writes the response body on a new thread. On a
 * request error, the existing PIXIU tree is inspected to set isResume instead. Subscriptions are
 * kept in a CompositeSubscription that unsubscribe() clears.
 */
package com.jalvavio.appmoudle.appnative.splash;

import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;

import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import jalvavio.xtsb.functions.frame.bean.FestivalBean;
import jalvavio.xtsb.functions.frame.util.FileUtils;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 处理splash界面 逻辑
 */

public class Presenter_splash implements Contract_splash.Persenter {

    private static final String TAG = "Presenter_splash";
    private final Contract_splash.View mSplashView;
    //订阅源
    private CompositeSubscription mSubscriptions;
    /**
     * Written only in onError: true when storage is unavailable or some key folder is empty, false
     * when every key folder has content.
     */
    private boolean isResume = false;

    public Presenter_splash(Contract_splash.View view) {
        mSplashView = view;
        // Created here so unsubscribe() has something to clear; clear() leaves the composite
        // usable for later subscriptions.
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {
        //设置图片缓存到本地
        cacheRandomImg();
    }

    /**
     * 定时器 计算图片倒计时
     */
    private void timeTask() {
        // Counts down 3000 ms in 1000 ms ticks, giving about three ticks before onFinish.
        CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    /**
     * 缓存图片到本地
     */
    private void cacheRandomImg() {
        Observable<FestivalBean> meizi = NetWork.getApi(NetWork.OTHER_URL).getRandomBeauties("pixiu");
        // The request runs on Schedulers.io, but onNext, and therefore createFiles and crSDFile,
        // run on the main thread.
        Subscription subscription = meizi.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FestivalBean>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "onCompleted: ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: " + e.toString());
                        // Expects PIXIU/<folder>/<key> to be two directory levels; listFiles() on
                        // a missing or non-directory path returns null.
                        if (FileUtils.isFileExists()) {
                            String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            File file = new File(absolutePath + "/" + "PIXIU");
                            File[] files = file.listFiles();
                            for (File file1 : files) {
                                File file2 = new File(file1 + "");
                                File[] listFiles = file2.listFiles();
                                for (File file3 : listFiles) {
                                    File file4 = new File(file3 + "");
                                    File[] files1 = file4.listFiles();
                                    Log.i(TAG, "files1: " + files1.length);
                                    // The first empty key folder ends the scan with isResume true;
                                    // e.g. an empty PIXIU/a/b stops the walk there.
                                    if (files1.length == 0) {
                                        isResume = true;
                                        return;
                                    }
                                }
                            }
                            // Reached only when no key folder was empty.
                            isResume = false;
                        } else {
                            isResume = true;
                        }
                        Log.i(TAG, "onError: " + isResume);
                    }

                    @Override
                    public void onNext(FestivalBean meiziResult) {
                        Log.i(TAG, "onNext: " + meiziResult.getStatus());
                        // createFiles only runs when the data list is present.
                        if (meiziResult != null && meiziResult.getData() != null) {
                            createFiles(meiziResult);
                        }
                    }
                });
        // Registering here lets unsubscribe() stop delivery of a pending response.
        mSubscriptions.add(subscription);

        // Resets NetWork's shared gankApi field after the Observable has already been obtained
        // above.
        NetWork.gankApi = null;
    }

    /**
     * 创建文件夹 并把图片保存到本地
     *
     * @param meiziResult bean对象
     */
    private void createFiles(FestivalBean meiziResult) {
        // Each entry yields two crSDFile calls, one named "top" and one "buttom", under
        // PIXIU/showtime/key.
        for (int i = 0; i < meiziResult.getData().size(); i++) {
            String showtime = meiziResult.getData().get(i).getShowtime();
            String key = meiziResult.getData().get(i).getKey();
            String topImg = meiziResult.getData().get(i).getImg().getTop();
            String buttomImg = meiziResult.getData().get(i).getImg().getBottom();
            String[] split = topImg.split("\\.com");
            String[] split2 = buttomImg.split("\\.com");
            crSDFile(split[1], "top", "PIXIU", showtime, key);
            crSDFile(split2[1], "buttom", "PIXIU", showtime, key);
        }
    }

    /**
     * Appends one varargs segment per loop pass and creates each folder with mkdir(), which works
     * only because earlier passes made the parents. On the last segment, the existence check and
     * download are issued before that folder's own mkdir runs.
     */
    public void crSDFile(String img_url, String img_type, String... fileNames) {
        //获得SD卡路径
        String img_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        for (int i = 0; i < fileNames.length; i++) {
            img_file += fileNames[i] + "/";   //根据上面循环得到的 filesname 数组 动态创建文件夹
            File file = new File(img_file);
            if (i == fileNames.length - 1) {
                //判断文件路径是否为最后一个路径
                Log.i(TAG, "crSDFile:--- img_file: " + img_file + "img_url: " + img_url + "img_name: " + img_type);
                //判断文件名是否存在,即图片的名字存在
                if (!FileUtils.isExist(img_file, img_type)) {
                    //文件名不存在，创建文件
                    downLoadImg(img_url, img_file, img_type);
                }
            }
            if (!file.exists()) {
                //文件路径不存在，创建文件路径
                file.mkdir();
            }
        }
    }

    /**
     * 图片保存到本地
     *
     * @param top          图片的url地址
     * @param img_file_path 图片保存的目录 img_file
     * @param img_type       图片的名称 img_type
     */
    public void downLoadImg(String top, final String img_file_path, final String img_type) {
        // The target file is created before the request is sent.
        final File file = FileUtils.createFile(img_file_path, img_type);
        Call<ResponseBody> call = NetWork.getApi(NetWork.OTHER_URL).downloadFile(top);
        // The call runs asynchronously; onResponse arrives on an OkHttp worker thread, and the
        // disk write moves to yet another thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                //错误状态（如 404）没有图片内容
                if (!response.isSuccessful()) return;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        FileUtils.writeFile2Disk(response.body().byteStream(), file);
                    }
                }.start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        // Same reset of NetWork.gankApi as in cacheRandomImg, done right after the call is
        // enqueued.
        NetWork.gankApi = null;
    }

    @Override
    public void unsubscribe() {
        mSubscriptions.clear();
    }
}
