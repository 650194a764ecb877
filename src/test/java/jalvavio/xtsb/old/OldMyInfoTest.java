/*
 * Exercises the older my-info fragment inside Main2Activity against the shared back end. openMyTab
 * stores a token, builds the activity without its splash, taps the fourth tab and runs the main
 * looper so that the fragment is attached. click runs the looper again after each tap. The tests
 * cover the logged-out view; the logged-in view with its menu, position upload and logout;
 * picking, cropping and uploading a head image; and an upload that fails after the fragment has
 * been replaced.
 */
package jalvavio.xtsb.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvavio.appmoudle.appnative.home.main.Main2Activity;
import com.jalvavio.appmoudle.appnative.home.myinfo.Fragment_MyInfo;
import com.jalvavio.appmoudle.util.SharedPreference;
import com.jalvavio.appmoudle.view.CameraPopupWindow;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.frame.function.positionReport.Activity_FaceIdent;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import stubs.server.BackEnd;

/** The old version's "my" tab (Fragment_MyInfo) in Main2Activity, against the back end. */
@RunWith(RobolectricTestRunner.class)
public class OldMyInfoTest {
    /**
     * Shared by all tests, so users and tokens created by other tests stay on it.
     */
    static BackEnd server;
    /**
     * Set by openMyTab. f is read from the fl_loading container after the tab switch.
     */
    Main2Activity a;
    Fragment_MyInfo f;

    @BeforeClass
    public static void server() {
        server = Host.server();
    }

    @Before
    public void setUp() {
        OldScreensTest.quietLocation();
    }

    void openMyTab(String token) {
        // "0" is the value logout leaves behind, so the tests use it to open the tab logged out.
        SharedPreference.putData("token", token);
        a = Robolectric.buildActivity(Main2Activity.class, new Intent().putExtra("splashShow", false)).setup().get();
        ((RadioGroup) a.findViewById(R.id.radio_group_button)).getChildAt(3).performClick();
        // Running the looper carries out the pending fragment transaction, so findFragmentById can
        // find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        f = (Fragment_MyInfo) a.getSupportFragmentManager().findFragmentById(R.id.fl_loading);
    }

    int shown(int id) {
        return f.getView().findViewById(id).getVisibility();
    }

