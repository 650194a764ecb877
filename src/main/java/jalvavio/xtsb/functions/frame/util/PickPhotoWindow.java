/*
 * Shows a dialog-style screen that lets the user take a photo or pick one from the gallery,
 * optionally passes it through the system crop screen, and returns the final image path to the
 * caller under the extra "capture". onCreate reads the "crop" flag and then binds the views, and
 * registEvent fixes the temporary file paths and sets up the click handlers. onActivityResult then
 * sends each returned request code to the next step: a pick leads to crop or finish, a capture
 * leads to crop or finish, and a crop leads to finish. tmpPath is the shared state; it starts as
 * the camera output file and is replaced by the gallery file or the crop file before finished
 * reads it.
 */
package jalvavio.xtsb.functions.frame.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;

public class PickPhotoWindow extends Activity {
    /**
     * Request codes used with startActivityForResult and matched again in onActivityResult, so the
     * three values must stay distinct.
     */
    private final int PHOTOS = 1;
    private final int CAPTURE = 2;
    private final int CROP = 3;
    /**
     * Read by finished as the source image: the camera target at first, the resolved gallery path
     * when not cropping, or tmpCropPath after a crop.
     */
    private String tmpPath;
    /**
     * Set only when isCrop is true, and both crop methods build a File from it, so they run only
     * on the isCrop branches.
     */
    private String tmpCropPath;
    private TextView tv_camera,tv_pp,tv_cancel;
    private Uri tmpUri = null;
    private boolean isCrop = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Translucent);
        setContentView(R.layout.camera_alert_dialog);
        // When the caller passes no "crop" extra, the crop step is on by default.
        isCrop = getIntent().getBooleanExtra("crop",true);
        // Must come after setContentView, because init looks up views in this layout, and after
        // isCrop is read, because registEvent checks it.
        init();
    }

    public void init(){
        tv_camera = (TextView) findViewById(R.id.tv_camera);
        tv_pp = (TextView) findViewById(R.id.tv_pp);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        registEvent();
    }

    private void registEvent(){

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("取消","取消");
                finish();
                // Called after finish so the closing animation is used for this exit.
                overridePendingTransition(R.anim.pick_photo_in_animi, R.anim.pick_photo_out_animi);
            }
        });
        if(isCrop){
            // The name is a timestamp to the second plus "tmp.png", so two windows opened in the
            // same second get the same file name.
            String picture_name = DateFormat.format("yyyyMMdd_hhmmss",  Calendar.getInstance(Locale.CHINA)) + "tmp"+ ".png";
            File file = new File(Environment.getExternalStorageDirectory(), "Image");
            // mkdirs returns false when the folder already exists; the result is ignored because
            // only the folder's existence matters.
            file.mkdirs();// 创建文件夹
            tmpCropPath = Environment.getExternalStorageDirectory() + "/Image/" + picture_name;
        }
        //拍照后图片的名称规则，以日期命名，.png格式
        String picture_name = DateFormat.format("yyyyMMdd_hhmmss",  Calendar.getInstance(Locale.CHINA)) + "img"+ ".png";
        File file = new File(Environment.getExternalStorageDirectory(), "Image");
        file.mkdirs();// 创建文件夹
        // Computed once per window, so a repeated capture in the same window writes over the same
        // file.
        tmpPath = Environment.getExternalStorageDirectory() + "/Image/" + picture_name;
        tv_camera.setOnClickListener(new View.OnClickListener() {//照相裁剪
            @Override
            public void onClick(View v) {
                Log.e("图片拍照路径：",tmpPath);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera saves the full image to this target instead of
                // returning it in the result, and the grant flags let the camera app read and
                // write it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AndroidVersionUri.getUri(MyApplication.getContext(), tmpPath));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, CAPTURE);
            }
        });
        tv_pp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//相册选择裁剪
                // The picker returns the chosen image as a content Uri in data.getData(), which
                // the PHOTOS case reads.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTOS);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {

        super.onActivityResult(code, resultCode, data);
        Log.e("onactivity:0","isCrop:"+isCrop+"   resultCode："+resultCode+"   code："+code);
        // Any result other than RESULT_OK is ignored, so the dialog stays open and the user can
        // choose again.
        if (resultCode == RESULT_OK) {  //resultCode=RESULT_OK  表示拍照之后点击OK
            switch (code) {
                case PHOTOS:    //相册
                    tmpUri = data.getData();    //获得图片的uri
                    if(isCrop)
                        crop(tmpUri);
                    else{
                        Log.e("文件路径tmpUri：" ,tmpUri.toString());
                        Log.e("文件路径tmpUri path：" ,tmpUri.getPath());
                        // Gallery Uris are content Uris, so the file path is looked up through
                        // MediaStore before finished uses it as a file path.
                        tmpPath = getImagePath(tmpUri,null);
                        Log.e("文件路径：" ,tmpPath);
                        finished();
                    }
                    break;
                case CAPTURE:   //拍照
                    // The camera has already written the photo to tmpPath, so the crop step gets a
                    // Uri for that file.
                    if(isCrop){
                        if (OSHelper.isMIUI()) {
                            Log.e("米ui","小米裁剪");
                            MIUICropPhoto(AndroidVersionUri.getUri(PickPhotoWindow.this, tmpPath));
                        }else{
                            Log.e("其他手机","其他手机");
                            MIUICropPhoto(AndroidVersionUri.getUri(PickPhotoWindow.this, tmpPath));
                        }
                    }else{
                        finished();
                    }
                    break;
                case CROP:  //裁剪
                    Log.e("onactivity:1","裁剪結束");
                    if(isCrop){
                        // The crop screen wrote its output to tmpCropPath, so finished must read
                        // that file and not the uncropped original.
                        tmpPath = tmpCropPath;
                    }
                    finished();
                    break;
            }
        }

    }

    public void finished(){
        // The destination is one fixed file in the app's external cache folder, so each result
        // overwrites the previous one, and the caller should use it before opening this window
        // again.
        String path =getBaseContext().getExternalCacheDir().getAbsolutePath()+"/tmpCorrectImg.jpg";
        BitMapUtils.correctImage(tmpPath,path);
        Log.e("PickPhoto result:", path);
        Intent intent = new Intent();
        intent.putExtra("capture",path);
        // setResult must come before finish so the calling activity receives the path.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.pick_photo_in_animi, R.anim.pick_photo_out_animi);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the given path; if the file cannot be opened it
     * returns without writing, and flush or close errors are only printed.
     */
    public void saveMyBitmap(Bitmap mBitmap,String bitName){
        File f = new File(bitName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    public void MIUICropPhoto(Uri uri) {
        // Asks the system crop screen for a square 200 by 200 image saved as PNG to tmpCropPath;
        // return-data false means only the file holds the result, not the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        File mHeadCacheFile = new File(tmpCropPath);
        // A file Uri is built by hand from the absolute path so the crop screen writes straight to
        // tmpCropPath.
        Uri uriPath = Uri.parse("file://" + mHeadCacheFile.getAbsolutePath());
        Log.e("uriPath",uriPath.getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CROP);

    }


    /**
     * 自定义裁剪
     */
    private void crop(Uri uri) {
        Log.e("onactivity:1","拆件！！！！！！！！！！！"+uri);
        // A null Uri ends here without starting the crop screen, so no CROP result comes back and
        // the dialog stays open.
        if (uri == null) {
            return;
        }
        // Gallery crop: the same square 200 by 200 target as MIUICropPhoto, but it outputs JPEG,
        // enables scale and noFaceDetection, and adds no Uri grant flags.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        File mHeadCacheFile = new File(tmpCropPath);
        Uri uriPath = Uri.parse("file://" + mHeadCacheFile.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPath);
        Log.e("裁剪输出图片路径",uriPath.getPath());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CROP); //调用系统裁剪
    }

    // 获取临时图片路径
    private String getTempPath(String add) {
        // Without mounted external storage it shows a toast and returns null.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.toast("未发现SD卡！");
            return null;
        }
        // Names follow "IMG_" plus a timestamp, the given suffix and ".jpg"; for example, the
        // suffix "crop" gives "IMG_<timestamp>crop.jpg".
        File file = new File("/sdcard/Image/", "IMG_" + new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date()) + add + ".jpg");
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same animation as the other exits so a back press looks like cancel.
        overridePendingTransition(R.anim.pick_photo_in_animi, R.anim.pick_photo_out_animi);
    }

    // 获取打开相册选取图片的路径
    @SuppressWarnings("deprecation")
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // Queries every column for the Uri; the only caller passes a null selection.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            // Only the first row is read, so an empty cursor leaves the path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }


}
