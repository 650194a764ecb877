/*
 * Response holder that exposes only an integer status.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 鹰眼轨迹实体注册的返回：{status}
 */
public class BDLocationBean {
    private int status;

    public int getStatus() {
        return status;
    }
}
