/*
 * Runs Robolectric tests over the com.jalvavio.appmoudle screens. They cover Main2Activity's tabs
 * and web pages, the hand-off from Activity_Splash to Activity_Loading with festival images kept
 * under Config.ABSOLUTEPATH/PIXIU, how Presenter_Load picks a folder, and the version check with
 * its download and install. Every test uses the one BackEnd from Host.server(), which is given a
 * festival keyed "0"/"oldk" once per class. setUp grants permissions, turns GPS off, nulls
 * NetWork.gankApi and empties PIXIU. tearDown puts back version 1.0.0, removes the APK and clears
 * the uncaught-exception handler, so each test starts from the same files and server replies. Work
 * on other threads is awaited with Host.waitFor, and main-looper work is run with idle.
 */
package jalvavio.xtsb.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvavio.appmoudle.appnative.home.main.Main2Activity;
import com.jalvavio.appmoudle.appnative.home.myinfo.Fragment_MyInfo;
import com.jalvavio.appmoudle.appnative.splash.Activity_Loading;
import com.jalvavio.appmoudle.appnative.splash.Activity_Splash;
import com.jalvavio.appmoudle.appnative.splash.Presenter_Load;
import com.jalvavio.appmoudle.appnative.update.UpdateVersionFuncation;
import com.jalvavio.appmoudle.util.SharedPreference;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import jalvavio.xtsb.functions.frame.util.TimeUtils;
import stubs.server.BackEnd;

