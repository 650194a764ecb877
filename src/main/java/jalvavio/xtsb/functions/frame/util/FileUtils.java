/*
 * Helpers for files on external storage: checking the mount state and whether files exist,
 * building image File objects, streaming an InputStream into a File, and saving, returning or
 * deleting one face image. The three face-image methods share the fixed path Image/mFaceInfo.jpg
 * under the external storage root. Because of that, saveFaceImg overwrites the previous image, and
 * getFaceImg and deleteImg act on whatever was last written. Failures are logged or printed rather
 * than thrown, so a caller can only detect them by checking the file afterwards.
 */
package jalvavio.xtsb.functions.frame.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG="FileUtils";
    /**
     * 判断sdcard是否存在
     *
     * @return 如果sdcard存在为true，否则为false
     */
    public static boolean isExistSDCard() {
        // True only when the state equals MEDIA_MOUNTED; a read-only mount, for example, returns
        // false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 创建文件
     */

    public static File createFile(String img_name,String img_type) {
        File file;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Both branches build the same name, so the mount state does not affect the result.
            // For example, ("/sdcard/a", "_b") gives "/sdcard/a_b.jpg". img_name must carry any
            // directory part itself; otherwise the path is relative.
            file = new File(img_name + img_type+".jpg");
        } else {
            file = new File(img_name + img_type+".jpg");
        }
        Log.d(TAG,"file "+file.getAbsolutePath());
        return file;
    }

    public static boolean isFileExists(){
        boolean flag=false;
     try{
         // Looks only for a PIXIU entry at the external storage root; any exception while checking
         // counts as absent.
         File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PIXIU");
         if(file.exists()){
             flag=true;
         }
     }catch (Exception e){
         flag=false;
     }
        return flag;
    }


    public static boolean isExist(String path,String img_name){
        boolean flag=false;
        try {
            // path is joined without a separator, so it must end in one: ("/sdcard/img/", "x")
            // checks "/sdcard/img/x.jpg".
            File file=new File(path+img_name+".jpg");
            if (file.exists()){
                flag=true;
            }
        }catch (Exception e){
            flag=false;
        }
        return flag;
    }

    /**
     * 写文件
     */

    public static void writeFile2Disk(InputStream inputStream, File file) {
        // Both streams are closed in finally, so the caller's InputStream is consumed and closed
        // even on success.
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // Copies in 1024-byte chunks and logs the running total. For a 2500-byte input the log
            // shows 1024, 2048, then 2500.
            byte[] buff = new byte[1024];
            int len;
            long currentLength = 0;

            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);

                //实时计算当前写入进度
                currentLength += len;
                Log.d(TAG,"当前进度:" + currentLength);
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "writeFile2Disk: "+e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Callers check isExist before downloading again: a cut-off copy must not stay.
            file.delete();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除图片
     */
    public static  void deleteImg(){
        String fileName=Environment.getExternalStorageDirectory() + "/Image/mFaceInfo.jpg";
        File  avaterFile=new File(fileName);
        // The result of delete is ignored, so a missing file causes no error.
        avaterFile.delete();
    }

    /**
     * 保存人脸图片
     */
    public static  void saveFaceImg(Bitmap bitmap){
        // 新建文件夹
        File fileDir = new File(Environment.getExternalStorageDirectory(), "Image");
        // The result of mkdirs is ignored; a folder that already exists is fine. Note that the
        // folder is created before the mount check.
        fileDir.mkdirs(); // 创建文件夹
        String fileName=Environment.getExternalStorageDirectory() + "/Image/mFaceInfo.jpg";
        // 保存头像
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断sd卡是否存在
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileName);
                // Quality 100 is the highest JPEG setting. The boolean returned by compress is
                // ignored.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 获取人脸图片
     */
    public static  File getFaceImg(){
        String fileName=Environment.getExternalStorageDirectory() + "/Image/mFaceInfo.jpg";
        // Returns the File object whether or not the image exists; callers must check exists()
        // themselves.
        File  avaterFile=new File(fileName);
        return avaterFile;
    }
}
