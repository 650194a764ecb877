/*
 * Hosts a tabbed shell in which each configured address gets its own preloaded WebView, all
 * stacked in one frame. A tab past the address list, or one with an empty address, shows a native
 * fragment instead. onCreate starts the splash screen for a result and builds the tab bar and
 * WebViews. The WebViewClient then counts finished pages in mapPageFinished; when all are done it
 * broadcasts "splash_finish" and shows the first tab. The splash result hands over to
 * Splash2Logic, whose "splash_2_finish" broadcast triggers reloadPage, tracked in
 * mapLoadingFinished behind a loading overlay. After preload, links leaving the first configured
 * address open in CommonWebViewActivity, and file chooser requests go through a photo picker.
 */
package jalvavio.xtsb.functions.frame.home.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.TempWebViewActivity;
import jalvavio.xtsb.functions.frame.adaptive.Adaptive;
import jalvavio.xtsb.functions.frame.adaptive.VirtualKBAdaptive;
import jalvavio.xtsb.functions.frame.home.fragment.MyCenterFragment;
import jalvavio.xtsb.functions.frame.home.main.base.BaseActivity;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.interact.js.CallJS;
import jalvavio.xtsb.functions.frame.interact.js.JSHook;
import jalvavio.xtsb.functions.frame.mainFrame.splash.SplashActivity;
import jalvavio.xtsb.functions.frame.mainFrame.splash2.Splash2Logic;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import jalvavio.xtsb.functions.frame.util.PermissionUtils;
import jalvavio.xtsb.functions.frame.util.PickPhotoWindow;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

/**
 * The flags isPreLoad, isPageReLoad and isLoadFaild, the two finish maps and SimpleStore's
 * "currentIndex" are shared by the WebView callbacks, the tab listener, the receivers and
 * onResume. WebView index, tab index and index into Config.urls all line up.
 */
public class MainActivity2 extends BaseActivity {
    private RadioGroup radio_group_button;
    private MyCenterFragment myCenter;
    /**
     * Holds one WebView per Config.urls entry in the same order, so position i serves tab i;
     * onDestroy sets it to null.
     */
    private ArrayList<WebView> aryWebView = new ArrayList<WebView>();