/** The old version's Main2Activity, Activity_Splash (festival images), Activity_Loading, update. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * These bytes are served as both festival images and written as kept images; downloaded files
     * are checked against them first by length, then byte for byte.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * PIXIU sits under the image root and is deleted before and after each test, so folders made
     * by one test can't change what the splash or loading screen finds in the next.
     */
    final File pixiu = new File(Config.ABSOLUTEPATH, "PIXIU");
    /**
     * Folder for festival showtime "0" and key "oldk", matching the entry registered in server();
     * Presenter_Load uses it when today's folder has no complete pair of images.
     */
    final File kept = new File(pixiu, "0/oldk");
    static BackEnd server;

    /**
     * Runs once before any activity is built, so the screens' first requests reach this server;
     * the festival gets the same bytes for its top and bottom image.
     */
    @BeforeClass
    public static void server() {
        server = Host.server();
        server.addFestival("0", "oldk", PNG, PNG);
    }

    /**
     * Removes the festivals held by Host.server() after the class, so the "oldk" entry does not
     * outlast these tests.
     */
    @AfterClass
    public static void festivalsGone() {
        Host.server().clearFestivals();
    }

    @Before
    public void setUp() {
        // Runs first, so activities built in the test find the permissions granted and GPS off.
        quietLocation();
        // Resets the static network client so no instance from an earlier test carries over into
        // this one.
        NetWork.gankApi = null;
        // the old tree keeps its images under Config.ABSOLUTEPATH, fixed when Config first loaded
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Config.ABSOLUTEPATH));
        // Marked mounted, so code that checks the external storage state finds storage available
        // at the root set just above.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removes PIXIU with everything in it, then recreates only the root, so each test begins
        // with no image folder.
        delete(pixiu);
        new File(Config.ABSOLUTEPATH).mkdirs();
    }

    @After
    public void tearDown() {
        // Restores version 1.0.0, the version the tests expect in page URLs, so a newer version
        // set by one test doesn't bring up a prompt in the next.
        server.setVersion("1.0.0", "0", "");
        // With no APK, a download attempted later in another test fails instead of receiving this
        // test's package.
        server.setApk(null);
        delete(pixiu);
        // The handler from crashes() is process-wide; without this it would keep catching other
        // threads' errors in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Keeps what another thread (an OkHttp callback, for one) throws when it names the mark; undone in tearDown. */
    static Throwable[] crashes(String mark) {
        // One-slot array so the lambda can store the match while the test thread polls seen[0].
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            // Each throwable is printed, but only one whose toString() contains the mark is kept;
            // a later match overwrites an earlier one.
            if (String.valueOf(e).contains(mark)) seen[0] = e;
        });
        return seen;
    }

    /** Main2Activity.location() runs after each version reply: granted, it stops at the GPS switch. */
    static void quietLocation() {
        // Granting location, storage and phone-state permissions up front means no permission
        // request is started; tests that need a refusal deny some of them afterwards.
        Host.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // GPS provider off so the location step stops at the GPS check rather than waiting for a
        // fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /**
     * Depth-first: children are removed before their parent because File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file or a missing path, which ends
     * the recursion, and deleting a missing path simply returns false.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }

    static void idle(long ms) {
        // Advances Robolectric's main-looper clock by ms and runs every task due by then; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Main2Activity main(Intent intent) {
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the returned screen has already made its first start-up calls.
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }

    @Test
    public void mainShowsConfigTabsAndStartsSplash() {
        Main2Activity a = main(new Intent());
        assertEquals(Activity_Splash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        RadioGroup tabs = a.findViewById(R.id.radio_group_button);
        assertEquals(Config.names.length, tabs.getChildCount());
        for (int i = 0; i < Config.names.length; i++) {
            assertEquals(Config.names[i], ((RadioButton) tabs.getChildAt(i)).getText().toString());
        }
        TextView title = a.findViewById(R.id.tb_pane);
        assertEquals(View.GONE, title.getVisibility());
        List<WebView> pages = Host.webViews(a.findViewById(R.id.fl_wvPane));
        // The configured URL gets the app, version and token parameters appended after a '?',
        // giving Config.urls[1] + "?app=android&version=1.0.0&token=0".
        assertEquals(Config.urls[1] + "?app=android&version=1.0.0&token=0", shadowOf(pages.get(1)).getLastLoadedUrl());
        // Clicking tab 1 sets the title text and shows page 1, while page 0 becomes INVISIBLE
        // rather than GONE.
        tabs.getChildAt(1).performClick();
        assertEquals("我的列表", title.getText().toString());
        assertEquals(View.VISIBLE, pages.get(1).getVisibility());
        assertEquals(View.INVISIBLE, pages.get(0).getVisibility());
        // Tab 3 shows a native Fragment_MyInfo in fl_loading instead of a page; idle(0) lets the
        // pending fragment transaction run.
        tabs.getChildAt(3).performClick();
        idle(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_loading).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fl_loading) instanceof Fragment_MyInfo);
    }

    @Test
    public void splashShowsProgressSavesFestivalImagesAndGoesToMain() throws Exception {
        // An active, connected Wi-Fi network, the condition under which the splash fetches
        // festival images.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Main2Activity a = main(new Intent());
        // The splash is built from the intent the main screen started, the way the system would
        // launch it.
        Activity_Splash s = Robolectric.buildActivity(Activity_Splash.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // no image folder yet: on Wi-Fi the festival images are fetched into PIXIU/<showtime>/<key>/
        File top = new File(kept, "top.jpg"), bottom = new File(kept, "buttom.jpg");
        // Polls up to 10 s because the download runs on another thread; a file still being written
        // fails the length check.
        assertTrue(Host.waitFor(() -> top.length() == PNG.length && bottom.length() == PNG.length, 10000));
        assertArrayEquals(PNG, Files.readAllBytes(top.toPath()));
        // Finishing every page of the main screen lets the splash's progress reach its last step,
        // read as "99%" after one looper turn.
        for (WebView page : Host.webViews(a.findViewById(R.id.fl_wvPane))) {
            Host.finishPage(page);
        }
        idle(0);
        assertEquals("99%", ((TextView) s.findViewById(R.id.progress_tv)).getText().toString());
        // After 3 s of looper time, the splash starts Main2Activity and finishes itself.
        idle(3000);
        assertEquals(View.VISIBLE, s.findViewById(R.id.progress_rel).getVisibility());
        Intent home = shadowOf(s).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), home.getComponent().getClassName());
        assertTrue(s.isFinishing());
        // the new main screen does not start the splash again
        assertNull(shadowOf(main(home)).getNextStartedActivity());
    }

    @Test
    public void splashGoesToLoadingWhichShowsKeptImagesAndCloses() throws Exception {
        // With PIXIU already present and no Wi-Fi network set, the splash is expected to create
        // the key folder but not download into it.
        pixiu.mkdirs();
        Activity_Splash s = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        assertTrue(Host.waitFor(kept::isDirectory, 10000));
        assertFalse(new File(kept, "top.jpg").exists()); // nothing fetched on mobile data
        // The test writes both images itself so Activity_Loading has a complete pair to show.
        Files.write(new File(kept, "top.jpg").toPath(), PNG);
        Files.write(new File(kept, "buttom.jpg").toPath(), PNG);
        // The local "splash_finish" broadcast ends the splash, and 4 s of looper time let its
        // delayed start of Activity_Loading run.
        LocalBroadcastManager.getInstance(s).sendBroadcast(new Intent("splash_finish"));
        idle(4000);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Activity_Loading.class.getName(), next.getComponent().getClassName());
        assertTrue(s.isFinishing());
        Activity_Loading l = Robolectric.buildActivity(Activity_Loading.class, next).setup().get();
        ImageView top = l.findViewById(R.id.iv_top), bottom = l.findViewById(R.id.iv_bottom);
        // Picasso's dispatcher hands its results over 200 ms later on Robolectric's clock: let it run
        assertTrue(Host.waitFor(() -> { idle(20); return top.getDrawable() != null && bottom.getDrawable() != null; }, 10000));
        // The loading screen stays open while it shows the images, then finishes itself once 3
        // more seconds pass.
        assertFalse(l.isFinishing());
        idle(3000);
        assertTrue(l.isFinishing());
    }

    @Test
    public void splashHearsTheStoragePermissionAnswer() {
        // Both storage permissions are denied so the splash asks for them; the answer below reuses
        // the request code and names the shadow recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity_Splash s = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        // One DENIED entry for each requested name, keeping both arrays the same length.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        idle(0);
        assertTrue(ShadowToast.showedToast("请打开您的权限"));
    }

    @Test
    public void loadingPrefersTodaysCompleteFolderAndClosesWithoutImages() throws Exception {
        // Today's folder, named by TimeUtils.getNowTime(), gets key "b" with both images and key
        // "c" with only top.jpg.
        File today = new File(pixiu, TimeUtils.getNowTime());
        // The "0/oldk" folder also gets both images, to show that today's complete folder wins
        // over it.
        for (File dir : new File[]{kept, new File(today, "b")}) {
            dir.mkdirs();
            Files.write(new File(dir, "top.jpg").toPath(), PNG);
            Files.write(new File(dir, "buttom.jpg").toPath(), PNG);
        }
        new File(today, "c").mkdirs();
        Files.write(new File(today, "c/top.jpg").toPath(), PNG); // one image only: skipped
        File[] shown = new File[2];
        // The callback runs before subscribe() returns, since shown is read straight afterwards
        // with no waiting.
        new Presenter_Load((t, b) -> { shown[0] = t; shown[1] = b; }).subscribe();
        assertEquals(new File(today, "b/top.jpg"), shown[0]);
        assertEquals(new File(today, "b/buttom.jpg"), shown[1]);
        // With today's folder gone, the presenter falls back to the "0/oldk" pair.
        delete(today);
        new Presenter_Load((t, b) -> shown[0] = t).subscribe();
        assertEquals(new File(kept, "top.jpg"), shown[0]);
        // With no images anywhere, Activity_Loading finishes on its first looper turn.
        delete(kept);
        Activity_Loading l = Robolectric.buildActivity(Activity_Loading.class).setup().get();
        idle(0);
        assertTrue(l.isFinishing());
    }

    @Test
    public void newerVersionPromptsDownloadsAndInstalls() throws Exception {
        // isShow "true" allows the update prompt; once shown, the prompt empties it, as asserted
        // below.
        SharedPreference.putData("isShow", "true");
        // splashShow false keeps the splash from starting, so the next started activity is the one
        // the version check leads to.
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class,
                new Intent().putExtra("splashShow", false)).setup();
        // same version: the reply is handled (location asked) and nothing is offered
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("需要开启GPS开关哦"), 10000));
        // Same version as the app: no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        byte[] apk = "PK-old-apk".getBytes();
        // A newer version with an APK to serve; pausing and resuming makes the screen ask for the
        // version again.
        server.setApk(apk);
        server.setVersion("9.9.9", "0", "");
        c.pause().resume();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("9.9.9"));
        assertEquals("", SharedPreference.getData("isShow"));
        // Accepting downloads the APK into getExternalFilesDir("apk")/app.apk and starts a view
        // intent for it through the app's FileProvider, with read permission granted.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Main2Activity a = c.get();
        // peek leaves the intent queued for getNextStartedActivity on the next line.
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("jalvavio.xtsb.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(a.getExternalFilesDir("apk"), "app.apk").toPath()));
        // the old check in UpdateVersionFuncation offers the same prompt
        SharedPreference.putData("isShow", "true");
        // isShow was set back to "true" just above because the first prompt emptied it; this call
        // is expected to show its own dialog naming 9.9.9.
        UpdateVersionFuncation.getVersion(a);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("9.9.9"), 10000));
    }

    @Test
    public void emptyVersionReplyIsLeftAlone() throws Exception {
        // a version server that answers with an empty body (on 127.0.0.1, which the proxy settings leave out)
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Counting requests shows the empty reply was actually served before the test starts
        // looking for a crash.
        AtomicInteger asked = new AtomicInteger();
        // Status 200 with length -1 sends the headers and no body.
        empty.createContext("/", ex -> { asked.incrementAndGet(); ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        // Watches other threads for a throwable whose text names UpdateVerstionBean.getStatus.
        Throwable[] crash = crashes("UpdateVerstionBean.getStatus");
        try {
            // Port 0 above picks a free port; getVersion is sent to that port on 127.0.0.1.
            main(new Intent().putExtra("splashShow", false)).getVersion("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            assertTrue(Host.waitFor(() -> asked.get() == 1, 10000));
            // For 2 s after the request, no matching crash may appear; waitFor returns false when
            // its condition never held.
            assertFalse(Host.waitFor(() -> crash[0] != null, 2000));
        } finally {
            // Stopped in finally so a failed assert doesn't leave the port bound.
            empty.stop(0);
        }
    }

    @Test
    public void failedImageKeepsThePageFailedPageShowsReload() {
        Main2Activity a = main(new Intent().putExtra("splashShow", false));
        WebView page = Host.webViews(a.findViewById(R.id.fl_wvPane)).get(0);
        boolean[] mainFrame = {false};
        // Dynamic proxy: getUrl returns a fixed image URL, and any other method, isForMainFrame
        // among them, returns mainFrame[0], so the frame type can be flipped between calls.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> "getUrl".equals(m.getName()) ? Uri.parse("http://service.example/a.png") : mainFrame[0]);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        View reload = a.findViewById(R.id.iv_reload);
        // An error for a sub-resource leaves the page alone: the reload button stays hidden and no
        // error content is loaded.
        shadowOf(page).getWebViewClient().onReceivedError(page, request, error);
        assertEquals(View.GONE, reload.getVisibility());
        assertNull(shadowOf(page).getLastLoadData());
        // The same error for the main frame shows iv_reload and loads replacement data into the
        // page.
        mainFrame[0] = true;
        shadowOf(page).getWebViewClient().onReceivedError(page, request, error);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertNotNull(shadowOf(page).getLastLoadData());
    }

    @Test
    public void refusedLocationIsNotAskedAgainAndAMissingPackageFails() {
        // Location and phone-state permissions are denied, so the version reply leads to a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class,
                new Intent().putExtra("splashShow", false)).setup();
        Main2Activity a = c.get();
        // the version reply asks for location; the user refuses
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        String[] asked = shadowOf(a).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The refusal goes straight to the fragment tagged "RxPermissionsFragment" with request
        // code 1, where the platform would deliver it.
        a.getFragmentManager().findFragmentByTag("RxPermissionsFragment").onRequestPermissionsResult(1, asked, refused);
        idle(0);
        assertTrue(ShadowToast.showedToast("需要定位权限哦"));
        // the user is sent to this app's own settings page, where the permission can be granted
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        // Cleared so the assert further down only sees activities started after the second check.
        shadowOf(a).clearNextStartedActivities();
        // the next check offers a newer version and does not ask again
        server.setApk("PK-old-apk".getBytes());
        server.setVersion("9.9.9", "0", "");
        SharedPreference.putData("isShow", "true");
        c.pause().resume();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        // After the refusal, this check starts no new permission request.
        assertNull(shadowOf(a).getNextStartedActivity());
        // the package is gone when the user takes it: the download fails and nothing is installed
        server.setApk(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("下载失败，请稍后重试"), 10000));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
