/*
 * Tests PermissionUtils, and screens that rely on it, by acting out the system permission dialog.
 * answer takes the request intent that the activity started, grants the chosen permissions on the
 * host, and hands the results to the fragment that RxPermissions adds. mayAskAgain sets whether
 * the package manager still allows a rationale, and that is what separates a permission refused
 * once from one refused for good. The three tests cover all granted, refused for good (a settings
 * dialog) and refused once (only a toast).
 */
package jalvavio.xtsb.device;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.function.positionReport.FaceIdentLogic;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.util.PermissionUtils;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

/** PermissionUtils over RxPermissions, with the user answering the system's request. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @BeforeClass
    public static void server() {
        Host.server();
    }

    /** Plays the system's request screen: the user grants those given and refuses the rest. */
    private static void answer(Activity a, String... granted) {
        // The request appears as a started activity carrying the permission names, so the results
        // line up with what the code actually asked for.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting on the host as well keeps later permission checks in step with the results sent
        // below.
        Host.grant(granted);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // 0 is PERMISSION_GRANTED. For example, if {CAMERA, ACCESS_FINE_LOCATION} is asked and
            // only CAMERA is granted, the results are {0, PERMISSION_DENIED}.
            results[i] = Arrays.asList(granted).contains(asked[i]) ? 0 : PackageManager.PERMISSION_DENIED;
        }
        // The results go straight to the fragment found by its tag, with request code 1.
        a.getFragmentManager().findFragmentByTag("RxPermissionsFragment").onRequestPermissionsResult(1, asked, results);
    }

    private static void mayAskAgain(boolean again, String... permissions) {
        for (String p : permissions) {
            // false stands for the user ticking "don't ask again", so a denial of p counts as
            // refused for good.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(p, again);
        }
    }

    @Test
    public void grantedPermissionsAnswerAllTrue() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Boolean> result = new HashMap<>();
        // The callback gets a map from permission to granted, and a collection of the permissions
        // refused for good, which must be empty here.
        PermissionUtils.getPermission(a, new String[]{CAMERA, ACCESS_FINE_LOCATION}, (map, never) -> {
            result.putAll(map);
            assertTrue(never.isEmpty());
        });
        answer(a, CAMERA, ACCESS_FINE_LOCATION);
        Map<String, Boolean> all = new HashMap<>();
        all.put(CAMERA, true);
        all.put(ACCESS_FINE_LOCATION, true);
        assertEquals(all, result);
    }

    @Test
    public void refusedForGoodOffersTheSettingsPage() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // With no rationale allowed, refusing these three counts as refused for good.
        mayAskAgain(false, CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Uri[][] chosen = {{}};
        WebView tab = Host.webViews(main.getWindow().getDecorView()).get(0);
        // Opening the web file chooser with null params asks for permissions first.
        shadowOf(tab).getWebChromeClient().onShowFileChooser(tab, v -> chosen[0] = v, null);
        // Nothing is granted, so every permission asked for is denied.
        answer(main);
        // The file chooser callback must be answered with null.
        assertNull(chosen[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog lists each refused permission on a line of its own: camera, then write, then
        // read.
        assertEquals("\n照相机权限\n文件写入权限\n文件读取权限\n",
                ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        dialog.findViewById(R.id.bt_ok).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opened is the details page for this app's own package.
        assertEquals("package:jalvavio.xtsb", settings.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedOnceOnlyAsksByToast() {
        SimpleStore.putData("token", "t");
        // With a rationale allowed for all three, each denial counts as refused once.
        mayAskAgain(true, CAMERA, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FaceIdentLogic.openFaceIdent(a);
        // Both location permissions stay refused, so the face report is turned down with just a
        // toast: no dialog is shown and no activity is started.
        answer(a, CAMERA, WRITE_EXTERNAL_STORAGE);
        // The result of waitFor is ignored here, because the assertion below fails on its own if
        // no toast appears.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals("上报位置需要有相应权限，请授权哦", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
