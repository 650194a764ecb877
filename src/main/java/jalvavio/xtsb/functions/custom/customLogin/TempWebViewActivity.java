/*
 * Minimal activity that fills the screen with a WebView, enables JavaScript, keeps navigation
 * inside the WebView, exposes a JSHook to pages as window.android, and loads the "url" extra.
 */
package jalvavio.xtsb.functions.custom.customLogin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jalvavio.xtsb.functions.frame.interact.js.JSHook;

/**
 * 临时网页：打开 "url"，页面可通过 android 接口（JSHook）保存 token、关闭页面
 */
public class TempWebViewActivity extends Activity {

    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wv = new WebView(this);
        setContentView(wv);
        wv.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to another app.
        wv.setWebViewClient(new WebViewClient());
        wv.addJavascriptInterface(new JSHook(this), "android");
        wv.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // destroy releases the WebView's internal resources; wv must not be used after this call.
        wv.destroy();
        super.onDestroy();
    }
}
