/*
 * Checks that the package holds the camera and external storage read and write permissions, and
 * requests all three together if any one is missing. A false return means a request was started.
 * The user's answer arrives in the activity's onRequestPermissionsResult under request code 123,
 * so the work should continue from there.
 */
package jalvavio.xtsb.functions.frame.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class GetPermission {
    /**
     * This is an instance field, so code that matches the result code needs a GetPermission
     * instance or the literal value.
     */
    public final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    public boolean checkPermission(Activity mContext) {
        // Any of the three missing asks for all three.
        boolean isDenied = mContext.getPackageManager().checkPermission(android.Manifest.permission.CAMERA, "jalvavio.xtsb") != PackageManager.PERMISSION_GRANTED
                || mContext.getPackageManager().checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, "jalvavio.xtsb") != PackageManager.PERMISSION_GRANTED
                || mContext.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "jalvavio.xtsb") != PackageManager.PERMISSION_GRANTED;
        if (isDenied) {
            // The request is asynchronous; returning false tells the caller not to go ahead yet.
            ActivityCompat.requestPermissions(mContext, new String[]{android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CODE_ASK_PERMISSIONS);
            return false;
        } else {
            return true;
        }
    }
}
