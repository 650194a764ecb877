package jalvavio.xtsb.functions.custom.customQuit;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.bean.IMGBean;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import jalvavio.xtsb.functions.frame.util.GetDeviceNum;
import jalvavio.xtsb.functions.frame.util.JsonUtil;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Logs the user out on the server. Local login data is cleared, and quitFinished is called, only
 * when the reply is valid JSON with status 0. Any other reply calls neither callback.
 */
public class CostomQuit {

    private static String TAG = "[from:CostomQuit]";

    public static void quit(final Activity activity, final QuitCallBack cb){
        Map<String,String> param = new HashMap<String,String>();
        // 获取当前登录用户的token
        param.put("token", SimpleStore.getData("token"));
        param.put("app", "android");
        // String concatenation turns a null UUID into the text "null" rather than leaving it out.
        param.put("deviceToken", "" + new GetDeviceNum(activity.getApplicationContext()).getDeviceUuid());

        NetWork.helloService("https://app.example/")
                .post(Config.GET_LOGOUT, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Observed on the main thread already, so the extra runOnUiThread only
                        // queues the toast. quitFail is called right after, without waiting for
                        // it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toast("退出时，数据加载失败，请查看网络是否连接");
                            }
                        });
                        cb.quitFail();
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // If reading the body fails, str stays null and the JSON check below
                        // decides what happens.
                        String str = null;
                        try {
                            str = responseBody.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Log.e(TAG + "退出成功1", "cache---" + str);
                        if (JsonUtil.isGoodJson(str)) {
                            Gson gson = new Gson() ;
                            IMGBean bean = gson.fromJson(str, IMGBean.class);
                            Log.e(TAG + "退出成功2", "status---" + bean.getStatus());

                            if(bean.getStatus() == 0){
                                Log.e(TAG + "退出成功3", "cache---" + str);
                                // The token becomes "0", not empty. The login check in
                                // FaceIdentLogic treats both "0" and empty as logged out.
                                SimpleStore.putData("token","0");
                                SimpleStore.putData("username","");
                                SimpleStore.putData("isLocation","");
                                SimpleStore.putData("uid","");
                                SimpleStore.putData("level","");
                                SimpleStore.putData("upsite","0");
                                cb.quitFinished();
                            }
                        }
                    }
                });
    }

    public interface QuitCallBack{
        void quitFinished();
        void quitFail();
    }

}
