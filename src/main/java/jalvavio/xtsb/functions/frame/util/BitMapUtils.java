package jalvavio.xtsb.functions.frame.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitMapUtils {

    private static final String TAG = "BitMapUtils";
    /** 长边超过这个像素数就缩小 */
    private static final int MAX_SIDE = 1600;

    /**
     * 把 srcPath 的图片按 EXIF 方向转正、太大时缩小，存成 destPath 的 JPEG。
     * srcPath 为空或不是能解码的图片时删除 destPath 的旧文件（不把上一次的照片当成这一次的交出去），
     * 调用者随后读/传这个文件会失败，走它们自己的失败处理。
     */
    public static void correctImage(String srcPath, String destPath) {
        File dest = new File(destPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (srcPath != null) BitmapFactory.decodeFile(srcPath, options);
        if (srcPath == null || options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "不能解码的图片: " + srcPath);
            dest.delete();
            return;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            dest.delete();
            return;
        }
        int degrees = readDegrees(srcPath);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "写入失败: " + destPath, e);
            dest.delete();
        } finally {
            bitmap.recycle();
        }
    }

    private static int readDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
