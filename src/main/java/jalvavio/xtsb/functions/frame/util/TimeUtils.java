package jalvavio.xtsb.functions.frame.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** 今天的日期 "yyyy-MM-dd"，与服务器节日闪屏的 showtime（也是本地文件夹名）同一格式 */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
