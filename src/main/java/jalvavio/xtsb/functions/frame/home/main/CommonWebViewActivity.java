/*
 * Shows one web page per activity, either by reusing a WebView from the preload map or by building
 * and configuring a new one. onCreate reads the url, toolbar and back extras. init then wires the
 * toolbar views, and iniWebview picks or creates the WebView, attaches it to the pane and installs
 * the clients and the JavaScript bridge. Links tapped in the page never load in place: they either
 * finish this screen or open another instance of this activity, so each page gets its own activity
 * on the stack. On destroy, a new WebView is torn down, while a preloaded one is cut loose from
 * this activity so it can be reused.
 */
package jalvavio.xtsb.functions.frame.home.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.adaptive.Adaptive;
import jalvavio.xtsb.functions.frame.adaptive.VirtualKBAdaptive;
import jalvavio.xtsb.functions.frame.bean.PageInfoBean;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.interact.js.CallJS;
import jalvavio.xtsb.functions.frame.interact.js.JSHook;
import jalvavio.xtsb.functions.frame.mainFrame.preload.Preload;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import jalvavio.xtsb.functions.frame.util.PermissionUtils;
import jalvavio.xtsb.functions.frame.util.PickPhotoWindow;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;
import jalvavio.xtsb.functions.frame.util.ToastUtil;
import jalvavio.xtsb.functions.frame.util.swipeBack.SwipeBackBaseActivity;

