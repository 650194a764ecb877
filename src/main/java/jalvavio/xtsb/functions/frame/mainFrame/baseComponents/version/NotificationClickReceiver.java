/*
 * Logs each broadcast it receives and does nothing else; it holds no state and starts no work.
 */
package jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("点击通知栏","点击了通知栏");
    }
}
