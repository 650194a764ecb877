package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;

/**
 * 网络与 GPS 状态
 */
public class NetUtil {

    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 2;
    private static final int NETWORK_OTHER = 3;

    /** 当前联网方式：0 无网络，1 WiFi，2 移动数据，3 其它（如以太网） */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NETWORK_NONE;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            default:
                return NETWORK_OTHER;
        }
    }

    /** 旧版调用的名字：0 无网络，1 WiFi，2 移动数据（其它联网方式按不计流量算作 1） */
    public static int getAPNType(Context context) {
        int type = getNetworkType(context);
        return type == NETWORK_OTHER ? NETWORK_WIFI : type;
    }

    public static boolean hasNetwork(Context context) {
        return getNetworkType(context) != NETWORK_NONE;
    }

    /** 手机的 GPS 开关是否打开 */
    public static boolean getGpsStatu(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
