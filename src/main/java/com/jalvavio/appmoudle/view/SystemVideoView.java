/*
 * VideoView whose measurement ignores the video's own dimensions and takes whatever size its
 * parent allows.
 */
package com.jalvavio.appmoudle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满父布局的 VideoView：不按视频宽高比缩放，直接占满给定的大小（欢迎页背景视频用）。
 */
public class SystemVideoView extends VideoView {

    public SystemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize(0, spec) returns the spec size for EXACTLY and AT_MOST, and 0 only for
        // UNSPECIFIED, so the video's size never affects the result.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
