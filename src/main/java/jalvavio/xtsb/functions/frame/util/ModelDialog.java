/*
 * Shows full-screen popup windows centred over a parent view: a password entry, a
 * title-and-message confirm, or a bare overlay. Button presses are reported through
 * DialogCallBack. All three methods share one static popupWindow. Whichever show method runs first
 * builds and caches it, and any later show call just redisplays that cached window, keeping its
 * original layout, callback and texts. dismiss() hides the window and clears the cache so the next
 * show call builds a new one. The callbacks do not dismiss anything themselves.
 */
package jalvavio.xtsb.functions.frame.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import jalvavio.xtsb.R;

public class ModelDialog {
    /**
     * Shared by every show method and exposed through getView(). It is null whenever no window is
     * cached.
     */
    public static PopupWindow popupWindow;

    public interface  DialogCallBack{
         /**
          * The password popup passes the trimmed text; the confirm popup passes null.
          */
         void onSure(String password);
        void onCancle();
    }

    public static void showPasswordPopupWindow(Context context, View parent, final DialogCallBack cb){
        // Reuse ignores the context, callback and texts given to this call; only parent is used.
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View contentview = inflater.inflate(R.layout.item_model_password_dialog,
                    null);
            contentview.setFocusable(true); // 这个很重要
            contentview.setFocusableInTouchMode(true);

            popupWindow = new PopupWindow(contentview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A focusable window lets the password EditText take focus and receive keyboard input.
            popupWindow.setFocusable(true);
            // Outside taps do not dismiss the window; because it is MATCH_PARENT in both
            // directions, it covers the parent anyway.
            popupWindow.setOutsideTouchable(false);


            // Looked up once when the window is built. Because the window is cached, typed text
            // stays between shows until dismiss() clears it.
            final EditText et_password = (EditText) popupWindow.getContentView().findViewById(R.id.tv_password);
            contentview.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are removed, so " 1234 " arrives as "1234".
                    cb.onSure(et_password.getText().toString().trim());
                }
            });

            contentview.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb.onCancle();
                }
            });

            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    public static void showPopupWindow(Context context, View parent,String title,String mesg,final DialogCallBack cb) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentview = inflater.inflate(R.layout.item_model_dialog,
                    null);
            contentview.setFocusable(true); // 这个很重要
            contentview.setFocusableInTouchMode(true);

            popupWindow = new PopupWindow(contentview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);


            contentview.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   cb.onSure(null);
                }
            });

            contentview.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb.onCancle();
                }
            });

            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

            // Title and message are set only when the window is newly built. When a cached window
            // is redisplayed, it keeps its earlier texts.
            TextView tv_title = (TextView) popupWindow.getContentView().findViewById(R.id.tv_title);
            TextView tv_msg = (TextView) popupWindow.getContentView().findViewById(R.id.tv_msg);
            tv_title.setText(title);
            tv_msg.setText(mesg);
        }
    }

    /**
     * Returns the cached window, or null after dismiss() or before any show call.
     */
    public static PopupWindow getView(){
        return popupWindow;
    }

    /**
     * This overlay has no buttons, so only dismiss() removes it.
     */
    public static void showPureWindow(Context context, View parent){
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View contentview = inflater.inflate(R.layout.item_model_pure_dialog,
                    null);
            contentview.setFocusable(true); // 这个很重要
            contentview.setFocusableInTouchMode(true);

            popupWindow = new PopupWindow(contentview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);

            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    public static void dismiss(){
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Clearing the reference makes the next show call build a new window from its own
            // layout.
            popupWindow=null;
        }
    }
}