    private RelativeLayout tb_pane;
    private TextView tv_switch;
    private FrameLayout fl_wvPane;
    private FrameLayout fl_reload;
    private FrameLayout fl_placehold;
    private FrameLayout fl_loading;
    /**
     * Preload finish flags keyed by the raw configured address; iniWebView seeds every address
     * with false and onPageFinished sets them to true during the first load round.
     */
    private Map<String, Boolean> mapPageFinished = new HashMap<String, Boolean>();
    /**
     * Reload finish flags with the same keys; reloadPage sets every entry to false and
     * loadingLogic flips them as pages finish, so the map is empty until the first reload.
     */
    private Map<String, Boolean> mapLoadingFinished = new HashMap<String, Boolean>();
    private ImageView iv_loading;
    /**
     * True from start until every page finishes its first load, or until a load error or missing
     * network ends preloading early; while true, navigation is not intercepted and page finishes
     * count toward mapPageFinished.
     */
    private boolean isPreLoad = true;
    /**
     * Set by reloadPage and cleared once every page has finished again; loadingLogic ignores page
     * finishes while it is false.
     */
    private boolean isPageReLoad = false;
    private String errorHtml = "<html></html>";
    /**
     * Set by any main-frame load error and cleared at the start of each reload, so when a reload
     * round completes it decides whether the reload button stays visible.
     */
    private boolean isLoadFaild = false;
    private final static String TAG = "[from：MainActivity2]";
    private final static int SPLASH_BACK_CODE = 1;
    private final static int CAMERA_BACK_CODE = 2;
    /**
     * Pending file chooser callback from the page; the permission callback or onActivityResult
     * answers it with either the picked file or null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private View v_statusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        myCenter = new MyCenterFragment();
        Intent launchpage = new Intent(this, SplashActivity.class);
        // The splash is started for a result before the views are built; its return in
        // onActivityResult passes control to the second splash stage.
        startActivityForResult(launchpage, SPLASH_BACK_CODE);
        initView();
        // Initial tab icons are the icon_on2 and icon_no2 set; btSetStyle can later swap icon
        // sets.
        iniTabbar(Config.icon_on2, Config.icon_no2, Config.names, Config.names.length);
        iniWebView();
        MyApplication.getInstance().addActivity(this);
        ActivityManager.add(this);
        VirtualKBAdaptive.assistActivity(this, findViewById(R.id.ll_root_pane));//兼容虚拟键盘
        LocalBroadcastManager.getInstance(this).registerReceiver(btSetStyle,
                new IntentFilter("setStyle"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentIndex is written as a decimal string by iniTabbar and the tab listener. Because
        // each RadioButton's id equals its index, checking by this number reselects the same tab,
        // and RadioGroup does not call the listener again when that id is already checked.
        int currentID = Integer.parseInt(SimpleStore.getData("currentIndex"));
        radio_group_button.check(currentID);
        Log.e("显示加载图1", "onResume" + SimpleStore.getData("reloadPage"));
        //需要时重载所有页面
        if (SimpleStore.getData("reloadPage").equals("1")) {
            // The flag is cleared before reloading so a later resume does not reload a second
            // time.
            SimpleStore.putData("reloadPage", "0");
            Log.e("显示加载图2", "----------------------------");
            reloadPage();
        }
        // Pages are only told "appshow" after preloading, and only for tabs that own a WebView;
        // indexes from Config.urls.length upward belong to the native center tab.
        if (!isPreLoad && currentID < Config.urls.length) {
            CallJS.helloWeb("appshow", aryWebView.get(currentID), null);
        }
        Log.e(TAG, "onPageFinishedS:isActivated    " + aryWebView.get(0).isActivated());
        Log.e(TAG, "onPageFinished:isShown   " + aryWebView.get(0).isShown());
        Log.e(TAG, "onPageFinished:getVisibility  " + (aryWebView.get(0).getVisibility() == View.VISIBLE));
        Log.e(TAG, "onResume: " + SimpleStore.getData("token") + "  "
                + ("true".equals(SimpleStore.getData("isLocation")) && !"0".equals(SimpleStore.getData("token"))));
    }

    private void initView() {
        tb_pane = (RelativeLayout) findViewById(R.id.tb_pane);
        showToolBar(0);
        tv_switch = (TextView) findViewById(R.id.tv_switch);
        tv_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed home page in TempWebViewActivity, whatever tab is current.
                Intent intent = new Intent(MainActivity2.this, TempWebViewActivity.class);
                intent.putExtra("url", "http://center.example/mango/source/m/home.html?app=android");
                startActivity(intent);
            }
        });

        fl_reload = (FrameLayout) findViewById(R.id.iv_reload);
        fl_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading is only attempted with a network connection; otherwise the user is
                // told to retry later and nothing is reloaded.
                if (!NetUtil.hasNetwork(MainActivity2.this)) {
                    ToastUtil.toastByLong("暂无网络，请稍后重试");
                } else {
                    reloadPage();
                    ToastUtil.toastByLong("重新加载中，请稍等");

                }
            }
        });
        // The reload button starts hidden and is shown by notNetProcess or at the end of a reload
        // round that had a failure.
        fl_reload.setVisibility(View.GONE);

        fl_placehold = (FrameLayout) findViewById(R.id.fl_placehold);
        fl_placehold.setVisibility(View.INVISIBLE);
        fl_loading = (FrameLayout) findViewById(R.id.fl_loading);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        fl_loading.setVisibility(View.GONE);
        // The loading animation is loaded without disk caching, using the same drawable as its
        // placeholder so something shows while Glide prepares it.
        Glide.with(this).load(R.drawable.loading).placeholder(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy
                .NONE).into(iv_loading);

        //修改状态栏高度和颜色
        v_statusBar = findViewById(R.id.v_statusBar);
        // The status bar spacer view is sized to the system status bar height so content starts
        // below it; setStatusBar(0) then colors it for the first tab.
        ViewGroup.LayoutParams layoutParams = v_statusBar.getLayoutParams();
        layoutParams.height = Adaptive.getStatusBarHeight(this);
        v_statusBar.setLayoutParams(layoutParams);
        setStatusBar(0);

    }


    /**
     * 创建webview
     */
    private void iniWebView() {
        FrameLayout.LayoutParams lp;
        fl_wvPane = (FrameLayout) findViewById(R.id.fl_wvPane);
        // One full-size WebView per configured address inside fl_wvPane; later views sit on top of
        // earlier ones, so visibility alone decides which one the user sees.
        for (int i = 0; i < Config.urls.length; i++) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WebView tempWV = new WebView(this);
            tempWV.setLayoutParams(lp);
            fl_wvPane.addView(tempWV);
            // Seeds the preload flag under the raw configured address, the form onPageFinished
            // looks up after SplitUrlUtil.recover; duplicate addresses would share one flag.
            mapPageFinished.put(Config.urls[i], false);
            aryWebView.add(tempWV);
            tempWV.setLayerType(View.LAYER_TYPE_HARDWARE, null);//开启硬件加速
            // Exposes a JSHook to page scripts under the global name "android".
            tempWV.addJavascriptInterface(new JSHook(this), "android");
            iniWebViewClient(tempWV);
            webSet(tempWV);
            // Each page loads the address produced by SplitUrlUtil.split, not the raw configured
            // string.
            tempWV.loadUrl(SplitUrlUtil.split(Config.urls[i]));
        }
    }

    //重载所有页面
    public void reloadPage() {
        // Marks a reload round as running and clears the failure flag, so loadingLogic tracks
        // finishes and only errors from this round keep the reload button up.
        isPageReLoad = true;
        isLoadFaild = false;
        fl_loading.setVisibility(View.VISIBLE);

        for (int i = 0; i < aryWebView.size(); i++) {

            if (aryWebView.get(i) != null) {
                // Each view reloads its configured address and its flag is reset, so the round
                // completes only when every page has finished again.
                aryWebView.get(i).loadUrl(SplitUrlUtil.split(Config.urls[i]));
                mapLoadingFinished.put(Config.urls[i], false);
                Log.e("reloadPage----", SplitUrlUtil.split(Config.urls[i])+"&aid="+Config.AID+"&pid="+Config.PID);
            }

        }
        // Re-shows the current tab's view. When the current tab is the native tab, for example
        // index 4 with four addresses, no index matches and every WebView stays hidden.
        showWVByIndex(Integer.parseInt(SimpleStore.getData("currentIndex")));
    }

    /**
     * 设置本地存储、js等
     *
     * @param w
     */

    private void webSet(WebView w) {
        // Applies the same settings to each tab WebView before its first load: scripts, zoom
        // without on-screen controls, DOM, database and app cache storage, geolocation, file
        // access and mixed content.
        WebSettings webSettings = w.getSettings();
        /* 设置支持javascript */
        webSettings.setJavaScriptEnabled(true);
        /* 设置支持ZOOM */
        webSettings.setSupportZoom(true);
        //设置此属性，可任意比例缩放。
        webSettings.setBuiltInZoomControls(true);
        // Text zoom is fixed at 100 percent so the system font size setting does not scale page
        // text.
        webSettings.setTextZoom(100);
        //开启数据库形式存储api
        webSettings.setDatabaseEnabled(true);
        // The private "PIXIUdatabase" app directory is used below as the geolocation database
        // path.
        String dir = getApplicationContext().getDir("PIXIUdatabase", Context.MODE_PRIVATE).getPath();

        webSettings.setUseWideViewPort(true);//关键点
        //自适应屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setBlockNetworkImage(false);//解决图片不显示
        webSettings.setGeolocationDatabasePath(dir);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // App cache limit is 1024 * 1024 * 8 = 8,388,608 bytes, stored in the app's cache
        // directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上开启混合模式加载
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }


    /**
     * 无网络情况处理
     *
     * @param view
     */
    private void notNetProcess(WebView view, String url, String error) {

        // Handles a failed main-frame load. During preload it ends the splash at once so the user
        // is not left waiting, then records the failure and shows the reload button.
        if (isPreLoad) {
            overPreload();
        }

        if (mapLoadingFinished.get(SplitUrlUtil.recover(url)) != null) {

        }
        // isLoadFaild stays true until the next reloadPage, so a reload round containing this
        // failure ends with the reload button showing.
        isLoadFaild = true;
        fl_reload.setVisibility(View.VISIBLE);
        Log.e(TAG, " notNetProcess :" + error);
    }

    /**
     * 设置webview客户端
     *
     * @param wv
     */
    private void iniWebViewClient(final WebView wv) {
        // The chrome client logs progress and handles file chooser requests; the view client below
        // handles errors, navigation and page finishes.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.e("onProgressChanged", view.getUrl() + " 加载进度" + newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true below means this activity takes charge of the callback; each
                // branch of the permission result and of onActivityResult answers it, with null on
                // refusal or when no photo comes back.
                mFilePathCallback = filePathCallback;
                PermissionUtils.getPermission(MainActivity2.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionUtils.PermissionCallBack() {
                            @Override
                            public void complete(Map<String, Boolean> resultMap, List<String> neverAgreeList) {
                                // All three camera and storage permissions must be granted before
                                // the photo picker opens, with cropping turned off.
                                if (PermissionUtils.isAllPass(resultMap)) {
                                    Intent intent = new Intent(MainActivity2.this, PickPhotoWindow.class);
                                    intent.putExtra("crop", false);
                                    startActivityForResult(intent, CAMERA_BACK_CODE);
                                    overridePendingTransition(R.anim.pick_photo_in_animi, R.anim.pick_photo_out_animi);
                                } else {
                                    // Permissions the user refused permanently are listed by name
                                    // in a dialog that offers the settings screen; otherwise a
                                    // toast asks for them.
                                    if (neverAgreeList.size() > 0) {
                                        String tip = "\n";
                                        for (int i = 0; i < neverAgreeList.size(); i++) {
                                            tip += PermissionUtils.getPermissionlName(neverAgreeList.get(i)) + "\n";
                                        }
                                        PermissionUtils.showPermissionDialog(MainActivity2.this, "重要提示", "有未获取权限，APP将无法正常使用：",
                                                tip, "是否进入权限管理页面进行设置?");
                                    } else {
                                        ToastUtil.toast("未获取相关权限，请授权");
                                    }
                                    // The chooser is answered with null so the page's file input
                                    // is released after a refusal.
                                    mFilePathCallback.onReceiveValue (null);
                                }
                            }
                        });
                return true;
            }
        });

        //6.0及以下处理加载错误方法
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Passes the failing address and a description built from the code and text to
                // notNetProcess.
                notNetProcess(view, failingUrl, "onReceivedError:url:" + failingUrl + "   description:" + description
                        + "  errorCode:" + errorCode);
            }

            //6.0以上处理加载错误方法
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //图片、脚本等子资源出错不算页面加载失败
                if (!request.isForMainFrame()) return;
                notNetProcess(view, request.getUrl().toString(), "onReceivedError: url:" + request.getUrl()
                        .toString() + "  errorCode:" + error.getErrorCode());
            }

            //5.0以下处理新界面事件
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While preloading, navigation is left to the WebView. Afterwards any address
                // whose recovered form differs from Config.urls[0] opens in CommonWebViewActivity,
                // and returning true stops this WebView from loading it, so only the first
                // configured address can load inside a tab.
                boolean isHandle = false;
                Log.e("should", url + "======" + SimpleStore.getData("currentIndex"));
                if (isPreLoad) {
                    isHandle = false;
                } else {
                    String srcStr = SplitUrlUtil.recover(url);
                    Log.e("看是否去通用webveiw", " 看是否去通用webview" + SplitUrlUtil.split(url));
                    if (!srcStr.equals(Config.urls[0])) {

                        startNewActivity(SplitUrlUtil.split(url));
                        isHandle = true;
                    }
                }

                return isHandle;
            }


            //证书错误时取消加载
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            //5.0以上处理新界面事件
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same rule as the older overload, applied to the request's address.
                boolean isHandle = false;
                Log.e("should", request.getUrl().toString() + "======" + SimpleStore.getData("currentIndex"));
                if (isPreLoad) {
                    isHandle = false;
                } else {

                    String srcStr = SplitUrlUtil.recover(request.getUrl().toString());
                    Log.e("看是否去通用webveiw", " 看是否去通用webview" + SplitUrlUtil.split(request.getUrl().toString()));
                    if (!srcStr.equals(Config.urls[0])) {

                        startNewActivity(SplitUrlUtil.split(request.getUrl().toString()));
                        isHandle = true;
                    }
                }
                return isHandle;
            }

            //webview开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("onPageStarted：", url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("页面跳转conPageFinished：", url
                        + "  "
                        + view.getTitle()
                        + " " +
                        "当前选中tabbar：" + SimpleStore
                        .getData("currentIndex"));
                // Maps the loaded address back to its configured form so it can be matched against
                // the flag maps.
                String srcStr = SplitUrlUtil.recover(url);

                Log.e("原始url：",
                        srcStr);
                //预加载在所有加载完成之后才显示页面
                if (isPreLoad) {

                    Log.e("是否有网络", "" + NetUtil.hasNetwork(MainActivity2.this));
                    //无网络时直接结束预加载
                    if (!NetUtil.hasNetwork(MainActivity2.this)) {
                        overPreload();
                    } else {
                        // Only addresses present in the map are marked; a finish for any other
                        // address changes nothing but still runs the all-done check.
                        if (mapPageFinished != null && mapPageFinished.get(srcStr) != null) {
                            if (!mapPageFinished.get(srcStr)) {
                                mapPageFinished.put(srcStr, true);
                                Log.e("onmapPageFinished", url + "加载完毕");
                            }

                        }
                        // When the last of the configured pages finishes, for example the third of
                        // three, preloading ends and the first tab is shown.
                        if (isAllFinished(mapPageFinished)) {
                            Log.e("全部加载完毕","预加载全部加载完毕");
                            isPreLoad = false;
                            loadFinished();
                        }
                    }
                } else {
                    Log.e("非预加载:", "" + ":" + url);
                    // After preload, page finishes only matter during a reload round, which
                    // loadingLogic handles.
                    loadingLogic(srcStr);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });
    }

    /**
     * Ends preloading early: closes the splash by broadcast, shows the first tab and clears
     * isPreLoad so later finishes go through loadingLogic and navigation is intercepted.
     */
    private void overPreload() {
        LocalBroadcastManager.getInstance(MainActivity2.this)
                .sendBroadcast(new Intent("splash_finish"));
        loadFinished();
        isPreLoad = false;
    }

    /**
     * 加载时界面逻辑
     *
     * @param url
     */
    private void loadingLogic(String url) {

        if (isPageReLoad) {
            // Only configured addresses are marked; any other finish still re-runs the all-done
            // check.
            if (mapLoadingFinished.get(url) != null) {
                mapLoadingFinished.put(url, true);
            }
            Log.e("判断loading动画", url + " 加载完毕");
            for (String uu : mapLoadingFinished.keySet()) {
                Log.e("页面", uu + " 加载" + String.valueOf(mapLoadingFinished.get(uu)));
            }
            // Once every configured page has finished again, the overlay and reload button are
            // hidden and the round ends; the button comes back only if a main-frame error happened
            // during the round.
            if (isAllFinished(mapLoadingFinished)) {
                Log.e("全部加载完毕", "全部加载完毕");
                fl_loading.setVisibility(View.GONE);
                fl_reload.setVisibility(View.GONE);
                isPageReLoad = false;
                //有加载错误时显示重载按钮
                if (isLoadFaild) {
                    fl_reload.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 结束闪屏
     */
    private void loadFinished() {
        // Tells the splash screen to close with the local "splash_finish" broadcast and shows tab
        // 0's WebView, hiding the rest.
        LocalBroadcastManager.getInstance(MainActivity2.this)
                .sendBroadcast(new Intent("splash_finish"));
        showWVByIndex(0);
    }

    /**
     * launchPage关闭返回，选择照片返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Main2Acitivity：", requestCode + "  " + resultCode);
        switch (requestCode) {
            case SPLASH_BACK_CODE:
                // When the first splash returns, the "splash_2_finish" receiver is registered
                // before Splash2Logic runs, so the completion broadcast it waits for can trigger
                // reloadPage.
                LocalBroadcastManager.getInstance(MainActivity2.this)
                        .registerReceiver(brSplash2Finished,
                                new IntentFilter("splash_2_finish"));
                Log.e("关闭第一闪屏", "交给第二闪屏页处理");
                Splash2Logic.logic(this);
                break;
            case CAMERA_BACK_CODE:
                // The photo picker returns the captured file path in the "capture" extra, which
                // reaches the page as a file Uri; a missing intent or path answers the chooser
                // with null.
                if (data != null) {
                    String fileName = data.getStringExtra("capture");
                    if (fileName != null) {
                        Log.e("照片所在路径",fileName);
                        Uri[] uris=new Uri[]{Uri.fromFile(new File(fileName))};
                        mFilePathCallback.onReceiveValue(uris);
                    }else {
                        mFilePathCallback.onReceiveValue (null);
                    }

                } else {
                    mFilePathCallback.onReceiveValue (null);
                }
                break;
        }

    }


    //splash2页面加载完毕时重载所有页面
    BroadcastReceiver brSplash2Finished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("第二闪屏页加载完毕", "第二闪屏页加载完毕");
            reloadPage();
        }
    };


    /**
     * 打开新的activity
     *
     * @param url
     */
    private void startNewActivity(String url) {
        Log.e(TAG, "com" + url);
        // Opens the address in CommonWebViewActivity with "ISMAIN" set to false.
        Intent intent = new Intent(this, CommonWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("ISMAIN", false);
        startActivity(intent);
    }

    /**
     * 初始化tab
     *
     * @param img_on  选中的图片数组
     * @param img_no  未选中的图片数组
     * @param text    标题
     * @param lenth   个数
     */
    private void iniTabbar(int[] img_on, int[] img_no, String[] text, int lenth) {
        // Resets the stored tab to 0 before the buttons exist, matching the button checked in the
        // loop below.
        SimpleStore.putData("currentIndex", "0");
        radio_group_button = (RadioGroup) findViewById(R.id.radio_group_button);

        //循环显示rb
        for (int i = 0; i < lenth; i++) {
            final RadioButton rb = new RadioButton(this);
            // Width 0 with weight 1 gives every button an equal share of the bar.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1f);
            setRadioButton(rb, i, text[i], 11, getResources().getColorStateList(R.color.radiobutton_text_seletor),
                    getResources()
                            .getDrawable
                                    (img_on[i])
                    , getResources()
                            .getDrawable
                                    (img_no
                                            [i]));
            // The first button is checked before the listener is attached, so this check runs no
            // tab switch logic; showToolBar(0), setStatusBar(0) and loadFinished set up tab 0
            // instead.
            if (i == 0) {
                radio_group_button.check(rb.getId());
                rb.setChecked(true);
            }
            //RadioButton添加到RadioGroup中,设置每个RadioButton为RadioGroup等分
            radio_group_button.addView(rb, i, params);
        }
        radio_group_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // The checked id is the tab index, because setRadioButton gives each button its
                // index as id.
                SimpleStore.putData("currentIndex", "" + i);

                Log.e(TAG, "onClick1: " + i);
                showToolBar(i);
                // Tabs with a non-empty configured address show their WebView and notify its page
                // with "appshow". All others, including indexes past Config.urls, hide every
                // WebView and put the shared MyCenterFragment into fl_placehold.
                if (i < Config.urls.length && !Config.urls[i].equals("")) {

                    fl_placehold.setVisibility(View.GONE);
                    v_statusBar.setVisibility(View.VISIBLE);
                    showWVByIndex(i);
                    CallJS.helloWeb("appshow", aryWebView.get(i), null);
                } else {
                    v_statusBar.setVisibility(View.GONE);
                    fl_placehold.setVisibility(View.VISIBLE);
                    hideAllWebView();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_placehold, myCenter).commit();
                }
                // Config.STATUS_BG_COLOR and Config.IS_STATUS_BAR_DARK need an entry for every tab
                // index; the chosen color is also saved in SimpleStore.
                SimpleStore.putData("currentStatusbarColor", getResources().getColor(Config.STATUS_BG_COLOR[i]));
                setStatusBar(i);
            }
        });

    }


    /**
     * 设置按钮样式
     *
     * @param rb         对象
     * @param id         id
     * @param text       标题
     * @param textSize   文字大小
     * @param color
     * @param drawableUp 图片
     * @return
     */
    private RadioButton setRadioButton(RadioButton rb, int id, String text, int textSize, ColorStateList color,
                                       Drawable
                                               drawableUp, Drawable drawableDown) {

        // Restyles a tab button in place and returns it; it is used both when tabs are created and
        // when btSetStyle swaps icon sets.
        rb.setGravity(Gravity.CENTER);
        rb.setPadding(0, 20, 0, 0);

        rb.setText(text);
        rb.setTextSize(textSize);
        rb.setTextColor(color);
        //去除按钮选择状态图片
        rb.setButtonDrawable(null);
        // The id is the tab index, which the checked-change listener and onResume rely on.
        rb.setId(id);
        rb.setBackground(null);
        rb.setCompoundDrawablePadding(10);

        StateListDrawable sld = new StateListDrawable();

        // The checked state is added first because a StateListDrawable uses the first state that
        // matches; unchecked buttons get drawableDown.
        sld.addState(new int[]{android.R.attr.state_checked},
                drawableUp);

        sld.addState(new int[]{-android.R.attr.state_checked},

                drawableDown);
        // Bounds are set by hand because setCompoundDrawables draws with the drawable's own
        // bounds; each icon is drawn 55 by 55 pixels above the text.
        sld.setBounds(0, 0, 55, 55);
        rb.setCompoundDrawables(null, sld, null, null);

        return rb;
    }


    @Override
    protected void onDestroy() {
        MyApplication.getInstance().removeActivity(this);
        // Clears each WebView's cache, including disk files, detaches its children and destroys it
        // before the list is dropped.
        for (int i = 0; i < aryWebView.size(); i++) {
            if (aryWebView.get(i) != null) {
                aryWebView.get(i).clearCache(true);
                aryWebView.get(i).removeAllViews();
                aryWebView.get(i).destroy();
            }

        }

        aryWebView = null;
        super.onDestroy();
        Log.e(TAG, "退出app");
        // After the splash receiver is unregistered, System.exit(0) ends the whole process along
        // with this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brSplash2Finished);

        //退出app
        System.exit(0);
    }

    /**
     * 继承系统方法，实现监听回退点击
     *
     * @param keyCode
     * @param event
     * @return
     */
    private long firstTime = 0;

    /**
     * A back press only exits when it comes within 2000 ms of the previous one. A press at 10,000
     * ms after 0 shows the hint and stores 10,000; a second press at 11,500 ms is 1,500 ms later
     * and calls ActivityManager.exit. Other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {                                         //如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime; //更新firstTime
            } else {                                                                                  //两次按键小于2秒时，退出应用

                ActivityManager.exit();
                isHandle = true;
            }
        } else {
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;

    }

    /**
     * 重置所有页面加载标志为false
     *
     * @param flagMap
     */
    private void resetFlagMap(Map<String, Boolean> flagMap) {
        // Sets every existing flag in the map to false without adding keys.
        for (String key : flagMap.keySet()) {
            flagMap.put(key, false);
        }
    }

    /**
     * 判断所有页面是否加载完成
     *
     * @return 是否加载完毕
     */
    private boolean isAllFinished(Map<String, Boolean> flagMap) {
        // Checks the flag of every configured address, so each must have an entry, since a missing
        // one unboxes null and throws. With flags true, false, true the result is false.
        boolean isAllFinished = true;
        for (int i = 0; i < Config.urls.length; i++) {
            if (!flagMap.get(Config.urls[i])) {
                isAllFinished = false;
            }
        }
        return isAllFinished;
    }

    /**
     * 设置状态栏默认样式和标题
     *
     * @param index
     */
    private void showToolBar(int index) {
        //设置标题
        if (!TextUtils.isEmpty(Config.titles[index])) {
            // Reached only for a non-empty title; an empty or null title hides the whole bar in
            // the else branch. Config.titles needs an entry for every tab index.
            Log.e("设置标题", "  " + index + "   " + Config.titles[index]);

            ((TextView) tb_pane.findViewById(R.id.tv_title)).setText(Config.titles[index]);
            tb_pane.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            tb_pane.setVisibility(View.VISIBLE);
        } else {
            tb_pane.setVisibility(View.GONE);
        }
    }

    private void hideAllWebView() {
        for (int i = 0; i < aryWebView.size(); i++) {
            hideWV(aryWebView.get(i));
        }
    }

    /**
     * Only the view at index becomes VISIBLE and the rest become INVISIBLE, which keeps them laid
     * out with their loaded pages. An index outside the list hides all of them.
     */
    private void showWVByIndex(int index) {
        for (int i = 0; i < aryWebView.size(); i++) {
            if (i == index) {
                showWV(aryWebView.get(i));
                Log.e("显示", "showWVByIndex: " + i);
            } else {
                hideWV(aryWebView.get(i));
                Log.e("隐藏", "showWVByIndex: " + i);
            }
        }
    }

    private void showWV(WebView wv) {
        wv.setVisibility(View.VISIBLE);
    }

    private void hideWV(WebView wv) {
        wv.setVisibility(View.INVISIBLE);
    }

    private void setStatusBar(int index) {
        // Colors the spacer with the tab's configured color, then calls Adaptive.darkStatusBar or
        // cancelDarkStatusBar according to Config.IS_STATUS_BAR_DARK for that tab.
        v_statusBar.setBackgroundColor(getResources().getColor(Config.STATUS_BG_COLOR[index]));
        if (Config.IS_STATUS_BAR_DARK[index]) {
            Adaptive.darkStatusBar(this);
        } else {
            Adaptive.cancelDarkStatusBar(this);

        }
    }

    /**
     * Handles local "setStyle" broadcasts. "b" applies icon_on and icon_no with
     * radiobutton_text_seletor, "a" applies icon_on2 and icon_no2 with radiobutton_text_seletor2,
     * and any other value changes nothing. The intent must carry a "style" extra. Buttons keep
     * their index ids, and requestLayout makes the bar re-measure.
     */
    BroadcastReceiver btSetStyle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String style = intent.getStringExtra("style");
            if (style.equals("b")) {
                for (int i = 0; i < radio_group_button.getChildCount(); i++) {
                    setRadioButton((RadioButton) radio_group_button.getChildAt(i), i, Config.names[i], 11, getResources
                                    ().getColorStateList
                                            (R
                                                    .color.radiobutton_text_seletor)
                            , getResources()
                                    .getDrawable
                                            (Config
                                                    .icon_on[i])
                            , getResources()
                                    .getDrawable
                                            (Config
                                                    .icon_no
                                                            [i])
                    );
                }
                radio_group_button.requestLayout();

            } else if (style.equals("a")) {
                for (int i = 0; i < radio_group_button.getChildCount(); i++) {
                    setRadioButton((RadioButton) radio_group_button.getChildAt(i), i, Config.names[i], 11, getResources
                                    ().getColorStateList
                                            (R
                                                    .color.radiobutton_text_seletor2)
                            , getResources()
                                    .getDrawable
                                            (Config
                                                    .icon_on2[i])
                            , getResources()
                                    .getDrawable
                                            (Config
                                                    .icon_no2
                                                            [i])
                    );
                }
                radio_group_button.requestLayout();
            }
        }
    };


}
