package jalvavio.xtsb.functions.frame.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class OSHelper {

    /** 是否小米 MIUI 系统：MIUI 设有系统属性 ro.miui.ui.version.name */
    public static boolean isMIUI() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return !TextUtils.isEmpty((String) get.invoke(null, "ro.miui.ui.version.name"));
        } catch (Exception e) {
            return false;
        }
    }
}
