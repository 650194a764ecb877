/*
 * Downloads a file over HTTP with a Range header so an interrupted download can resume, writing it
 * into a directory and reporting progress, success or failure through OnDownloadListener. A caller
 * can get the full size from getFileLength, the target folder from getAppExternalFilesDir and the
 * file name from getNameFromUrl, then pass the bytes already saved and the total to download. A
 * 206 reply is appended to the existing file, and any other success status overwrites it. Listener
 * callbacks run on OkHttp's background thread.
 */
package jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载工具，支持断点续传
 */
public class DownloadUtil {
    /**
     * Created lazily by getInstace and shared afterwards.
     */
    private static DownloadUtil mInstance;
    private final OkHttpClient okHttpClient;

    public interface OnDownloadListener{
        void onDownloadSuccess(File file);
        /**
         * Called only when the whole percentage changes, so at most about 101 times per download.
         */
        void onDownloading(int progress); //下载的实时进度，0-100
        void onDownloadFailed();
    }
    //单例
    public static DownloadUtil getInstace(){
        // The lock is taken only while the instance does not exist yet; the second check stops two
        // racing threads from both constructing it.
        if(mInstance == null){
            synchronized (DownloadUtil.class){
                if(mInstance == null){
                  mInstance = new DownloadUtil();
                }
            }
        }
        return mInstance;
    }

    private DownloadUtil(){
        okHttpClient = new OkHttpClient();
    }



    //获取文件的总长度
    public int getFileLength(final Context mContext, String url) {
        // Stays 0 if the URL is malformed or the connection fails.
        int length = 0;
        try {
            URL target = new URL(url);
            HttpURLConnection urlcon=(HttpURLConnection) target.openConnection();
            // getContentLength returns -1 when the server sends no length or the length exceeds
            // the int range.
            length = urlcon.getContentLength();
            urlcon.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * @param url 下载地址
     * @param saveDir 保存目录
     * @param pakDownloadName 保存的文件名
     * @param listener 下载监听
     */
    public void download(final Context mContext,final String url, final String saveDir,final String pakDownloadName,int startLength, int totleLength, final OnDownloadListener listener){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Log.e("准备下载：","从"+startLength+"  到  "+totleLength);
        // HTTP ranges include both ends: startLength 500 and totleLength 1000 ask for bytes 500
        // through 1000, and a server limits the end to its last byte.
        final Request request = new Request.Builder()
                .url(url) //注意url不能为空 否则报错
                .header("RANGE","bytes="+startLength+"-"+totleLength)
                .build();
        Call mcall= mOkHttpClient.newCall(request);
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers connection failures only; HTTP error statuses reach onResponse and fail
                // there.
                listener.onDownloadFailed(); //连接失败
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                int preProgress = 0;
                int progress = 0;
                Log.e("download2","收到反馈");
                try {
                    is = response.body().byteStream();
                    //错误状态（如 404、416）的内容不是文件，按失败处理
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // This is the length of this response, not of the whole file: resuming at 500
                    // of 1000 gives about 500, so progress counts only the part still to fetch. It
                    // is -1 when unknown.
                    final long total = response.body().contentLength();
                    File file = new File(saveDir, pakDownloadName);
                    // On 206 the bytes go after the part already saved; on 200 the server ignored
                    // the range and the file is rewritten from the start.
                    fos = new FileOutputStream(file, response.code() == HttpURLConnection.HTTP_PARTIAL);//206：续传，接在已下载的部分后面
                    Log.e("download3本次下载的","总量："+total);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, 1024 bytes read of 2048 gives 50; with total -1 the value
                        // is meaningless, which is why the next check requires total > 0.
                        preProgress = (int) (sum * 1.0f / total * 100);

                        //下载中更新进度条
                        if(total > 0 && progress!=preProgress){
                            progress = preProgress;
                            Log.e("进度：",progress+"");
                            listener.onDownloading(progress);

                        }
                    }
                    fos.flush();
                    // 下载完成
                    Log.e("download4","下载完成");
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    // Any exception, including one thrown by the listener's own success callback,
                    // ends here and reports failure.
                    listener.onDownloadFailed();
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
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
     * Returns the app-specific downloads folder, creating it with mkdirs if it does not exist yet.
     */
    public String getAppExternalFilesDir(Context mContext) {

        String downloadsDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File downloadFile =  new File(downloadsDir);
        if(!downloadFile.exists()){
            downloadFile.mkdirs();
        }
        return downloadFile.getAbsolutePath();
    }

    // 检查是否存在SD卡
    public boolean isMounted() {
        // Only MEDIA_MOUNTED counts; read-only media returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


    /**
     * @param url
     * @return 从下载连接中解析出文件名
     */
    public String getNameFromUrl(String url) {
        // For example, a URL ending in "/files/app.apk" gives "app.apk"; with no slash,
        // lastIndexOf is -1, so the whole string comes back, and any query string is kept.
        return url.substring(url.lastIndexOf("/") + 1);
    }

}
