/*
 * Robolectric tests for CommonWebViewActivity, the single-page web screen. They cover loading the
 * url extra, the title rules, back, the error image with reload, link handling, geolocation
 * prompts and the file chooser. open builds each activity from an intent and records it, and reset
 * removes every recorded page from ActivityManager so no page carries into the next test. The
 * WebView under rl_webviewPane is driven by calling its client callbacks directly through
 * Robolectric shadows.
 */
package jalvavio.xtsb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * The URL already carries app, version and the default token 0, so the activity loads it
     * unchanged.
     */
    private static final String URL = "http://service.example/pixiu/static/app/detail.html?app=android&version=1.0.0&token=0";
    private final List<CommonWebViewActivity> opened = new ArrayList<>();

    @BeforeClass
    public static void server() {
        Host.server();
    }

    @After
    public void reset() {
        for (CommonWebViewActivity p : opened) ActivityManager.removeCommonActivity(p);
    }

    /**
     * A null url leaves the extra out, and the activity then loads Config.URL_PAGE_1, as the first
     * test checks.
     */
    private ActivityController<CommonWebViewActivity> open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class);
        if (url != null) i.putExtra("url", url);
        ActivityController<CommonWebViewActivity> c = Robolectric.buildActivity(CommonWebViewActivity.class, i).setup();
        opened.add(c.get());
        return c;
    }

    private static WebView page(CommonWebViewActivity p) {
        return Host.webViews(p.findViewById(R.id.rl_webviewPane)).get(0);
    }

    @Test
    public void pageLoadsUrlTakesTitleAndGoesBack() {
        CommonWebViewActivity p = open(URL).get();
        WebView wv = page(p);
        TextView title = p.findViewById(R.id.tv_title);
        assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
        assertEquals("加载中...", title.getText().toString());
        // A received title replaces the loading text, a title equal to the host is ignored, and
        // the error-page title hides the title view.
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "详情");
        assertEquals("详情", title.getText().toString());
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "service.example");
        assertEquals("详情", title.getText().toString());
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "网页无法打开");
        assertEquals(View.GONE, title.getVisibility());

        // Back returns true and finishes the page.
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(p.isFinishing());
        assertEquals(Config.URL_PAGE_1, shadowOf(page(open(null).get())).getLastLoadedUrl());
    }

    @Test
    public void errorShowsNoDataImageWhichReloads() {
        CommonWebViewActivity p = open(URL).get();
        WebView wv = page(p);
        View noData = p.findViewById(R.id.img_nodata);
        // The error loads an HTML page of its own into the WebView and shows img_nodata.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("text/html", shadowOf(wv).getLastLoadData().mimeType);
        wv.loadUrl("about:blank"); // the engine shows the error page

        // Offline, tapping img_nodata shows the no-network toast and leaves both the image and the
        // blank page in place; online, it hides the image and reloads the original URL.
        Host.network(false);
        noData.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暂无网络", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());

        Host.network(true);
        noData.performClick();
        assertEquals(View.INVISIBLE, noData.getVisibility());
        assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void homeLinkClosesOtherLinkOpensAnotherPage() {
        CommonWebViewActivity p = open(URL).get();
        WebView wv = page(p);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String link = "http://service.example/pixiu/static/app/check.html";
        // A link that is not the home page opens a new CommonWebViewActivity with the link passed
        // through SplitUrlUtil.split, and this page stays open.
        assertTrue(client.shouldOverrideUrlLoading(wv, link));
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SplitUrlUtil.split(link), next.getStringExtra("url"));
        assertFalse(p.isFinishing());

        // With the stored main page index at 2, the home link closes this page, starts nothing and
        // sets the stored index back to 0.
        SimpleStore.putData(SimpleStore.MAINPAYGE_CURRENT_INDEX, "2");
        assertTrue(client.shouldOverrideUrlLoading(wv, SplitUrlUtil.split(Config.urls[0])));
        assertTrue(p.isFinishing());
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals("0", SimpleStore.getData(SimpleStore.MAINPAYGE_CURRENT_INDEX));
    }

    @Test
    public void pageGetsTheLocationOnlyAsTheUserAnswers() {
        WebView wv = page(open(URL).get());
        List<String> answers = new ArrayList<>();
        // Each prompt waits on a dialog, with no answer until a button is clicked; the negative
        // button gives allow=false and the positive button allow=true, both with retain=false.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            int before = answers.size();
            shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example/",
                    (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
            assertEquals(before, answers.size());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[http://other.example/ false false, http://other.example/ true false]", answers.toString());
    }

    @Test
    public void pickedPhotoReachesTheUploadFieldOnTheMainThread() {
        // The camera and storage permissions are granted up front, so the chooser goes straight to
        // its pick activity.
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CommonWebViewActivity p = open(URL).get();
        WebView wv = page(p);
        // Slots for the returned URI and for the thread the callback ran on.
        Object[] got = {null, null};
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, v -> {
            got[0] = v[0];
            got[1] = Thread.currentThread();
        }, null);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The result names the photo path in the capture extra; the callback must receive its file
        // URI on the main looper thread, polled for up to 5000 ms.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("capture", "/sdcard/photo.jpg"));
        assertTrue(Host.waitFor(() -> got[1] != null, 5000));
        assertSame(Looper.getMainLooper().getThread(), got[1]);
        assertEquals(Uri.fromFile(new File("/sdcard/photo.jpg")), got[0]);
    }
}
