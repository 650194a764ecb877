/*
 * Requests runtime permissions through RxPermissions and reports to a callback once every
 * requested permission has an answer. It also offers a dialog that sends the user to the app's
 * system settings page. getPermission seeds a finished map and a result map with false for each
 * name, then updates both as each answer arrives. Names that were refused and have no rationale to
 * show are collected in disagreeList. permissionlName holds display labels for some permission
 * strings.
 */
package jalvavio.xtsb.functions.frame.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jalvavio.xtsb.R;

public class PermissionUtils {

    public static String TAG = "[from:PermissionUtils]";

    public interface PermissionCallBack {
        void complete(Map<String, Boolean> permissionMap, List<String> disagreeList);
    }

    /**
     * Public and mutable. Lookups return null for any permission not put here.
     */
    public static Map<String, String> permissionlName = new HashMap<>();

    static {
        permissionlName.put(Manifest.permission.INTERNET, "网络权限");
        permissionlName.put(Manifest.permission.CAMERA, "照相机权限");
        permissionlName.put(Manifest.permission.ACCESS_COARSE_LOCATION, "定位权限");
        // Both location permissions share one label.
        permissionlName.put(Manifest.permission.ACCESS_FINE_LOCATION, "定位权限");
        permissionlName.put(Manifest.permission.READ_EXTERNAL_STORAGE, "文件读取权限");
        permissionlName.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "文件写入权限");
    }

    public static void getPermission(final Activity activity, String[] permission, final PermissionCallBack callBack) {
        final Map<String, Boolean> finishMap = new HashMap<>();
        final Map<String, Boolean> resultMap = new HashMap<>();
        final List<String> disagreeList = new ArrayList<>();
        // A null array starts no request, so the callback is never called.
        if (permission != null) {
            for (int i = 0; i < permission.length; i++) {
                // Duplicate names collapse into one key; for example, {CAMERA, CAMERA} gives a
                // single entry.
                finishMap.put(permission[i], false);
                resultMap.put(permission[i], false);
            }
            RxPermissions rxPermissions = new RxPermissions(activity);
            rxPermissions.requestEach(permission).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Exception {
                    finishMap.put(permission.name.trim(), true);
                    resultMap.put(permission.name.trim(), permission.granted);
                    // Denied with no rationale to show usually means the user chose not to be
                    // asked again; that case is listed so the settings dialog can be offered.
                    if (!permission.granted && !permission.shouldShowRequestPermissionRationale) {
                        disagreeList.add(permission.name.trim());
                        Log.e("永远拒绝权限", permission.name.trim());
                    }
                    // For example, when asking for CAMERA and WRITE_EXTERNAL_STORAGE, the first
                    // answer leaves {CAMERA: true, WRITE: false} and nothing is reported. The
                    // second answer makes every entry true, and complete receives both grant
                    // results.
                    if (isAllPass(finishMap)) {
                        callBack.complete(resultMap, disagreeList);
                    }
                }
            });
        }
    }

    /**
     * Checks only that an answer has arrived for each name, not that it was granted; an empty map
     * returns true.
     */
    public static boolean isAllPass(Map<String, Boolean> finishMap) {
        Iterator<String> iterator = finishMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!finishMap.get(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for permissions not in the label map.
     */
    public static String getPermissionlName(String name) {
        return permissionlName.get(name);
    }


    /**
     * 显示权限设置弹窗
     */
    public static void showPermissionDialog(final Activity activity, String title, String content, String message, String button) {
        final CustomAlertDialog dialog = new CustomAlertDialog(activity);
        // show() must come first, so that onCreate has installed the layout the setters look up.
        dialog.show();
        dialog.setTitle(title);
        dialog.setTopMsg(content);
        // The button argument goes into the bottom message text. The two buttons get fixed labels
        // set below.
        dialog.setBottomMsg(button);
        dialog.setMessage(message);
        dialog.setMsgColor(activity.getResources().getColor(R.color.permissionColor));
        dialog.setOKListener("进入", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings page first, then closes the dialog.
                settings(activity);
                dialog.dismiss();
            }
        });
        dialog.setCancleListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static void settings(Context context) {
        Intent mIntent = new Intent();
        try {
            // NEW_TASK lets the settings screen start even when the context is not an activity.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("进入授权页面", "******************当前手机型号为：" + SystemUtil.getSystemModel());
            // API 9 and above opens this package's app-details page. The branch for API 8 and
            // below uses the older InstalledAppDetails screen, so together the two cover every
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Log.e("进入授权页面", "APPLICATION_DETAILS_SETTINGS");
                mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                mIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                mIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            context.startActivity(mIntent);
        } catch (Exception e) {
            // If starting the chosen screen fails, it falls back to the general system settings
            // screen.
            Log.e("进入授权页面", e.getLocalizedMessage());
            mIntent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(mIntent);
        }
    }
}
