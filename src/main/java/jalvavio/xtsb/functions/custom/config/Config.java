/*
 * Holds the app's constants as public static fields. These are the mutable BASE_HOST, AID and PID
 * that MyApplication overwrites at startup, a per-host color map, endpoint paths and URLs, and
 * parallel arrays for the bottom tabs and the personal-center menus. Entries at the same index
 * across related arrays describe one tab or one menu item, so changing one array means changing
 * its partners too.
 */
package jalvavio.xtsb.functions.custom.config;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

import jalvavio.xtsb.R;

/**
 * 应用配置：服务地址、底部标签、个人中心菜单。
 * BASE_HOST、AID、PID 启动时由 MyApplication 从本地缓存恢复。
 */
public class Config {

    //服务器地址（不带结尾的"/"），HostSwitchActivity 可切换
    public static String BASE_HOST = "http://host-one.example";
    //各服务器对应的版本号颜色
    public static final Map<String, Integer> VERSION_COLOR = new HashMap<>();

    static {
        // A lookup finds a color only if BASE_HOST matches one of these keys exactly, with no
        // trailing slash.
        VERSION_COLOR.put("http://host-one.example", R.color.version_host_one);
        VERSION_COLOR.put("http://host-two.example", R.color.version_host_two);
    }

    /**
     * Not final, so MyApplication can replace them with stored values that differ from "0".
     */
    public static String AID = "PIXIU";
    public static String PID = "JalvaVio";

    //外部存储根目录（旧版闪屏图片放在其下的 PIXIU/）
    public static final String ABSOLUTEPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    //主题色 ARGB，与 R.color.colorPrimary 相同
    public static final int colorPrimary = 0xFF1976D2;

    //[0]上传头像图片 [1]修改头像
    public static final String[] IMG_URLS = {"/pixiu/filemanager/file/upload", "/pixiu/ucenter/user/updateHeadImgAjax"};
    /**
     * HEAD_SHOW ends with key= and OPENID with openid=, so the value appended to them completes
     * the query.
     */
    public static final String HEAD_SHOW = "http://service.example/pixiu/filemanager/file/file?key=";
    /**
     * Unlike the IMG_URLS paths, these URLs are absolute and do not follow a BASE_HOST switch.
     */
    public static final String GET_MYINFO = "http://service.example/pixiu/ucenter/user/getUserInfoByTokenAjax";
    public static final String GET_LOGOUT = "http://service.example/pixiu/ucenter/user/logout";
    public static final String URL_LOGIN = "http://service.example/pixiu/static/app/login.html";
    public static final String URL_PAGE_1 = "http://service.example/pixiu/static/app/new.html";
    public static final String MIDDLE_MENU = "http://service.example/pixiu/static/app/mylist.html";
    public static final String OPENID = "http://service.example/pixiu/ucenter/user/getTokenByOpenidAjax?openid=";
    public static final String BIND_PHONE = "http://service.example/pixiu/static/app/bindphone.html";
    public static final String UPLOAD_LOCATION = "http://defensor.vendor.example/core/manage/Trajectory/uploadLocationAjax";

    //底部标签：网页标签在前，最后一个是原生的"我的"
    public static final String[] urls = {"http://center.example/mango/source/m/home.html",
            "http://service.example/pixiu/static/app/mylist.html",
            "http://service.example/pixiu/static/app/check.html"};
    /**
     * names has one more entry than urls: indices 0 to 2 pair with urls, index 3 is the native
     * tab, and each per-tab array below has four entries.
     */
    public static final String[] names = {"首页", "列表", "审批", "我的"};
    public static final String[] titles = {"", "我的列表", "审批", "我的"};
    public static final int[] icon_on = {R.drawable.icon_tab_0_on, R.drawable.icon_tab_1_on, R.drawable.icon_tab_2_on, R.drawable.icon_tab_3_on};
    public static final int[] icon_no = {R.drawable.icon_tab_0_off, R.drawable.icon_tab_1_off, R.drawable.icon_tab_2_off, R.drawable.icon_tab_3_off};
    public static final int[] icon_on2 = {R.drawable.icon_tab2_0_on, R.drawable.icon_tab2_1_on, R.drawable.icon_tab2_2_on, R.drawable.icon_tab2_3_on};
    public static final int[] icon_no2 = {R.drawable.icon_tab2_0_off, R.drawable.icon_tab2_1_off, R.drawable.icon_tab2_2_off, R.drawable.icon_tab2_3_off};
    //状态栏颜色（颜色资源）及是否用深色图标
    public static final int[] STATUS_BG_COLOR = {R.color.white, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary};
    /**
     * Index 0 pairs a white bar with dark icons, and the other tabs pair colorPrimary with light
     * icons, so each flag here matches the STATUS_BG_COLOR entry at the same index.
     */
    public static final boolean[] IS_STATUS_BAR_DARK = {true, false, false, false};

    //个人中心竖向菜单，协议：url:地址[[privilege:N]] 或 local:动作[[privilege:N]]，N 为 2 时仅校级可见
    public static final String[] MENU_TEXT = {"我的列表", "位置上报", "关于我们", "退出"};
    /**
     * Four parallel items: for example, index 1 pairs 位置上报 with icon_menu_face and
     * local:face[[privilege:2]].
     */
    public static final int[] MENU_IMAGE = {R.drawable.icon_menu_list, R.drawable.icon_menu_face, R.drawable.icon_menu_about, R.drawable.icon_menu_quit};
    public static final String[] MENU_FUNCTION = {"url:http://service.example/pixiu/static/app/mylist.html[[privilege:0]]",
            "local:face[[privilege:2]]", "local:aboutUs[[privilege:0]]", "local:quitLogin[[privilege:0]]"};
    //个人中心横向菜单
    public static final String[] H_MENU_TEXT = {"新建", "审批"};
    /**
     * The same parallel-array rule applies to the two horizontal items, whose functions use
     * privilege 1 and 2.
     */
    public static final int[] H_MENU_IMAGE = {R.drawable.icon_hmenu_new, R.drawable.icon_hmenu_check};
    public static final String[] H_MENU_FUNCTION = {"url:http://service.example/pixiu/static/app/new.html[[privilege:1]]",
            "url:http://service.example/pixiu/static/app/check.html[[privilege:2]]"};
}
