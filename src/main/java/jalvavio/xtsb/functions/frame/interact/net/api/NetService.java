/*
 * Declares the Retrofit endpoints the app calls, each returning an RxJava 1 Observable except the
 * crash upload, which returns a plain Call. Methods taking an @Url argument use the caller's full
 * address in place of the base URL. Methods with a path in the annotation resolve against the base
 * URL the Retrofit instance was built with, unless the annotation holds an absolute address.
 */
package jalvavio.xtsb.functions.frame.interact.net.api;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import jalvavio.xtsb.functions.frame.bean.BDLocationBean;
import jalvavio.xtsb.functions.frame.bean.FestivalBean;
import jalvavio.xtsb.functions.frame.bean.LoginBean;
import jalvavio.xtsb.functions.frame.bean.OrderPrintBean;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface NetService {
    @GET
    Observable<ResponseBody> get(@Url String url);

    @GET()
    @Streaming
    Observable<ResponseBody> downloadFile(@Url String url);

    @POST()
    Observable<OrderPrintBean> getPrintOrder(@Url String url);

    /**
     * order_sn and type are appended as query parameters to the caller's url.
     */
    @GET()
    Observable<ResponseBody> sendPrintOver(@Url String url,
                                                   @Query("order_sn") String order_sn,
                                                   @Query("type") String type
    );


    /**
     * The leading slash keeps only the host of the base URL and replaces its path.
     */
    @GET("/app/core/preset/getpresetlistajax")
    Observable<FestivalBean> getRandomBeauties(@Query("app") String app);


    @POST()
    Observable<ResponseBody> uploadFile(@Url String url,@Body MultipartBody image);

    /**
     * Sends the map as a form-encoded body; RegistratPush uses this for its device and trajectory
     * registrations.
     */
    @FormUrlEncoded
    @POST()
    Observable<ResponseBody> post(@Url String url, @FieldMap Map<String, String> params);

    /**
     * Username and password travel as query parameters of the POST, not in its body.
     */
    @POST("/pixiu/ucenter/user/doLoginUseTokenAjax")
    Observable<LoginBean> getLogin(@Query("username") String username,
                                   @Query("password") String password
    );

    @POST("http://defensor.vendor.example/core/manage/Trajectory/entityAjax")
    Observable<BDLocationBean> registratBDLocationServices(@Query("entity_desc") String entity_desc,
                                                           @Query("token") String token,
                                                           @Query("aid") String aid,
                                                           @Query("pid") String pid
    );

    /**
     * Returns a Call rather than an Observable, so the caller chooses between execute and enqueue.
     */
    @POST("http://app.vendor.example/app/core/Record/addRecordApi")
    Call<ResponseBody> uploadCrashInfo(@Body RequestBody body);

}
