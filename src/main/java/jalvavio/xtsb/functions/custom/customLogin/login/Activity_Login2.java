/*
 * Phone-and-password login screen that acts as the View for Presenter_Login. On a button tap it
 * reads the trimmed inputs and passes them to the presenter, which validates them and reports back
 * through showToast, showProgress and setActivityFinish. The register link opens the registration
 * page in CommonWebViewActivity. The presenter is subscribed in onCreate, and unsubscribed in
 * onDestroy so its pending requests are cleared.
 */
package jalvavio.xtsb.functions.custom.customLogin.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;

/**
 * 登录页面的实现
 */

public class Activity_Login2 extends AppCompatActivity implements View.OnClickListener, Contract_Login.View {

    EditText login_et_phonenumber; //显示输入手机号的编辑框
    EditText login_et_password; // 显示输入密码的编辑框
    Button login_button; //登录按钮
    TextView login_register; //注册
    TextView toolBarTitle;
    ProgressBar progressBar;

    /**
     * The presenter is built during field initialisation with this view, before any widget exists.
     * That is harmless because it touches the view only from loginInfo, which needs a click after
     * initview has run.
     */
    private Contract_Login.Presenter mLoginPresenter = new Presenter_Login(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // initview must come before initData, because initData attaches listeners to the widgets
        // found here.
        initview();  //初始化控件
        mLoginPresenter.subscribe();
        initData();
    }

    private void initview() {
        login_et_phonenumber = (EditText) findViewById(R.id.login_et_phonenumber);
        login_et_password = (EditText) findViewById(R.id.login_et_password);
        login_button = (Button) findViewById(R.id.login_button);
        login_register = (TextView) findViewById(R.id.login_register);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void initData() {
        login_button.setOnClickListener(this);
        login_register.setOnClickListener(this);

        setTransparent();

    }

    /**
     * On API 21 and above, content is laid out under a transparent status bar whose background the
     * window draws itself. Older versions keep the default bar.
     */
    private void setTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            // Both inputs are trimmed, so a field of only spaces arrives as "" and fails the
            // presenter's empty checks.
            String et_phonenumber = login_et_phonenumber.getText().toString().trim();
            String et_password = login_et_password.getText().toString().trim();
            mLoginPresenter.loginInfo(et_phonenumber, et_password);
            Log.e("login", "login");
        } else if (id == R.id.login_register) {
            Intent intent = new Intent(this, CommonWebViewActivity.class);
            String string = "https://portal.example/pixiu/static/app/register.html";
            intent.putExtra("url", SplitUrlUtil.split(string));
            startActivity(intent);
        }
    }

    @Override
    public void setActivityFinish() {
        finish();
    }

    @Override
    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showProgress(boolean isShow) {
        // GONE rather than INVISIBLE, so the hidden bar also gives up its layout space.
        progressBar.setVisibility(isShow? View.VISIBLE: View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the presenter's subscriptions here stops network callbacks from reaching this
        // finished screen.
        mLoginPresenter.unsubscribe();
    }
}
