package jalvavio.xtsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.BackEnd;

/** The host's part in tests: the back end's stand-in, permissions a user grants, the web engine. */
public final class Host {
    private static BackEnd server;

    private Host() {
    }

    /**
     * One back-end stand-in for the whole run, with the JVM's proxy settings pointed at it. Robolectric
     * loads this class once per sandbox (SDK, graphics mode…), so each sandbox has its own server:
     * every call points the proxy at this sandbox's one again.
     */
    public static synchronized BackEnd server() {
        if (server == null) {
            try {
                server = BackEnd.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server.proxyJvm();
    }

    /** Grants what a user accepts when the app asks. */
    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /** The device's network: none, or connected again over mobile data (Robolectric's default). */
    public static void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** FileProvider keeps its roots in a static cache: an earlier test's app had other storage dirs. */
    public static void clearFileProviderRoots() {
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while background work goes on, until the condition holds or time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Every WebView under the view. */
    public static List<WebView> webViews(View root) {
        List<WebView> found = new ArrayList<>();
        if (root instanceof WebView) {
            found.add((WebView) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(webViews(group.getChildAt(i)));
            }
        }
        return found;
    }

    /** Plays the web engine: the page the WebView was told to load has finished. */
    public static void finishPage(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
