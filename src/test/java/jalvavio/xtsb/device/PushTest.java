/*
 * Checks that the app registers this device as a push terminal on the shared back end, keyed by
 * the UUID from GetDeviceNum, with the registration ID and the Config AID and PID. It also checks
 * that a user and a trajectory entity are later bound to that terminal. Both tests poll, because
 * the records reach the server off the test thread.
 */
package jalvavio.xtsb.device;

import static org.junit.Assert.*;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.device.RegistratPush;
import jalvavio.xtsb.functions.frame.util.GetDeviceNum;
import stubs.server.BackEnd;

/** Push registration: the terminal, its user, the trajectory entity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static BackEnd server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        server = Host.server();
    }

    private Map<String, String> terminal() {
        // Looks up this device's terminal by its UUID string. The result is null until the device
        // is registered.
        return server.terminals().get(new GetDeviceNum(app).getDeviceUuid().toString());
    }

    @Test
    public void welcomeScreenRegistersTheDevice() {
        // Setting up the login screen is enough to start registration.
        Robolectric.buildActivity(Activity_Login.class).setup();
        String id = JPushInterface.getRegistrationID(app);
        // terminal() is null until registration, so it is checked before the ID is compared. The
        // wait lasts up to 10 seconds.
        assertTrue(Host.waitFor(() -> terminal() != null && id.equals(terminal().get("registrationId")), 10000));
        assertEquals(Config.AID, terminal().get("aid"));
        assertEquals(Config.PID, terminal().get("pid"));
    }

    @Test
    public void userAndTrajectoryEntityAreBound() {
        server.addUser("device-push", "pw");
        String token = server.issueToken("device-push");
        // The user binding and the location entity come from two separate calls, and the wait
        // below covers both.
        RegistratPush.registratPushByUid("device-push");
        RegistratPush.registratBDLocationServices("device-push", token);
        assertTrue(Host.waitFor(() -> terminal() != null && "device-push".equals(terminal().get("username"))
                && server.entities().containsKey("device-push"), 10000));
        assertEquals(JPushInterface.getRegistrationID(app), terminal().get("registrationId"));
        Map<String, String> entity = server.entities().get("device-push");
        // The entity stores the token passed in, together with the AID and PID.
        assertEquals(token, entity.get("token"));
        assertEquals(Config.AID, entity.get("aid"));
        assertEquals(Config.PID, entity.get("pid"));
    }
}
