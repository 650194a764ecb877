/*
 * Builds MainActivity2 once the server from Host is ready, then checks that it shows four tabs and
 * starts SplashActivity for a result.
 */
package jalvavio.xtsb.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.mainFrame.splash.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @BeforeClass
    public static void server() {
        // Called before any activity is built, so the launcher's first requests reach the server
        // Host provides.
        Host.server();
    }

    @Test
    public void launcherShowsTabsAndStartsSplash() {
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 a = c.get();
        RadioGroup tabs = a.findViewById(R.id.radio_group_button);
        assertEquals(4, tabs.getChildCount());
        assertEquals("首页", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        // Started for a result, so the shadow records it under getNextStartedActivityForResult
        // rather than getNextStartedActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
