/*
 * Tests the last tab of MainActivity2 while logged out, logged in, after quitting from the menu
 * and with a token the server rejects, plus the head-image upload. openCenter builds the launcher,
 * switches to that tab and keeps its pane in center. item finds a menu row by its label, and menu
 * clicks it, spacing clicks out by more than a second. loggedIn adds a back-end user and stores a
 * fresh token before the screen is built or resumed, which is how the pane learns the user.
 */
package jalvavio.xtsb.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.frame.function.positionReport.Activity_FaceIdent;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.home.main.about.AboutUsActivity;
import jalvavio.xtsb.functions.frame.util.PickPhotoWindow;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import stubs.server.BackEnd;

public class MyCenterTest extends AccountBase {
    private ActivityController<MainActivity2> main;
    private View center;
    /**
     * Time of the previous menu click, read by menu() to space clicks out.
     */
    private long lastMenuClick;

    /** The launcher, its last tab ("我的") chosen. */
    private void openCenter() {
        main = Robolectric.buildActivity(MainActivity2.class).setup();
        ((RadioGroup) main.get().findViewById(R.id.radio_group_button)).check(3);
        idle();
        center = main.get().findViewById(R.id.fl_placehold);
        // Drains intents started while building the launcher so later checks see only what the
        // test caused.
        startedIntent();
    }

    private String name() {
        return ((TextView) center.findViewById(R.id.tv_userName)).getText().toString();
    }

    private boolean showsName(String name) {
        // User details arrive from the back end, so the name is waited for rather than read once.
        return Host.waitFor(() -> name.equals(name()), 10000);
    }

    private View item(String text) {
        ViewGroup pane = center.findViewById(R.id.ll_pane);
        for (int i = 0; i < pane.getChildCount(); i++) {
            TextView t = pane.getChildAt(i).findViewById(R.id.tv_text);
            if (t != null && text.equals(t.getText().toString())) return pane.getChildAt(i);
        }
        // A missing row fails the test with its label as the message.
        throw new AssertionError(text);
    }

    /** Clicks a menu item as a user does, not within the second the menu ignores repeated clicks. */
    private void menu(String text) {
        // Waits until more than 1000 ms have passed since the last click; the 2000 is the wait's
        // limit.
        Host.waitFor(() -> System.currentTimeMillis() - lastMenuClick > 1000, 2000);
        item(text).performClick();
        lastMenuClick = System.currentTimeMillis();
        idle();
    }

    private String loggedIn(String username, String realname, String upsite) {
        // The password is "p" plus the username; an upsite of "1" shows the position-report row
        // and "0" hides it, as the tests check.
        BackEnd.User u = server.addUser(username, "p" + username);
        u.realname = realname;
        u.upsite = upsite;
        String token = server.issueToken(username);
        SimpleStore.putData("token", token);
        return token;
    }

    @Test
    public void myCenterShowsLoginTipThenTheUserAndOpensItsPages() {
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openCenter();
        // Logged out, the name shows the login tip and the quit and position-report rows are
        // hidden.
        assertEquals(app.getString(R.string.info_login_tip), name());
        assertEquals(View.GONE, item("退出").getVisibility());
        assertEquals(View.GONE, item("位置上报").getVisibility());
        menu("我的列表");
        assertEquals(Activity_Login2.class.getName(), started());
        center.findViewById(R.id.ll_func_bar).performClick();
        assertEquals(Activity_Login2.class.getName(), started());
        String token = loggedIn("13566240501", "张五零一", "1");
        // Pausing and resuming makes the pane read the newly stored token.
        main.pause().resume();
        assertTrue(showsName("张五零一"));
        assertEquals(View.VISIBLE, item("退出").getVisibility());
        assertEquals(View.VISIBLE, item("位置上报").getVisibility());
        menu("我的列表");
        Intent page = startedIntent();
        assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The list page url carries the token as its last parameter.
        assertTrue(page.getStringExtra("url").matches(".*/mylist\\.html\\?app=android&.*token=" + token));
        center.findViewById(R.id.ll_func_bar).performClick();
        assertTrue(startedIntent().getStringExtra("url").contains("/mylist.html?app=android"));
        menu("位置上报");
        assertEquals(Activity_FaceIdent.class.getName(), started());
    }

    @Test
    public void quitLoginLogsOutOnTheServerAndAboutOpens() {
        String token = loggedIn("13566240502", "张五零二", "0");
        openCenter();
        assertTrue(showsName("张五零二"));
        assertEquals(View.GONE, item("位置上报").getVisibility());
        menu("退出");
        // Quitting resets the stored token to "0", and the back end no longer knows the old token.
        assertTrue(Host.waitFor(() -> "0".equals(SimpleStore.getData("token")), 10000));
        assertNull(server.userOfToken(token));
        assertEquals(app.getString(R.string.info_login_tip), name());
        assertEquals(View.GONE, item("退出").getVisibility());
        menu("关于我们");
        assertEquals(AboutUsActivity.class.getName(), started());
    }

    @Test
    public void revokedTokenShowsTheLoggedOutView() {
        // A token the back end does not accept is reset to "0" and the logged-out view is shown.
        SimpleStore.putData("token", "revoked-503");
        openCenter();
        assertTrue(Host.waitFor(() -> "0".equals(SimpleStore.getData("token")), 10000));
        assertEquals(app.getString(R.string.info_login_tip), name());
        assertEquals(View.GONE, item("退出").getVisibility());
    }

    @Test
    public void headImageChangeUploadsSetsAndShowsIt() throws Exception {
        // An empty real name makes the pane show the username instead.
        loggedIn("13566240504", "", "0");
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openCenter();
        assertTrue(showsName("13566240504"));
        center.findViewById(R.id.iv_head).performClick();
        idle();
        Intent pick = startedIntent();
        assertEquals(PickPhotoWindow.class.getName(), pick.getComponent().getClassName());
        File photo = new File(app.getCacheDir(), "head504.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 5, 0, 4});
        // Hands the launcher the picker's result, with the photo path under "capture", as if the
        // user had chosen it.
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("capture", photo.getPath()));
        BackEnd.User u = server.user("13566240504");
        assertTrue(Host.waitFor(() -> !u.userimg.isEmpty(), 10000));
        // The stored file must match the photo byte for byte, and a request to
        // /filemanager/file/file must carry the new key.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), server.file(u.userimg).bytes));
        assertTrue(Host.waitFor(() -> server.requests().stream().anyMatch(r ->
                r.path.endsWith("/filemanager/file/file") && u.userimg.equals(r.params.get("key"))), 10000));
    }
}
