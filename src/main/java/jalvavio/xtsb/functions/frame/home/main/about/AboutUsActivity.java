/*
 * Shows the about screen: the app version, a changelog that folds open and shut, and a hidden tap
 * sequence. onCreate sizes the status-bar spacer and then calls init, which finds the views and
 * loads the changelog text from SimpleStore. onClick handles three rows: back, the arrow toggle
 * and the version row. The isOpenVersionInfo flag decides whether showVersion grows the info text
 * to fit its content or hideVersion shrinks it to 1 px. Five quick taps on the version row open a
 * password popup, and a matching entry starts HostSwitchActivity.
 */
package jalvavio.xtsb.functions.frame.home.main.about;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.toolsfinal.ManifestUtils;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.adaptive.Adaptive;
import jalvavio.xtsb.functions.frame.adaptive.VirtualKBAdaptive;
import jalvavio.xtsb.functions.frame.util.DimensionUtil;
import jalvavio.xtsb.functions.frame.util.ImageViewPlus;
import jalvavio.xtsb.functions.frame.util.ModelDialog;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.swipeBack.SwipeBackBaseActivity;

/**
 * 关于我们
 */
public class AboutUsActivity extends SwipeBackBaseActivity implements View.OnClickListener{


    /**
     * 设置状态栏占位
     */
    private View v_statusBar;
    /**
     * 版本信息文本
     */
    private TextView tv_version;
    /**
     * 返回键
     */
    private LinearLayout lin_back;
    /**
     * 箭头
     */
    private ImageView iv_arrwos;
    /**
     * 版本更新info文本
     */
    private TextView tv_info;
    private RelativeLayout rl_version;
    /**
     * logo
     */
    private ImageViewPlus ivp_logo;

    /**
     * 是否打开了更新日志
     */
    boolean isOpenVersionInfo = false;
    /**
     * 版本更新info文本对应的内容
     */
    String info;


    // =============彩蛋=================
    long currentTime = 0;// 记录上一次点击的时间
    /**
     * Counts taps whose gap from the previous tap is under 2000 ms; it goes back to 1 after a
     * longer pause and to 0 once the fifth tap opens the popup.
     */
    int time = 0;// 连续点击的次数
    /**
     * Padding in pixels, recomputed from 15 dp each time the changelog opens.
     */
    int padding = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // The spacer takes the exact status-bar height, so the content laid out below it starts
        // under the status bar.
        v_statusBar = findViewById(R.id.v_statusBar);// 拿到占位控件
        ViewGroup.LayoutParams layoutParams = v_statusBar.getLayoutParams();// 拿到占位控件的LayoutParams
        layoutParams.height = Adaptive.getStatusBarHeight(this);// 拿到状态栏高度
        v_statusBar.setLayoutParams(layoutParams);// 设置占位高度

        // Must run after setContentView, because init looks up views in the inflated layout.
        init();// 初始化

        Adaptive.darkStatusBar(this);//设置亮度

        VirtualKBAdaptive.assistActivity(this, findViewById(android.R.id.content)); // 设置虚拟键盘对于页面的自适应
    }

    /**
     * 初始化
     */
    private void init() {
        tv_version = (TextView) findViewById(R.id.tv_version);
        lin_back = (LinearLayout) findViewById(R.id.lin_back);
        iv_arrwos = (ImageView) findViewById(R.id.iv_arrwos);
        tv_info = (TextView) findViewById(R.id.tv_info);
        ivp_logo = (ImageViewPlus) findViewById(R.id.ivp_logo);
        ivp_logo.setType(ImageViewPlus.TYPE_ROUNDED);
        // With TYPE_ROUNDED set just above, the logo is drawn with rounded corners of radius 30,
        // in whatever unit ImageViewPlus uses.
        ivp_logo.setBorderRadius(30);
        tv_version.setText(ManifestUtils.getVersionName(MyApplication.getContext())); // 获取版本号
        // The version text colour is a resource looked up in Config.VERSION_COLOR with
        // Config.BASE_HOST as the key, so the colour follows the configured host.
        tv_version.setTextColor(getResources().getColor(Config.VERSION_COLOR.get(Config.BASE_HOST)));
        info = SimpleStore.getData("versionInfo"); // 获取更新日志
        // The stored log marks line breaks with the two characters "/n". They are turned into real
        // newlines once here, so showVersion can set the text as it is.
        info = info.replace("/n", "\n");
        lin_back.setOnClickListener(this);
        // The arrow row opens and closes the changelog.
        findViewById(R.id.rl_arrwos).setOnClickListener(this);
        // =======彩蛋=======
        findViewById(R.id.rl_version).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_back:// 返回键
                finish();
                break;
            case R.id.rl_arrwos:// 点击了箭头
                // The flag is flipped first, so its new value tells which state to show.
                isOpenVersionInfo = !isOpenVersionInfo;
                if (isOpenVersionInfo) {// 打开了
                    iv_arrwos.setImageResource(R.drawable.icon_close);
                    showVersion(); // 显示更新日志
                } else {
                    iv_arrwos.setImageResource(R.drawable.icon_open);
                    hideVersion();
                }
                break;
            case R.id.rl_version: //====彩蛋======
                Log.e("哈哈", "d");
                // The gap is measured from the previous counted tap, not from the first one.
                // Example: taps at 0, 500, 900, 1300 and 1700 ms. The first tap meets the old
                // currentTime of 0, so the gap is huge and time becomes 1. The next four taps
                // raise it to 2, 3, 4 and 5, which opens the popup.
                if (System.currentTimeMillis() - currentTime >= 2000) {
                    time = 1;
                } else {
                    time++;
                    if (time == 5) {
                        time = 0;
                        // Both counters are reset, and the return below skips the timestamp
                        // update, so the next tap sees a large gap and starts again at 1.
                        currentTime = 0;
                        //打开密码页面，弹窗
                        ModelDialog.showPasswordPopupWindow(AboutUsActivity.this, getWindow().getDecorView(), new ModelDialog.DialogCallBack() {
                            @Override
                            public void onSure(String info) {
                                // The entry is compared with a fixed string; only an exact match
                                // opens the host switch screen. The dialog is dismissed in either
                                // case.
                                if ("pf2018".equals(info)) {
                                    Log.e("密码对了","对了！");
                                    startActivity(new Intent(AboutUsActivity.this, HostSwitchActivity.class));
                                }
                                ModelDialog.dismiss();
                            }

                            @Override
                            public void onCancle() {
                                ModelDialog.dismiss();
                            }
                        });
                        return;
                    }
                }
                // Every tap that does not open the popup records its time, and the next gap is
                // measured from it.
                currentTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    /**
     * 显示更新日志
     */
    private void showVersion() {
        tv_info.setText(info);
        tv_info.setBackground(getResources().getDrawable(R.color.version_bg_color));
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tv_info.getLayoutParams();
        // WRAP_CONTENT lets the view grow to fit the whole log.
        llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        padding = DimensionUtil.dp2px(this, 15);
        // Adds 15 px of extra space between lines, with a multiplier of 1 on the normal line
        // height.
        tv_info.setLineSpacing(15, 1f);
        tv_info.setPadding(padding, padding, padding, padding);
        tv_info.setLayoutParams(llp);
    }

    /**
     * 隐藏更新日志
     */
    private void hideVersion() {
        tv_info.setText("");
        tv_info.setBackground(getResources().getDrawable(R.color.version_color));
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tv_info.getLayoutParams();
        // A height of 1 px leaves a thin line in the version_color background where the log was.
        llp.height = 1;
        tv_info.setLayoutParams(llp);
    }
}
