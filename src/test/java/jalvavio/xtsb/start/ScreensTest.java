/*
 * Opens several screens one at a time, each from a fresh intent, and checks what each shows on
 * first display: a page's URL and loading title, the version text and its colour, the host list
 * with the stored host marked, the login entries, the phone login form, an empty signature pad,
 * and the photo picker's choices and cancel. The open and text helpers keep each test down to
 * building the screen and reading its views.
 */
package jalvavio.xtsb.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.frame.function.signature.Activity_Sign;
import jalvavio.xtsb.functions.frame.function.signature.LinePathView;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.about.AboutUsActivity;
import jalvavio.xtsb.functions.frame.home.main.about.HostSwitchActivity;
import jalvavio.xtsb.functions.frame.util.PickPhotoWindow;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

/** Screens that open on their own show what they are for. SplashActivity: StartTest. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Before the app starts: its first calls go to the stand-in, not out. */
    @BeforeClass
    public static void server() {
        Host.server();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Sets the component on the caller's intent, so getIntent() inside the screen carries that
        // class along with the test's extras.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void commonWebViewLoadsItsUrl() {
        String url = "http://service.example/pixiu/static/app/new.html?app=android";
        CommonWebViewActivity a = open(CommonWebViewActivity.class, new Intent().putExtra("url", url));
        assertEquals("加载中...", text(a, R.id.tv_title));
        // Takes the first WebView anywhere in the window; the "url" extra is loaded exactly as
        // given, with nothing appended.
        assertEquals(url, shadowOf(Host.webViews(a.getWindow().getDecorView()).get(0)).getLastLoadedUrl());
    }

    @Test
    public void aboutUsShowsTheVersionInTheHostsColour() {
        AboutUsActivity a = open(AboutUsActivity.class, new Intent());
        assertEquals("1.0.0", text(a, R.id.tv_version));
        // Both sides are packed ARGB ints, so the check follows any change to the version_host_one
        // resource.
        assertEquals(a.getResources().getColor(R.color.version_host_one),
                ((TextView) a.findViewById(R.id.tv_version)).getCurrentTextColor());
    }

    @Test
    public void hostSwitchListsBothHostsAndMarksTheStoredOne() {
        // The stored host is the second of the two listed, so only row 1 shows its iv_right mark.
        SimpleStore.putData(SimpleStore.CURRENT_HOST, "http://host-two.example");
        HostSwitchActivity a = open(HostSwitchActivity.class, new Intent());
        ListView list = a.findViewById(R.id.lv_pane);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // With a null convertView, getView inflates a new row for each position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(i == 0 ? "http://host-one.example" : "http://host-two.example",
                    ((TextView) row.findViewById(R.id.tv_host)).getText().toString());
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.iv_right).getVisibility());
        }
    }

    @Test
    public void welcomeScreenShowsVideoAndThreeWaysIn() {
        Activity_Login a = open(Activity_Login.class, new Intent());
        // The screen stores itself in the static activity_login field while starting up.
        assertSame(a, Activity_Login.activity_login);
        assertTrue(a.findViewById(R.id.videoView).isShown());
        // isShown also requires every parent to be visible, not just the view itself.
        for (int id : new int[]{R.id.img_WX, R.id.img_phone, R.id.tv_register}) {
            assertTrue(a.findViewById(id).isShown());
        }
    }

    @Test
    public void phoneLoginShowsItsForm() {
        Activity_Login2 a = open(Activity_Login2.class, new Intent());
        assertEquals("手机号", ((TextView) a.findViewById(R.id.login_et_phonenumber)).getHint().toString());
        assertEquals("密码", ((TextView) a.findViewById(R.id.login_et_password)).getHint().toString());
        assertEquals("登录", text(a, R.id.login_button));
        // The progress bar stays hidden until a login is under way.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void signatureShowsAnEmptyPad() {
        // The signature screen is opened with the processid and token extras.
        Activity_Sign a = open(Activity_Sign.class, new Intent().putExtra("processid", "p1").putExtra("token", "t"));
        assertTrue(a.findViewById(R.id.lpv).isShown());
        // A new pad reports getTouched() as false.
        assertFalse(((LinePathView) a.findViewById(R.id.lpv)).getTouched());
        // The cast fails unless the toolbar's background is a plain ColorDrawable, whose colour
        // must equal Config.colorPrimary.
        assertEquals(Config.colorPrimary, ((ColorDrawable) a.findViewById(R.id.tb).getBackground()).getColor());
        assertEquals("确定", text(a, R.id.tv_ok));
    }

    @Test
    public void photoPickerOffersCameraAndGalleryAndCancels() {
        PickPhotoWindow a = open(PickPhotoWindow.class, new Intent());
        assertEquals("拍照", text(a, R.id.tv_camera));
        assertEquals("从相册选择", text(a, R.id.tv_pp));
        // Cancel finishes the picker without choosing anything.
        a.findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
    }
}
