/*
 * Shows short or long toasts from any thread by posting to the main looper. It keeps at most one
 * toast, because each new one cancels the one before it through the shared sToast field.
 */
package com.jalvavio.appmoudle.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jalvavio.xtsb.functions.app.MyApplication;

/**
 * ToastUtil
 *
 */
public class ToastUtil {
    /**
     * Bound to the main looper, so toast creation and the sToast updates in the posted tasks run
     * on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * toast
     */
    private static Toast sToast;

    /**
     * toast
     */
    public static void toast(final String text) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                cancel();
                sToast = Toast.makeText(MyApplication.getContext(), text, Toast.LENGTH_SHORT);
                sToast.show();
            }
        });
    }

    /**
     * 长toast
     */
    public static void toastByLong(final String text) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                cancel();
                sToast = Toast.makeText(MyApplication.getContext(), text, Toast.LENGTH_LONG);
                sToast.show();
            }
        });
    }

    public static void cancel() {
        if (sToast != null) {
            sToast.cancel();
            // Clearing the field lets the next cancel skip a toast that is already gone.
            sToast = null;
        }
    }
}
