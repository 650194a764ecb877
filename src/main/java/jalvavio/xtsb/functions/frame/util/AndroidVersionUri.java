/*
 * Converts a file path into a Uri that can be shared with other apps. On Android 7.0 (N) and later
 * it goes through FileProvider under the app's own authority; on earlier versions it returns a
 * plain file Uri.
 */
package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class AndroidVersionUri {
    public static Uri getUri(Context context, String url) {
        Uri uri;
        // The authority string must match a provider declared in the app manifest, or
        // getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context,"jalvavio.xtsb.fileprovider", new File(url));
            //get the uri from the fileprovider
        } else {
            uri = Uri.fromFile(new File(url));
        }
        return uri;
    }
}
