package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形或圆角的 ImageView：setType(TYPE_CIRCLE) 圆形，setType(TYPE_ROUNDED) 圆角（半径 setBorderRadius，单位 dp）。
 */
public class ImageViewPlus extends ImageView {

    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUNDED = 1;

    private int type = TYPE_CIRCLE;
    private int borderRadius = 10;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public ImageViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        if (type == TYPE_CIRCLE) {
            clip.addCircle(bounds.centerX(), bounds.centerY(), Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        } else {
            float r = DimensionUtil.dp2px(getContext(), borderRadius);
            clip.addRoundRect(bounds, r, r, Path.Direction.CW);
        }
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