    void click(int id) {
        f.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String next() {
        // Takes the next started activity off the queue, so each call returns a different start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedOutViewOpensLogin() {
        openMyTab("0");
        assertEquals(View.VISIBLE, shown(R.id.lin_unlogin));
        assertEquals(View.GONE, shown(R.id.lin_login));
        assertEquals(View.GONE, shown(R.id.lin_login_out));
        click(R.id.lin_unlogin);
        assertEquals(Activity_Login2.class.getName(), next());
        click(R.id.lin_new); // the menu pages need a login too
        assertEquals(Activity_Login2.class.getName(), next());
        // With the network off, tapping login shows a toast and starts nothing.
        Host.network(false);
        click(R.id.lin_unlogin);
        assertTrue(ShadowToast.showedToast("网络无连接"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loggedInViewShowsUserOpensMenusAndLogsOut() {
        BackEnd.User u = server.addUser("old_myinfo", "pw");
        u.realname = "旧版用户";
        u.upsite = "1";
        String token = server.issueToken(u.username);
        openMyTab(token);
        TextView name = f.getView().findViewById(R.id.user_name);
        // The name appears only after the user-info request returns, so it is polled.
        assertTrue(Host.waitFor(() -> "旧版用户".equals(name.getText().toString()), 10000));
        assertEquals(View.VISIBLE, shown(R.id.lin_login));
        assertEquals(View.GONE, shown(R.id.lin_unlogin));
        assertEquals(View.VISIBLE, shown(R.id.layout_content)); // upsite "1"
        // The uid from the back end ends up in SharedPreference.
        assertEquals(u.uid, SharedPreference.getData("uid"));
        click(R.id.lin_new);
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CommonWebViewActivity.class.getName(), page.intent.getComponent().getClassName());
        // The menu page URL adds app, version and token as query parameters.
        assertEquals("http://service.example/pixiu/static/app/new.html?app=android&version=1.0.0&token=" + token,
                page.intent.getStringExtra("url"));
        assertTrue(page.intent.getBooleanExtra("ISMAIN", false));
        // upload position: the missing permissions are asked, granted, then the face check opens
        click(R.id.lin_uploadLocation);
        // The tab asks the activity for whatever permissions are missing.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        Host.grant(asked.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every permission asked.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The face check may start later, so peek waits without taking it off the queue, and the
        // next line takes it.
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        Intent face = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_FaceIdent.class.getName(), face.getComponent().getClassName());
        assertEquals(1, face.getIntExtra("Camera", 0));
        click(R.id.lin_login_out);
        // Logout resets the stored token to "0" and ends the token on the server.
        assertTrue(Host.waitFor(() -> shown(R.id.lin_unlogin) == View.VISIBLE, 10000));
        assertEquals(View.GONE, shown(R.id.lin_login_out));
        assertEquals("0", SharedPreference.getData("token"));
        assertNull(server.userOfToken(token));
    }

    @Test
    public void headImageIsPickedCroppedAndUploaded() throws Exception {
        BackEnd.User u = server.addUser("old_head", "pw");
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMyTab(server.issueToken(u.username));
        click(R.id.img_head);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Tapping the head image must show a CameraPopupWindow, which closes once an entry is
        // chosen.
        assertTrue(popup instanceof CameraPopupWindow && popup.isShowing());
        popup.getContentView().findViewById(R.id.pick_image).performClick();
        assertFalse(popup.isShowing());
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A made-up media URI. The test checks only that it reaches the cropper unchanged.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The crop request asks for an output width of 150.
        assertEquals(150, crop.getIntExtra("outputX", 0));
        // not MIUI: the cropper hands the picture back (return-data); the fragment saves it under Image/ and uploads it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cropped bitmap is decoded from OldScreensTest.PNG.
        Bitmap cropped = BitmapFactory.decodeByteArray(OldScreensTest.PNG, 0, OldScreensTest.PNG.length);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // userimg is filled in on the server once the upload arrives.
        assertTrue(Host.waitFor(() -> !u.userimg.isEmpty(), 10000));
        File[] kept = new File(Environment.getExternalStorageDirectory(), "Image").listFiles();
        // The copy saved under Image/ must match the server's stored file byte for byte.
        assertArrayEquals(Files.readAllBytes(kept[0].toPath()), server.file(u.userimg).bytes);
    }

    @Test
    public void uploadFailingAfterTheTabIsLeftDoesNotCrash() throws Exception {
        openMyTab("0");
        RadioGroup tabs = a.findViewById(R.id.radio_group_button);
        tabs.getChildAt(0).performClick();
        tabs.getChildAt(3).performClick(); // a new "my" fragment takes the old one's place
        shadowOf(Looper.getMainLooper()).idle();
        // The old fragment is detached, so its getActivity() returns null.
        assertNull(f.getActivity());
        // crash holds what OldScreensTest.crashes catches for "getActivity()", and it must stay
        // empty.
        Throwable[] crash = OldScreensTest.crashes("getActivity()");
        // Port 0 gets a free port, and the socket closes at the end of this block, so nothing is
        // listening there afterwards.
        try (ServerSocket gone = new ServerSocket(0)) { // the server cannot be reached
            System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
        }
        try {
            // The detached fragment uploads an empty temp file. The upload fails after the
            // fragment has lost its activity.
            f.mOkhttpPOSTImage(File.createTempFile("head", ".png"), Config.IMG_URLS[0]);
            // No crash may be recorded within 3 seconds.
            assertFalse(Host.waitFor(() -> crash[0] != null, 3000));
        } finally {
            // Points the JVM proxy back at the back end and clears the default handler, so later
            // tests run with the usual setup.
            server.proxyJvm();
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
