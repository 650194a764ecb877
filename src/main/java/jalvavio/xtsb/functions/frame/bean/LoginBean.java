/*
 * Response holder with a status, an error message and a nested DataBean carrying a username and a
 * token as strings. All values are read through getters; the class has no setters.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 登录返回：{status, errmsg, data{username, token}}
 */
public class LoginBean {
    private int status;
    private String errmsg;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String username;
        private String token;

        public String getUsername() {
            return username;
        }

        public String getToken() {
            return token;
        }
    }
}
