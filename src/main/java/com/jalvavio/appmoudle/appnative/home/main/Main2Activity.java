/*
 * Hosts the main screen: a bottom tab bar built from Config arrays sits above a stack of WebViews,
 * one per entry in Config.urls. All of them are created and loaded at once, so switching tabs only
 * changes which one is visible. Page-finish callbacks drive a preload phase, which sends
 * "progress" and "splash_finish" local broadcasts, and a later reload phase started by the reload
 * button. Links followed away from the first page open in CommonWebViewActivity. On resume the
 * stored token is pushed into the visible page through JavaScript, a version check runs over
 * OkHttp, and location permission and service startup may follow.
 */
package com.jalvavio.appmoudle.appnative.home.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.toolsfinal.ManifestUtils;

import com.google.gson.Gson;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import com.jalvavio.appmoudle.appnative.home.myinfo.Fragment_MyInfo;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import com.jalvavio.appmoudle.appnative.splash.Activity_Splash;
import com.jalvavio.appmoudle.appnative.update.UpdateManager;
import jalvavio.xtsb.functions.frame.interact.js.JSHook;
import jalvavio.xtsb.functions.frame.systemService.loaction.service.LocationService;
import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;
import com.jalvavio.appmoudle.util.IsJsonStringUtil;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import com.jalvavio.appmoudle.util.SharedPreference;
import com.jalvavio.appmoudle.util.SplitUrlUtil;
import com.jalvavio.appmoudle.util.ToastUtil;
import jalvavio.xtsb.functions.custom.config.Config;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Main2Activity extends AppCompatActivity{
    private static final String TAG = "MainActivity";
    private RadioGroup radio_group_button;
    private TextView tb_pane;
    private FrameLayout fl_loading;
    /**
     * Index i holds the WebView for Config.urls[i], which is also the id of tab i, so a tab id can
     * be used directly as a list index when it is below Config.urls.length.
     */
    private ArrayList<WebView> aryWebView=new ArrayList<>();
    private FrameLayout iv_reload,fl_wvPane;
    /**
     * Keyed by the raw Config.urls entries, not the loaded form, which is why onPageFinished maps
     * a loaded URL back with SplitUrlUtil.recover before looking it up. If two entries are equal
     * they share one flag.
     */
    private Map<String, Boolean > mapPageFinished=new HashMap<>();
    private Map<String, Boolean > mapReloadFinished=new HashMap<>();
    /**
     * Stays true until every page has finished once or a main-frame load error arrives. While it
     * is true, link interception is off and page finishes count toward the preload.
     */
    private boolean isPreLoad=true;
    /**
     * Set by the reload button and cleared only after every page has reloaded while a network is
     * present.
     */
    private boolean isReload=false;
    private boolean isFirst=true;//执行onrestart是否第一次开启
    private String errorHtml="<html><body><h1></h1></body></html>";
    /*双击退出程序*/
    private long firstTime=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: " );
        // The layout has to be set before initView, because initView looks up every view it uses
        // by id.
        setContentView(R.layout.activity_main4);
        MyApplication.getInstance().addActivity(this);
        initView();
        // The splash is shown unless the launching intent explicitly passes splashShow=false. The
        // splash is started on top, so this activity keeps loading its pages behind it.
        if (getIntent().getBooleanExtra("splashShow",true)) {
            startActivity(new Intent(this, Activity_Splash.class));
        }

        iv_reload.setVisibility(View.GONE);
        //设置当前索引为0
        SharedPreference.putData("currentId","0");
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Runs only on the first restart, which is what follows the first activity started on top
        // of this one, such as the splash. At that point every page is reloaded and tab 0 is
        // shown. Later restarts leave the pages as they are.
        if(isFirst){
            isFirst=false;
            for(int i=0;i<aryWebView.size();i++){
                if(aryWebView.get(i)!=null){
                    aryWebView.get(i).loadUrl(SplitUrlUtil.split(Config.urls[i]));
                }
            }
            //先只显示第一个
            showWVByIndex(0);
        }
    }

    private void initView() {
        tb_pane=(TextView)findViewById(R.id.tb_pane);
        // tb_pane must already be found here, because showToolBar writes to it immediately.
        showToolBar(0);
        iv_reload=(FrameLayout) findViewById(R.id.iv_reload);
        iv_reload.setVisibility(View.INVISIBLE);
        iv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtil.hasNetwork(Main2Activity.this)) {
                    ToastUtil.toastByLong("暂无网络，请稍后重试");
                } else {
                    // Loops over Config.urls.length, which equals aryWebView.size() because
                    // initView adds exactly one WebView per URL.
                    for(int i=0;i<Config.urls.length;i++){
                        aryWebView.get(i).loadUrl(SplitUrlUtil.split(Config.urls[i]));
                    }
                    isReload=true;
                    //把map中所有值重置 未完成
                    for(String key:mapReloadFinished.keySet()){
                        mapReloadFinished.put(key,false);
                    }
                    ToastUtil.toastByLong("重新加载中，请稍等");
                }
            }
        });
        radio_group_button=(RadioGroup) findViewById(R.id.radio_group_button);
        fl_loading=(FrameLayout)findViewById(R.id.fl_loading);
        //没登陆前先不加载我的
        fl_loading.setVisibility(View.INVISIBLE);
        // Must run after radio_group_button and fl_loading are found, because the tab listener
        // uses both.
        addTab(Config.icon_on, Config.icon_no, Config.names, Config.names.length);
        //加入webview显示主页面
        fl_wvPane=(FrameLayout) findViewById(R.id.fl_wvPane);
        for(int i=0;i<Config.urls.length;i++){
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WebView tempWV=new WebView(this);
            tempWV.setLayoutParams(lp);
            iniWebView(tempWV);
            webSet(tempWV);
            fl_wvPane.addView(tempWV);
            // Both flag maps get a false entry for every URL before any load starts. isAllFinished
            // depends on that, because it unboxes the map value for each URL.
            mapPageFinished.put(Config.urls[i],false);
            mapReloadFinished.put(Config.urls[i],false);
            aryWebView.add(tempWV);
            tempWV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Each page starts loading immediately in the stack, where all WebViews overlap at
            // full size until preload ends and showWVByIndex leaves only one visible.
            tempWV.loadUrl(SplitUrlUtil.split(Config.urls[i]));
        }
        // Only the first WebView gets the JSHook bridge, under the name "android". Scripts in the
        // other tabs cannot reach it.
        if(aryWebView.get(0)!=null){
            aryWebView.get(0).addJavascriptInterface(new JSHook(this), "android");
        }
    }


    private void iniWebView(WebView wv) {
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Swaps the failed page for a placeholder document and shows the reload button. An
                // error during preload also ends preload right away, so the splash is released
                // even though not every page has finished.
                view.loadData(errorHtml, "text/html", "UTF-8");
                iv_reload.setVisibility(View.VISIBLE);
                if(isPreLoad){
                    //返回了报错 加载完毕
                    isPreLoad=false;
                    LocalBroadcastManager.getInstance(Main2Activity.this).sendBroadcast(new Intent("splash_finish"));
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //图片、脚本等子资源出错不替换整个页面
                if(!request.isForMainFrame()) return;
                view.loadData(errorHtml, "text/html", "UTF-8");
                //显示重新加载按钮
                iv_reload.setVisibility(View.VISIBLE);
                //加载完毕
                if(isPreLoad){
                    //返回了报错 加载完毕
                    isPreLoad=false;
                    LocalBroadcastManager.getInstance(Main2Activity.this).sendBroadcast(new Intent("splash_finish"));
                }
                Log.e("onReceivedError错误：",request.getUrl().toString()+"    "+error.getErrorCode());
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //不是预加载的时候
                boolean handled=false;
                Log.e("shouldnew：",url);
                //非预加载时才有新窗口
                if(!isPreLoad){
                    //当前点击是0 并且url的原始状态不是主url才去新窗口
                    if(SharedPreference.getData("currentId").equals("0")&&!url.equals(Config.urls[0])){
                        startNewActivity(url);
                        handled=true;
                    }
                }
                return handled;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean handled=false;
                Log.e("should", request.getUrl().toString()+"======"+SharedPreference.getData("currentId"));
                // This callback maps the URL back with SplitUrlUtil.recover before comparing, and
                // it does not check the selected tab. Any URL other than the first configured one
                // opens in CommonWebViewActivity on any tab.
                if(!isPreLoad){
                    String srcStr= SplitUrlUtil.recover(request.getUrl().toString());
                    Log.e("看是否去通用webveiw", " 看是否去通用webview"+srcStr);
                    //不是原始页面
                    if(!srcStr.equals(Config.urls[0])){
                        startNewActivity(request.getUrl().toString());
                        handled=true;
                    }
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("onPageStarted：", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("页面跳转onPageFinished：", url+"  "+view.getTitle()+" 当前选中tabbar："+SharedPreference.getData("currentId"));
                //原始url
                String srcStr= SplitUrlUtil.recover(url);
                Log.e("原始url：",srcStr);
                //把当前页面url作为map key，每加载完一个页面就把其值至true
                if(isPreLoad){
                    // The null check skips URLs that are not configured tab pages, such as in-page
                    // redirects. Only the first finish of each configured page sends "progress".
                    // With three URLs, for example, three "progress" broadcasts are followed by
                    // one "splash_finish".
                    if(mapPageFinished!=null&&mapPageFinished.get(srcStr)!=null){
                        if(!mapPageFinished.get(srcStr)){
                            mapPageFinished.put(srcStr,true);
                            Log.e("onmapPageFinished",url+"加载完毕");
                            LocalBroadcastManager.getInstance(Main2Activity.this).sendBroadcast(new Intent("progress"));
                        }
                    }
                    // This test runs on every finish during preload, but it can only pass once
                    // every configured page has reported.
                    if(isAllFinished(mapPageFinished)){
                        LocalBroadcastManager.getInstance(Main2Activity.this).sendBroadcast(new Intent("splash_finish"));
                        //预加载完毕
                        isPreLoad=false;
                        //只显示第一个
                        showWVByIndex(0);
                    }
                }else{
                    Log.e("非预加载", "llala");
                    //非预加载时候并且有重新加载按钮 每加载完一个webview
                    if(isReload){
                        // Only a finish seen while a reload is pending counts. Unknown URLs are
                        // ignored, and a repeated finish of the same page sets its flag to true
                        // again without double counting.
                        if(mapReloadFinished.get(srcStr)!=null){
                            mapReloadFinished.put(srcStr,true);
                            //全部重新reload完毕
                            if(isAllFinished(mapReloadFinished)){
                                Log.e("全部重新reload完毕", "llala");
                                //重置map 都回到false
                                resetFlagMap(mapReloadFinished);
                                //判断此时是否现在有网络
                                if(NetUtil.hasNetwork(Main2Activity.this)){
                                    iv_reload.setVisibility(View.GONE);
                                    isReload=false;
                                    //显示对应的
                                    showWVByIndex(Integer.parseInt(SharedPreference.getData("currentId")));
                                }
                            }
                        }
                    }

                }
            }
        });
    }

    private void resetFlagMap(Map<String, Boolean> flagMap) {
        for(String key:flagMap.keySet()){
            flagMap.put(key,false);
        }
    }

    private boolean isAllFinished(Map<String, Boolean> flagMap) {
        boolean isAllFinished=true;
        // Walks Config.urls rather than the map's keys, so every URL must be a key in flagMap. The
        // result is true only when every flag is true, and an empty Config.urls gives true.
        for(int i=0;i<Config.urls.length;i++){
            if(!flagMap.get(Config.urls[i])){
                isAllFinished=false;
            }
        }
        return isAllFinished;
    }

    private void webSet(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // Applied to each WebView before its first load. Zoom is enabled, but the on-screen zoom
        // buttons are hidden further down.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        //开启数据库
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        //自动布局
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        webSettings.setLoadWithOverviewMode(true);
        // 允许使用位置权限（提示框会根据个人需要自己定义）
        webSettings.setGeolocationEnabled(true);
        // 不拦截图片
        webSettings.setBlockNetworkImage(false);
        //开启local storage
        webSettings.setDomStorageEnabled(true);
        //隐藏缩放工具
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // This later call replaces whichever layout algorithm the version check above chose, so
        // SINGLE_COLUMN is the value that takes effect.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)   ;
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache, stored under the app's cache
        // directory set below.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);//设置缓冲大小，我们设置的是8M
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        //设置缓存路径
        webSettings.setAppCachePath(cacheDirPath);
        //能加载本地图片
        webSettings.setAllowFileAccess(true);
        //启动缓存
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, compatibility mode lets a secure page load some insecure sub-resources
            // instead of blocking all of them.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        /*自动自适应*/
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    private void startNewActivity(String url) {
        Log.e(TAG, "com"+url);
        Intent intent = new Intent(this, CommonWebViewActivity.class);
        intent.putExtra("url", url);
        //设置不再是主activity
        intent.putExtra("ISMAIN",false);
        startActivity(intent);
    }



    /**
     * 添加底部TAB按钮
     *
     * @param img_on 选中图片资源
     * @param img_no 未选中图片资源
     * @param text   文本
     * @param num    TAB个数
     */
    private void addTab(final int[] img_on, final int[] img_no, String[] text, int num) {
        // Tab i gets id i and a weight of 1 with zero width, so num tabs share the bar's width
        // equally. Each of img_on, img_no and text must have at least num entries.
        for (int i = 0; i < num; i++) {
            RadioButton rb = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            rb.setGravity(Gravity.CENTER);
            rb.setPadding(0, 20, 0, 0);
            rb.setText(text[i]);
            rb.setTextSize(11);
            rb.setTextColor(getResources().getColorStateList(R.color.radiobutton_text_seletor));
            rb.setButtonDrawable(null);
            rb.setId(i);
            // The checked state shows img_on and the listed non-checked state shows img_no.
            // Explicit 60x60 pixel bounds are required because setCompoundDrawables draws with the
            // bounds it is given.
            StateListDrawable sld = new StateListDrawable();
            Drawable selected = getResources().getDrawable(img_on[i]);
            Drawable unselected = getResources().getDrawable(img_no[i]);
            sld.addState(new int[]{android.R.attr.state_checked}, selected);    //按下图片
            sld.addState(new int[]{-android.R.attr.state_checkable}, unselected);    //默认图片
            sld.setBounds(0, 0, 60, 60);
            rb.setCompoundDrawables(null, sld, null, null);
            if (i == 0) {
                // The first tab is checked before the listener is attached, so no change callback
                // fires while the bar is being built.
                radio_group_button.check(rb.getId());
                rb.setChecked(true);
            }
            radio_group_button.addView(rb, i, params);
        }
        radio_group_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // The new tab id is saved as a string so onResume and the link handlers can read
                // the current tab.
                SharedPreference.putData("currentId",""+i);
                Log.e(TAG, "onClick1: "+i );
                showToolBar(i);
                //超出数组下标或url为空时显示我的页面
                if(i<Config.urls.length&&!Config.urls[i].equals("")){
                    hideByWebView();
                    aryWebView.get(i).setVisibility(View.VISIBLE);
                    fl_loading.setVisibility(View.GONE);
                    if(i==0){
                        // Coming back to tab 0 pushes the token into its page again.
                        appshow(aryWebView.get(i));
                    }
                }else{
                    fl_loading.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_loading,new Fragment_MyInfo()).commit();
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        //此时的currentId不是切换上一个就是默认0；
        if(!"0".equals(SharedPreference.getData("token"))){
            Log.e("sdfsdfsdf",SharedPreference.getData("currentId"));
            int currentID=Integer.parseInt(SharedPreference.getData("currentId"));
            // A currentId pointing at the non-web tab has no WebView, so the token push is
            // skipped.
            if(currentID<Config.urls.length){
                appshow(aryWebView.get(currentID));
            }
        }

        getVersion("https://app.example/app/core/version/getVersionAjax?app=PIXIU&system=android");
        // Resets the upload-dialog flag on every resume. The version check just above runs
        // asynchronously and may finish after this line.
        SharedPreference.putData("isUploadDialogShow", "false");
        // Location starts only when there is a session and location is switched on in preferences.
        if(!"0".equals(SharedPreference.getData("token"))&&"true".equals(SharedPreference.getData("isLocation"))){
            location();
        }
        Log.e(TAG, "onPageFinishedS:isActivated    "+aryWebView.get(0).isActivated() );
        Log.e(TAG, "onPageFinished:isShown   "+aryWebView.get(0).isShown() );
        Log.e(TAG, "onPageFinished:getVisibility  "+(aryWebView.get(0).getVisibility()==View.VISIBLE)+"" );

        Log.e(TAG, "onResume: "+("true".equals(SharedPreference.getData("isLocation"))
                &&!"0".equals(SharedPreference.getData("token"))) );

    }
    @Override
    protected void onDestroy() {
        MyApplication.getInstance().removeActivity(this);
        //回收WebView，以防内存泄漏
        for(int i=0;i<aryWebView.size();i++){
            if(aryWebView.get(i)!=null){
                aryWebView.get(i).clearCache(true);
                aryWebView.get(i).removeAllViews();
                aryWebView.get(i).destroy();
            }

        }
        aryWebView=null;
        super.onDestroy();
        Log.e(TAG, "退出app");
        // Ends the whole process after cleanup, so closing this activity quits the app.
        System.exit(0);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        //只针对返回键进行处理
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            //当前时间
            long currtTime=System.currentTimeMillis();
            // Two back presses within 2000 ms close the app. For example, a press at 10,000 ms
            // shows the hint and stores 10,000; a press at 11,500 ms is 1,500 ms later and calls
            // finish, while a press at 12,500 ms would only show the hint again.
            if(currtTime-firstTime>2000){
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime=currtTime;
            }else{
                finish();
                b=true;
            }
        }
        else{
            // Keys other than back keep their default handling.
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    private void appshow(WebView webView) {
        Log.e(TAG, "appshow");
        String token = SharedPreference.getData("token");
        if (token != null) {
            //转义后再拼入js字符串
            token = token.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        }
        // evaluateJavascript exists from API 19, so on older devices nothing is sent. A null token
        // is concatenated as the text null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //向web传入token
            webView.evaluateJavascript("javascript:appShow('" +token +"' )", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // 此处为 js 返回的结果
                }
            });
        }
    }
    private void netErrorProcess(int errorCode) {
         if (isPreLoad) {//预加载时 有网络错误 怎么处理还未想清楚
        }
    }
    private void showToolBar(int index) {
        // Config.titles must have an entry for every tab index. An empty or null title hides the
        // bar.
        if (!TextUtils.isEmpty(Config.titles[index])){
            tb_pane.setText(Config.titles[index]);
            tb_pane.setVisibility(View.VISIBLE);
        }else{
            tb_pane.setVisibility(View.GONE);
        }
    }

    /*
        隐藏所有显示页面的webview
     */
    private void hideByWebView() {
        // INVISIBLE keeps each WebView laid out at full size, so showing it again needs no new
        // layout pass.
        for(int i=0;i<aryWebView.size();i++){
            hideWV(aryWebView.get(i));
        }
    }


    /*
        显示index下标的webview
     */
    private void showWVByIndex(int index) {
        // Exactly one WebView ends up visible. An index outside the list hides them all.
        for(int i=0;i<aryWebView.size();i++){
            if(i==index){
                showWV(aryWebView.get(i));
                Log.e("显示", "showWVByIndex: "+i);
            }else{
                hideWV(aryWebView.get(i));
                Log.e("隐藏", "showWVByIndex: "+i);
            }
        }
    }
    private void showWV(WebView wv) {
        wv.setVisibility(View.VISIBLE);
    }

    private void hideWV(WebView wv) {
        wv.setVisibility(View.INVISIBLE);

    }
    /**
     * 自身的隐藏显示
     * @param wv
     * @return
     */
    private int  isShowBySelf(WebView wv) {
       return wv.getVisibility();
    }
    /**
     * 所有父类和自身的的隐藏显示
     * @param wv
     * @return
     */
    private boolean isShowByAll(WebView wv) {
       return wv.isShown();
    }
    public void getVersion(String url) {
        // The callbacks run on OkHttp's worker thread, so each UI step below is posted with
        // runOnUiThread.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        //可以省略，默认是GET请求
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        Call mcall = mOkHttpClient.newCall(request);

        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.toast("数据加载失败，请查看网络是否连接");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // A response that came with a cached counterpart is not parsed, so only a
                // network-fetched body goes through the checks below.
                if (response.cacheResponse() != null) {
                    response.cacheResponse().toString();
                } else {
                    final String json= response.body().string();
                    if(IsJsonStringUtil.isGoodJson(json)){
                        final  UpdateVerstionBean versionBean=new Gson().fromJson(json, UpdateVerstionBean.class);
                        // The update flow continues only for status 0 with a non-empty version
                        // string.
                        if(versionBean.getStatus()==0){
                            final  String ver = ManifestUtils.getVersionName(MyApplication.getContext());
                            if(versionBean.getData()!=null&&!"".equals(versionBean.getData().getVersion())){
                                Log.e("versionCheck",json+ "cache---"+versionBean.getStatus()+"    "+versionBean.getData().getVersion()+"    "+ver);
                                // A stored value of "0" is promoted to "true", so location runs
                                // unless it was set to "false" after the user refused permission.
                                if("0".equals(SharedPreference.getData("refuseLocation"))) SharedPreference.putData("refuseLocation","true");
                                if("true".equals(SharedPreference.getData("refuseLocation"))){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            location();
                                        }
                                    });
                                }
                                // A plain string comparison with the installed versionName: any
                                // difference, even a lower server version, counts as an update.
                                if(!ver.equals(versionBean.getData().getVersion())){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("versionUpdate1", versionBean.getData().getUrl());
                                            if(!TextUtils.isEmpty(versionBean.getData().getUrl())){
                                                Log.e("versionUpdate2", versionBean.getData().getUrl());
                                                if("true".equals(SharedPreference.getData("isShow"))){
                                                    Log.e("versionUpdate3", versionBean.getData().getUrl());
                                                    Log.e(TAG, "PerformUpdates");
                                                    new UpdateManager(Main2Activity.this,versionBean).judgeUpdateInfo();
                                                    // Clearing isShow makes the update dialog appear at
                                                    // most once until something stores "true" in it
                                                    // again.
                                                    SharedPreference.putData("isShow", "");
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        });

    }
    public void location(){
        // RxPermissions emits true only when all five permissions are granted. A single refusal
        // takes the false branch.
        new RxPermissions(this)
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if(aBoolean){
                            // 判断gps是打开，没打开的话手动打开
                            Intent intent = null;
                            // When GPS is off and isForceLocation is "1", the user is sent to
                            // system location settings. When GPS is off otherwise, only a hint is
                            // shown. The location service starts only when GPS is on.
                            if (!NetUtil.getGpsStatu(MyApplication.getContext())&& "1".equals(SharedPreference.getData("isForceLocation"))) {
                                ToastUtil.toast("需要开启GPS开关哦");
                                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }else if(!NetUtil.getGpsStatu(MyApplication.getContext())){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.toast("需要开启GPS开关哦");
                                    }
                                });
                            } else {
                                Intent intent1 = new Intent(MyApplication.getContext(), LocationService.class);
                                startService(intent1);
                            }
                        }else{
                            ToastUtil.toast("需要定位权限哦");
                            // Storing "false" here stops the version check from calling location
                            // again, and the app's system settings page is opened so permissions
                            // can be granted there.
                            SharedPreference.putData("refuseLocation","false");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }
                });
    }
}