public class CommonWebViewActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private String TAG = "CommonWebViewActivity";
    /**
     * onReceivedError loads this markup in place of the failing page, and the no-data image is
     * shown over it as a retry button.
     */
    private String errorHtml = "<html><body><h1></h1></body></html>";

    FrameLayout rl_webviewPane;
    /**
     * Static, so every instance shares it; iniWebview points it at Preload.webViews. Keys are
     * compared against SplitUrlUtil.recover(mainUrl).
     */
    static public Map<String, WebView> preloadWebviews;
    /**
     * Either taken from the preload map or created in iniWebview; isPreloadWebview records which,
     * and onDestroy tears it down differently for each case.
     */
    private WebView wv;
    private ImageView iv_back;
    private ImageView iv_add;
    private RelativeLayout rl_toolbar;
    private FrameLayout fl_loading;
    private TextView tv_title;
    private LinearLayout lin_back;
    private LinearLayout lin_add;
    private ImageView iv_loading;
    private View v_statusBar;
    private Map<String, PageInfoBean> map;

    private ImageView img_nodata;
    private boolean isFirst = true;
    /**
     * Both flags come from intent extras and default to true; they must be set before init runs,
     * because init reads them to hide the toolbar and back icon.
     */
    boolean isToolBar = true;
    boolean isBack=true;
    private String mainUrl;

    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code for the photo-picking activity; onActivityResult handles only this code.
     */
    private final static int CAMERA_BACK_CODE = 2;
    private ValueCallback<Uri> mUploadMessage;
    private Uri imageUri;
    /**
     * Holds the page's pending file-chooser request. The permission callback and onActivityResult
     * answer it, passing null when no file is chosen, so the page is not left waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;


    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // With no "url" extra the screen falls back to Config.URL_PAGE_1.
        mainUrl =getIntent().hasExtra("url")? getIntent().getStringExtra("url"):Config.URL_PAGE_1;
        isToolBar=getIntent().getBooleanExtra("toolbar",true);
        isBack=getIntent().getBooleanExtra("back",true);

        Log.e("通用webview","新来的连接：" + mainUrl);
        // init must run before iniWebview, which uses rl_webviewPane, tv_title and fl_loading.
        init();
        iniWebview();
        // Registering here lets ActivityManager.closeCommonActivity reach this screen; onDestroy
        // removes it again.
        ActivityManager.addCommonActivity(this);
        VirtualKBAdaptive.assistActivity(this,findViewById(android.R.id.content));
    }

    @Override
    protected void onResume() {
        super.onResume();
        wv.setVisibility(View.VISIBLE);
        // When the stored payment flag reads "1", it is reset to "0" before the page is told, so a
        // later resume does not repeat the "paySuccess" call; then closeCommonActivity runs.
        String wxPay_success = SimpleStore.getData("wxPayIsSuccess");
        Log.e(TAG, "onResume: " + wxPay_success);
        if (wxPay_success.equals("1") && wv != null) {
            SimpleStore.putData("wxPayIsSuccess", "0");
            CallJS.helloWeb("paySuccess", wv, null);
            ActivityManager.closeCommonActivity();
        }

        Log.e("对比url：","mainUrl" + mainUrl);
        Log.e("对比url：","webviewurl" + wv.getUrl());
        // Runs on every resume, including the first one right after onCreate.
        CallJS.helloWeb("appshow", wv, null);
    }

    @SuppressLint("WrongViewCast")
    private void init() {
        rl_webviewPane=(FrameLayout)findViewById(R.id.rl_webviewPane);
        rl_toolbar=(RelativeLayout)findViewById(R.id.rl_toolbar);
        tv_title=(TextView)findViewById(R.id.tv_title);
        // Placeholder text until onReceivedTitle fires, or until iniWebview copies the title of a
        // preloaded page.
        tv_title.setText("加载中...");
        tv_title.setTextColor(getResources().getColor(R.color.white));
        rl_toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (!isToolBar)rl_toolbar.setVisibility(View.GONE);

        iv_back=(ImageView)findViewById(R.id.iv_back);
        if(!isBack)iv_back.setVisibility(View.GONE);
        img_nodata=(ImageView)findViewById(R.id.img_nodata);
        lin_back=(LinearLayout)findViewById(R.id.lin_back);
        iv_add=(ImageView)findViewById(R.id.iv_add);
        lin_add=(LinearLayout)findViewById(R.id.lin_add);
        iv_back.setOnClickListener(this);
        lin_back.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        lin_add.setOnClickListener(this);


        // Retry handler: a network type of 0 is treated as offline and keeps the image shown;
        // otherwise it reloads mainUrl, the url this screen was opened with rather than the last
        // page visited.
        img_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtil.getNetworkType(CommonWebViewActivity.this) == 0) {
                    ToastUtil.toast("暂无网络");
                    wv.setVisibility(View.INVISIBLE);
                    img_nodata.setVisibility(View.VISIBLE);
                } else {
                    img_nodata.setVisibility(View.INVISIBLE);
                    wv.setVisibility(View.VISIBLE);
                    wv.loadUrl(mainUrl);
                }


            }
        });

        fl_loading=(FrameLayout) findViewById(R.id.fl_loading);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);

        v_statusBar = findViewById(R.id.v_statusBar);
        ViewGroup.LayoutParams layoutParams = v_statusBar.getLayoutParams();
        // Sizes the spacer view to the real status bar height so the toolbar sits just below it.
        layoutParams.height = Adaptive.getStatusBarHeight(this);
        v_statusBar.setLayoutParams(layoutParams);
        v_statusBar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }


    private void setWebviewClient(){

        // Both clients are installed after the WebView is attached, which replaces any clients a
        // preloaded view already had.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true below tells the WebView this code will answer the request later,
                // through mFilePathCallback.
                mFilePathCallback = filePathCallback;
                PermissionUtils.getPermission(CommonWebViewActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionUtils.PermissionCallBack() {
                    @Override
                    public void complete(Map<String, Boolean> resultMap, List<String> neverAgreeList) {
                        if (PermissionUtils.isAllPass(resultMap)) {
                            // The picker runs without cropping; its result comes back to
                            // onActivityResult under CAMERA_BACK_CODE.
                            Intent camera = new Intent(CommonWebViewActivity.this, PickPhotoWindow.class);
                            camera.putExtra("crop", false);
                            startActivityForResult(camera, CAMERA_BACK_CODE);
                            overridePendingTransition(R.anim.pick_photo_in_animi, R.anim.pick_photo_out_animi);
                        } else if (neverAgreeList.size() > 0) {
                            String tip = "\n";
                            for (int i = 0; i < neverAgreeList.size(); i++) {
                                tip += PermissionUtils.getPermissionlName(neverAgreeList.get(i)) + "\n";
                            }
                            PermissionUtils.showPermissionDialog(CommonWebViewActivity.this, "重要提示", "有未获取权限，APP将无法正常使用：", tip, "是否进入权限管理页面进行设置?");
                            mFilePathCallback.onReceiveValue(null);
                        } else {
                            ToastUtil.toast("未获取相关权限，请授权");
                            mFilePathCallback.onReceiveValue(null);
                        }
                    }
                });
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("拦截title","拦截title" + title);
                // Skips titles that are part of the current URL, such as a URL reported in place
                // of a real title.
                if(title!=null&&!wv.getUrl().contains(title)) {
                    // One fixed title string hides the title text instead of showing it.
                    if("网页无法打开".equals(title)){
                        tv_title.setVisibility(View.GONE);
                    }else{
                        tv_title.setVisibility(View.VISIBLE);
                        Log.e("拦截的标题",title);
                        tv_title.setText(title);
                    }

                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {//注册启动定位权限
                // 先问用户；第二个参数是用户是否同意定位权限，第三个是否让内核记住（不记住，下次仍问）
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                new AlertDialog.Builder(CommonWebViewActivity.this).setMessage(origin + " 请求获取您的位置")
                        .setPositiveButton("允许", answer).setNegativeButton("拒绝", answer).setCancelable(false).show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Unblocks network images once loading reaches 100, whatever setting the view
                // arrived with; a preloaded view keeps its own settings.
                if (newProgress == 100) {
                    view.getSettings().setBlockNetworkImage(false);
                }
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes any page with a certificate error fail to load instead of
                // proceeding.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading overlay is hidden both when a page starts and when it finishes.
                fl_loading.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                fl_loading.setVisibility(View.GONE);
                Log.e(TAG, "onPageFinished:" + url);
                // Sent after every finished load, with the capital-S event name.
                CallJS.helloWeb("appShow",wv,null);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Swaps in errorHtml and reveals img_nodata, whose click handler retries mainUrl.
                view.loadData(errorHtml, "text/html", "UTF-8");
                Log.e("有说错误","页面由错误"+view.getUrl());
                img_nodata.setVisibility(View.VISIBLE);


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("shouldUrl",SplitUrlUtil.split(url));
                // URLs containing Config.urls[0] store currentIndex "0" and close this screen; any
                // other URL opens a new instance of this activity. Returning true means the
                // WebView never navigates by itself.
                if(url.contains(Config.urls[0])){
                    SimpleStore.putData("currentIndex","0");
                    finish();
                }else{
                    startNewActivity(SplitUrlUtil.split(url));
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });


    }

    /**
     * Applied only to WebViews created here; preloaded views keep the settings they were built
     * with.
     */
    private void settingWebview(WebSettings webSettings){
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);//设置webview支持javascript脚本
        webSettings.setSupportZoom(true);//设置支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setTextZoom(100);

        webSettings.setDatabaseEnabled(true);
        // One private app directory serves as the database, app cache and geolocation path; the
        // app cache path is set again below to the cache dir, and the later call wins.
        String cacheDirPath = getApplicationContext().getDir("PIXIUdatabase", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);
        //让DOM和JavaScript支持大视窗口
        webSettings.setUseWideViewPort(true);
        // This choice is overwritten by the SINGLE_COLUMN call further down, since the last
        // setLayoutAlgorithm call takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        //加载页面自适应屏幕大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setGeolocationDatabasePath(cacheDirPath);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);//去掉缩放按钮
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置缓存
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setAppCacheEnabled(true);//设置允许缓存
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    boolean isPreloadWebview=false;
    /**
     * The first preload key equal to the recovered url wins. The reused view's shared context
     * wrapper is pointed at this activity, and onDestroy points it back to the application
     * context.
     */
    private void iniWebview(){
        preloadWebviews=Preload.webViews;

        String tmpUlr= SplitUrlUtil.recover(mainUrl);
        for(String key:preloadWebviews.keySet()){
            Log.e("@@预加载页面：",key+"当前来的纯净页面："+tmpUlr+"   预加载链接："+key);
            if(tmpUlr.equals(key)){
                isPreloadWebview=true;
                wv=preloadWebviews.get(key);
                Log.e("是预加载链接：",wv.getUrl());
                MyApplication.contextWrapper.setBaseContext(this);
                break;
            }
        }
        if(!isPreloadWebview) {
            Log.e("非预加载链接：" ,mainUrl);
            wv = new WebView(this);
            WebSettings  webSettings= wv.getSettings();
            settingWebview(webSettings);
        }


        // A preloaded view may still be attached to an earlier parent; it must be removed first,
        // because ViewGroup.addView throws IllegalStateException for a child that already has a
        // parent.
        ViewParent parent = wv.getParent();
        if(parent instanceof  ViewGroup){
            ViewGroup viewgroup = (ViewGroup)parent;
            viewgroup.removeView(wv);
            Log.e("删除子view","莫名其妙");
        }

        rl_webviewPane.addView(wv,0);
        wv.setVisibility(View.VISIBLE);

        // The cast holds because adding to a FrameLayout just gave the view
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) wv.getLayoutParams();
        lp.width =FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height =FrameLayout.LayoutParams.MATCH_PARENT;
        wv.setLayoutParams(lp);
        Log.e("该页面是否是否为预加载页面",isPreloadWebview+"  "+wv.getUrl());
        setWebviewClient();
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The page's scripts reach JSHook under the name "android"; for preloaded views, onDestroy
        // removes it.
        wv.addJavascriptInterface(new JSHook(this), "android");
        // A new view loads mainUrl. A preloaded one already holds its page, so it only copies the
        // title and sends "appShow".
        if(!isPreloadWebview) {
            wv.loadUrl(mainUrl);
            fl_loading.setVisibility(View.GONE);
        }else {
            tv_title.setText(wv.getTitle());
            fl_loading.setVisibility(View.GONE);
            CallJS.helloWeb("appShow", wv, null);
        }
    }

    /**
     * Only the url extra is passed, so the new screen keeps the default toolbar and back button.
     */
    private void startNewActivity(String url){
        Log.e(TAG, "startNewActivity" + url);
        Intent intent = new Intent(this, CommonWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);

    }

    @Override
    protected void onDestroy() {
        // Detaching first frees a preloaded view for the next activity that claims it.
        rl_webviewPane.removeAllViews();
        if (wv!=null){
            if (!isPreloadWebview) {
                // A new view is blanked, its history and cache (disk included, via true) are
                // cleared, and then it is destroyed.
                wv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                wv.clearHistory();
                wv.clearCache(true);
                wv.destroy();
                wv = null;
            }else {
                // Walks the preloaded page back to its root so the next screen reusing it starts
                // there.
                goRootPage();
                // 预加载的 WebView 是静态的：桥、回调和上下文不能再指向本页
                wv.removeJavascriptInterface("android");
                wv.setWebChromeClient(null);
                wv.setWebViewClient(new WebViewClient());
                // Reset only if the wrapper still points here, since a newer activity may have
                // claimed it already.
                if (MyApplication.contextWrapper.getBaseContext() == this) MyApplication.contextWrapper.setBaseContext(getApplicationContext());
            }
        }

        ActivityManager.removeCommonActivity(this);
        super.onDestroy();
    }


    /**
     * Sends "goBack" and calls itself again each time the page answers "0". For replies "0", "0",
     * "1" it sends three requests; an empty or different reply stops it.
     */
    private void goRootPage(){
       CallJS.helloWeb("goBack", wv, new CallJS.JSCallback() {
           @Override
           public void receive(String result) {
               Log.e("goBack：","这里是反馈的结果："+result);
               if(!TextUtils.isEmpty(result)&&result.equals("0")){
                   goRootPage();
               }
           }
       });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown: " + keyCode);
        boolean isHandle = false;
        // Back goes to the same handler as the back icon, which finishes the screen rather than
        // stepping back in WebView history; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(iv_back);
            isHandle = true;
        } else {
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_add:
            case R.id.lin_add:

                break;
            case R.id.iv_back:
            case R.id.lin_back:
                finish();


                break;

        }
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult",requestCode+"  "+resultCode);
        switch (requestCode) {
            case CAMERA_BACK_CODE:
                // A null intent means the picker closed without a result; a null "capture" path
                // means nothing was taken. Both answer the page with null.
                if (data != null) {
                    final String fileName = data.getStringExtra("capture");
                    if (fileName == null) {
                        mFilePathCallback.onReceiveValue(null);
                    } else {
                        ToastUtil.toastByLong("正在上传图片，请稍等片刻...");
                         runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The captured file path is wrapped as a single file Uri for the
                                // page's upload.
                                Uri[] uris=new Uri[]{Uri.fromFile(new File(fileName))};
                                mFilePathCallback.onReceiveValue(uris);
                            }
                        });
                    }
                } else {
                    mFilePathCallback.onReceiveValue(null);
                }
                break;
            default:
                break;
        }
    }
}
