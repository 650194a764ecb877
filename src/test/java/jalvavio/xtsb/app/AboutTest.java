/*
 * Robolectric tests for the About screen and the host switch screen: the version text and its
 * colour, the expandable release notes, the password popup behind repeated taps on the version
 * row, and a chosen host that is saved and takes effect after a scheduled restart. The tests share
 * static state through SimpleStore, Config.BASE_HOST and ModelDialog.popupWindow, so reset
 * restores the host to ONE and clears the popup after each test. NoExit catches the exit that the
 * host switch calls, so the test JVM keeps running.
 */
package jalvavio.xtsb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.home.main.about.AboutUsActivity;
import jalvavio.xtsb.functions.frame.home.main.about.HostSwitchActivity;
import jalvavio.xtsb.functions.frame.util.ModelDialog;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The host switch list is expected to show ONE first and TWO second, and ONE is the host
     * restored after each test.
     */
    private static final String ONE = "http://host-one.example", TWO = "http://host-two.example";

    @BeforeClass
    public static void server() {
        Host.server();
    }

    @After
    public void reset() {
        // Reset is needed because chosenHostIsSavedAndUsedAfterRestart sets Config.BASE_HOST to
        // TWO through the restart path, and a popup left in ModelDialog.popupWindow would break
        // the null check in fiveTapsAskPasswordWhichOpensHostSwitch.
        Config.BASE_HOST = ONE;
        ModelDialog.popupWindow = null;
    }

    @Test
    public void aboutShowsVersionInHostColourAndOpensInformation() {
        // The stored notes use the two literal characters /n as a separator; the first click on
        // rl_arrwos must show them split by a real newline, and the second click must empty the
        // text again.
        SimpleStore.putData(SimpleStore.VERSISON_INFO, "修复问题/n新增功能");
        AboutUsActivity a = Robolectric.setupActivity(AboutUsActivity.class);
        TextView version = a.findViewById(R.id.tv_version), info = a.findViewById(R.id.tv_info);
        assertEquals("1.0.0", version.getText().toString());
        // With Config.BASE_HOST at ONE the version text takes version_host_one; the restart test
        // checks for version_host_two after the switch.
        assertEquals(a.getColor(R.color.version_host_one), version.getCurrentTextColor());
        a.findViewById(R.id.rl_arrwos).performClick();
        assertEquals("修复问题\n新增功能", info.getText().toString());
        a.findViewById(R.id.rl_arrwos).performClick();
        assertEquals("", info.getText().toString());
    }

    /**
     * Clicks the version row n times in a row; the popup appears only on the fifth click, so four
     * clicks leave ModelDialog.popupWindow null.
     */
    private static void taps(AboutUsActivity a, int n) {
        for (int i = 0; i < n; i++) a.findViewById(R.id.rl_version).performClick();
    }

    private static void enter(String password) {
        // Reads the popup from the static field, so the caller must have opened it first; the
        // popup closes after the sure button whether the password is right or wrong.
        PopupWindow w = ModelDialog.popupWindow;
        assertTrue(w.isShowing());
        ((EditText) w.getContentView().findViewById(R.id.tv_password)).setText(password);
        w.getContentView().findViewById(R.id.tv_sure).performClick();
        assertFalse(w.isShowing());
    }

    @Test
    public void fiveTapsAskPasswordWhichOpensHostSwitch() {
        AboutUsActivity a = Robolectric.setupActivity(AboutUsActivity.class);
        taps(a, 4);
        assertNull(ModelDialog.popupWindow);
        taps(a, 1);
        // The first password is refused, so no activity starts; a second round of five taps shows
        // the popup again, and the second password opens HostSwitchActivity.
        enter("pf2017");
        assertNull(shadowOf(a).getNextStartedActivity());
        taps(a, 5);
        enter("pf2018");
        assertEquals(HostSwitchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the row view straight from the adapter with no recycled view, so each call reflects
     * the adapter's current check mark state.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void chosenHostIsSavedAndUsedAfterRestart() {
        // Seeds the saved host as ONE so row 0 carries the check mark (iv_right) before any click.
        SimpleStore.putData(SimpleStore.CURRENT_HOST, ONE);
        ActivityController<HostSwitchActivity> c = Robolectric.buildActivity(HostSwitchActivity.class).setup();
        ListView list = c.get().findViewById(R.id.lv_pane);
        assertEquals(2, list.getCount());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_right).getVisibility());
        assertEquals(TWO, ((TextView) row(list, 1).findViewById(R.id.tv_host)).getText().toString());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_right).getVisibility());
        // Clicking row 1 moves the check mark off row 0; the store is read only after the screen
        // has been left and destroyed.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_right).getVisibility());

        // Leaving after a switch ends with System.exit, so exit is trapped, and the finally block
        // removes the trap even when an assertion fails, so later tests run without it.
        NoExit trap = NoExit.install();
        try {
            c.get().findViewById(R.id.lin_back).performClick();
            assertTrue(c.get().isFinishing());
            // After the lifecycle reaches destroy the restart toast is shown, and the trapped exit
            // must arrive within 5000 ms.
            c.pause().stop().destroy();
            assertEquals("域名已切换，5秒后自动重启...", ShadowToast.getTextOfLatestToast());
            assertTrue(Host.waitFor(() -> trap.exits > 0, 5000));
        } finally {
            trap.remove();
        }
        assertEquals(TWO, SimpleStore.getData(SimpleStore.CURRENT_HOST));
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The restart is an alarm whose PendingIntent must wrap an intent for MainActivity2.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity2.class.getName(), restart.getComponent().getClassName());

        // Running the application's onCreate again loads the saved TWO into Config.BASE_HOST,
        // which then picks the version_host_two colour.
        RuntimeEnvironment.getApplication().onCreate(); // the next start
        assertEquals(TWO, Config.BASE_HOST);
        TextView version = Robolectric.setupActivity(AboutUsActivity.class).findViewById(R.id.tv_version);
        assertEquals(version.getContext().getColor(R.color.version_host_two), version.getCurrentTextColor());
    }

    @Test
    public void leavingWithoutTapKeepsHost() {
        ActivityController<HostSwitchActivity> c = Robolectric.buildActivity(HostSwitchActivity.class).setup();
        c.get().findViewById(R.id.lin_back).performClick();
        c.pause().stop().destroy();
        assertEquals(0, ShadowToast.shownToastCount());
        // With no row clicked, no toast appears and CURRENT_HOST still reads "0", so nothing was
        // written.
        assertEquals("0", SimpleStore.getData(SimpleStore.CURRENT_HOST));
    }
}
