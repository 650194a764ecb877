/*
 * Stores app-wide string and integer values in one private SharedPreferences file named "PIXIU",
 * using static methods and a set of shared key constants. startup must run before any put or get,
 * because sp stays null until then.
 */
package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.content.SharedPreferences;

import jalvavio.xtsb.functions.app.MyApplication;

public class SimpleStore {

    /**
     * Public and assigned only in startup, so every read and write goes through the same
     * preferences instance.
     */
    public static SharedPreferences sp;

    public final static String PREFS_DEVICE_ID = "deviceID";
    public final static String RELOAD_PAGE = "reloadPage";//重载页面
    public final static String IS_UPDATE_MY_INFO = "isupdatemyinfo";//是否更新个人信息
    public final static String VERSISON_INFO = "versionInfo";//版本信息
    public final static String WXPAY_IS_SUCCESS = "wxPayIsSuccess";//微信支付是否成功
    public final static String USER_NAME = "userName";
    public final static String PRELOAD_FINISHED = "preload_finished";//预加载结束
    public final static String CURRENT_STATUS_BG_COLOR = "currentStatusbarColor";//状态栏颜色
    public final static String CURRENT_HOST = "current_host";//当前host
    public final static String PERSON_PERMISSION = "personPermission";//个人权限
    public final static String UNKNOW_MSG = "unknowmsg";
    public final static String TOKEN = "token";
    public final static String PID = "PID";
    public final static String AID = "AID";
    public final static String ID_NUMB = "userName";
    public final static String TEL_NUMB = "tel";
    public final static String VERSISON = "version";
    public final static String MAINPAYGE_CURRENT_INDEX = "currentIndex";




    public static void startup() {
        sp = MyApplication.getContext().getSharedPreferences("PIXIU",
                Context.MODE_PRIVATE);
    }

    public static void putData(String key, String value) {
        // commit writes synchronously; its success flag is ignored, so a failed write goes
        // unnoticed.
        sp.edit().putString(key, value).commit();
    }
    public static void putData(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public static String getData(String key) {
        // A missing key returns "0", so a caller cannot tell an absent value from a stored "0";
        // SplitUrlUtil.split therefore appends token=0 when no token is saved.
        return sp.getString(key, "0");
    }
    public static int getDataByInt(String key) {
        // A missing integer key returns -1.
        return sp.getInt(key, -1);
    }


}
