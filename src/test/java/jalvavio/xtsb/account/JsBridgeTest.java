/*
 * Calls the JSHook bridge directly, as a page's scripts would, and checks what each call leaves
 * behind: stored token and IDs, started activities, finished pages, toasts, tab icons and scripts
 * sent back to the page. Most tests open a page under PAGE and take the bridge from its WebView;
 * the tab tests build MainActivity2 and use a tab's WebView instead. The last test preloads a page
 * through the back end's preload list and checks that opening and closing it reuse that WebView.
 */
package jalvavio.xtsb.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.frame.function.positionReport.Activity_FaceIdent;
import jalvavio.xtsb.functions.frame.function.signature.Activity_Sign;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.interact.js.JSHook;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

public class JsBridgeTest extends AccountBase {
    /**
     * Tests append a number and ".html", so page("2") opens .../js302.html.
     */
    private static final String PAGE = "http://service.example/pixiu/static/app/js30";

    @After
    public void noPreload() {
        // Empties the back end's preload list after each test so the URL set by the preload test
        // is not preloaded again elsewhere.
        server.setPreloadUrls();
    }

    private JSHook page(String name) {
        return hook(webView(open(PAGE + name + ".html").get()));
    }

    @Test
    public void pageSavesTokenAsksForSignAndLogsOut() {
        ActivityController<CommonWebViewActivity> c = open(PAGE + "1.html");
        JSHook js = hook(webView(c.get()));
        // Two-argument appClose with "login" stores the token under "token".
        js.appClose("login", "tok-301");
        assertEquals("tok-301", SimpleStore.getData("token"));
        js.doSign("proc-301", "tok-301");
        Intent sign = startedIntent();
        assertEquals(Activity_Sign.class.getName(), sign.getComponent().getClassName());
        assertEquals("proc-301 tok-301", sign.getStringExtra("processid") + " " + sign.getStringExtra("token"));
        // nativeLogin opens Activity_Login2 even with an empty argument.
        js.nativeLogin("");
        assertEquals(Activity_Login2.class.getName(), started());
        // logOut writes "0" as the token, which the other tests read as logged out, and opens the
        // login screen again.
        js.logOut("ok");
        assertEquals("0", SimpleStore.getData("token"));
        assertEquals(Activity_Login2.class.getName(), started());
        // With no arguments appClose finishes the page itself.
        js.appClose();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void loginPageSavesTheAccountRegistersItAndClosesLogin() {
        server.addUser("13566240307", "p307");
        String token = server.issueToken("13566240307");
        Activity_Login welcome = Robolectric.buildActivity(Activity_Login.class).setup().get();
        CommonWebViewActivity login = open(PAGE + "7.html").get();
        // The three-argument form stores the username as well as the token and finishes both the
        // welcome screen and the login page.
        hook(webView(login)).appClose("login", "13566240307", token);
        assertEquals(token + " 13566240307", SimpleStore.getData("token") + " " + SimpleStore.getData("username"));
        assertTrue(welcome.isFinishing() && login.isFinishing());
        // Registration reaches the back end later, so the test waits for both the entity and a
        // terminal carrying the username.
        assertTrue(Host.waitFor(() -> server.entities().containsKey("13566240307") && server.terminals().values()
                .stream().anyMatch(t -> "13566240307".equals(t.get("username"))), 10000));
    }

    @Test
    public void positionReportNeedsLogin() {
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSHook js = page("2");
        // Without a token this starts Activity_Login, the welcome screen, not the Activity_Login2
        // that nativeLogin opens.
        js.toUpsitePage();
        assertEquals(Activity_Login.class.getName(), started());
        SimpleStore.putData("token", "tok-302");
        js.toUpsitePage();
        Intent face = startedIntent();
        assertEquals(Activity_FaceIdent.class.getName(), face.getComponent().getClassName());
        // With a token it starts the face check with the "Camera" extra set to 1.
        assertEquals(1, face.getIntExtra("Camera", 0));
    }

    @Test
    public void helloAppSetsIdsAndAnswers() throws Exception {
        JSHook js = page("3");
        // A save of "1" sets Config's IDs, persists them and sets "reloadPage" to "1"; the answer
        // carries status "0" and the new aid.
        JSONObject answer = new JSONObject(js.helloAPP("setID", "{\"aid\":\"A303\",\"pid\":\"P303\",\"save\":\"1\"}"));
        assertEquals("0 A303", answer.getString("status") + " " + answer.getString("aid"));
        assertEquals("A303 P303", Config.AID + " " + Config.PID);
        assertEquals("A303 P303", SimpleStore.getData("AID") + " " + SimpleStore.getData("PID"));
        assertEquals("1", SimpleStore.getData("reloadPage"));
        // A save of "0" still changes Config but leaves "0" in the stored AID and PID.
        js.helloAPP("setID", "{\"aid\":\"A304\",\"pid\":\"P304\",\"save\":\"0\"}");
        assertEquals("A304 P304", Config.AID + " " + Config.PID);
        assertEquals("0 0", SimpleStore.getData("AID") + " " + SimpleStore.getData("PID"));
    }

    @Test
    public void helloAppClosesPagesRefusesScanAndSetsStyle() {
        CommonWebViewActivity one = open(PAGE + "4.html").get(), two = open(PAGE + "5.html").get();
        JSHook js = hook(webView(two));
        // Called from the second page, dealClose finishes the first page as well.
        js.helloAPP("dealClose", "{}");
        assertTrue(one.isFinishing() && two.isFinishing());
        js.helloAPP("scanAndPrint", "{}");
        // The toast is posted to the main looper, so queued work is run before reading it.
        idle();
        assertEquals("该设备不支持扫码打印功能哦！", ShadowToast.getTextOfLatestToast());
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        RadioButton tab = (RadioButton) ((RadioGroup) main.findViewById(R.id.radio_group_button)).getChildAt(1);
        JSHook tabJs = hook(Host.webViews(main.findViewById(R.id.fl_wvPane)).get(0));
        // Type "b" gives tab 1 the icon_tab_1 set and type "a" the icon_tab2_1 set; the icon
        // changes once queued work runs.
        tabJs.helloAPP("setStyle", "{\"type\":\"b\"}");
        idle();
        assertEquals(R.drawable.icon_tab_1_off, icon(tab));
        tabJs.helloAPP("setStyle", "{\"type\":\"a\"}");
        idle();
        assertEquals(R.drawable.icon_tab2_1_off, icon(tab));
    }

    /** The drawable resource a tab shows when not checked. */
    private static int icon(RadioButton rb) {
        // Index 1 of the compound drawables is the top one; state 1 of its selector is taken as
        // the unchecked image.
        StateListDrawable d = (StateListDrawable) rb.getCompoundDrawables()[1];
        return shadowOf(d.getStateDrawable(1)).getCreatedFromResId();
    }

    @Test
    public void tabPagesGetTheTokenOnResumeAndTabChange() {
        SimpleStore.putData("token", "tok-305");
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class).setup();
        List<WebView> tabs = Host.webViews(c.get().findViewById(R.id.fl_wvPane));
        tabs.forEach(Host::finishPage);
        // Resuming sends appShow with the stored token to the first tab; checking tab 2 sends the
        // same call to that tab's WebView.
        c.pause().resume();
        assertEquals("javascript:appShow('tok-305' )", shadowOf(tabs.get(0)).getLastEvaluatedJavascript());
        ((RadioGroup) c.get().findViewById(R.id.radio_group_button)).check(2);
        assertEquals("javascript:appShow('tok-305' )", shadowOf(tabs.get(2)).getLastEvaluatedJavascript());
    }

