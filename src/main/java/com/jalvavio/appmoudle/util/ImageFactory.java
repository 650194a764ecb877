/*
 * Shrinks bitmaps to fit inside a pixel box without changing their aspect ratio.
 */
package com.jalvavio.appmoudle.util;

import android.graphics.Bitmap;

/**
 * 图片处理
 */
public class ImageFactory {

    /**
     * 按比例缩小图片，使其不超过 pixelW x pixelH（宽高比不变，已够小的原样返回）
     */
    public Bitmap ratio(Bitmap image, float pixelW, float pixelH) {
        int w = image.getWidth();
        int h = image.getHeight();
        // The tighter side wins: fitting 1000x500 into 200x200 gives min(0.2, 0.4) = 0.2, so the
        // result is 200x100.
        float scale = Math.min(pixelW / w, pixelH / h);
        if (scale >= 1) {
            return image;
        }
        // Math.max(1, …) keeps each side at least one pixel; for example, a 1000x2 image at scale
        // 0.2 would otherwise round to height 0.
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }
}
