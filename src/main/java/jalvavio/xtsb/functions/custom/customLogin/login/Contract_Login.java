/*
 * Pairs the login screen's toast, progress and finish callbacks with a presenter that takes a
 * phone number and password.
 */
package jalvavio.xtsb.functions.custom.customLogin.login;

import jalvavio.xtsb.functions.frame.util.swipeBack.BasePresenter;

public interface Contract_Login {

    interface View {
        //设置finish();
        void setActivityFinish();

        void showToast(String s);

        void showProgress(boolean isShow);
    }

    interface Presenter extends BasePresenter {
        //java接口中不需要在加上public修饰符了啊,都是确定的了,先public
        void loginInfo(String phoneNumber, String passWord);
    }
}
