/*
 * Response holder with a status and a nested DataBean whose four fields are all strings.
 */
package jalvavio.xtsb.functions.frame.bean;

/**
 * 版本信息：{status, data{version, versiontype("0" 提示 / "1" 强制下载), information, url}}
 */
public class UpdateVerstionBean {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String version;
        private String versiontype;
        private String information;
        private String url;

        public String getVersion() {
            return version;
        }

        /**
         * versiontype is a String, so "0" and "1" must be compared as text, not as numbers.
         */
        public String getVersiontype() {
            return versiontype;
        }

        public String getInformation() {
            return information;
        }

        public String getUrl() {
            return url;
        }
    }
}
