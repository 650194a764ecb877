/*
 * Shows short or long toasts from any thread by posting the work to the main looper. It keeps only
 * the latest toast, cancelling the one on screen before showing a new one.
 */
package jalvavio.xtsb.functions.frame.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jalvavio.xtsb.functions.app.MyApplication;

public class ToastUtil {
    /**
     * Bound to the main looper so each Toast is created and shown on the UI thread, whatever
     * thread calls toast.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Holds the toast currently on screen so the next message can cancel it.
     */
    private static Toast sToast;

    public static void toast(final  String text) {

        HANDLER.post(new Runnable() {

            @Override
            public void run() {
                // Cancelling first makes a new message replace the current toast at once instead
                // of waiting behind it.
                cancel();
                sToast = Toast.makeText(MyApplication.getContext(), text,
                        Toast.LENGTH_SHORT);

                sToast.show();
            }
        });
    }

    public static void toastByLong(final  String text) {
        HANDLER.post(new Runnable() {

            @Override
            public void run() {
                cancel();
                sToast = Toast.makeText(MyApplication.getContext(), text,
                        Toast.LENGTH_LONG);

                sToast.show();
            }
        });
    }

    /**
     * Runs on the caller's thread when called directly, unlike toast and toastByLong, which post
     * their work.
     */
    public static void cancel() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

}
