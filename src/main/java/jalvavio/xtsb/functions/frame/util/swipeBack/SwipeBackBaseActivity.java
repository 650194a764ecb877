package jalvavio.xtsb.functions.frame.util.swipeBack;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jalvavio.xtsb.functions.frame.util.DimensionUtil;

/**
 * 侧滑返回：从屏幕左边缘向右滑，页面跟着手指移动，松手时滑过三分之一屏宽就关闭页面，否则弹回。
 */
public class SwipeBackBaseActivity extends AppCompatActivity {

    private static final int EDGE_DP = 20;// 左边缘可起滑的宽度
    private float downX, downY;
    private boolean fromEdge, dragging;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final View content = findViewById(android.R.id.content);
        float dx = ev.getRawX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                fromEdge = downX < DimensionUtil.dp2px(this, EDGE_DP);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (fromEdge && !dragging && dx > ViewConfiguration.get(this).getScaledTouchSlop()
                        && dx > Math.abs(ev.getRawY() - downY)) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);// 子控件不再收到这次触摸
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    content.setTranslationX(Math.max(0, dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > content.getWidth() / 3f) {
                        content.animate().translationX(content.getWidth()).setDuration(150).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });
                    } else {
                        content.animate().translationX(0).setDuration(150);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
