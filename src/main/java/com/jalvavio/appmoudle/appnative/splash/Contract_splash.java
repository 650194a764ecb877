package com.jalvavio.appmoudle.appnative.splash;

import com.jalvavio.appmoudle.appnative.base.BasePresenter;

public interface Contract_splash {

    interface Persenter extends BasePresenter {

    }

    interface View {

        void isApp(boolean flag);
    }

}
