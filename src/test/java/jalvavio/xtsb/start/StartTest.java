/*
 * Drives the app's start-up under Robolectric against the test server that `Host.server()`
 * returns. Festival entries are put on that server once for the class, and `@After` empties the
 * preload state between tests. Each test builds its own activities and then asserts on several
 * things: splash progress and closing, the festival images on disk, which festival set is chosen,
 * what is broadcast, which requests reach the server, and which threads are left over. The tests
 * poll with `Host.waitFor` and advance the main looper by hand, so timings are checked as looper
 * time rather than wall time.
 */
package jalvavio.xtsb.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.mainFrame.splash.SplashActivity;
import jalvavio.xtsb.functions.frame.mainFrame.splash2.Splash2Activity;
import jalvavio.xtsb.functions.frame.mainFrame.splash2.Splash2FileSystem;
import jalvavio.xtsb.functions.frame.mainFrame.splash2.Splash2Logic;
import jalvavio.xtsb.functions.frame.util.FileUtils;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.TimeUtils;

/** The start: splash, preload, version check, festival splash, tab pages reloaded. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Read once at class load, so the festival entries, the expected directory names and the
     * `getLocalResource` key all use the same day string, even if a test runs past midnight.
     */
    private static final String TODAY = TimeUtils.getNowTime();

    /** On the server before the app starts, so the app's own check downloads them. */
    @BeforeClass
    public static void festivals() {
        // Cleared first so entries left by other test classes do not change the two local
        // resources `festivalDownloadAndChoice` expects.
        Host.server().clearFestivals();
        Host.server().addFestival(TODAY, "t1", null, null);
        Host.server().addFestival("0", "e1", null, null);
        // Under the festival folder this key would give TODAY/../../evil, which resolves to
        // base/../evil; `festivalDownloadAndChoice` asserts that this file does not exist.
        Host.server().addFestival(TODAY, "../../evil", null, null);
    }

    @AfterClass
    public static void noFestivals() {
        Host.server().clearFestivals();
    }

    @After
    public void reset() {
        // `Preload.webViews` is static, so without this the next test's size()==2 wait could be
        // met by stale views; `setPreloadUrls()` with no arguments makes the server list empty.
        Preload.webViews.clear();
        Host.server().setPreloadUrls();
    }

    @Test
    public void splashRisesToFullClosesThenFestivalSplashAndTabsReload() {
        Host.server().setVersion("1.0.0", "0", "");
        Host.server().setPreloadUrls("http://service.example/pixiu/static/app/new.html",
                "http://service.example/pixiu/static/app/news.html?id=3");
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        TextView progress = splash.findViewById(R.id.progress_tv);
        // The progress row must already be on screen right after setup, before any page has
        // loaded.
        assertTrue(splash.findViewById(R.id.progress_rel).isShown());

        // One preload WebView per URL set on the server, so two are awaited before they are
        // finished by hand.
        assertTrue(Host.waitFor(() -> Preload.webViews.size() == 2, 5000));
        Preload.webViews.values().forEach(Host::finishPage);
        List<WebView> tabs = Host.webViews(main.findViewById(R.id.fl_wvPane));
        // The main pane holds three tab WebViews; they are finished here, and finished again later
        // after the festival splash, to trigger the reload check.
        assertEquals(3, tabs.size());
        tabs.forEach(Host::finishPage);
        List<Integer> seen = new ArrayList<>();
        assertTrue(Host.waitFor(() -> {
            String text = progress.getText().toString();
            // Blank readings are skipped because `parseInt` would throw on them; "37%" becomes 37.
            if (!text.isEmpty()) seen.add(Integer.parseInt(text.replace("%", "")));
            return splash.isFinishing();
        }, 10000));
        assertEquals("100%", progress.getText().toString());
        // Readings taken while polling must never go down.
        for (int i = 1; i < seen.size(); i++) assertTrue(seen.get(i) >= seen.get(i - 1));
        // Throws if nothing was read; otherwise at least one reading below 100 proves the bar rose
        // instead of jumping straight to full.
        assertTrue(seen.get(0) < 100);

        // today's festival set is downloaded: the result starts the festival splash
        assertTrue(Host.waitFor(() -> Splash2FileSystem.isAllDownLoad()
                && Splash2FileSystem.getLocalResource().containsKey(TODAY), 5000));
        // The splash result is delivered as CANCELED; the assertions that follow expect it to
        // start `Splash2Activity` with today's "t1" top image path.
        shadowOf(main).receiveResult(splashIntent, Activity.RESULT_CANCELED, null);
        Intent festival = shadowOf(main).getNextStartedActivity();
        assertEquals(Splash2Activity.class.getName(), festival.getComponent().getClassName());
        assertTrue(festival.getStringExtra("top").endsWith("/festival/" + TODAY + "/t1/top.png"));
        Splash2Activity splash2 = Robolectric.buildActivity(Splash2Activity.class, festival).setup().get();
        View loading = main.findViewById(R.id.fl_loading);
        // Looper time: not finished after 2900 ms, finished after 3100 ms, so the festival splash
        // closes somewhere in that 200 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash2.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash2.isFinishing());
        // The loading cover stays up until the tabs report their pages finished again, then the
        // first tab shows and the second stays hidden.
        assertEquals(View.VISIBLE, loading.getVisibility());
        tabs.forEach(Host::finishPage);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, tabs.get(0).getVisibility());
        assertEquals(View.INVISIBLE, tabs.get(1).getVisibility());
    }

    @Test
    public void festivalDownloadAndChoice() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Host.waitFor(() -> Splash2FileSystem.isAllDownLoad()
                && Splash2FileSystem.getLocalResource().size() == 2, 5000));
        File base = app.getExternalFilesDir("festival");
        File top = new File(base, TODAY + "/t1/top.png"), bottom = new File(base, TODAY + "/t1/bottom.png");
        File everyTop = new File(base, "0/e1/top.png");
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(bottom)) {
            // Only the first four bytes are read; they must be the PNG signature 0x89 'P' 'N' 'G'.
            in.read(head);
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        assertFalse(new File(base, "../evil").exists());

        // a second check finds the files and downloads nothing
        List<String> events = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i.getAction());
            }
        };
        // One receiver is registered for both actions, so `events` records them in the order they
        // arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("resourceFinished"));
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("splash_2_finish"));
        // Snapshot of the request log, so only requests made by the second check are inspected.
        int requests = Host.server().requests().size();
        Splash2FileSystem.checkLocalResource();
        assertTrue(Host.waitFor(() -> events.contains("resourceFinished"), 5000));
        assertTrue(Host.server().requests().subList(requests, Host.server().requests().size()).stream()
                .noneMatch(q -> q.path.startsWith("/app/core/preset/image/")));

        // today's set first, then the everyday set "0", none when a file is missing
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // First call: today's set is complete, so its top path is sent. After `bottom` is deleted
        // the "0" set is used. After that set's top is deleted nothing is started.
        Splash2Logic.logic(activity);
        assertEquals(top.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("top"));
        assertTrue(bottom.delete());
        Splash2Logic.logic(activity);
        Intent every = shadowOf(activity).getNextStartedActivity();
        assertEquals(everyTop.getPath(), every.getStringExtra("top"));
        assertTrue(everyTop.delete());
        Splash2Logic.logic(activity);
        // Local broadcasts are delivered through the main looper, so it is idled before counting
        // `splash_2_finish`.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, events.stream().filter("splash_2_finish"::equals).count());

        // the festival splash closes at once when its images are gone
        Splash2Activity splash2 = Robolectric.buildActivity(Splash2Activity.class, every).setup().get();
        assertTrue(splash2.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.stream().filter("splash_2_finish"::equals).count());
        // `LocalBroadcastManager` is one instance per application, so the receiver is removed here
        // so it does not keep collecting during later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
    }

    @Test
    public void preloadFlagAfterTheBroadcastsStillStopsAt100AndCloses() {
        Host.server().setVersion("1.0.0", "0", "");
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView progress = splash.findViewById(R.id.progress_tv);
        assertTrue(Host.waitFor(() -> "100%".contentEquals(progress.getText()), 10000));
        // The preload-finished flag is set only after the bar already shows 100%; the splash must
        // still close and the text must not change.
        SimpleStore.putData(SimpleStore.PRELOAD_FINISHED, "1");
        assertTrue(Host.waitFor(splash::isFinishing, 10000));
        assertEquals("100%", progress.getText().toString());
    }

    @Test
    public void destroyedSplashStopsPolling() {
        // Threads alive before the splash is built, so only threads started afterwards are
        // inspected.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        c.pause().stop().destroy();
        // Waits until no new thread has a frame from `SplashActivity` or a class nested in it (the
        // name prefix also matches `SplashActivity$1`).
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
                .noneMatch(t -> Arrays.stream(t.getStackTrace())
                        .anyMatch(f -> f.getClassName().startsWith(SplashActivity.class.getName()))), 2000));
    }

    /** The old start's splash images: a copy cut off midway leaves no file that would pass for the image. */
    @Test
    public void cutOffImageCopyLeavesNoFile() {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.jpg");
        // The stream gives 3000 zero bytes and then throws on the next read, so the copy breaks
        // partway through.
        FileUtils.writeFile2Disk(new SequenceInputStream(new ByteArrayInputStream(new byte[3000]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }), image);
        // After the failed copy, no partial cut.jpg may remain in the cache directory.
        assertFalse(image.exists());
    }
}
