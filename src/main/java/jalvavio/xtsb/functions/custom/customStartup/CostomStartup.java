package jalvavio.xtsb.functions.custom.customStartup;

import android.content.Context;

/**
 * Hook for application startup. The body is empty, so calling it has no effect.
 */
public class CostomStartup {
    /**
     * 应用启动时
     */
    public static void startup(Context applicationContxt){
    }
}
