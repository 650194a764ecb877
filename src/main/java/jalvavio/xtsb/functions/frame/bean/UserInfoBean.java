/*
 * Response holder with a status and a nested DataBean of six user fields, all stored as strings,
 * including uid and level.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 用户信息：{status, data{username, realname, userimg, upsite, uid, level}}
 */
public class UserInfoBean {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String username;
        private String realname;
        private String userimg;
        private String upsite;
        private String uid;
        private String level;

        public String getUsername() {
            return username;
        }

        public String getRealname() {
            return realname;
        }

        public String getUserimg() {
            return userimg;
        }

        public String getUpsite() {
            return upsite;
        }

        public String getUid() {
            return uid;
        }

        /**
         * level is kept as text; code that needs it as a number has to parse it, for example "2"
         * into 2.
         */
        public String getLevel() {
            return level;
        }
    }
}
