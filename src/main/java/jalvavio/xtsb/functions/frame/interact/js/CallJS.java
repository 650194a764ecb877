/*
 * Runs page-side JavaScript functions in a WebView from native code. helloWeb maps a name to one
 * of the calls, and each call builds a script string and runs it with evaluateJavascript, or with
 * loadUrl for the token sync on older systems. Scripts that carry the token read it from
 * SimpleStore at call time and place it in the script text as a quoted literal.
 */
package jalvavio.xtsb.functions.frame.interact.js;

import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import jalvavio.xtsb.functions.frame.util.SimpleStore;

public class CallJS {

    /**
     * Unknown names do nothing, and every name returns false; jsCallback is used only by the
     * goBack branch.
     */
    public static boolean helloWeb(String funcName, WebView wv, JSCallback jsCallback) {
        switch (funcName) {
            case "paySuccess":
                paySuccess(wv);
                break;
            case "appshow":
            // Both spellings run the same call.
            case "appShow":
                appshow(wv);
                break;
            case "upLocatstory":
                upLocatstory(wv);
                break;
            case "goBack":
                goBack(wv, jsCallback);
                break;
            default:
                break;
        }
        return false;

    }

    //支付成功JS告知WEB端刷新页面
    public static void paySuccess(WebView wv) {
        // evaluateJavascript exists from API 19 (KITKAT); on older systems this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            wv.evaluateJavascript("javascript:toSuccess(\"wxpay\")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
    }

    //同步token 给页面
    public static void appshow(WebView wv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.e("appshow", "url:" + wv.getUrl());
            wv.evaluateJavascript("javascript:appShow('" + SimpleStore.getData("token") + "' )", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e("js返回结果", value);
                }
            });
        }
    }


    //页面返回上一级，页面 goBack() 的返回值交给 jsCallback
    public static void goBack(WebView wv, final JSCallback jsCallback) {
        // The script result reaches jsCallback as JSON text, so a returned string arrives wrapped
        // in quotes and an undefined result arrives as the text null.
        wv.evaluateJavascript("javascript:goBack()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                jsCallback.receive(value);
            }
        });
    }

    //同步token 给缓存  进入时调用一次
    public synchronized static void upLocatstory(final WebView webView) {
        //利用javascript将token存在本地：

                String js ="window.localStorage.setItem('token','"+SimpleStore.getData("token")+"');";
                //localStorage第一个参数是自己定义的TOKEN值，后面是后台json返回的TOKEN值
                String jsUrl ="javascript:(function(){ " +
                        "var localStorage = window.localStorage;" +
                        " localStorage.setItem('token','"+SimpleStore.getData("token")+"')})()";

                // From API 19 the plain script runs directly; on older systems the javascript: URL
                // runs the same setItem inside a function, and the page is then reloaded.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // 在这里处理js代码执行结束后的操作
                            Log.e("hu...........2", value);
                        }
                    });
                else{
                    webView.loadUrl(jsUrl);
                    // 若该webview为展示页面，这里可以重新加载一遍要传的数据（重刷webview）
                    webView.reload();
                }
        }




    /**
     * Receives the value that a page script returns, as goBack uses it.
     */
    public static interface JSCallback {
        public void receive(String data);
    }
}
