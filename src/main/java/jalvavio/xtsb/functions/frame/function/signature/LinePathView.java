/*
 * Each stroke is built in a Path as the finger moves and drawn live over a cached bitmap. When the
 * finger lifts, the path is drawn into that bitmap and reset, so the bitmap holds every finished
 * stroke. onSizeChanged creates a fresh bitmap filled with backColor, clear repaints it, and
 * isTouched records whether anything has been drawn since. save writes the bitmap out, optionally
 * cropped by clearBlank, which treats any pixel that differs from backColor as ink.
 */
package jalvavio.xtsb.functions.frame.function.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写签名板：手指划过的笔迹画在与控件同大小的位图上，save 把它存成 PNG。
 */
public class LinePathView extends View {

    /**
     * Created in onSizeChanged and null until the view has a positive size; while it is null, save
     * returns null and touches show only the live path.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Takes effect only when the bitmap is next created or cleared; setBackColor alone does not
     * repaint.
     */
    private int backColor = Color.TRANSPARENT;
    /**
     * The previous touch point, used as the control point when smoothing the next segment.
     */
    private float lastX, lastY;
    // 清空后是否写过字
    private boolean isTouched = false;

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        // A resize replaces the bitmap, so strokes drawn at the old size are dropped and isTouched
        // is reset.
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        cacheCanvas.drawColor(backColor);
        isTouched = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cacheBitmap != null) canvas.drawBitmap(cacheBitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves through midpoints: from a last point of (10,10) to a new point of
                // (20,30), the curve bends at (10,10) and ends at (15,20), which smooths the raw
                // samples.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                isTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // The stroke is drawn into the bitmap before reset, so it stays visible after the
                // live path is cleared.
                if (cacheCanvas != null) cacheCanvas.drawPath(path, paint);
                path.reset();
                // A tap with no movement still sets isTouched here.
                isTouched = true;
                break;
            default:
                break;
        }
        // Every event triggers a redraw, and returning true keeps the later events of the gesture
        // coming to this view.
        invalidate();
        return true;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public void setPaintWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    /**
     * 清空画板，用背景色重新铺满
     */
    public void clear() {
        path.reset();
        // PorterDuff SRC replaces each pixel outright, so a transparent backColor really erases
        // strokes instead of blending over them.
        if (cacheCanvas != null) cacheCanvas.drawColor(backColor, PorterDuff.Mode.SRC);
        isTouched = false;
        invalidate();
    }

    /**
     * False after construction, resize and clear until a touch sets it, so callers can tell
     * whether the pad is empty before saving.
     */
    public boolean getTouched() {
        return isTouched;
    }

    /**
     * 保存签名为 PNG
     *
     * @param path       文件路径；若是已存在的文件夹，则存为其中的 sign.png
     * @param clearBlank 是否裁掉笔迹四周的空白
     * @param blank      裁剪后笔迹四周保留的边距（像素）
     * @return 保存的文件，失败时为 null
     */
    public File save(String path, boolean clearBlank, int blank) {
        if (cacheBitmap == null) return null;
        // Without cropping, the cached bitmap itself is compressed.
        Bitmap bitmap = clearBlank ? clearBlank(cacheBitmap, blank) : cacheBitmap;
        File file = new File(path);
        // An existing folder named dir becomes dir/sign.png; a path that is not an existing folder
        // is opened as a file name.
        if (file.isDirectory()) file = new File(file, "sign.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // If compress returns false, the result is null; the finally block closes the stream
            // in every case.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) return null;
            fos.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 裁到笔迹所在范围，四周各留 blank 像素；没有找到笔迹时原样返回
     */
    private Bitmap clearBlank(Bitmap bp, int blank) {
        int w = bp.getWidth();
        int h = bp.getHeight();
        // One int per pixel: an 800x400 pad reads 320,000 ARGB values.
        int[] pixels = new int[w * h];
        bp.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bounds start inverted so the first ink pixel sets all four; if right is still -1
        // after the scan, no ink was found.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Exact ARGB comparison: antialiased edge pixels count as ink, while a pen color
                // equal to backColor cannot be found.
                if (pixels[y * w + x] != backColor) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        if (right < 0) return bp;
        // Example for a 200x100 bitmap with ink at x 40–120 and y 30–60: blank 10 gives 30, 20,
        // 130, 70 and a 101x51 crop; blank 50 clamps the bounds to 0, 0, 170, 99.
        left = Math.max(left - blank, 0);
        top = Math.max(top - blank, 0);
        right = Math.min(right + blank, w - 1);
        bottom = Math.min(bottom + blank, h - 1);
        // +1 because right and bottom are inclusive pixel indices.
        return Bitmap.createBitmap(bp, left, top, right - left + 1, bottom - top + 1);
    }
}
