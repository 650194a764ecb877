/*
 * Receives WeChat's payment result and records a success for other code to read. onCreate builds
 * its own API object, hands it the launching intent and finishes at once. onNewIntent repeats the
 * hand-off when the activity is reused with a new intent. onResp reacts only to payment responses:
 * success stores "1" under SimpleStore.WXPAY_IS_SUCCESS, a cancel shows a short toast, and an
 * error is only logged.
 */
package jalvavio.xtsb.functions.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import jalvavio.xtsb.functions.frame.util.SimpleStore;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

    private IWXAPI api;
    private String TAG = "WXPayEntryActivity" ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);

        Log.e(TAG, "what");
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("onReq", baseReq.getType()+"  "+baseReq.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        String tip;
        Log.e(TAG,"onResp:"+resp.getType()+"  "+resp.errCode);
        // Other response types go straight to finish. Nothing here clears the stored success flag,
        // so a later failure leaves an earlier "1" in place.
        if (resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX ){
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    tip="支付成功";
                    Log.i(TAG, tip);
                    SimpleStore.putData(SimpleStore.WXPAY_IS_SUCCESS,"1");
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    tip="支付异常";
                    Log.e("支付异常",resp.errStr+",");
                    Log.i(TAG, tip);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    tip="您已取消支付";
                    Log.i(TAG, tip);
                    Toast.makeText(this, "取消支付！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
        finish();
    }
}
