/*
 * Holds five payment parameters, all as strings including timeStamp. There are no setters, so only
 * code that writes the private fields directly can fill them.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 页面传来的微信支付参数
 */
public class WXBean {
    private String mch_id;
    private String prepay_id;
    private String nonceStr;
    private String paySign;
    private String timeStamp;

    public String getMch_id() {
        return mch_id;
    }

    public String getPrepay_id() {
        return prepay_id;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getPaySign() {
        return paySign;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
