package jalvavio.xtsb.functions.frame.function.pay.wx;

import android.util.Log;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;

import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.bean.WXBean;

public class WXPay {
    private static String TAG ="[from:WXPay]";

    /**
     * Parses payInfo as WXBean JSON and passes its fields to the WeChat payment request.
     */
    public static void pay( String payInfo){
        Log.i(TAG, "WXPay: "+ payInfo);
        Gson gson = new Gson();
        WXBean bean = gson.fromJson(payInfo,WXBean.class);

        String mch_id = bean.getMch_id();
        String prepay_id = bean.getPrepay_id();
        String nonceStr = bean.getNonceStr();
        String paySign = bean.getPaySign();
        String timeStamp = bean.getTimeStamp();
        Log.e(TAG, "WXPay:   mch_id "+mch_id
                +" prepay_id : "+ prepay_id
                +" nonceStr :" + nonceStr
                +" paySign : "+paySign
                +" timeStamp:  "+timeStamp);

        // Argument order matters: timestamp comes before sign, the reverse of the getter order
        // above.
        wxPay(mch_id,prepay_id,nonceStr,timeStamp,paySign);
    }

    private static void wxPay(String partnerId,String prepayid,String noncestr,String timestamp,String sign){

        Log.e("onResp---",partnerId+","+prepayid);
        // Without WeChat installed nothing is sent and the caller gets no signal.
        if(MyApplication.api.isWXAppInstalled()){

            PayReq request = new PayReq();
            request.appId = "YOUR_WX_APP_ID";
            request.partnerId = partnerId;
            request.packageValue = "Sign=WXPay";
            request.prepayId= prepayid;
            request.nonceStr= noncestr;
            request.timeStamp= timestamp;
            request.sign= sign;

            // The logged boolean only says whether the request was handed to WeChat. It is not the
            // payment result.
            Log.e("wxpay result:", ""+MyApplication.api.sendReq(request));

        }

    }

}
