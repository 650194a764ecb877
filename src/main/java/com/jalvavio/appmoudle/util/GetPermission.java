/*
 * Checks whether the camera permission is granted for the given package name. If it is not, it
 * asks the user for camera and storage permissions and returns whether the caller can go on now.
 */
package com.jalvavio.appmoudle.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * 获取权限工具类
 *
 */

public class GetPermission {
    public final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    public boolean checkPermission(Activity mContext){
        boolean mCanRequestPermissions = false;
        // Only the camera result decides whether the request is made. The request code 123 comes
        // back in the activity's onRequestPermissionsResult.
        int cameraPermission = mContext.getPackageManager().checkPermission(Manifest.permission.CAMERA, "jalvavio.xtsb");
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            mCanRequestPermissions = true;
        }
        if (mCanRequestPermissions) {
            ActivityCompat.requestPermissions(mContext,new String[]{Manifest.permission.CAMERA
                    , Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS);
            return false;
        }else {
            return true;
        }

    }
}
