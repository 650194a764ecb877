/*
 * Runs a one-shot chain. onCreate launches the camera; onActivityResult saves the returned
 * thumbnail with FileUtils.saveFaceImg and starts a location request; the listener uploads the
 * first location it receives; the upload callback shows a toast and finishes. The shared
 * isReported flag makes only the first delivered location count. A cancelled photo, a location
 * that is neither GPS nor network, a network error and a non-success status all end in finish, and
 * onDestroy detaches the listener from LocationManager.
 */
package jalvavio.xtsb.functions.frame.function.positionReport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.baidu.location.BDLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import jalvavio.xtsb.functions.frame.interact.net.HttpDao;
import jalvavio.xtsb.functions.frame.util.FileUtils;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;
import jalvavio.xtsb.functions.frame.util.location.LocationManager;
import jalvavio.xtsb.functions.frame.util.location.inteface.MyLocationListener;

/**
 * 上报位置：先拍一张人脸照片（"Camera" 为要用的摄像头，1 为前置），再定位一次并上传位置，提示结果后关闭。
 * 取消拍照则直接关闭，不上报。
 */
public class Activity_FaceIdent extends Activity {

    private static final String TAG = "[from:Activity_FaceIdent]";
    /**
     * The request code that onActivityResult checks, so results of other requests are ignored.
     */
    private static final int TAKE_PHOTO = 1;
    // 只上报一次；定位结果也可能因别处的定位请求再次送来
    private boolean isReported = false;

    /**
     * Kept as a field so the same instance reaches both startLocation and stopLocation.
     */
    private final MyLocationListener locationListener = new MyLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (isReported) return;
            isReported = true;
            // Only GPS and network fixes are accepted. Any other type closes the screen, and since
            // isReported is already true, later fixes are ignored too.
            if (location.getLocType() != BDLocation.TypeGpsLocation
                    && location.getLocType() != BDLocation.TypeNetWorkLocation) {
                ToastUtil.toast("定位失败，请检查定位是否开启");
                finish();
                return;
            }
            upload(location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建时相机已在拍照，结果会回到这里
        if (savedInstanceState != null) return;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Passes the caller's "Camera" value, or 0 when it is absent, under a camera-facing extra;
        // the camera app decides whether to honor it.
        intent.putExtra("android.intent.extras.CAMERA_FACING", getIntent().getIntExtra("Camera", 0));
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO) return;
        // Without EXTRA_OUTPUT, a capture result carries a small Bitmap under "data"; any other
        // result shape is handled like a cancel.
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null
                || !(data.getExtras().get("data") instanceof Bitmap)) {
            finish();
            return;
        }
        FileUtils.saveFaceImg((Bitmap) data.getExtras().get("data"));
        ToastUtil.toast("正在定位...");
        // Location starts only after the photo has been saved, so nothing is uploaded unless a
        // photo was taken.
        LocationManager.startLocation(LocationManager.getOption2(), locationListener);
    }

    private void upload(BDLocation location) {
        Map<String, String> param = new HashMap<>();
        // The token is read from SimpleStore under "token", and coordinates go out as decimal
        // strings; for example, 31.2304 becomes "31.2304".
        param.put("token", SimpleStore.getData("token"));
        param.put("latitude", String.valueOf(location.getLatitude()));
        param.put("longitude", String.valueOf(location.getLongitude()));
        // A null address string is sent as an empty string.
        param.put("address", location.getAddrStr() == null ? "" : location.getAddrStr());
        HttpDao.uploadBDLocation(param, new HttpDao.ResponseCB() {
            @Override
            public void success(Object data) {
                Log.e(TAG, "上报位置：" + data);
                String tip = "位置上报失败";
                try {
                    // optString turns both a numeric 0 and the string "0" into "0", so either form
                    // counts as success. Any other status shows errmsg when it is present and the
                    // default failure tip when it is not.
                    JSONObject json = new JSONObject((String) data);
                    if ("0".equals(json.optString("status"))) tip = "位置上报成功";
                    else if (json.has("errmsg")) tip = json.getString("errmsg");
                } catch (JSONException e) {
                    // A body that is not valid JSON keeps the default failure tip.
                    e.printStackTrace();
                }
                ToastUtil.toast(tip);
                close();
            }

            @Override
            public void fail(String reason) {
                ToastUtil.toast("位置上报失败，请查看网络是否连接");
                close();
            }
        });
    }

    // 上传回调在网络线程，回到主线程关闭
    private void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops delivery to this listener, so a location that arrives after the screen closes is
        // not handled.
        LocationManager.stopLocation(locationListener);
        super.onDestroy();
    }
}
