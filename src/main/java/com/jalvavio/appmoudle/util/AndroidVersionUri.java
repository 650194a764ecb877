/*
 * Turns a file path into a Uri for sharing, using a FileProvider content Uri on Android N and
 * newer and a plain file Uri on older versions.
 */
package com.jalvavio.appmoudle.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class AndroidVersionUri {

    public static Uri getUri(Context context, String url) {
        Uri mPhotoUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPhotoUri = FileProvider.getUriForFile(context, "jalvavio.xtsb.fileprovider", new File(url));
        } else {
            File imageFile = new File(url);
            mPhotoUri = Uri.fromFile(imageFile);
        }
        return mPhotoUri;
    }
}
