/*
 * Shares one location client across the app and passes each location fix to every registered
 * callback. startup must run first to build the client and attach MyListener; until then
 * startLocation and stopLocation only log an error. startLocation stores a callback, then either
 * starts the client or asks a running one for a fresh fix. stopLocation removes the callback and
 * stops the client once no callbacks remain. startLocationService separately checks permissions
 * and GPS before launching LocationService.
 */
package jalvavio.xtsb.functions.frame.util.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.systemService.loaction.service.LocationService;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import jalvavio.xtsb.functions.frame.util.PermissionUtils;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;
import jalvavio.xtsb.functions.frame.util.location.inteface.MyLocationListener;

public class LocationManager {

    private static String TAG = "[from:LocationManager]";
    private static LocationClient mLocationClient = null;
    public static Map<String, Boolean> permissionMap;
    private static final String COORD_TYPE = "bd09ll";
    /**
     * Callbacks are keyed by the decimal string of their hashCode, so registering the same object
     * twice keeps one entry, and stopLocation must be given that same object to remove it.
     */
    private static Map<String, MyLocationListener> receiver = new HashMap<>();
    private static MyListener listener = null;

    /**
     * @Function 调用启动函数
     */
    public static void startup() {

        mLocationClient = new LocationClient(MyApplication.getContext());
        listener = new MyListener() ;
        // Callers are never registered with the SDK themselves; MyListener is attached to the
        // client and reaches them through the receiver map.
        mLocationClient.registerLocationListener(listener);    //注册监听函数
    }

    /**
     * @param option 定位模式
     * @Function 开始定位
     */
    public static void startLocation(LocationClientOption option, MyLocationListener callBack) {
        if (mLocationClient == null) {
            Log.e(TAG, "定位服务未启动");
        } else {
            // A null option keeps whatever option the client already holds.
            if (option != null)
                mLocationClient.setLocOption(option);
            if (callBack != null)
                receiver.put(callBack.hashCode() + "", callBack);
            Log.e("奇怪", mLocationClient.isStarted() + "");
            // A running client only needs requestLocation for another fix; a stopped one is
            // started instead.
            if (mLocationClient.isStarted()) {
                mLocationClient.requestLocation();
            } else {
                mLocationClient.start();
            }
        }
    }

    /**
     * @Function 停止定位
     */
    public static void stopLocation(MyLocationListener callBack) {

        if (mLocationClient == null) {
            Log.e(TAG, "定位服务未启动");
        } else {
            if (callBack != null)
                receiver.remove(callBack.hashCode() + "");
            // The size check runs even when callBack is null, so a null argument still stops a
            // client that has no callbacks left.
            if (receiver.size() == 0)
                mLocationClient.stop();
        }
    }

    public static void startLocationService(Activity activity, permissionCB cb) {
        //先看看权限
        //定位前要先判断权限！！！
        Log.e("准备开启权限", "啦啦啦");
        PermissionUtils.getPermission(activity, new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
        }, new PermissionUtils.PermissionCallBack() {
            @Override
            public void complete(Map<String, Boolean> permissions, List<String> never) {
                // The service starts only when every requested permission is granted and GPS is
                // on; while GPS is off, both branches show the same toast, whatever
                // isForceLocation holds.
                if (PermissionUtils.isAllPass(permissions)) {
                    //判断手机自身有没有开启Gps  如果开启了Gps才能启动定位
                    if (!NetUtil.getGpsStatu(MyApplication.getContext())
                            && "1".equals(SimpleStore.getData("isForceLocation"))) {
                        ToastUtil.toast("需要开启GPS开关哦");
                    } else if (!NetUtil.getGpsStatu(MyApplication.getContext())) {
                        ToastUtil.toast("需要开启GPS开关哦");
                    } else {
                        ToastUtil.toast("开启定位");
                        Intent intents = new Intent(MyApplication.getContext(), LocationService.class);
                        // From Android O on, a start from the background needs
                        // startForegroundService, after which the service has to call
                        // startForeground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            activity.startForegroundService(intents);
                        else
                            activity.startService(intents);
                    }
                }
                // This runs whatever the permission result, so cb only learns that the check has
                // finished.
                cb.complete();
            }
        });
    }

    public static LocationClientOption getOption2() {
        LocationClientOption option = new LocationClientOption();
        //需要输出定位信息
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // A scan span of 0 asks for a single fix per start or request rather than periodic
        // updates.
        option.setScanSpan(0);
        option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setIsNeedAddress(true);
        return option;
    }

    /**
     * Like getOption2, but it also sets the coordinate type and asks for direction, altitude and a
     * POI list; setIgnoreKillProcess(true) leaves the SDK's service process running after stop.
     */
    public static LocationClientOption getOption1() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType(COORD_TYPE);
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setPriority(1); //GPS
        option.setNeedDeviceDirect(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.SetIgnoreCacheException(false);
        option.setOpenGps(true); //开启GPS
        option.setIsNeedAltitude(true);
        return option;
    }

    public interface permissionCB {
        void complete();
    }

    public static class MyListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A copy, since a receiver may call stopLocation from its callback.
            Map<String, MyLocationListener> now = new HashMap<>(receiver);
            // Iterating receiver itself while a callback removes an entry would throw
            // ConcurrentModificationException. A callback removed partway through the loop still
            // gets this fix, because the copy was taken first.
            for (String key : now.keySet()) {
                Log.e("定位好了通知:", key+"");
                now.get(key).onReceiveLocation(bdLocation);
            }
        }
    }
}
