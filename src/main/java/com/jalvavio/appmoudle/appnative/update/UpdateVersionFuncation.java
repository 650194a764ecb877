/*
 * Checks the server's version record for this app and reacts on the UI thread. getVersion enqueues
 * a GET, validates and parses the JSON, and continues only on status 0 with a non-empty version.
 * It then optionally runs location(), and shows UpdateManager's prompt when the installed version
 * name differs and the "isShow" preference is "true". location() asks for location, storage and
 * phone-state permissions through RxPermissions and starts LocationService when GPS is on.
 */
package com.jalvavio.appmoudle.appnative.update;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.finalteam.toolsfinal.ManifestUtils;

import com.google.gson.Gson;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.systemService.loaction.service.LocationService;
import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;
import com.jalvavio.appmoudle.util.IsJsonStringUtil;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import com.jalvavio.appmoudle.util.SharedPreference;
import com.jalvavio.appmoudle.util.ToastUtil;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 模块: 实现更新功能
 */
public class UpdateVersionFuncation {
    /**
     * 获取服务器上的版本信息，版本不同时弹出更新提示，并开启定位
     */
    public static void getVersion(final Activity context) {
        // A fresh client is built on each call.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url("https://app.example/app/core/version/getVersionAjax?app=PIXIU&system=android");
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        Call mcall = mOkHttpClient.newCall(request);
        // Callbacks arrive on an OkHttp background thread, which is why UI work below is posted
        // with runOnUiThread.
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and acted on only when the response did not come from a cache.
                if (response.cacheResponse() != null) { // 有缓存
                    response.cacheResponse().toString();
                } else {// 无缓存
                    String str1 = response.body().string();
                    // Validating first keeps malformed text from reaching Gson.
                    if (IsJsonStringUtil.isGoodJson(str1)) {
                        UpdateVerstionBean versionBean = new Gson().fromJson(str1, UpdateVerstionBean.class);
                        if (versionBean.getStatus() == 0) {
                            final String ver = ManifestUtils.getVersionName(MyApplication.getContext());
                            if (versionBean.getData() != null) {
                                // An empty version string stops the flow here, skipping both
                                // location and the update prompt.
                                if (!"".equals(versionBean.getData().getVersion())) {
                                    Log.e("devlog", str1 + "cache---" + versionBean.getStatus() + "," + versionBean.getData().getVersion() + "," + ver);
                                    //是否开启GPS
                                    if ("0".equals(SharedPreference.getData("refuseLocation"))) SharedPreference.putData("refuseLocation", "true");
                                    if ("true".equals(SharedPreference.getData("refuseLocation"))) {
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                location(context);
                                            }
                                        });
                                    }

                                    Log.e("devlog2", SharedPreference.getData("isShow"));
                                    // Plain string inequality, not ordering: "1.2" against "1.10"
                                    // still prompts, even when the server's version is lower.
                                    if (!ver.equals(versionBean.getData().getVersion())) {
                                        //当前版本更新 弹出更新提示框
                                        //获取下载的链接 显示弹框 立即更新
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // After showing, isShow is set to "", so later
                                                // checks skip the dialog while it stays empty.
                                                if (!versionBean.getData().getUrl().equals("") && "true".equals(SharedPreference.getData("isShow"))) {
                                                    Log.e("devlog2", SharedPreference.getData("isShow"));
                                                    new UpdateManager(context, versionBean).judgeUpdateInfo();
                                                    SharedPreference.putData("isShow", "");
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    //设置定位服务
    public static void location(final Activity context) {
        // The whole permission flow runs only when "isLocation" is exactly "1".
        if (SharedPreference.getData("isLocation").equals("1")) {
            RxPermissions rxPermission = new RxPermissions(context);
            // requestEach emits one Permission per requested permission, so accept runs up to five
            // times and can repeat toasts or service starts.
            rxPermission
                    .requestEach(Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                // 用户已经同意该权限
                                if (!NetUtil.getGpsStatu(MyApplication.getContext()) && "1".equals(SharedPreference.getData("isForceLocation"))) {
                                    ToastUtil.toast("需要开启GPS开关哦");
                                } else if (!NetUtil.getGpsStatu(MyApplication.getContext())) {
                                    ToastUtil.toast("需要开启GPS开关哦");
                                } else {
                                    ToastUtil.toast("开启定位");
                                    Intent intents = new Intent(MyApplication.getContext(), LocationService.class);
                                    context.startService(intents);
                                }
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                                ToastUtil.toast("需要开启定位权限哦");
                            } else {
                                // 用户拒绝了该权限，并且选中『不再询问』
                            }
                        }
                    });
        }
    }
}
