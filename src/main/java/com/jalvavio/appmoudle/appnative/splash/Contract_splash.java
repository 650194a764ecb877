/*
 * Pairs a presenter that has no methods of its own with a view that receives one boolean through
 * isApp.
 */
package com.jalvavio.appmoudle.appnative.splash;

import jalvavio.xtsb.functions.frame.util.swipeBack.BasePresenter;

public interface Contract_splash {

    interface Persenter extends BasePresenter {

    }

    interface View {

        void isApp(boolean flag);
    }

}
