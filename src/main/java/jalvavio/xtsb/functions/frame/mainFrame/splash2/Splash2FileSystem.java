/*
 * Keeps a cache of festival splash images under the app's external "festival" folder, laid out as
 * date/key/top.png and bottom.png, and brings it in line with a server list. startup() must run
 * first, because it sets the context, the download list and the flag map that the other methods
 * use. checkLocalResource() fetches the list on an io thread, records each valid date and key,
 * marks each image URL done or pending and downloads the missing ones; once every flag is true, a
 * local "resourceFinished" broadcast goes out. getLocalResource() then offers one complete key
 * folder for each date the server listed.
 */
package jalvavio.xtsb.functions.frame.mainFrame.splash2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import jalvavio.xtsb.functions.frame.bean.DownLoadInfoBean;
import jalvavio.xtsb.functions.frame.bean.FestivalBean;
import jalvavio.xtsb.functions.frame.bean.FestivalLocalBean;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;

import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;

public class Splash2FileSystem {
    /**
     * Set by startup(); every method that resolves paths or sends broadcasts reads it.
     */
    private static Context context;
    public static final String ROOT_RES_DIR = "festival";
    public static final String TOP_PART_IMAGE = "top.png";
    public static final String BOTTOM_PART_IMAGE = "bottom.png";
    // 记录服务器端返回的资源：日期 -> (key -> true)
    private static Map<String, HashMap<String, Boolean>> serviceResDateMap = new HashMap<>();
    /**
     * Images still to fetch, paired with their target files; checkLocalFile() appends to it and
     * then walks it to start downloads.
     */
    private static List<DownLoadInfoBean> downLoadList;
    /**
     * Maps each image URL to true once its file is on disk and to false while it is pending;
     * isAllDownLoad() reads only this map.
     */
    private static Map<String, Boolean> isImgLDMap;

    /**
     * Replaces the list and the map, so it must come before any check; a later call drops all
     * flags gathered so far.
     */
    public static void startup(Context context) {
        downLoadList = new ArrayList<>();
        isImgLDMap = new HashMap<>();
        Splash2FileSystem.context = context;
    }

    /**
     * 获取本地所有的资源（每个日期随机取一个服务器上存在的key）
     */
    public static synchronized Map<String, FestivalLocalBean> getLocalResource() {
        // getExternalFilesDir creates the folder if it is missing; each child is taken as one date
        // folder.
        File files[] = context.getExternalFilesDir(ROOT_RES_DIR).listFiles();
        Map<String, FestivalLocalBean> resultList = new HashMap<>();
        for (int i = 0; i < files.length; i++) {
            String date = files[i].getName();
            // Dates that no server list in this process named are skipped, so a folder left over
            // from an older list is never offered.
            HashMap<String, Boolean> keyNameMap = serviceResDateMap.get(date);
            if (keyNameMap != null) {
                File fileDate[] = context.getExternalFilesDir(ROOT_RES_DIR + "/" + date).listFiles();
                int randomInt = 100;
                File keyFile;
                Boolean temp;
                do {
                    // The index is Math.random()*100 % length; with 3 keys and a draw of 57.4,
                    // 57.4 % 3 = 0.4, so index 0. Drawing repeats until it hits a key the server
                    // listed for this date.
                    keyFile = fileDate[(int) (Math.random() * randomInt % fileDate.length)];
                    temp = keyNameMap.get(keyFile.getName());
                    Log.e("看是否有改key", keyFile.getName() + "  " + temp);
                } while (temp == null);
                String top = keyFile.getAbsolutePath() + "/" + TOP_PART_IMAGE;
                String bottom = keyFile.getAbsolutePath() + "/" + BOTTOM_PART_IMAGE;
                // A date gets an entry only when the chosen key folder holds both images.
                if (new File(top).exists() && new File(bottom).exists())
                    resultList.put(date, new FestivalLocalBean(date, top, bottom));
            }
        }
        return resultList;
    }

