package jalvavio.xtsb.functions.frame.systemService.loaction.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;

import java.util.HashMap;
import java.util.Map;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.interact.net.HttpDao;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.location.LocationManager;
import jalvavio.xtsb.functions.frame.util.location.inteface.MyLocationListener;

/**
 * 前台定位服务：每次启动定位一次，登录用户的每个定位结果都上传到服务器
 */
public class LocationService extends Service {

    private static final String TAG = "[from:LocationService]";
    private static final String CHANNEL_ID = "c_pixiu_location";
    private static final String CHANNEL_NAME = "channel_pixiu_location";
    private static final int NOTIFY_ID = 2;

    private final MyLocationListener locationListener = new MyLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            upload(location);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SimpleStore.putData("isLocation", "true");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService 启动后须在几秒内调用
        startForeground(NOTIFY_ID, getNotification());
        LocationManager.startLocation(LocationManager.getOption1(), locationListener);
        return START_STICKY;
    }

    private Notification getNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在定位")
                .setOngoing(true)
                .build();
    }

    private void upload(BDLocation location) {
        String token = SimpleStore.getData("token");
        // 未登录或没有定位到不上传
        if (TextUtils.isEmpty(token) || "0".equals(token)) return;
        if (location.getLocType() != BDLocation.TypeGpsLocation
                && location.getLocType() != BDLocation.TypeNetWorkLocation) return;
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("latitude", String.valueOf(location.getLatitude()));
        param.put("longitude", String.valueOf(location.getLongitude()));
        param.put("address", location.getAddrStr() == null ? "" : location.getAddrStr());
        HttpDao.uploadBDLocation(param, new HttpDao.ResponseCB() {
            @Override
            public void success(Object data) {
                Log.e(TAG, "上传位置：" + data);
            }

            @Override
            public void fail(String reason) {
                Log.e(TAG, "上传位置失败");
            }
        });
    }

    @Override
    public void onDestroy() {
        LocationManager.stopLocation(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
