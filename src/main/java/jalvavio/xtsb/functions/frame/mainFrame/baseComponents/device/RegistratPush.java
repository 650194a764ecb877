/*
 * Registers the device with the terminal server for push messages, binds a logged-in user to the
 * device, and registers a trajectory entity. registratPushDevice polls JPush on a background
 * thread until a registration ID exists, then posts the device UUID, that ID and Config.AID/PID as
 * a form through NetWork's Retrofit service. If that post fails, it schedules the whole
 * registration again after 5 seconds. registratPushByUid sends the same UUID and ID with the uid
 * as a GET query through its own OkHttpClient. registratBDLocationServices posts the username and
 * token with AID/PID and only logs the outcome.
 */
package jalvavio.xtsb.functions.frame.mainFrame.baseComponents.device;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.bean.ReturnBean;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import jalvavio.xtsb.functions.frame.util.GetDeviceNum;
import jalvavio.xtsb.functions.frame.util.JsonUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 这个类用去注册极光 百度鹰眼等推送服务
 */

public class RegistratPush {
    /**
     * Appended to log messages to mark where they came from.
     */
    private static final String TAG = "[from:RegistratPush]";

    /**
     * Each call starts a fresh polling thread, including the retry scheduled from onError.
     */
    public static void registratPushDevice() {
        /**
         * JPushInterface.getRegistrationID(MyApplication.getContext())有时候获取不到 会导致推送失效
         * 必须放在线程里面利用循环去获取，每隔200ms去获取推送id,直到获取为止 然后注册推送服务并且停止循环
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No iteration limit: the thread keeps checking every 200 ms until JPush returns a
                // non-empty ID.
                while (true){
                    //获取当前的极光注册id
                    String JPushID = JPushInterface.getRegistrationID(MyApplication.getContext());
                    if(!TextUtils.isEmpty(JPushID)){
                        //获取设备号
                        GetDeviceNum getDeviceNum = new GetDeviceNum(MyApplication.getContext());
                        // The UUID object's toString becomes the deviceToken form value.
                        String deviceNum = getDeviceNum.getDeviceUuid().toString();
                        Log.e("发送设备信息：","url:http://app.vendor.example/app/core/terminal/addterminalajax"+"  uuid:"+deviceNum+"  jpushid:"+JPushID+TAG);
                        Map<String,String> param = new HashMap<>();
                        param.put("app","android");
                        param.put("deviceToken",deviceNum);
                        param.put("application","PIXIU");
                        param.put("registrationId",JPushID);
                        param.put("aid", Config.AID);
                        param.put("pid", Config.PID);
                        // The base URL is required to build the service, but the absolute address
                        // given to post replaces it.
                        NetWork.helloService(Config.BASE_HOST+"/")
                                .post("http://app.vendor.example/app/core/terminal/addterminalajax",param)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<ResponseBody>() {
                                    @Override
                                    public void onCompleted() {
                                    }
                                    // observeOn puts this on the main thread, so the no-argument
                                    // Handler binds to the main looper; after 5000 ms it calls
                                    // registratPushDevice again, which starts a new polling
                                    // thread.
                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e("设备信息通知：","设备信息注册失败,详情参见:" + TAG);
                                        //隔 5 秒再注册，免得断网时不停地发请求
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                registratPushDevice();
                                            }
                                        }, 5000);
                                    }

                                    @Override
                                    public void onNext(ResponseBody responseBodyResponse) {
                                        try {
                                            // string() consumes the body, so it can be read only
                                            // once.
                                            String feedBack = responseBodyResponse.string();
                                            Gson gson = new Gson();
                                            // Responses that are not valid JSON are dropped
                                            // without any log entry.
                                            boolean jsonFlag = JsonUtil.isGoodJson(feedBack);
                                            if(jsonFlag){
                                                ReturnBean returnBean = gson.fromJson(feedBack, ReturnBean.class);
                                                // Status 0 is the only value treated as success; a
                                                // null bean logs the raw response text instead.
                                                if(returnBean==null||returnBean.getStatus()!=0){
                                                    Log.e("设备信息通知：","信息通知是失败!" + (returnBean == null ? feedBack : "status:" + returnBean.getStatus() + " info:" + returnBean.getErrmsg()) + TAG);
                                                }else{
                                                    Log.e("设备信息通知：","信息通知成功!status:" + returnBean.getStatus() + " info:" + returnBean.getErrmsg()+ TAG);
                                                }
                                            }

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        // Ends the polling thread as soon as the request is dispatched; the result
                        // arrives later in the observer.
                        return;
                    }
                    Log.e("极光推送","激光未初始化完毕，继续等待"+TAG);
                    // An interrupt is only printed, and the loop keeps polling.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();


    }

    //登录之后，将用户uid与设备绑定
    public static void registratPushByUid(String uid) {
        // A new client is built on every call.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        GetDeviceNum getDeviceNum = new GetDeviceNum(MyApplication.getContext());
        // Unlike registratPushDevice, this reads the registration ID once without waiting, so it
        // is empty if JPush has not finished. The uid, UUID and ID are joined into the query
        // string.
        Request.Builder requestBuilder = new Request.Builder()
                .url("http://app.vendor.example/app/core/terminal/updateterminalajax?app=android&" + "username=" + uid +
                        "&deviceToken=" + getDeviceNum.getDeviceUuid()
                        + "&application=PIXIU" +
                        "&registrationId=" + JPushInterface.getRegistrationID(MyApplication.getContext()));

        Log.e(TAG, "登录成功，设备用户绑定"+"http://app.vendor.example/app/core/terminal/updateterminalajax?app=android&" + "username=" + uid +
                "&deviceToken=" + getDeviceNum.getDeviceUuid()
                + "&application=PIXIU" +
                "&registrationId=" + JPushInterface.getRegistrationID(MyApplication.getContext()));
        //可以省略，默认是GET请求
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        Call mcall = mOkHttpClient.newCall(request);
        // enqueue runs the callbacks on an OkHttp background thread, not the main thread.
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "绑定用户失败！ " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // onResponse is reached for any HTTP status, so this logs whatever body the server
                // sent back.
                String info = response.body().string();
                Log.e(TAG, "绑定用户成功！info： " + info);
            }
        });

    }

    //注册百度鹰眼服务
    public static void registratBDLocationServices(String username, String token) {
        // The token is replaced by asterisks in the log.
        Log.e("注册鹰眼", username+"  -  "+"***"+"  -  "+ Config.AID+"  -  "+Config.PID );
        Map<String, String> param = new HashMap<>();
        param.put("entity_desc", username);
        param.put("token", token);
        param.put("aid", Config.AID);
        param.put("pid", Config.PID);
        // Uses the same form post as device registration, but a failure is only logged and never
        // retried.
        NetWork.helloService(Config.BASE_HOST + "/")
                .post("http://defensor.vendor.example/core/manage/Trajectory/entityAjax", param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "注册百度鹰眼服务失败 onError: " + e.toString());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // If reading the body fails, info stays null and the text "null" is
                        // logged.
                        String info = null;
                        try {
                            info = responseBody.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "鹰眼接口：" + info);
                    }
                });
    }


}