    /**
     * 从服务器端检查对应的节日资源是否完整
     */
    public static void checkLocalResource() {
        Observable<FestivalBean> observable = NetWork.helloService("http://center.splash-host.example").getRandomBeauties("PIXIU");
        // Both the request and the handling of its result run on io threads, so checkLocalFile()
        // and the downloads start off the main thread.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new Observer<FestivalBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("获取闪屏2资源失败：", "失败1");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(FestivalBean festivalBean) {
                        Log.e("获取闪屏2资源成功：", festivalBean.getStatus() + festivalBean.toString());
                        // Only status 0 is taken as a usable list; any other status, or an error,
                        // leaves the flags and the cache untouched.
                        if (festivalBean.getStatus() == 0) {
                            //检查本地资源
                            checkLocalFile(festivalBean);
                        }
                    }
                });
    }

    /**
     * Merges rather than replaces: ("0","a") and then ("0","b") leave date "0" mapped to both a
     * and b.
     */
    private static void saveServerData(String date, String key) {
        HashMap<String, Boolean> hashMap = serviceResDateMap.get(date);
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        hashMap.put(key, true);
        serviceResDateMap.put(date, hashMap);
    }

    /**
     * Synchronized on the class, the same lock that isAllDownLoad() and the download callbacks
     * use, so flags are not read halfway through a scan.
     */
    private static synchronized void checkLocalFile(FestivalBean festivalBean) {
        List<FestivalBean.DataBean> datas = festivalBean.getData();
        for (int i = 0; i < datas.size(); i++) {
            FestivalBean.DataBean tmpData = datas.get(i);
            FestivalBean.DataBean.ImgBean img = tmpData.getImg();
            String key = tmpData.getKey();
            String showtime = tmpData.getShowtime();
            // A showtime or key that resolves outside the festival folder, such as a key of
            // "../x", is neither recorded nor given a folder or download.
            if (!isInsideResDir(showtime, key)) {
                Log.e("检查资源", "资源路径无效：" + showtime + "  key:" + key);
                continue;
            }
            saveServerData(showtime, key);

            Log.e("检查资源", "服务器上的时间" + showtime + "  keky:" + key + "  img:" + img);
            // Creates the key folder if it is missing, so the download target has a parent
            // directory.
            File file = context.getExternalFilesDir(ROOT_RES_DIR + "/" + showtime + "/" + key);//获取资源包
            Log.e("检查文件夹：", file.getAbsolutePath());
            File filesArr[] = file.listFiles();
            boolean topFileIsExist = false;
            boolean bottomFileIsExist = false;
            // Both flags start false and become true only when the file is found here or its
            // download finishes.
            isImgLDMap.put(img.getTop(),false);
            isImgLDMap.put(img.getBottom(),false);
            // Presence is judged by file name alone.
            for (int j = 0; j < filesArr.length; j++) {
                Log.e("比较：", filesArr[j].getName());
                if (filesArr[j].getName().equals(TOP_PART_IMAGE)) {
                    topFileIsExist = true;
                }
                if (filesArr[j].getName().equals(BOTTOM_PART_IMAGE)) {
                    bottomFileIsExist = true;
                }
            }
            if (!topFileIsExist) {
                Log.e("top本地没有资源：", img.getTop());
                downLoadList.add(new DownLoadInfoBean(img.getTop(), new File(file.getAbsolutePath(), TOP_PART_IMAGE)));
            }else{
                Log.e("top该资源本地已有", img.getTop());
                isImgLDMap.put(img.getTop(),true);
            }
            if (!bottomFileIsExist) {
                Log.e("bottom本地没有资源：", img.getBottom());
                downLoadList.add(new DownLoadInfoBean(img.getBottom(), new File(file.getAbsolutePath(), BOTTOM_PART_IMAGE)));
            }else{
                Log.e("bottom该资源本地已有", img.getBottom());
                isImgLDMap.put(img.getBottom(),true);
            }
            Log.e("---------","----------------");
        }

        // With nothing to download, completion is announced here, because no download callback
        // will do it.
        if (isAllDownLoad()) {
            Log.e("本地資源完整","无需下载");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("resourceFinished"));
        }
        else {
            // Every listed download is queued at once; the last one to finish sends the completion
            // broadcast.
            for (int j = 0; j < downLoadList.size(); j++) {
               downLoad(downLoadList.get(j).getUrl(),downLoadList.get(j).getSavePath());
            }
        }
    }

    private static boolean isInsideResDir(String showtime, String key) {
        File base = context.getExternalFilesDir(ROOT_RES_DIR);
        if (base == null) {
            return false;
        }
        try {
            // Canonical paths resolve "..", and adding the separator stops a sibling passing as
            // inside: with base /x/festival, /x/festival/0/a passes, while /x/festival2/a and the
            // base itself fail.
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, showtime + "/" + key).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * On failure, an error status or a partial write the URL's flag stays false and no file is
     * left, so isAllDownLoad() keeps returning false and the next check fetches it again.
     */
    private static void downLoad(final String url, final File savePath) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request
                .Builder()
                .url(url)
                .build();
        // enqueue runs the callbacks on OkHttp's own threads, so the file is written off the
        // caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("失败", call.toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                Log.e("成功", call.toString());
                try {
                    is = response.body().byteStream();
                    // The status is checked before the file is opened, so an error response never
                    // creates the image file.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    fos = new FileOutputStream(savePath);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // Set only after the whole body is written and flushed; the lock lets only the
                    // last of downloads finishing together see them all done.
                    synchronized (Splash2FileSystem.class) {
                        isImgLDMap.put(url,true);
                        Log.e("下载文件成功：", url);
                        if(isAllDownLoad()){
                            Log.e("全部下載成功：", url);
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent("resourceFinished"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A cut-off body must not pass for the image on the next check.
                    savePath.delete();
                } finally {
                    // Both streams are closed here on every path, each in its own try so a failure
                    // closing one still closes the other.
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        });
    }

    /**
     * True only if no tracked URL is false, which includes an empty map; before any check has
     * added flags it therefore returns true.
     */
    public static synchronized boolean isAllDownLoad() {
        boolean result=true;
        for (String url : isImgLDMap.keySet()) {
            if(!isImgLDMap.get(url)){
                Log.e("本地有资源未加载","不完整资源："+url);
                result=false;
            }
        }
        return result;
    }
}
