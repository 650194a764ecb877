/*
 * Implements Contract_Myinfo.Presenter with no state: the constructor does not keep the view it
 * receives, and subscribe and unsubscribe have empty bodies.
 */
package com.jalvavio.appmoudle.appnative.home.myinfo;

/**
 * 个人中心的presenter；Contract_Myinfo.View没有要回调的方法，个人信息的请求由Fragment_MyInfo自己完成，这里没有订阅
 */
public class Presenter_Myinfo implements Contract_Myinfo.Presenter {

    public Presenter_Myinfo(Contract_Myinfo.View view) {
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }
}
