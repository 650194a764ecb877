/*
 * Response holder with an integer status and an errmsg string.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 通用返回：{status, errmsg}
 */
public class ReturnBean {
    private int status;
    private String errmsg;

    public int getStatus() {
        return status;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
