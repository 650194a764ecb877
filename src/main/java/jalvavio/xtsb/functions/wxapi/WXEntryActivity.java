/*
 * Receives WeChat's reply to a login or share request and, when a login is granted, turns it into
 * an app session. onCreate hands the launching intent to the shared API object, which calls
 * onResp, and every path through onResp finishes the activity. For a login, the authorization code
 * is exchanged for an access token over HTTP. The openid in that reply is then sent to the app's
 * server, whose answer either stores a token and closes the login screen or opens a phone-binding
 * web page. Both requests are enqueued, so their callbacks run on OkHttp worker threads after
 * finish has been called.
 */
package jalvavio.xtsb.functions.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.bean.WXOpenIDModel;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.util.JsonUtil;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    /**
     * These are compared with baseResp.getType(); the login branch casts a type 1 response to
     * SendAuth.Resp.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;
    public IWXAPI api;
    private Button btn_get;
    /**
     * Set by the token-exchange callback, and empty when the reply has no openid key; WXOpenID
     * reads its own parameter of the same name, not this field.
     */
    private String openid;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxloading);
        // This must be non-null here, because handleIntent is called on it at once to dispatch the
        // response.
        api = MyApplication.api;
        api.handleIntent(getIntent(), this);
        Log.e("huentry","123123123123");
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {

        Log.e("登录回调", "返回值"+baseResp.errCode);
        // Only ERR_OK goes on; ERR_UNSUPPORT, a cancel, a denial or any other code reaches the
        // final finish.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:  // 同意微信登录
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        //拿到了微信返回的code,立马再去请求access_token
                        String code = ((SendAuth.Resp) baseResp).code;
                        //就在这个地方，用网络库什么的或者自己封的网络api，发请求去咯，注意是get请求
                        String url_access_code = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID" +
                                "&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code";
                        getAsynHttp(url_access_code, "GET");
                        // Finishing does not cancel the enqueued request; its callback still runs
                        // and later uses this activity.
                        finish();
                        return;
                    case RETURN_MSG_TYPE_SHARE:
                        //微信分享回调 微信无返回参数
                        finish();
                        return;
                    default:
                        finish();
                        return;
                }
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                break;
        }
        finish();
    }

    private void getAsynHttp(String url, String httpType) {
        Log.e("getAsynHttp", httpType);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.method(httpType, null);
        Request request = requestBuilder.build();
        Call mcall = mOkHttpClient.newCall(request);
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.toast("微信登录失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A reply served from cache is not parsed, so no further login step runs for it.
                if (response.cacheResponse() != null) {
                    String str = response.cacheResponse().toString();
                } else {
                    String str = response.body().string();
                    //1.直接判断token
                    //2.没办法跳转webviewActivity
                    Log.e("huopen", "access_token response received");
                    try {
                        // Only openid decides the next step; the other fields are read into locals
                        // and not used further. Missing keys leave empty strings, and malformed
                        // JSON shows the failure toast.
                        JSONObject obj = new JSONObject(str);
                        String access_token = "";
                        String expires_in = "";
                        String refresh_token = "";
                        String scope = "";
                        String unionid = "";
                        if (obj.has("access_token"))
                            access_token = obj.getString("access_token");
                        if (obj.has("expires_in"))
                            expires_in = obj.getString("expires_in");
                        if (obj.has("refresh_token"))
                            refresh_token = obj.getString("refresh_token");
                        if (obj.has("openid")) {
                            openid = obj.getString("openid");
                        } else
                            openid = "";
                        if (obj.has("scope"))
                            scope = obj.getString("scope");
                        if (obj.has("unionid"))
                            unionid = obj.getString("unionid");
                        if(!TextUtils.isEmpty(openid)) {
                            WXOpenID(openid);
                        }else{
                            ToastUtil.toast("openid为空");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.toast("微信登录失败");

                    }

                }
            }
        });
    }

    private String splitUrl(String url) {
        // Adds app=android with the right separator: "page" becomes "page?app=android" and
        // "page?a=1" becomes "page?a=1&app=android".
        return url.contains("?") ? url + "&app=android" : url + "?app=android";
    }

    private void WXOpenID(String openid) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The openid is appended to Config.OPENID without URL encoding.
        Request.Builder requestBuilder = new Request.Builder().url(Config.OPENID+openid);
        //可以省略，默认是GET请求
        Log.e("WXOpenID",openid);
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        Call mcall = mOkHttpClient.newCall(request);
        mcall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.toast("微信登录失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("还是草级", "openid response received");
                // A body that is not JSON, or a status other than 0, ends with the failure toast
                // and nothing stored.
                if (JsonUtil.isGoodJson(str)) {
                    Gson gson = new Gson();
                    WXOpenIDModel wxOpenIDModel = gson.fromJson(str, WXOpenIDModel.class);
                    Log.d("onResponse", wxOpenIDModel.toString());
                    if (wxOpenIDModel.getStatus() == 0) {
                        // Status 0 with a non-empty token stores the token and two login flags,
                        // then closes the login screen. A null or empty token opens the
                        // phone-binding page instead.
                        if (wxOpenIDModel.getData().getToken()!= null&&
                        !"".equals(wxOpenIDModel.getData().getToken())){
                            SimpleStore.putData("token", wxOpenIDModel.getData().getToken());
                            SimpleStore.putData("WXLogin", "WXLogin");
                            SimpleStore.putData("loding", "1");
                            Log.e("微信登录成功！","进入主页面");
                            ToastUtil.toast("微信登录成功");
                            WXEntryActivity.this.finish();
                            ActivityManager.closeLoginActivity();
                        }else{
                            Intent intent = new Intent(WXEntryActivity.this, CommonWebViewActivity.class);
                            // With BIND_PHONE "bind" and openid "o1", the page loads
                            // "bind?app=android&openid=o1".
                            intent.putExtra("url",splitUrl(Config.BIND_PHONE)+"&openid="+openid);
                            WXEntryActivity.this.startActivity(intent);
                            WXEntryActivity.this.finish();
                        }
                    }else{
                        ToastUtil.toast("微信登录失败");
                    }
                }else{
                    ToastUtil.toast("微信登录失败");
                }
            }
        });
    }

}
