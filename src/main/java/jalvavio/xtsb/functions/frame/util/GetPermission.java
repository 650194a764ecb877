package jalvavio.xtsb.functions.frame.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class GetPermission {
    public final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    public boolean checkPermission(Activity mContext) {
        // Only CAMERA is checked. If it is granted, the storage permissions are not requested even
        // when missing.
        boolean isDenied = mContext.getPackageManager().checkPermission("android.permission.CAMERA", "jalvavio.xtsb") != 0;
        if (isDenied) {
            ActivityCompat.requestPermissions(mContext, new String[]{android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CODE_ASK_PERMISSIONS);
            // The user's answer arrives later in the activity's onRequestPermissionsResult with
            // code 123.
            return false;
        } else {
            return true;
        }
    }
}
