/*
 * Response holder that exposes only an integer status.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 头像上传、修改头像、退出登录的返回：{status}
 */
public class IMGBean {
    private int status;

    public int getStatus() {
        return status;
    }
}
