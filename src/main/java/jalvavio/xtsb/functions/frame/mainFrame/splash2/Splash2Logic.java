/*
 * Decides whether to show the festival splash. If any tracked image is still pending, it sends
 * "splash_2_finish" at once. Otherwise it takes today's entry from getLocalResource(), falls back
 * to the one stored under date "0", and starts Splash2Activity with its two paths; it sends
 * "splash_2_finish" itself only when neither entry exists.
 */
package jalvavio.xtsb.functions.frame.mainFrame.splash2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Map;

import jalvavio.xtsb.functions.frame.bean.FestivalLocalBean;
import jalvavio.xtsb.functions.frame.util.TimeUtils;

/**
 * 判断是否进入第二闪屏
 */

public class Splash2Logic {
    public static void logic(Context context) {
        Log.e("Splash2Logic", "判断是否进入第二闪屏页");
        if (!Splash2FileSystem.isAllDownLoad()) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("splash_2_finish"));
        } else {
            // 所有文件夹均为本地资源，为完整资源。
            Map<String, FestivalLocalBean> map = Splash2FileSystem.getLocalResource();
            // The lookup key is whatever TimeUtils.getNowTime() returns, matched against the names
            // of the date folders.
            FestivalLocalBean data = map.get(TimeUtils.getNowTime());//获取当日的
            if (data == null)
                data = map.get("0");//获取日常闪屏
            if (data != null) {
                Log.e("闪屏页：", "进入第二闪屏页");
                Intent intent = new Intent(context, Splash2Activity.class);
                // The extra names "top" and "bottom" must match what Splash2Activity reads, or it
                // closes at once.
                intent.putExtra("top", data.getTopFilePath());
                intent.putExtra("bottom", data.getBottomFilePath());
                context.startActivity(intent);
            } else {
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("splash_2_finish"));
            }
        }
    }
}
