package jalvavio.xtsb.functions.frame.util;

import android.util.DisplayMetrics;

import jalvavio.xtsb.functions.app.MyApplication;

/**
 * 屏幕尺寸(px)
 */
public class DisplayUtil {

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** 屏幕高宽比 */
    public static double HightWidthProportion() {
        return (double) getScreenHeight() / getScreenWidth();
    }

    private static DisplayMetrics metrics() {
        return MyApplication.getContext().getResources().getDisplayMetrics();
    }
}
