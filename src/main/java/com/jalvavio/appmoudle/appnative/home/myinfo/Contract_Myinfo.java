/*
 * Declares an empty View and a Presenter that adds nothing to BasePresenter.
 */
package com.jalvavio.appmoudle.appnative.home.myinfo;

import jalvavio.xtsb.functions.frame.util.swipeBack.BasePresenter;

public interface Contract_Myinfo {
    interface View{

    }
    interface Presenter extends BasePresenter{

    }
}
