/*
 * Drives the two login screens through their views. Activity_Login2 takes a phone number and
 * password and checks them in a fixed order before asking the back end. Activity_Login, the
 * welcome screen, plays a video and opens web pages for login and registration. Results are read
 * from toasts, stored preferences, started intents and the back end's records.
 */
package jalvavio.xtsb.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.jalvavio.appmoudle.util.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;

public class LoginTest extends AccountBase {
    /**
     * Fills both fields and clicks the button, so each call is one full login attempt.
     */
    private static void login(Activity a, String phone, String password) {
        ((EditText) a.findViewById(R.id.login_et_phonenumber)).setText(phone);
        ((EditText) a.findViewById(R.id.login_et_password)).setText(password);
        a.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void phoneLoginStoresTokenAndCloses() {
        server.addUser("13566240201", "pass201");
        Activity_Login2 a = Robolectric.buildActivity(Activity_Login2.class).setup().get();
        login(a, "13566240201", "pass201");
        // The login completes on a network reply, so the test waits for the screen to finish.
        assertTrue(Host.waitFor(a::isFinishing, 10000));
        assertEquals("13566240201", server.userOfToken(SharedPreference.getData("token")));
        assertEquals("13566240201", SharedPreference.getData("username"));
        assertTrue(server.entities().containsKey("13566240201"));
    }

    @Test
    public void phoneLoginChecksInOrderAndShowsServerError() {
        server.addUser("13566240202", "pass202");
        Activity_Login2 a = Robolectric.buildActivity(Activity_Login2.class).setup().get();
        // Each row is phone, password and expected toast, in the order the screen checks them: a
        // phone of one space counts as empty, a number starting with 12 is rejected, a password of
        // one space counts as empty, and five characters are too few.
        String[][] cases = {{" ", "", "手机号码不能为空"}, {"12345678901", "", "请输入正确的手机号码"},
                {"13566240202", " ", "密码不能为空"}, {"13566240202", "12345", "密码过短"}};
        for (String[] c : cases) {
            login(a, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // With the network off, the screen shows its offline toast instead of sending the request.
        Host.network(false);
        login(a, "13566240202", "pass202");
        assertEquals("网络无连接", ShadowToast.getTextOfLatestToast());
        Host.network(true);
        // A wrong password gets the server's error toast, hides the progress bar, keeps the screen
        // open and leaves the token at "0".
        login(a, "13566240202", "wrong2");
        assertTrue(Host.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertFalse(a.isFinishing());
        assertEquals("0", SharedPreference.getData("token"));
    }

    @Test
    public void welcomeScreenPlaysVideoAndOpensPages() {
        Activity_Login a = Robolectric.buildActivity(Activity_Login.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.welcome));
        // Ids are kept as strings to fit the String[][] and parsed back; each click should start a
        // CommonWebViewActivity whose url holds the path.
        String[][] buttons = {{"" + R.id.img_phone, "/login.html?app=android"}, {"" + R.id.tv_register, "/register.html?app=android"}};
        for (String[] b : buttons) {
            a.findViewById(Integer.parseInt(b[0])).performClick();
            Intent page = startedIntent();
            assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains(b[1]));
        }
        ActivityManager.closeLoginActivity();
        assertTrue(a.isFinishing());
    }

    @Test
    public void welcomeScreenWithoutWeChatOrNetwork() {
        Activity_Login a = Robolectric.buildActivity(Activity_Login.class).setup().get();
        // Drains intents started during setup so the final check sees only the clicks.
        startedIntent();
        // The WeChat package is not installed in this test, so the button shows a toast.
        a.findViewById(R.id.img_WX).performClick();
        assertEquals("您未安装微信客户端", ShadowToast.getTextOfLatestToast());
        Host.network(false);
        for (int id : new int[]{R.id.img_WX, R.id.img_phone, R.id.tv_register}) {
            // Resetting before each click makes each assertion prove that click's own toast.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            idle();
            assertEquals("网络无连接", ShadowToast.getTextOfLatestToast());
        }
        assertNull(started());
    }
}
