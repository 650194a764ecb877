package jalvavio.xtsb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.mainFrame.splash.SplashActivity;

/**
 * The start, with Robolectric as the host: the back end's stand-in, the launcher with the manifest's
 * application, the permissions a user accepts and the web engine's page loads; prints what the
 * screen shows and saves it as target/start-main.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {
    @BeforeClass
    public static void server() {
        Host.server();
    }

    @Test
    public void start() throws IOException {
        Host.server().setVersion("1.0.0", "0", "");
        Host.server().setPreloadUrls(jalvavio.xtsb.functions.custom.config.Config.URL_PAGE_1,
                jalvavio.xtsb.functions.custom.config.Config.BIND_PHONE,
                jalvavio.xtsb.functions.custom.config.Config.URL_LOGIN);
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        RadioGroup tabBar = main.findViewById(R.id.radio_group_button);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            names.add(((RadioButton) tabBar.getChildAt(i)).getText().toString());
        }
        System.out.println("Tabs: " + String.join(" | ", names));

        Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        long opened = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        TextView progress = splash.findViewById(R.id.progress_tv);
        List<String> seen = new ArrayList<>();
        Host.waitFor(() -> Preload.webViews.size() == 3, 5000);
        Preload.webViews.values().forEach(Host::finishPage);
        List<WebView> tabs = Host.webViews(main.findViewById(R.id.fl_wvPane));
        tabs.forEach(Host::finishPage);
        boolean closed = Host.waitFor(() -> {
            String text = progress.getText().toString();
            if (!text.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))) seen.add(text);
            return splash.isFinishing();
        }, 15000);
        System.out.println("Splash progress seen: " + String.join(" ", seen));
        System.out.println("Splash closed: " + (closed ? "yes, after " + (System.currentTimeMillis() - opened) + " ms"
                : "no (still " + progress.getText() + ")"));
        for (Map.Entry<String, WebView> page : Preload.webViews.entrySet()) {
            System.out.println("Preloaded: " + page.getKey() + " -> " + shadowOf(page.getValue()).getLastLoadedUrl());
        }

        // the splash's result goes back to the launcher: festival splash or straight to reloading the tabs
        shadowOf(main).receiveResult(splashIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        String festival = "none downloaded";
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.hasExtra("top")) festival = next.getStringExtra("top");
        }
        System.out.println("Festival splash: " + festival);
        tabs.forEach(Host::finishPage);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < names.size(); i++) {
            System.out.println("Tab " + names.get(i) + ": " + (i < tabs.size()
                    ? shadowOf(tabs.get(i)).getLastLoadedUrl() + (tabs.get(i).getVisibility() == View.VISIBLE ? " (shown)" : "")
                    : "native screen (my center)"));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("basedir", "."), "target/start-main.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
