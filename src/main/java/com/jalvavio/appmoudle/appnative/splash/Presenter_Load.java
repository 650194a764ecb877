/*
 * Chooses a top and bottom splash image from folders under Config.ABSOLUTEPATH/PIXIU and hands
 * them to the view. subscribes() walks the folders named under PIXIU. When one matches
 * TimeUtils.getNowTime(), it picks a random qualifying subfolder there and records its top.jpg and
 * buttom.jpg paths. The first non-matching folder triggers the same pick from PIXIU/0 into a
 * separate default map. After the walk, the dated pair wins if it found anything; otherwise the
 * default pair goes to picassoLoadImg. The random source and both candidate lists are fields
 * shared across calls.
 */
package com.jalvavio.appmoudle.appnative.splash;

import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.widget.RelativeLayout;

import jalvavio.xtsb.functions.frame.util.DisplayUtil;
import jalvavio.xtsb.functions.frame.util.FileUtils;
import jalvavio.xtsb.functions.frame.util.TimeUtils;
import jalvavio.xtsb.functions.custom.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * presenter
 */

public class Presenter_Load implements Contract_Load.Presenter {

    private static final String TAG = "Presenter_Load";
    private Contract_Load.View mLoadView;
    /**
     * The two file-name fragments do double duty: they are matched with contains() against full
     * paths, and they are the keys of both path maps.
     */
    private static final String BUTTOM_IMG_ = "buttom.jpg";
    private static final String TOP_IMG_ = "top.jpg";
    private static final String EXCISION = "/";
    Random random = new Random();
    /**
     * Candidate subfolders of PIXIU/0. Being a field, it keeps entries from earlier subscribes()
     * calls, which stay in the random draw.
     */
    List<File> filePath = new ArrayList<>();
    /**
     * Candidate subfolders of today's dated folder; like filePath, it is not emptied between
     * calls.
     */
    List<File> filePaths = new ArrayList<>();

    public Presenter_Load(Contract_Load.View view){
        mLoadView = view;
    }

