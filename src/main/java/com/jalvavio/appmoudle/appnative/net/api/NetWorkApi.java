/*
 * Declares the Retrofit endpoints for login, holiday presets, version info, push terminal
 * registration, location tracking and file download. Relative paths resolve against the base URL
 * of the Retrofit instance that creates the interface, which NetWork.getApi picks by mode.
 * Absolute URLs in an annotation replace that base. @Query values are always sent in the URL, so
 * the POST calls go out with empty bodies. Observable results rely on the RxJava call adapter and
 * Gson converter that getApi installs.
 */
package com.jalvavio.appmoudle.appnative.net.api;

import jalvavio.xtsb.functions.frame.bean.BDLocationBean;
import jalvavio.xtsb.functions.frame.bean.FestivalBean;
import jalvavio.xtsb.functions.frame.bean.LoginBean;
import jalvavio.xtsb.functions.frame.bean.ReturnBean;
import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface NetWorkApi {

    /**
     * 登录
     */
    @POST("/pixiu/ucenter/user/doLoginUseTokenAjax")
    Observable<LoginBean> getLogin(@Query("username") String userName, @Query("password") String password);

    /**
     * 节假日
     */
    @GET("/app/core/preset/getpresetlistajax")
    Observable<FestivalBean> getRandomBeauties(@Query("app") String app);

    /**
     * 获取版本信息
     */
    @POST("http://app.vendor.example/app/core/version/getVersionAjax")
    Observable<UpdateVerstionBean> getVersionInfo(@Query("app") String app, @Query("system") String system);

    /**
     * 设备初始化注册
     */
    @POST("http://app.vendor.example/mcenter/core/terminal/addterminalajax")
    Observable<ReturnBean> registratDeviceJPush(@Query("app") String app, @Query("deviceToken") String deviceToken,
                                                 @Query("application") String type, @Query("registrationId") String registrationId);

    /**
     * 用户极光注册
     */
    @POST("http://app.vendor.example/mcenter/core/terminal/updateterminalajax?app=android")
    Observable<ReturnBean> registratBardianJPush(@Query("username") String username, @Query("deviceToken") String deviceToken,
                                                  @Query("application") String app, @Query("registrationId") String registrationId);


    /**
     * 轨迹
     */
    @POST("/pixiu/core/manage/Trajectory/entityAjax")
    Observable<BDLocationBean> registratBDLocationServices(@Query("entity_desc") String entity_desc, @Query("token") String token, @Query("aid") String aid, @Query("pid") String pid);


    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);
}
