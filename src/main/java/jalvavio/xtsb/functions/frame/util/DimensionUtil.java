package jalvavio.xtsb.functions.frame.util;

import android.content.Context;

public class DimensionUtil {

    /** dp 转 px（四舍五入） */
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
