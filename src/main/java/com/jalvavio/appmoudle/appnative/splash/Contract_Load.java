/*
 * Defines the loading screen contracts: the presenter takes the image view to configure, and the
 * view shows an image file along with a default image file.
 */
package com.jalvavio.appmoudle.appnative.splash;

import android.support.v7.widget.AppCompatImageView;

import jalvavio.xtsb.functions.frame.util.swipeBack.BasePresenter;

import java.io.File;

public interface Contract_Load {

    interface Presenter extends BasePresenter {
        void setViewConfigure(AppCompatImageView imgSplash);
    }

    interface View {
        void picassoLoadImg(File imageFile,File defaultImage);
    }
}
