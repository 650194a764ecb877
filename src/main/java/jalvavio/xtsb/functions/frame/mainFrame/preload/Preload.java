package jalvavio.xtsb.functions.frame.mainFrame.preload;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.interact.net.HttpDao;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;

/**
 * 预加载：按服务器给的链接各建一个 WebView（键为纯净链接），CommonWebViewActivity 打开同一链接时直接复用。
 */
public class Preload {
    private static final String TAG = "Preload";
    public static Map<String, WebView> webViews = new HashMap<>();

    public static void startup(Context context) {
        final Context app = context.getApplicationContext();
        //清掉上次运行留下的标志，闪屏只加本次的 40%
        SimpleStore.putData(SimpleStore.PRELOAD_FINISHED, "0");
        try {
            HttpDao.getPreloadList("PIXIU".toLowerCase(), new HttpDao.ResponseCB() {
                @Override
                public void success(final Object data) {
                    //WebView 只能在主线程创建
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            load(app, (List<String>) data);
                        }
                    });
                }

                @Override
                public void fail(String reason) {
                    Log.e(TAG, "获取预加载链接失败：" + reason);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void load(final Context app, List<String> urls) {
        Map<String, String> pages = new LinkedHashMap<>();
        for (String url : urls) {
            pages.put(SplitUrlUtil.recover(url), url);
        }
        if (pages.isEmpty()) {
            //没有要预加载的页面：也要以一步封顶的进度结束（totle 不能为 0）
            allFinished(app, 1);
            return;
        }
        final int totle = pages.size();
        final Set<String> finished = new HashSet<>();
        for (final Map.Entry<String, String> page : pages.entrySet()) {
            WebView wv = new WebView(MyApplication.contextWrapper);
            settingWebview(app, wv.getSettings());
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.e(TAG, "预加载完成：" + url);
                    if (finished.add(page.getKey()) && finished.size() == totle) {
                        allFinished(app, totle);
                    }
                }
            });
            webViews.put(page.getKey(), wv);
            wv.loadUrl(SplitUrlUtil.preloadSplit(page.getValue()));
        }
    }

    /**
     * 闪屏的进度：标志加 40%，广播加的，都封顶 100。先置标志、等闪屏取走（它会置回 "0"），
     * 再每页发一个进度广播，显示的进度停在 100。
     */
    private static void allFinished(final Context app, final int totle) {
        SimpleStore.putData(SimpleStore.PRELOAD_FINISHED, "1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                //闪屏每 10ms 看一次标志；闪屏已关闭时最多等 2 秒
                for (int i = 0; i < 200 && "1".equals(SimpleStore.getData(SimpleStore.PRELOAD_FINISHED)); i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 1; i <= totle; i++) {
                    Intent intent = new Intent("process");
                    intent.putExtra("totle", totle);
                    intent.putExtra("process", i);
                    LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                }
            }
        }).start();
    }

    //与 CommonWebViewActivity.settingWebview 相同的设置
    private static void settingWebview(Context app, WebSettings webSettings) {
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setTextZoom(100);
        webSettings.setDatabaseEnabled(true);
        String cacheDirPath = app.getDir("PIXIUdatabase", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setGeolocationDatabasePath(cacheDirPath);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(app.getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
}
