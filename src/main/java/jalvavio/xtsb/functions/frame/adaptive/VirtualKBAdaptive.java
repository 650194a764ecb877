/*
 * Each call adds one global-layout listener to the given view that stays attached for the view's
 * lifetime, so calling it twice for the same view adds a second listener. The listener sizes the
 * view from the live visible frame on every layout pass.
 */
package jalvavio.xtsb.functions.frame.adaptive;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 虚拟键盘适配：窗口画在透明状态栏下面时 adjustResize 不起作用，这里在软键盘或虚拟导航栏
 * 改变可见区域时，把给定的内容控件的高度改成它顶部到可见区域底部的距离。
 */
public class VirtualKBAdaptive {

    public static void assistActivity(Activity activity, final View content) {
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visible = new Rect();
            private final int[] location = new int[2];

            @Override
            public void onGlobalLayout() {
                content.getWindowVisibleDisplayFrame(visible);
                if (visible.height() == 0) return;  // 窗口还没有尺寸
                content.getLocationOnScreen(location);
                // Example: with the visible bottom at 1200 and the view's top at 72 on screen, the
                // height is 1128; when the keyboard moves the bottom up to 700, it becomes 628.
                int height = visible.bottom - location[1];
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                // Only a changed, positive height triggers requestLayout, so the layout this
                // causes does not loop into another resize.
                if (height > 0 && lp.height != height) {
                    lp.height = height;
                    content.requestLayout();
                }
            }
        });
    }
}
