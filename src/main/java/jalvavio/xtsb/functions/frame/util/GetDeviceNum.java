package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 设备唯一标识：第一次由 ANDROID_ID 生成（取不到时随机生成），存在 SimpleStore.PREFS_DEVICE_ID 下，以后不变。
 */
public class GetDeviceNum {

    private final Context context;

    public GetDeviceNum(Context context) {
        this.context = context;
    }

    public UUID getDeviceUuid() {
        synchronized (GetDeviceNum.class) {
            String saved = SimpleStore.getData(SimpleStore.PREFS_DEVICE_ID);
            if (!"0".equals(saved)) return UUID.fromString(saved);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID uuid = androidId == null ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
            SimpleStore.putData(SimpleStore.PREFS_DEVICE_ID, uuid.toString());
            return uuid;
        }
    }
}
