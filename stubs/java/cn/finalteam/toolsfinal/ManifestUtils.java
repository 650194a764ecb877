// Stand-in for toolsfinal (cn.finalteam.toolsfinal): the app's versionName from the PackageManager.
package cn.finalteam.toolsfinal;

import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
