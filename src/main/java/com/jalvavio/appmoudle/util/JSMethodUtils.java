/*
 * Pushes the saved token from SharedPreference into a WebView page, either by writing it into
 * localStorage or by calling the page's appShow function with it. On Android 4.4 and newer the
 * script runs through evaluateJavascript. On older versions it is loaded as a javascript: URL and
 * the page is then reloaded. Both methods are static and synchronized on the class, so their calls
 * do not overlap.
 */
package com.jalvavio.appmoudle.util;

import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * 执行JS模块，刷新localStorage
 *
 */

public class JSMethodUtils {
    private static final String TAG = JSMethodUtils.class.getSimpleName();

    public synchronized static void upLocatstory(final WebView webView) {
        // The token is placed into the script text as a single-quoted string, and it is "0" when
        // no token is saved.
        String javaScriptConnent = "window.localStorage.setItem('token','" + SharedPreference.getData("token") + "');";
        String javaScriptUrl = "javascript:(function(){ " +
                "var localStorage = window.localStorage; " +
                "localStorage.setItem('token','" + SharedPreference.getData("token") + "')})()";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4 or above
            webView.evaluateJavascript(javaScriptConnent, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处回调
                    Log.e("hu...........2", value);
                }
            });
        } else {
            webView.loadUrl(javaScriptUrl);
            webView.reload();
        }
    }

    public synchronized static void appshow(final WebView webView) {
        String token = SharedPreference.getData("token");
        Log.e(TAG, "appshow");
        String javaScriptConnent = "javascript:appShow('" + token + "')";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4 or above
            webView.evaluateJavascript(javaScriptConnent, new ValueCallback<String>() {
                // The callback receives the script's result as JSON text and only logs it together
                // with the view's sizes.
                @Override
                public void onReceiveValue(String value) {
                    //此处回调
                    Log.e(TAG, "appshow" + " ---" + value + "--token: " +
                            webView.getContentHeight() + "," + webView.getMeasuredHeight() +
                            "," + webView.getWidth());
                }
            });
        } else {
            webView.loadUrl(javaScriptConnent);
            webView.reload();
        }
    }
}
