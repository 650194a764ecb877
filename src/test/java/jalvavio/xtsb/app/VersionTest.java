/*
 * Robolectric tests for VersionControl's update check against a test server whose version reply,
 * update type, notes and APK bytes each test sets. Each test watches for the goOn broadcast count,
 * the optional or forced update dialogs, the APK file under the app's external downloads directory
 * and the install intent. The singleton is cleared by reflection before each test so that no
 * earlier check carries over. After each test, reset sets the server back to version 1.0.0, type 0
 * and no APK.
 */
package jalvavio.xtsb.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version.NotificationClickReceiver;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version.VersionControl;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

/** The version check as the splash runs it: checkVersion(screen), then "versionUpdateSuccess" lets it go on. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    /**
     * 120,000 bytes filled once from seed 7, so every test sees the same APK content and the
     * resume checks can compare exact byte ranges.
     */
    private static final byte[] APK = new byte[120_000];
    private Activity screen;
    private File saved;
    /**
     * Raised once for each versionUpdateSuccess broadcast; tests wait on exact counts to know a
     * check has finished.
     */
    private int goOn;
    private final BroadcastReceiver splash = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            goOn++;
        }
    };

    @BeforeClass
    public static void server() {
        Host.server();
        new Random(7).nextBytes(APK);
    }

    @Before
    public void start() throws Exception {
        // VersionControl holds its instance in the private static mInstance; clearing it keeps an
        // instance from an earlier test from being reused.
        Field f = VersionControl.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        Host.clearFileProviderRoots();
        // Mounted external storage makes the downloads directory available for the APK file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(screen).registerReceiver(splash, new IntentFilter("versionUpdateSuccess"));
        // The file name is PIXIU followed by the server version 9.9.9 and .apk; tests write into
        // it beforehand to set up leftover partial or oversized files.
        saved = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "PIXIU9.9.9.apk");
        Host.server().setApk(APK);
    }

    @After
    public void reset() {
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(splash);
        Host.server().setVersion("1.0.0", "0", "");
        Host.server().setApk(null);
    }

    /**
     * Sets the server reply and starts a check; in these tests type 1 takes the forced path and
     * type 0 the optional dialog.
     */
    private void check(String version, String type, String info) {
        Host.server().setVersion(version, type, info);
        VersionControl.getInstance().checkVersion(screen);
    }

    /**
     * Polls for up to 10000 ms because the download finishes asynchronously, then checks that the
     * intent views an APK and grants read permission on its URI.
     */
    private Intent installer() {
        assertTrue(Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000));
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return i;
    }

    /**
     * Counts server requests for the APK path, so a test can see that a complete file adds only
     * one request.
     */
    private static long apkRequests() {
        return Host.server().requests().stream().filter(r -> r.path.equals("/download/app.apk")).count();
    }

    @Test
    public void sameVersionGoesOn() {
        check("1.0.0", "0", "");
        assertTrue(Host.waitFor(() -> goOn == 1, 5000));
        // After a same-version check the stored VERSISON value is the server's 1.0.0.
        assertEquals("1.0.0", SimpleStore.getData(SimpleStore.VERSISON));
        Host.server().setApk(null); // newer, but nothing to download
        check("9.9.9", "0", "");
        assertTrue(Host.waitFor(() -> goOn == 2, 5000));
        check("", "0", ""); // no version to compare
        assertTrue(Host.waitFor(() -> goOn == 3, 5000));
        // None of the three checks opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogShowsInformationAndNoGoesOn() {
        // The notes use both the literal /n and an escaped backslash-n, and the dialog must show
        // each as a line break.
        check("9.9.9", "0", "修复问题/n新增功能\\n优化");
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("检测到新版本，是否下载更新", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("修复问题\n新增功能\n优化", ((TextView) d.findViewById(R.id.message)).getText().toString());
        // Declining closes the dialog and lets the splash go on, and no file is written.
        d.findViewById(R.id.no).performClick();
        assertFalse(d.isShowing());
        assertTrue(Host.waitFor(() -> goOn == 1, 5000));
        assertFalse(saved.exists());
    }

    @Test
    public void yesResumesDownloadWithNotificationAndInstalls() throws Exception {
        byte[] before = new byte[40_000]; // what an earlier, broken-off download left
        // With 40,000 zero bytes already on disk the download resumes: the final 120,000-byte file
        // keeps those bytes and holds APK bytes 40,000 to 119,999 after them.
        Files.write(saved.toPath(), before);
        check("9.9.9", "0", "");
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        NotificationManager nm = screen.getSystemService(NotificationManager.class);
        // The optional path posts its progress notification on the c_pixiu channel.
        assertNotNull(nm.getNotificationChannel("c_pixiu"));

        Intent install = installer();
        byte[] got = Files.readAllBytes(saved.toPath());
        assertEquals(APK.length, got.length);
        assertArrayEquals(before, Arrays.copyOfRange(got, 0, before.length));
        assertArrayEquals(Arrays.copyOfRange(APK, before.length, APK.length), Arrays.copyOfRange(got, before.length, got.length));
        // The install URI comes from the app's FileProvider and reads back exactly the saved
        // file's bytes.
        assertEquals("jalvavio.xtsb.fileprovider", install.getData().getAuthority());
        try (InputStream in = screen.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(got, in.readAllBytes());
        }
        // Once the tip text ends with the download-complete wording, the progress bar reads 100.
        assertTrue(Host.waitFor(() -> tip(nm).endsWith("已经下载完成"), 5000));
        View shown = nm.getActiveNotifications()[0].getNotification().contentView.apply(screen, null);
        assertEquals(100, ((ProgressBar) shown.findViewById(R.id.pb_pane)).getProgress());

        // FLAG_NO_CREATE returns the broadcast with request code 777 only if it already exists;
        // sending it must make NotificationClickReceiver log under its tag.
        PendingIntent.getBroadcast(screen, 777, new Intent(screen, NotificationClickReceiver.class),
                PendingIntent.FLAG_NO_CREATE).send();
        assertTrue(Host.waitFor(() -> !ShadowLog.getLogsForTag("点击通知栏").isEmpty(), 2000));
    }

    /**
     * Inflates the notification's custom RemoteViews to read tv_tip; it assumes a single active
     * notification at index 0.
     */
    private String tip(NotificationManager nm) {
        View shown = nm.getActiveNotifications()[0].getNotification().contentView.apply(screen, null);
        return ((TextView) shown.findViewById(R.id.tv_tip)).getText().toString();
    }

    @Test
    public void forcedUpdateDownloadsAtOnceAndCompleteFileInstallsDirectly() {
        // Type 1 opens the update AlertDialog and starts downloading with no button press; the
        // dialog closes once the install intent is sent, and no notification is posted.
        check("9.9.9", "1", "");
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件版本更新", shadowOf(d).getTitle().toString());
        installer();
        assertTrue(Host.waitFor(() -> !d.isShowing(), 2000));
        assertEquals(0, screen.getSystemService(NotificationManager.class).getActiveNotifications().length);
        long requests = apkRequests();

        // With the complete file already on disk, a second check reaches the installer again after
        // one more APK request.
        VersionControl.getInstance().checkVersion(screen);
        installer();
        assertEquals(requests + 1, apkRequests()); // only the length was asked
    }

    @Test
    public void failedDownloadClosesTheDialogKeepsTheFileAndGoesOn() throws Exception {
        byte[] longer = new byte[APK.length + 1000]; // a leftover the server's file can't continue: 416
        // At 121,000 bytes the leftover is 1,000 bytes longer than the server's APK, so it cannot
        // be resumed; the check closes the dialog, shows the failure toast, starts no install,
        // lets the splash go on and leaves the file untouched.
        Files.write(saved.toPath(), longer);
        check("9.9.9", "1", "");
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.waitFor(() -> goOn == 1 && !d.isShowing(), 10000));
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(longer.length, saved.length());
    }
}
