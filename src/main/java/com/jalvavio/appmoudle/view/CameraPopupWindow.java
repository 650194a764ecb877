/*
 * Full-width popup with two buttons, open_camera and pick_image, that share the one listener the
 * caller passes in, so that listener has to tell them apart by the clicked view's id. Focusable
 * and outside-touchable settings let a tap outside the popup close it.
 */
package com.jalvavio.appmoudle.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jalvavio.xtsb.R;

/**
 * 头像选择弹窗：拍照(open_camera)、从相册选择(pick_image)，点击交给调用者的监听
 */
public class CameraPopupWindow extends PopupWindow {

    public CameraPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.camera_popup_window, null);
        view.findViewById(R.id.open_camera).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.pick_image).setOnClickListener(itemsOnClick);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //点击弹窗外部关闭
        setFocusable(true);
        setOutsideTouchable(true);
        // Outside-touch dismissal needs a non-null background on older Android versions; a
        // transparent one leaves the inflated layout's look unchanged.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
