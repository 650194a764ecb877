/*
 * Shows a splash screen of two images chosen by Presenter_Load, then finishes itself with a fade.
 * onCreate binds both image views, builds the presenter, passes it the top view through
 * setViewConfigure and calls subscribe; the presenter later calls back picassoLoadImg with the two
 * files. If either file is not an existing regular file, the close is posted with no delay.
 * Otherwise Picasso loads both images and the close is posted after SHOW_TIME milliseconds.
 * onDestroy unsubscribes the presenter.
 */
package com.jalvavio.appmoudle.appnative.splash;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;

import jalvavio.xtsb.R;

/**
 * 节日闪屏：显示Presenter_Load选出的上下两张图片，停留后关闭，露出下面的主页
 */
public class Activity_Loading extends AppCompatActivity implements Contract_Load.View {

    private static final String TAG = "Activity_Loading";
    //图片显示时长
    private static final int SHOW_TIME = 3000;
    private AppCompatImageView imgTop;
    private AppCompatImageView imgBottom;
    private Contract_Load.Presenter mLoadPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        imgTop = (AppCompatImageView) findViewById(R.id.iv_top);
        imgBottom = (AppCompatImageView) findViewById(R.id.iv_bottom);
        mLoadPresenter = new Presenter_Load(this);
        mLoadPresenter.setViewConfigure(imgTop);
        mLoadPresenter.subscribe();
    }

    @Override
    public void picassoLoadImg(File imageFile, File defaultImage) {
        Log.i(TAG, "picassoLoadImg: " + imageFile + " , " + defaultImage);
        //没有可显示的图片时直接关闭
        if (!imageFile.isFile() || !defaultImage.isFile()) {
            close(0);
            return;
        }
        // Picasso loads asynchronously, so the SHOW_TIME delay starts counting here, not from the
        // moment the images appear.
        Picasso.with(this).load(imageFile).into(imgTop);
        Picasso.with(this).load(defaultImage).into(imgBottom);
        close(SHOW_TIME);
    }

    private void close(int delay) {
        // The new Handler is bound to the looper of the thread that calls close, and finish runs
        // on that thread after delay milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Calling overridePendingTransition right after finish replaces the default exit
                // animation with a fade.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, delay);
    }

    @Override
    protected void onDestroy() {
        mLoadPresenter.unsubscribe();
        super.onDestroy();
    }
}
