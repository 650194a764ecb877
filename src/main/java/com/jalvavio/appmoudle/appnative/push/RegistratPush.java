/*
 * Registers this device with the push terminal service over plain OkHttp rather than Retrofit.
 * Each method builds a GET URL from the device UUID, the JPush registration ID and, for the user
 * variant, a uid. It then sends the request asynchronously on a new OkHttpClient. Callbacks run on
 * OkHttp's worker thread. A body is parsed into ReturnBean only when it passes the JSON check. The
 * methods share no state, and neither one reports its outcome to the caller.
 */
package com.jalvavio.appmoudle.appnative.push;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.bean.ReturnBean;
import jalvavio.xtsb.functions.frame.util.GetDeviceNum;
import com.jalvavio.appmoudle.util.IsJsonStringUtil;
import com.jalvavio.appmoudle.util.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RegistratPush {

    private static final String TAG = "RegistratPush";

    /**
     * Binds a user to this device on updateterminalajax. The uid is concatenated into the query as
     * given, so a null uid is sent as the text "null".
     */
    public static void registratPushByUid(String uid) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // getDeviceUuid supplies the deviceToken value. The JPush registration ID is read from the
        // application context at call time.
        GetDeviceNum getDeviceNum = new GetDeviceNum(MyApplication.getContext());
        //创建一个Request
        final Request.Builder requestBuilder = new Request.Builder()
                .url("http://app.vendor.example/mcenter/core/terminal/updateterminalajax?app=android&username="
                        + uid + "&deviceToken=" + getDeviceNum.getDeviceUuid() + "&application=PIXIU&registrationId="
                        + JPushInterface.getRegistrationID(MyApplication.getContext()));
        Log.e(TAG, "http://app.vendor.example/mcenter/core/terminal/updateterminalajax?app=android&username="
                + uid + "&deviceToken=" + getDeviceNum.getDeviceUuid() + "&application=PIXIU&application=PIXIU&registrationId="
                + JPushInterface.getRegistrationID(MyApplication.getContext()));
        // A GET needs a null body in OkHttp, because a non-null body would make method() throw.
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        //new call
        Call mcall = mOkHttpClient.newCall(request);
        //请求加入调度,重写回调方法
        mcall.enqueue(new Callback() {
            // Network failures are only logged. Nothing is retried or reported to the caller.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败的方法
                Log.i(TAG, "EROR_INFO_REGISTRATPUSH " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                //请求成功的方法
                if (response.cacheResponse() != null) {
                    // A plain new OkHttpClient has no cache configured, so this branch is reached
                    // only when a cached response exists.
                    String cacheStr = response.cacheResponse().toString();
                } else {
                    // string() reads the whole body and closes it, so it can be called only once
                    // per response.
                    String body = response.body().string();
                    Log.e("huby", "" + body);
                    Gson gson = new Gson();
                    // Parsing is attempted only when IsJsonStringUtil.isGoodJson accepts the body.
                    // Anything else is dropped after being logged.
                    if (IsJsonStringUtil.isGoodJson(body)) {
                        ReturnBean returnModels = gson.fromJson(body, ReturnBean.class);
                        // Status 0 is treated as success. Any other status logs errmsg and stops.
                        if (returnModels.getStatus() != 0) {
                            Log.e("RegistratPusherr", returnModels.getErrmsg() + ",");
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Follows the same flow as registratPushByUid but without a username, calling addterminalajax
     * to register the device itself.
     */
    public static void registratPushDevice() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        GetDeviceNum getDeviceNum = new GetDeviceNum(MyApplication.getContext());
        //创建一个Request
        final Request.Builder requestBuilder = new Request.Builder()
                .url("http://app.vendor.example/mcenter/core/terminal/addterminalajax?app=android&deviceToken="
                        + getDeviceNum.getDeviceUuid() + "&application=PIXIU&registrationId="
                        + JPushInterface.getRegistrationID(MyApplication.getContext()));
        Logger.e("registratPushDevice", "http://app.vendor.example/mcenter/core/terminal/addterminalajax?app=android&deviceToken="
                + getDeviceNum.getDeviceUuid() + "&application=PIXIU&registrationId="
                + JPushInterface.getRegistrationID(MyApplication.getContext()));
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        //new call
        Call mcall = mOkHttpClient.newCall(request);
        //请求加入调度,重写回调方法
        mcall.enqueue(new Callback() {
            // Failures here are ignored without even a log line.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败的方法
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                //请求成功的方法
                if (response.cacheResponse() != null) {
                    String cacheStr = response.cacheResponse().toString();
                } else {
                    String body = response.body().string();
                    Logger.e("RegistratPushregister", "" + body);
                    Gson gson = new Gson();
                    // The body is parsed, but neither outcome changes any state or reaches the
                    // caller.
                    if (IsJsonStringUtil.isGoodJson(body)) {
                        ReturnBean returnModels = gson.fromJson(body, ReturnBean.class);
                        if (returnModels.getStatus() == 0) {
                        }
                    }
                }
            }
        });
    }

}
