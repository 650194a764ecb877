/*
 * Pairs a download URL with the File to save it to. Both are set once in the constructor and only
 * read afterwards, because the class has no setters.
 */
package jalvavio.xtsb.functions.frame.bean;

import java.io.File;

/**
 * 待下载的文件：地址和保存位置
 */
public class DownLoadInfoBean {
    private String url;
    private File savePath;

    public DownLoadInfoBean(String url, File savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    public String getUrl() {
        return url;
    }

    public File getSavePath() {
        return savePath;
    }
}
