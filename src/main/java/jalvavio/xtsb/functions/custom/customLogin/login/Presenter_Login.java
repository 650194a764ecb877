/*
 * Validates the phone number and password in a fixed order and stops at the first failure with a
 * toast. When every check passes, it shows progress and chains two requests. First the login call
 * runs; on status 0 its username and token go to a second registration call. Only when that second
 * call returns status 0 are the token and username stored and the screen finished. Every
 * subscription goes into one CompositeSubscription, which unsubscribe clears.
 */
package jalvavio.xtsb.functions.custom.customLogin.login;

import android.support.annotation.NonNull;
import android.util.Log;

import com.jalvavio.appmoudle.util.SharedPreference;
import com.jalvavio.appmoudle.util.UtilMedthod;

import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.bean.BDLocationBean;
import jalvavio.xtsb.functions.frame.bean.LoginBean;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import jalvavio.xtsb.functions.frame.util.NetUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 登录的Presenter类的实现
 */

public class Presenter_Login implements Contract_Login.Presenter {

    /**
     * clear() unsubscribes every request added so far, and the composite still accepts new ones
     * afterwards, so the presenter can be reused.
     */
    @NonNull
    private CompositeSubscription mSubscriptions;
    private Contract_Login.View mLoginView;

    private static final String TAG = "LoginPresenter";

    public Presenter_Login(Contract_Login.View loginView) {
        mLoginView = loginView;
        mSubscriptions = new CompositeSubscription();

    }

    @Override
    public void subscribe() {
        // presenter启动的时候调用.
    }

    @Override
    public void unsubscribe() {
        //presenter销毁的时候调用
        mSubscriptions.clear();
    }

    @Override
    public void loginInfo(String phoneNumber, String passWord) {
        // Checks run in order: empty number, number format, empty password, length, network. For
        // example, password "abc12" has length 5, fails the less-than-6 check and gets the "too
        // short" toast.
        if ("".equals(phoneNumber)) {
            Log.e("tag", "mobile=" + phoneNumber);
            mLoginView.showToast("手机号码不能为空");
        } else {

            if (!UtilMedthod.isMobileNO(phoneNumber)) {
                mLoginView.showToast("请输入正确的手机号码");
            } else {
                if ("".equals(passWord)) {
                    mLoginView.showToast("密码不能为空");
                } else {
                    if (passWord.length() < 6) {
                        mLoginView.showToast("密码过短");
                    } else {
                        //登录网络请求
                        if (NetUtil.getNetworkType(MyApplication.getContext()) == 0) {
                            mLoginView.showToast("网络无连接");
                        } else {
                            // The bar shown here is hidden on every error path and on the
                            // registration outcome, but not when login succeeds, because
                            // registration follows.
                            mLoginView.showProgress(true);
                            getLogin(phoneNumber, passWord);
                        }
                    }
                }
            }
        }

    }

    /**
     * @param et_phonenumber 采用rxjava 请求登录功能
     * @param et_password
     */
    private void getLogin(String et_phonenumber, String et_password) {
        //请求登录得到了用户名和对应的token
        Observable<LoginBean> observable = NetWork.helloService("http://defensor.vendor.example/").getLogin(et_phonenumber, et_password);
        // The request runs on the io scheduler and the results are delivered on the main thread,
        // so the view callbacks touch widgets on the UI thread.
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginBean>() {
                               @Override
                               public void onCompleted() {
                                   Log.i(TAG, "onCompleted: ");
                               }

                               @Override
                               public void onError(Throwable e) {
                                   Log.i(TAG, "onError: " + e.toString());
                                   mLoginView.showToast("登录失败,请重新登录");
                                   mLoginView.showProgress(false);
                               }

                               @Override
                               public void onNext(LoginBean loginBean) {
                                   // Status 0 means the login succeeded. The progress bar stays up
                                   // while the registration request continues.
                                   if (loginBean.getStatus() == 0) {//登录成功了
                                       Log.e("登錄成功", "準備註冊鹷眼" + loginBean.getData().getUsername());
                                       registratBDLocationServices(loginBean.getData().getUsername(), loginBean.getData().getToken());
                                       Log.i(TAG, "getVersionInfo: ");
                                   } else {
                                       // Any other status shows the server's errmsg and ends the
                                       // attempt.
                                       mLoginView.showToast(loginBean.getErrmsg());
                                       mLoginView.showProgress(false);
                                   }
                               }

                           }
                );
        mSubscriptions.add(subscription);
    }

    /**
     * 將username和token進行鹷眼註冊
     */
    private void registratBDLocationServices(final String username, final String token) {
        Log.e("鹰眼", username + "  PIXIU  JalvaVio");
        // Two fixed strings are sent along with the username and token from the login response.
        Observable<BDLocationBean> observable = NetWork.helloService("http://defensor.vendor.example/")
                .registratBDLocationServices(username, token,
                        "PIXIU", "JalvaVio");
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BDLocationBean>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "registratBardianJPush onCompleted: ");

                    }

                    @Override
                    public void onError(Throwable e) {
                        // As on a getLogin error, the bar hides and the user is told to log in
                        // again.
                        Log.i(TAG, "registratBardianJPush onError: " + e.toString());
                        mLoginView.showToast("登录失败,请重新登录");
                        mLoginView.showProgress(false);
                    }

                    @Override
                    public void onNext(BDLocationBean returnModel) {
                        // "isUpload" is written before the status check, so it is stored even when
                        // registration returns a non-zero status.
                        SharedPreference.putData("isUpload", "true");
                        if (returnModel.getStatus() == 0) {
                            Log.i(TAG, "registratBardianJPush onNext: " + returnModel.getStatus());
                            // The token and username are persisted only on status 0, and then the
                            // login screen is closed.
                            SharedPreference.putData("token", token);

                            SharedPreference.putData("username", username);
                            SharedPreference.putData("isUpload", "true");
                            mLoginView.showProgress(false);
                            mLoginView.setActivityFinish();

                        } else {
                            // On a non-zero status the bar is only hidden; no toast is shown and
                            // the screen stays open.
                            mLoginView.showProgress(false);
                        }

                    }
                });
        // Adding this subscription lets unsubscribe cancel the registration call too, not only the
        // login call.
        mSubscriptions.add(subscription);
    }

}
