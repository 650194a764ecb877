/*
 * Application subclass that sets up process-wide state before any activity starts. It starts
 * SimpleStore first, copies any saved host, AID and PID into Config, registers the IWXAPI, builds
 * the shared MutableContextWrapper, then starts location, the splash-resource file system and
 * CostomStartup in that order. Static getters return the instance to code that has no Context of
 * its own. It also keeps a list of activities that finishActivity can close together, and a
 * title-style map that getStatus fills asynchronously from a URL.
 */
package jalvavio.xtsb.functions.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customStartup.CostomStartup;
import jalvavio.xtsb.functions.frame.mainFrame.splash2.Splash2FileSystem;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.location.LocationManager;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Set in onCreate; getContext and getInstance return null until then.
     */
    private static MyApplication instance;
    //微信
    public static IWXAPI api;
    //预加载的 WebView 都建在它上面，复用时再指向当前页面
    public static MutableContextWrapper contextWrapper;
    //页面样式（旧版个人中心用）
    private static Map<String, Object> map_title;

    /**
     * A plain list, so adding the same activity twice keeps two entries, and removeActivity
     * removes only the first match.
     */
    private List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //本地存储必须最先启动
        SimpleStore.startup();
        //恢复上次保存的服务器与 aid/pid（未保存时为 "0"）
        if (!"0".equals(SimpleStore.getData(SimpleStore.CURRENT_HOST)))
            Config.BASE_HOST = SimpleStore.getData(SimpleStore.CURRENT_HOST);
        // Same rule for each key: for example, a saved AID replaces the default "PIXIU" in Config,
        // while an unsaved one leaves it as it is.
        if (!"0".equals(SimpleStore.getData(SimpleStore.AID)))
            Config.AID = SimpleStore.getData(SimpleStore.AID);
        if (!"0".equals(SimpleStore.getData(SimpleStore.PID)))
            Config.PID = SimpleStore.getData(SimpleStore.PID);

        // The same id is used to create and to register the api, which is then kept in the public
        // static field for other classes to use.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        api.registerApp(WX_APP_ID);
        // It starts out wrapping the Application itself, so a WebView built on it holds no
        // Activity until setBaseContext points it at one.
        contextWrapper = new MutableContextWrapper(this);

        LocationManager.startup();
        //节日闪屏资源
        Splash2FileSystem.startup(this);
        Splash2FileSystem.checkLocalResource();
        CostomStartup.startup(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    //结束所有保存的 Activity
    public void finishActivity() {
        // The loop runs over a copy, so an activity whose finish path calls removeActivity cannot
        // cause a ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Clearing after the loop also drops entries whose finish did not remove them from the
        // list.
        activities.clear();
    }

    /**
     * Returns null until a getStatus response has been parsed; after that it keeps the most
     * recently parsed map.
     */
    public static Map<String, Object> getMap_title() {
        return map_title;
    }

    //异步获取页面样式
    public static void getStatus(String url) {
        // Each call builds a new OkHttpClient, and enqueue runs the request on an OkHttp worker
        // thread, so map_title is written off the main thread.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full and parsed whatever the HTTP status code is.
                String str = response.body().string();
                Log.e(TAG, "页面样式：" + str);
                try {
                    // Malformed JSON leaves map_title at its previous value. The TypeToken gives
                    // Gson the generic Map type, so JSON numbers come back as Double.
                    map_title = new Gson().fromJson(str, new TypeToken<Map<String, Object>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
