/*
 * Response holder with a status and a nested DataBean whose only field is the token string.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 微信 openid 换取 token：{status, data{token}}
 */
public class WXOpenIDModel {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
