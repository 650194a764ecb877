/*
 * Exposes native actions to page JavaScript. Each instance is bound to one activity, and each
 * @JavascriptInterface method runs when the page calls it, on the WebView's JavaScript bridge
 * thread rather than the UI thread. helloAPP dispatches by name, while the appClose overloads,
 * doSign, nativeLogin, logOut, WXPay and toUpsitePage are called directly by the page. Session
 * values such as token, username, AID and PID are written to SimpleStore and Config, and screens
 * are closed through ActivityManager.
 */
package jalvavio.xtsb.functions.frame.interact.js;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.frame.function.pay.wx.WXPay;
import jalvavio.xtsb.functions.frame.function.positionReport.FaceIdentLogic;
import jalvavio.xtsb.functions.frame.function.signature.Activity_Sign;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.device.RegistratPush;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

/**
 * 定义JAVA API 提供给WEB调用
 */

public class JSHook {

    /**
     * This activity is the one finished, the one that starts new screens, and the context for
     * broadcasts and permission requests.
     */
    private Activity activity;
    private String TAG = "[from:JSHOOK]";

    public JSHook(Activity activity) {
        this.activity = activity;
    }


    /**
     * 调原生方法 判断
     */

    @JavascriptInterface
    public String helloAPP(String funcName, String jsonDatas) {
        Log.e("helloApp", TAG + " 方法名：" + funcName);
        Log.e("helloApp", " 参数：" + jsonDatas);

        // funcName is dereferenced first, so a null name from the page throws here. Only the setID
        // branch returns a value; every other branch returns null.
        if (funcName.equals("appClose")) {
            appClose();
        } else if (funcName.equals("doSign") || funcName.equals("wxPay")) {
        }

        else if (funcName.equals("setID")) {
            return setID(jsonDatas);
        } else if (funcName.equals("dealClose")) {
            ActivityManager.closeCommonActivity();
        } else if (funcName.equals("scanAndPrint")) {
            scanAndPrint();
        } else if (funcName.equals("setStyle")) {
            setStyle(jsonDatas);
        } else {
            Log.e(TAG, "js调用原生，未匹配到合适方法!请查看 JSHook");
        }


        return null;
    }

    @JavascriptInterface
    public void appClose() {
        Log.e(TAG, "close");
        activity.finish();
    }


    /**
     * A page call with one argument reaches this overload; the argument is not read.
     */
    @JavascriptInterface
    public void appClose(String type) {
        Log.e(TAG, "close");
        activity.finish();
    }

    //用于保存TOKEN
    @JavascriptInterface
    public void appClose(String type, String token) {
        Log.e(TAG, "finish3");
        // Any type other than login does nothing, and a null type throws.
        if (type.equals("login")) {   //保存token
            SimpleStore.putData("token", token);
        }


    }


    //如果需要签章，WEB调用原生, 传递TOKEN和流水
    @JavascriptInterface
    public void doSign(String processid, String token) {
        Log.e(TAG, "doSign");

        Intent intent = new Intent(activity, Activity_Sign.class);
        intent.putExtra("processid", processid);
        intent.putExtra("token", token);
        activity.startActivity(intent);


    }


    //用于保存账号信息或者关闭页面
    @JavascriptInterface
    public void appClose(String type, String param1, String param2) {
        Log.e(TAG, "appCloseLoginSuccess type:" + type + "     username:" + param2);
        // The switch is on the constant 1, so only the case 1 branch runs: param1 is stored as
        // username and tel, param2 as token, and type is only logged.
        switch (1) {
            case 0:   //保存token，和极光推送
            case 1:
                SimpleStore.putData("token", param2);
                SimpleStore.putData("username", param1);
                SimpleStore.putData("tel", param1);
                RegistratPush.registratPushByUid(param1);

                RegistratPush.registratBDLocationServices(param1, param2);
                ActivityManager.closeLoginActivity();  //关闭登录页面
                break;

            case 2:
            case 3:

                SimpleStore.putData("token", param1);
                SimpleStore.putData("username", param2);
                SimpleStore.putData("tel", param2);
                break;

            default:
                break;
        }
        // This runs after the switch, so every call also finishes the registered web view
        // activities.
        ActivityManager.closeCommonActivity();
    }


    //调用原生登录页面
    @JavascriptInterface
    public void nativeLogin(String type) {
        Log.e(TAG, "js调用原生登录方法：" + type);

        Intent intent = new Intent(activity, Activity_Login2.class);
        activity.startActivity(intent);


    }


    //退出登录
    @JavascriptInterface
    public void logOut(String type) {
        Log.e(TAG, "finish4" + type);
        // Only the type ok logs out; the string 0 is then written over the stored token before the
        // login screen opens.
        if (type.equals("ok")) {
            SimpleStore.putData("token", "0");
            activity.startActivity(new Intent(activity, Activity_Login2.class));
        }
    }


    //调用微信支付
    @JavascriptInterface
    public void WXPay(String json) {
        WXPay.pay(json);
    }


    //打开人脸识别
    @JavascriptInterface
    public void toUpsitePage() {
        Log.e(TAG, "toUpsitePage");
        FaceIdentLogic.openFaceIdent(activity);


    }


    //设置Server
    private String setID(String json) {
        //需要重新刷一次web页面
        SimpleStore.putData("reloadPage", "1");

        // reloadPage is set before parsing, so it is set even when parsing fails. Example:
        // {"aid":"a1","pid":"p1","save":"1"} sets Config, stores both ids and returns the same
        // object plus "status":"0". Input that cannot be parsed leaves jObj null and returns null.
        // A missing key throws after jObj is built, so the object is returned without status.
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(json);
            Config.AID = jObj.getString("aid");
            Config.PID = jObj.getString("pid");
            if (jObj.getString("save").equals("1")) {//写下来某个开关   选择是否要本地缓存
                SimpleStore.putData("AID", Config.AID);
                SimpleStore.putData("PID", Config.PID);
                Log.e("local setID", Config.AID + "   " + Config.PID);
            } else {
                SimpleStore.putData("AID", null);
                SimpleStore.putData("PID", null);
            }
            jObj.put("status", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj == null ? null : jObj.toString();
    }







    //SUNMI 扫码打印
    private void scanAndPrint() {
        // Only devices whose Build.BRAND is exactly SUNMI, with matching case, go on to the
        // permission request.
        if (Build.BRAND.equals("SUNMI")) {
            // Moves to the UI thread, because helloAPP is reached on the JavaScript bridge thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                        }
                    });
                }
            });

        } else {//非沙姆手机
            ToastUtil.toast("该设备不支持扫码打印功能哦！");
        }
    }

    //设置样式
    private void setStyle(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.getString("type");
            // Sends the type value as the style extra of a local broadcast with action setStyle,
            // which only receivers registered with LocalBroadcastManager see. Bad JSON or a
            // missing type key sends nothing.
            Intent intent = new Intent("setStyle");
            intent.putExtra("style", type);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
