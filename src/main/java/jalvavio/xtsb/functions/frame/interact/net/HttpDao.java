/*
 * Sends three HTTP POST requests through HttpUtil and reports each outcome to a ResponseCB:
 * version info, a location upload and the preload URL list. cb is called from the OkHttp Callback
 * methods, or directly on the caller's thread when HttpUtil.post throws IOException. The version
 * and preload responses are parsed with Gson and go to success only when the data field is
 * present; otherwise fail receives REQUEST_FAIL.
 */
package jalvavio.xtsb.functions.frame.interact.net;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.bean.PreloadBean;
import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;

/**
 * 访问对应接口的返回数据
 */

public class HttpDao {
    private static final String TAG="httpDao";

    /**
     * The reason given to fail by the version and preload requests; the location upload passes
     * null instead.
     */
    public static final String REQUEST_FAIL="requestFail";

    //获取版本信息
    public static void getVersionInfo(final ResponseCB cb) {

        Map<String, String> param = new HashMap<>();
        param.put("app", "PIXIU");

        try {
            HttpUtil.post("http://app.vendor.example/app/core/version/getVersionAjax" + "?system=android", param, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    cb.fail(REQUEST_FAIL);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // A response body can be read only once, so str is kept for both parsing
                        // and logging.
                        String str = response.body().string();
                        UpdateVerstionBean data = new Gson().fromJson(str, UpdateVerstionBean.class);
                        Log.e("获取版本信息：",response.header("RANGE")+"--"+str);
                        // A body that lacks data, or an empty body for which Gson returns null,
                        // goes to fail.
                        if (data != null && data.getData() != null) cb.success(data);
                        else {
                            Log.e("获取版本信息链接：", "数据格式错误!"+TAG);
                            cb.fail(REQUEST_FAIL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        cb.fail(REQUEST_FAIL);
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            cb.fail(REQUEST_FAIL);
        }
    }


    /**
     * success receives an UpdateVerstionBean, a String or the preload data, depending on which
     * request made the call.
     */
    public interface ResponseCB {
        public void success(Object data);

        public void fail(String reason);
    }



    public static void uploadBDLocation(Map<String, String> param, final ResponseCB cb) {
        //上传百度定位信息
        try {
            HttpUtil.post(Config.UPLOAD_LOCATION, param, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    cb.fail(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Any response that arrives, whatever its status code, goes to success as raw
                    // body text. A read error throws out of onResponse instead of calling fail.
                    cb.success(response.body().string());
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            cb.fail(null);
        }
    }

    //获取预加载链接
    public static void getPreloadList(final String appName, final ResponseCB cb) throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("system", "Android");
        param.put("app", "PIXIU".toLowerCase());

        HttpUtil.post("http://center.vendor.example/app/core/mobile/preloading/getUrlListAjax"+"?aid=app&pid=yyzx", param, new Callback() {

            //重新请求
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取预加载链接：","onFailure准备重新请求");
                e.printStackTrace();
                // fail is reported before the retry, so cb can get fail and later success for the
                // same request. Each failure starts another attempt after 200 ms on a new thread,
                // and this method sets no cap on the number of attempts.
                cb.fail(REQUEST_FAIL);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            // The retry passes a fixed lowercase name and the same cb.
                            getPreloadList("PIXIU".toLowerCase(), cb);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }).start();

            }

            //获取预加载链接
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String str = response.body().string();
                    PreloadBean data = new Gson().fromJson(str, PreloadBean.class);
                    Log.e("获取预加载链接：",str);
                    // Unlike getVersionInfo, success here receives only data.getData(), not the
                    // whole bean.
                    if (data != null && data.getData() != null) cb.success(data.getData());
                    else {
                        Log.e("获取预加载链接：", "数据格式错误!"+TAG);
                        cb.fail(REQUEST_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.fail(REQUEST_FAIL);
                }
            }
        });

    }
}
