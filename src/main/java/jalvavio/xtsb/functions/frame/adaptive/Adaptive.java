/*
 * Static helpers that make an activity's status bar transparent with content drawn underneath it,
 * and that switch the status-bar icons between dark and light. Every public method first calls
 * transparentStatusBar, so calling any one of them is enough to put the window into draw-behind
 * mode. getStatusBarHeight then gives the height a placeholder view needs, and the dark/light pair
 * change only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
 */
package jalvavio.xtsb.functions.frame.adaptive;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏适配：页面画在透明状态栏下面，各页面自己用 v_statusBar 占位控件垫出状态栏的高度。
 */
public class Adaptive {

    /**
     * 状态栏高度(px)。调用者要用占位控件垫出状态栏，所以这里同时让窗口画到透明状态栏下面。
     */
    public static int getStatusBarHeight(Activity activity) {
        transparentStatusBar(activity);
        // The height comes from the platform's status_bar_height dimen, looked up by name; if the
        // resource is missing the id is 0 and the method returns 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** 状态栏图标、文字变深色（浅色背景用） */
    public static void darkStatusBar(Activity activity) {
        setLightStatusBar(activity, true);
    }

    /** 状态栏图标、文字恢复白色（深色背景用） */
    public static void cancelDarkStatusBar(Activity activity) {
        setLightStatusBar(activity, false);
    }

    private static void setLightStatusBar(Activity activity, boolean light) {
        transparentStatusBar(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;  // 6.0 以下系统不支持深色状态栏图标
        View decor = activity.getWindow().getDecorView();
        // The current flags are read and only the light bit is changed, so the layout flags set by
        // transparentStatusBar are kept.
        int flags = decor.getSystemUiVisibility();
        flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    private static void transparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // FLAG_TRANSLUCENT_STATUS is cleared because it would draw a system scrim, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // LAYOUT_FULLSCREEN lays content out under the status bar, and LAYOUT_STABLE keeps insets
        // steady as bars show or hide; OR-ing keeps a light-icon bit that is already set.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
