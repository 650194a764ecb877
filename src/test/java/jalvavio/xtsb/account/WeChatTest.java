/*
 * Runs WeChat login and pay through the app's wxapi entry activities, using WeChat to install the
 * package and to build its answers. The login tests check what a SendAuth result leads to: a token
 * for a bound openid, the bind-phone page for an unknown one, and an error toast for a bad code.
 * The pay tests start from a page's WXPay call and check what the page gets on resume.
 */
package jalvavio.xtsb.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.wxapi.WXEntryActivity;
import jalvavio.xtsb.functions.wxapi.WXPayEntryActivity;

public class WeChatTest extends AccountBase {
    /**
     * Order fields the page passes to WXPay; mch_id becomes partnerId and paySign becomes sign in
     * the request.
     */
    private static final String ORDER = "{\"mch_id\":\"m401\",\"prepay_id\":\"wx401\",\"nonceStr\":\"n401\","
            + "\"paySign\":\"s401\",\"timeStamp\":\"1700000401\"}";

    private void authorized(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // Starts WXEntryActivity with the intent WeChat.answer builds from the response.
        Robolectric.buildActivity(WXEntryActivity.class, WeChat.answer("WXEntryActivity", resp)).setup();
    }

    private long askedWeChatServer() {
        // Counts the back-end requests made to the access_token path.
        return server.requests().stream().filter(r -> r.path.equals("/sns/oauth2/access_token")).count();
    }

    @Test
    public void weChatLoginFromWelcomeScreen() throws Exception {
        server.addUser("13566240401", "wx0401");
        server.bindOpenid("acct-openid-401", "13566240401");
        WeChat.install();
        Activity_Login welcome = Robolectric.buildActivity(Activity_Login.class).setup().get();
        // Drains earlier starts so the next intent is the one the WeChat button sent.
        startedIntent();
        welcome.findViewById(R.id.img_WX).performClick();
        Intent req = startedIntent();
        assertEquals(WeChat.PACKAGE, req.getComponent().getPackageName());
        // The request asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(req.getExtras()).scope);
        authorized(BaseResp.ErrCode.ERR_OK, server.weChatCode("acct-openid-401"));
        assertTrue(Host.waitFor(welcome::isFinishing, 10000));
        assertEquals("13566240401", server.userOfToken(SimpleStore.getData("token")));
    }

    @Test
    public void weChatCancelAsksNothingAndUnknownOpenidOpensBindPhone() {
        Activity_Login welcome = Robolectric.buildActivity(Activity_Login.class).setup().get();
        // Baseline count: the cancelled answer must not add to it, and the accepted one adds one.
        long asked = askedWeChatServer();
        authorized(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        authorized(BaseResp.ErrCode.ERR_OK, server.weChatCode("acct-openid-402"));
        Intent[] page = {null};
        // A one-element array lets the lambda keep the intent it drained.
        assertTrue(Host.waitFor(() -> (page[0] = startedIntent()) != null, 10000));
        assertEquals(CommonWebViewActivity.class.getName(), page[0].getComponent().getClassName());
        // An openid with no bound account opens bindphone.html with that openid, while the welcome
        // screen stays open and no token is stored.
        assertTrue(page[0].getStringExtra("url").endsWith("/bindphone.html?app=android&openid=acct-openid-402"));
        assertEquals(asked + 1, askedWeChatServer());
        assertFalse(welcome.isFinishing());
        assertEquals("0", SimpleStore.getData("token"));
    }

    @Test
    public void weChatErrorReplyIsShownAndAsksNoToken() {
        // A code the back end does not know gives the error toast, and no token lookup is sent
        // with an empty openid.
        authorized(BaseResp.ErrCode.ERR_OK, "no-such-code-403");
        assertTrue(Host.waitFor(() -> "openid为空".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("/getTokenByOpenidAjax")
                && r.params.getOrDefault("openid", "").isEmpty()));
        assertNull(started());
    }

    @Test
    public void weChatPayFromPageTellsThePageAndClosesIt() throws Exception {
        WeChat.install();
        ActivityController<CommonWebViewActivity> page = open("http://service.example/pixiu/static/app/pay401.html");
        WebView wv = webView(page.get());
        startedIntent();
        hook(wv).WXPay(ORDER);
        Intent req = startedIntent();
        // The pay request goes to the class named in the installed package's meta-data.
        assertEquals(WeChat.PAY_UI, req.getComponent().getClassName());
        PayReq sent = new PayReq();
        sent.fromBundle(req.getExtras());
        assertEquals("m401 wx401 n401 1700000401 s401", String.join(" ", sent.partnerId, sent.prepayId,
                sent.nonceStr, sent.timeStamp, sent.sign));
        PayResp resp = new PayResp();
        resp.prepayId = "wx401";
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChat.answer("WXPayEntryActivity", resp)).setup();
        // Cleared so that index 0 is the first script sent on resume.
        scripts(wv).clear();
        page.pause().resume();
        // After a successful pay answer, resuming the page calls toSuccess("wxpay") and closes it.
        assertEquals("javascript:toSuccess(\"wxpay\")", scripts(wv).get(0));
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void payCancelledOrWithoutWeChat() throws Exception {
        ActivityController<CommonWebViewActivity> page = open("http://service.example/pixiu/static/app/pay402.html");
        WebView wv = webView(page.get());
        startedIntent();
        hook(wv).WXPay(ORDER);
        // Without the WeChat package installed, WXPay starts nothing.
        assertNull(started());
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChat.answer("WXPayEntryActivity", resp)).setup();
        assertEquals("取消支付！", ShadowToast.getTextOfLatestToast());
        scripts(wv).clear();
        // A cancelled pay shows a toast, and resuming sends no success call and keeps the page
        // open.
        page.pause().resume();
        assertFalse(scripts(wv).contains("javascript:toSuccess(\"wxpay\")"));
        assertFalse(page.get().isFinishing());
    }
}