    @Test
    public void preloadedPageGoesBackToItsRootWhenClosed() {
        String url = PAGE + "6.html";
        server.setPreloadUrls(url);
        Preload.startup(app);
        // Preload loads in the background, so the test waits for the URL to appear in the map.
        assertTrue(Host.waitFor(() -> Preload.webViews.containsKey(url), 10000));
        WebView pre = Preload.webViews.get(url);
        String loaded = shadowOf(pre).getLastLoadedUrl();
        ActivityController<CommonWebViewActivity> c = open(url);
        assertSame(pre, webView(c.get()));
        assertEquals(loaded, shadowOf(pre).getLastLoadedUrl()); // not loaded again
        // Opening the page points MyApplication's shared context wrapper at this activity.
        assertSame(c.get(), MyApplication.contextWrapper.getBaseContext());
        c.pause().stop().destroy();
        // Destroying the activity leaves the preloaded WebView alive and asks its page to goBack
        // instead.
        assertFalse(shadowOf(pre).wasDestroyCalled());
        assertEquals("javascript:goBack()", shadowOf(pre).getLastEvaluatedJavascript());
        shadowOf(pre).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        shadowOf(pre).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        // After the answers "0" and "1", exactly two goBack scripts were evaluated in total: the
        // one from destroy and one more.
        assertEquals(2, scripts(pre).stream().filter("javascript:goBack()"::equals).count());
    }
}
