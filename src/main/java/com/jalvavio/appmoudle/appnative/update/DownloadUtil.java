/*
 * Downloads one file over HTTP into the app's external files directory and reports progress to a
 * listener. get() lazily creates a single instance that owns one OkHttpClient. download() enqueues
 * a GET, resolves the save directory, and streams the body into a file named after the URL's last
 * segment. Every listener callback comes from OkHttp's callback thread.
 */
package com.jalvavio.appmoudle.appnative.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;

    /**
     * The first call builds the instance; later calls return the same one and its client.
     */
    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    private DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * @param url      下载连接
     * @param saveDir  储存下载文件的SDCard目录
     * @param listener 下载监听
     */
    public void download(Context mContext, final String url, final String saveDir, final int size, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = isExistDir(saveDir,mContext);
                try {
                    is = response.body().byteStream();
                    //错误状态（如 404）的内容不是安装包，按失败处理
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // contentLength() is -1 when the length is unknown.
                    long total = response.body().contentLength();
                    File file = new File(savePath, getNameFromUrl(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Float math, e.g. sum 1024 of total 4096 gives 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中（没有长度时 total 为 -1，不报进度）
                        if (total > 0) listener.onDownloading(progress);
                    }
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    listener.onDownloadFailed();
                } finally {
                    // Each close is wrapped separately so a failure closing one stream still lets
                    // the other close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * @param saveDir
     * @return
     * @throws IOException 判断下载目录是否存在
     */
    private String isExistDir(String saveDir,Context mContext) throws IOException {
        // 下载位置
        String savePath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File downloadFile = new File(mContext.getExternalFilesDir(saveDir).getAbsolutePath());
            // mkdirs() returns false when the directory already exists; createNewFile() on that
            // existing path then returns false and changes nothing.
            if (!downloadFile.mkdirs()) {
                downloadFile.createNewFile();
            }
            savePath = downloadFile.getAbsolutePath();
        }
        return savePath;
    }

    /**
     * @param url
     * @return 从下载连接中解析出文件名
     */
    private String getNameFromUrl(String url) {
        // Keeps everything after the last '/', e.g. ".../v/app.apk" gives "app.apk"; with no '/',
        // -1 + 1 = 0 keeps the whole string.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(File saveFile);

        /**
         * @param progress 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed();
    }
}