    /**
     * Runs the whole directory scan synchronously on the caller's thread.
     */
    @Override
    public void subscribe() {
        subscribes();
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void setViewConfigure(AppCompatImageView mImageView) {
        // The cast requires the image view to sit inside a RelativeLayout; any other parent's
        // params throw ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
        if (DisplayUtil.HightWidthProportion() > 1.9) {
        }
        mImageView.setLayoutParams(layoutParams);
    }

    public void subscribes() {
        HashMap<String,String> imgFeastPathUrl= new HashMap<>();
        HashMap<String,String> imgDefultPathUrl= new HashMap<>();
        // Folder names are compared to this string with equals(), so a dated folder only counts if
        // its name is exactly this text.
        String nowTime = TimeUtils.getNowTime();
        // If this check fails, both maps stay empty and the fallback below builds File("null")
        // twice, because null + "" gives "null".
        if (FileUtils.isFileExists()) {
            String absolutePath = Config.ABSOLUTEPATH;
            File file = new File(absolutePath + EXCISION + "PIXIU");
            // PIXIU must exist as a directory; listFiles() returns null otherwise and the loop
            // below would fail.
            File[] files1 = file.listFiles();
            // Counts non-matching folders so that the PIXIU/0 default scan runs once, on the first
            // mismatch only.
            int Tag = 0;
            for (File f : files1) {
                // Takes the name after "PIXIU/", e.g. ".../PIXIU/0" gives "0".
                String string = f.toString().split("PIXIU/")[1];
                Log.i(TAG, "subscribe: " + string);
                if (nowTime.equals(string)) {
                    //获取当前日期文件夹下的随机子文件夹
                    File file1 = new File(absolutePath + EXCISION + "PIXIU" + EXCISION + string);
                    File[] files = file1.listFiles();
                    int i=0;
                    for (i=0; i < files.length; i++) {
                        File[] files2 = files[i].listFiles();
                        Log.i(TAG, "subscribe: " + files2.length);
                        // Only subfolders with two or more entries qualify, so one holding just a
                        // top image is skipped.
                        if (files2.length != 0 && files2.length>1) {
                            Log.i(TAG, "file111---: " + files[i] + "文件的内容 ： " + files.length);
                            filePaths.add(files[i]);
                        } else {
                            Log.i(TAG, "file2222---: " + files[i] + "文件的内容 ： " + files.length);
                        }
                    }
                    if (filePaths.size() != 0) {
                        //这里获取的是文件内的某个子文件下的内容
                        i = random.nextInt(filePaths.size());
                        File file0 = filePaths.get(i);
                        File[] file_list = new File(file0 + "").listFiles();
                        Log.i(TAG, "file_list: " + file_list.length);
                        for (File filelist: file_list){
                            Log.i(TAG, "img_feast_top_buttom: " + filelist);
                            String top_feast_img = filelist + "";
                            // Matching uses contains() on the full path, so if several entries
                            // match, the last one listed wins.
                            if (top_feast_img.contains(TOP_IMG_)){
                                imgFeastPathUrl.put(TOP_IMG_,filelist + "");
                            }
                            if (top_feast_img.contains(BUTTOM_IMG_)){
                                imgFeastPathUrl.put(BUTTOM_IMG_,filelist + "");
                            }
                        }
                    }
                } else {
                    Tag++;
                    // Ensures the default pair is computed at most once per call, however many
                    // folders fail to match.
                    if (Tag == 1) {
                        File defult_img = new File(absolutePath + EXCISION + "PIXIU" + EXCISION + "0");
                        if ((defult_img + "").contains("PIXIU/0")) {
                            File[] defult_img_list = defult_img.listFiles();
                            // Guards against PIXIU/0 being absent, in which case no default pair
                            // is found.
                            if (defult_img_list != null) {
                                for (int i = 0; i < defult_img_list.length; i++) {
                                    File[] files2 = defult_img_list[i].listFiles();
                                    if (files2.length != 0 && files2.length > 1) {
                                        Log.i(TAG, "file111---: " + defult_img_list[i] + "文件的内容 ： " + files2.length);
                                        filePath.add(defult_img_list[i]);
                                    } else {
                                        Log.i(TAG, "file222---: " + defult_img_list[i] + "文件的内容 ： " + files2.length);
                                    }
                                }
                                if (filePath.size() != 0) {
                                    // Random pick, e.g. three qualifying subfolders give j in
                                    // 0..2.
                                    int j = random.nextInt(filePath.size());
                                    File file1 = filePath.get(j);
                                    File[] file_list = new File(file1 + "").listFiles();
                                    for (File files:file_list){
                                        String top_feast_img = files + "";
                                        if (top_feast_img.contains(TOP_IMG_)){
                                            imgDefultPathUrl.put(TOP_IMG_,files + "");
                                        }
                                        if (top_feast_img.contains(BUTTOM_IMG_)){
                                            imgDefultPathUrl.put(BUTTOM_IMG_,files + "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The dated map wins when it holds any key; if it has only top, the bottom file becomes
        // File("null").
        if (imgFeastPathUrl.size() != 0){
            Log.i(TAG, "活动图片路径 top :  " + imgFeastPathUrl.get(TOP_IMG_) + "\n buttom : " + imgFeastPathUrl.get(BUTTOM_IMG_));
            mLoadView.picassoLoadImg(new File(imgFeastPathUrl.get(TOP_IMG_) + "" ),new File(imgFeastPathUrl.get(BUTTOM_IMG_) + ""));
        }else {
            Log.i(TAG, "默认图片路径 top :  " + imgDefultPathUrl.get(TOP_IMG_) + "\n buttom : " + imgDefultPathUrl.get(BUTTOM_IMG_));
            File top = new File(imgDefultPathUrl.get(TOP_IMG_) + "");
            File buttom = new File(imgDefultPathUrl.get(BUTTOM_IMG_) + "");
            mLoadView.picassoLoadImg(top,buttom);
        }
    }
}
