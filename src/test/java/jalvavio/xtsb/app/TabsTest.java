/*
 * Robolectric tests for the main tabbed screen MainActivity2. They cover the three web pages under
 * fl_wvPane, tab switching with its title bar and status bar colour, the reload button after a
 * page error, home links that open CommonWebViewActivity, the switch to TempWebViewActivity, and
 * pressing back twice to exit. Each test builds a fresh activity in start and removes it from
 * ActivityManager in reset. Several assertions hold only after Host.finishPage has run on every
 * page, which finishAll does.
 */
package jalvavio.xtsb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.TempWebViewActivity;
import jalvavio.xtsb.functions.frame.home.fragment.MyCenterFragment;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.interact.js.JSHook;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private MainActivity2 a;
    private List<WebView> pages;

    @BeforeClass
    public static void server() {
        Host.server();
    }

    @Before
    public void start() {
        a = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Taking the splash start out here means later getNextStartedActivity calls see only the
        // activities the test itself triggers.
        shadowOf(a).getNextStartedActivity(); // the splash
        // The WebViews are listed in tab order; index 0 is the home page used by
        // linkFromHomeOpensCommonPage.
        pages = Host.webViews(a.findViewById(R.id.fl_wvPane));
    }

    @After
    public void reset() {
        // ActivityManager is reached through static calls and so outlives a single test; removing
        // the activity keeps one test's screen out of the next.
        ActivityManager.remove(a);
    }

    private void finishAll() {
        for (WebView w : pages) Host.finishPage(w);
    }

    /**
     * Clicks the i-th child of the radio group, then idles the main looper so that posted work,
     * such as the fragment transaction for tab 3, runs before the assertions.
     */
    private void tab(int i) {
        ((android.widget.RadioGroup) a.findViewById(R.id.radio_group_button)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the status bar background is a ColorDrawable; bar is only called on web
     * tabs, where the status bar is visible.
     */
    private int bar() {
        return ((ColorDrawable) a.findViewById(R.id.v_statusBar).getBackground()).getColor();
    }

    @Test
    public void tabsShowTheirPageTitleAndBarColour() {
        assertEquals(3, pages.size());
        // Each page URL is its Config.urls entry with app=android and version=1.0.0 appended as
        // the query.
        assertTrue(shadowOf(pages.get(1)).getLastLoadedUrl().startsWith(Config.urls[1] + "?app=android&version=1.0.0"));
        finishAll();
        assertEquals(View.VISIBLE, pages.get(0).getVisibility());
        // The home tab hides the title bar tb_pane and uses a white status bar; tab 1 shows the
        // title bar with that page's title and a colorPrimary status bar.
        assertEquals(View.GONE, a.findViewById(R.id.tb_pane).getVisibility());
        assertEquals(a.getColor(R.color.white), bar());

        tab(1);
        assertEquals(View.VISIBLE, pages.get(1).getVisibility());
        assertEquals(View.INVISIBLE, pages.get(0).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tb_pane).getVisibility());
        assertEquals("我的列表", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(a.getColor(R.color.colorPrimary), bar());

        // Tab 3 has no web page: it shows MyCenterFragment in fl_placehold, hides the status bar
        // and makes all three pages invisible.
        tab(3);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fl_placehold) instanceof MyCenterFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_placehold).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.v_statusBar).getVisibility());
        for (WebView w : pages) assertEquals(View.INVISIBLE, w.getVisibility());
    }

    @Test
    public void loadErrorShowsReloadWhichReloadsAllPages() {
        View reload = a.findViewById(R.id.iv_reload);
        assertEquals(View.GONE, reload.getVisibility());
        WebView p = pages.get(2);
        // an image that fails to load leaves the page as it is
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (r, m, args) -> "getUrl".equals(m.getName()) ? Uri.parse("http://service.example/a.png") : false);
        // The proxy answers getUrl with an image URL and returns false for every other method, so
        // the request does not count as the main frame, and the error must leave reload hidden.
        shadowOf(p).getWebViewClient().onReceivedError(p, image, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.GONE, reload.getVisibility());
        // The four-argument error callback carrying the page's own URL counts as a page failure
        // and shows iv_reload.
        shadowOf(p).getWebViewClient().onReceivedError(p, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(p).getLastLoadedUrl());
        assertEquals(View.VISIBLE, reload.getVisibility());

        // With the network off, reload shows the no-network toast and fl_loading stays hidden.
        Host.network(false);
        reload.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暂无网络，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.fl_loading).getVisibility());

        Host.network(true);
        // With a stored token, each page is reloaded with &token=t-app-token as its last
        // parameter, and fl_loading shows until all pages finish.
        SimpleStore.putData(SimpleStore.TOKEN, "t-app-token");
        reload.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("重新加载中，请稍等", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_loading).getVisibility());
        for (WebView w : pages) assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("&token=t-app-token"));
        finishAll();
        assertEquals(View.GONE, a.findViewById(R.id.fl_loading).getVisibility());
        // Once every page finishes, both the loading overlay and the reload button are hidden
        // again.
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void linkFromHomeOpensCommonPage() {
        WebView home = pages.get(0);
        WebViewClient client = shadowOf(home).getWebViewClient();
        String link = "http://service.example/pixiu/static/app/detail.html?id=7";
        // While the pages are still preloading, shouldOverrideUrlLoading returns false and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(home, link)); // still preloading
        finishAll();
        // After loading, the page's own current URL is not intercepted and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(home, shadowOf(home).getLastLoadedUrl()));
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // Any other link is then intercepted and passed to CommonWebViewActivity; because the link
        // already has ?id=7, the extras are appended with &, and with no stored token the token
        // reads 0.
        assertTrue(client.shouldOverrideUrlLoading(home, link));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link + "&app=android&version=1.0.0&token=0", open.getStringExtra("url"));
    }

    @Test
    public void switchOpensTempPageWithBridge() {
        // tv_switch starts TempWebViewActivity; its intent is replayed into a built activity,
        // which must load the center home page with app=android and expose a JSHook under the name
        // android.
        a.findViewById(R.id.tv_switch).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        TempWebViewActivity t = Robolectric.buildActivity(TempWebViewActivity.class, open).setup().get();
        WebView w = Host.webViews(t.getWindow().getDecorView()).get(0);
        assertEquals("http://center.example/mango/source/m/home.html?app=android", shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getJavascriptInterface("android") instanceof JSHook);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        NoExit trap = NoExit.install();
        try {
            // The first press returns false, shows the press-again toast and does not finish; the
            // second press, right after, finishes the activity and calls System.exit, which the
            // trap turns into a SecurityException counted exactly once.
            assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            assertThrows(SecurityException.class, () -> a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertTrue(a.isFinishing());
            assertEquals(1, trap.exits);
        } finally {
            trap.remove();
        }
    }
}
