/*
 * Dialog with its own layout that outside taps cannot close, sized to the screen width minus 90dp.
 * Its title, three message texts and two buttons are filled through setters. Each setter looks up
 * its view by id and silently skips if the view is not found. The layout is installed in onCreate,
 * which runs during the first show(), so PermissionUtils calls show() before any setter.
 */
package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalvavio.xtsb.R;

/**
 * @function:自定义弹窗
 */

public class CustomAlertDialog extends AlertDialog {

    public CustomAlertDialog(@NonNull Context context) {
        // Uses the MyDialog style in place of the default alert theme.
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_alert_dialog);
        // Only outside taps are blocked; the default cancelable flag is left unchanged, so the
        // back key can still close the dialog.
        setCanceledOnTouchOutside(false);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_pane);
        ViewGroup.LayoutParams lp = ll.getLayoutParams();
        // For example, if dp2px converts at density 3, a 1080px screen gives 1080 - 270 = an 810px
        // wide pane.
        lp.width = DisplayUtil.getScreenWidth() - DimensionUtil.dp2px(getContext(), 90);//布局宽度
        ll.setLayoutParams(lp);
    }

    /**
     * Only delegates to AlertDialog; kept as a hook and adds no behaviour.
     */
    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    public void setTitle(String title){
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        if (tv_title!=null)tv_title.setText(title);
    }

    public void setTopMsg(String topMsg){
        TextView tv_topMsg = (TextView) findViewById(R.id.tv_topMsg);
        if (tv_topMsg!=null)tv_topMsg.setText(topMsg);
    }

    public void setBottomMsg(String bottomMsg){
        TextView tv_bottomMsg = (TextView) findViewById(R.id.tv_bottomMsg);
        if (tv_bottomMsg!=null)tv_bottomMsg.setText(bottomMsg);
    }

    public void setMessage(String msg){
        TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
        if (tv_msg!=null)tv_msg.setText(msg);
    }


    public void setMsgColor(int color){
        TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
        if (tv_msg!=null)tv_msg.setTextColor(color);
    }


    /**
     * Replaces the OK button's text and click listener. Clicking does not close the dialog by
     * itself, so the listener must call dismiss().
     */
    public void setOKListener(String buttonTxt, View.OnClickListener listener){
        TextView bt_ok = (TextView) findViewById(R.id.bt_ok);
        if(bt_ok!=null){
            bt_ok.setText(buttonTxt);
            bt_ok.setOnClickListener(listener);
        }
    }


    /**
     * Same as the OK setter but for the cancel button; again, the listener is responsible for
     * dismissing.
     */
    public void setCancleListener(String buttonTxt, View.OnClickListener listener){
        TextView bt_cancle = (TextView) findViewById(R.id.bt_cancle);
        if(bt_cancle!=null){
            bt_cancle.setText(buttonTxt);
            bt_cancle.setOnClickListener(listener);
        }
    }


}
