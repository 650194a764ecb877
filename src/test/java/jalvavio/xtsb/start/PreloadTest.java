/*
 * Tests Preload.startup, which takes the URL list set on the server, loads each distinct URL once
 * into a WebView kept in the static Preload.webViews map, and signals completion through
 * SimpleStore's PRELOAD_FINISHED flag. Once a test sets the flag back to "0", local "process"
 * broadcasts report progress in their totle and process extras. The map and the receiver are reset
 * around each test, and the server's list is emptied afterwards, so nothing carries over.
 */
package jalvavio.xtsb.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.util.SimpleStore;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    /**
     * B already has a query, so the preload parameters are appended to it with '&' rather than
     * '?'.
     */
    private static final String A = "http://service.example/p/a.html", B = "http://service.example/p/b.html?x=1";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> process = new ArrayList<>();
    /**
     * Collects every "process" broadcast; registered in listen and unregistered in reset.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            process.add(intent);
        }
    };

    @BeforeClass
    public static void server() {
        Host.server();
    }

    @Before
    public void listen() {
        // The map is static, so it is cleared before each test as well as after.
        Preload.webViews.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("process"));
    }

    @After
    public void reset() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Preload.webViews.clear();
        // Called with no arguments, this empties the server's URL list for later tests.
        Host.server().setPreloadUrls();
    }

    private String flag() {
        return SimpleStore.getData(SimpleStore.PRELOAD_FINISHED);
    }

    @Test
    public void preloadsEachCleanPageOnceThenReportsProgress() {
        // A is listed twice to show that a duplicate URL is loaded only once.
        Host.server().setPreloadUrls(A, B, A);
        // Preset to "1" to show that startup puts the flag back to "0" straight away.
        SimpleStore.putData(SimpleStore.PRELOAD_FINISHED, "1");
        Preload.startup(app);
        assertEquals("0", flag());
        assertTrue(Host.waitFor(() -> Preload.webViews.size() == 2, 5000));
        assertEquals(new HashSet<>(Arrays.asList(A, B)), Preload.webViews.keySet());
        WebView a = Preload.webViews.get(A), b = Preload.webViews.get(B);
        assertEquals(A + "?app=android&version=1.0.0", shadowOf(a).getLastLoadedUrl());
        assertEquals(B + "&app=android&version=1.0.0", shadowOf(b).getLastLoadedUrl());

        // Finishing A twice counts once: the flag stays "0" until B, the second distinct page,
        // also finishes.
        Host.finishPage(a);
        Host.finishPage(a);
        assertEquals("0", flag());
        Host.finishPage(b);
        assertEquals("1", flag());
        // Waits up to 300 ms and expects no broadcast while the flag is still "1".
        Host.waitFor(() -> !process.isEmpty(), 300);
        assertEquals(0, process.size());
        // the splash takes the flag; only then come the progress broadcasts
        SimpleStore.putData(SimpleStore.PRELOAD_FINISHED, "0");
        assertTrue(Host.waitFor(() -> process.size() == 2, 3000));
        // Two broadcasts, each with totle 2, and process counting 1, then 2.
        for (int i = 0; i < 2; i++) {
            assertEquals(2, process.get(i).getIntExtra("totle", 0));
            assertEquals(i + 1, process.get(i).getIntExtra("process", 0));
        }
    }

    @Test
    public void emptyListSetsTheFlagThenOneCappedStep() {
        // With no URLs, the flag becomes "1" without a single WebView, and after the reset exactly
        // one broadcast follows, with totle 1.
        Preload.startup(app);
        assertTrue(Host.waitFor(() -> "1".equals(flag()), 5000));
        assertTrue(Preload.webViews.isEmpty());
        SimpleStore.putData(SimpleStore.PRELOAD_FINISHED, "0");
        assertTrue(Host.waitFor(() -> process.size() == 1, 3000));
        assertEquals(1, process.get(0).getIntExtra("totle", 0));
    }
}
