/*
 * Shared Robolectric base for the account tests. The back end comes up once per test class, and
 * open() starts a CommonWebViewActivity from a URL. Small static helpers reach the page's WebView,
 * its JSHook bridge and the scripts recorded by the ScriptLog shadow. After each test, static app
 * state is put back so one test's IDs, preloaded pages or open activities do not carry into the
 * next.
 */
package jalvavio.xtsb.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.interact.js.JSHook;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;
import stubs.server.BackEnd;

/** What the account tests share: the back end, a web page as a link opens it, the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public abstract class AccountBase {
    static BackEnd server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void hostUp() {
        server = Host.server();
    }

    @After
    public void reset() throws Exception {
        // JsBridgeTest's setID calls change these statics; without the reset, later tests would
        // run with the IDs it set.
        jalvavio.xtsb.functions.custom.config.Config.AID = "PIXIU";
        jalvavio.xtsb.functions.custom.config.Config.PID = "JalvaVio";
        // A URL left here would make open() reuse the preloaded WebView instead of creating a new
        // one.
        Preload.webViews.clear();
        ActivityManager.closeLoginActivity();
        // The list is private and static, so it is read by reflection with a null receiver;
        // clearing it forgets activities from earlier tests.
        Field f = ActivityManager.class.getDeclaredField("CommonActivitys");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }

    /** A web page opened as the app opens a link. */
    ActivityController<CommonWebViewActivity> open(String url) {
        Intent i = new Intent(app, CommonWebViewActivity.class).putExtra("url", SplitUrlUtil.split(url));
        return Robolectric.buildActivity(CommonWebViewActivity.class, i).setup();
    }

    static WebView webView(Activity a) {
        return Host.webViews(a.getWindow().getDecorView()).get(0);
    }

    static JSHook hook(WebView wv) {
        return (JSHook) shadowOf(wv).getJavascriptInterface("android");
    }

    static List<String> scripts(WebView wv) {
        return ((ScriptLog) Shadow.extract(wv)).scripts;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the last activity started since the last call (null if none). */
    String started() {
        Intent i = startedIntent();
        return i == null ? null : i.getComponent().getClassName();
    }

    Intent startedIntent() {
        Intent last = null;
        // Each call removes the intent from the shadow's queue, so this drains it; callers that
        // ignore the result use it to discard earlier starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }
}
