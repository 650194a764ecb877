/*
 * Loops the bundled welcome clip behind three image buttons and routes their taps. The WeChat
 * button sends an auth request through the application's shared API. The phone-login and register
 * buttons open a web page in CommonWebViewActivity. Each button acts only when NetUtil reports a
 * network type other than 0. onCreate shows a still frame of the clip, starts playback, registers
 * the push device and runs the version check once when the "isShow" preference is set; playback is
 * restarted on return to the screen and stopped in onStop.
 */
package jalvavio.xtsb.functions.custom.customLogin.login;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

import com.jalvavio.appmoudle.appnative.update.UpdateVersionFuncation;
import com.jalvavio.appmoudle.util.SharedPreference;
import com.jalvavio.appmoudle.view.SystemVideoView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.base.BaseActivity;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.device.RegistratPush;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

/**
 * Entry screen that loops a bundled welcome video behind the WeChat, phone-login and register
 * buttons. It registers itself with ActivityManager, so a WeChat login can close it.
 */
public class Activity_Login extends BaseActivity implements View.OnClickListener {

    private SystemVideoView mVideoView;

    // 录像文件的播放地址
    private String mPlayerPath;
    /**
     * Set to the live instance in onCreate and cleared in onDestroy, so the static field does not
     * keep a finished activity.
     */
    public static Activity_Login activity_login = null;
//        微信登录参数
    public IWXAPI api;
    /**
     * firstImmg holds a still frame taken from the clip; the other three are the buttons
     * dispatched in onClick.
     */
    private ImageView img_WX , img_phone , tv_register , firstImmg;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The activity goes into both the application's list and ActivityManager's login list, but
        // onDestroy removes it only from ActivityManager.
        MyApplication.getInstance().addActivity(this);
        ActivityManager.addLoginActivity(this);
        activity_login = this;
        mVideoView = (SystemVideoView)findViewById(R.id.videoView);
        //加载raw目录下的视频
        mPlayerPath = "android.resource://" + getPackageName() + "/" + R.raw.welcome;

        RegistratPush.registratPushDevice();
        img_WX = (ImageView)findViewById(R.id.img_WX);
        img_phone = (ImageView)findViewById(R.id.img_phone);
        tv_register = (ImageView)findViewById(R.id.tv_register);
        img_WX.setOnClickListener(this);
        img_phone.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        firstImmg = (ImageView)findViewById(R.id.first_immg);
        // initImg and playVideoView both parse mPlayerPath, so they must run after it is built
        // above.
        initImg();
        playVideoView();
        // The update check runs only when the stored value equals "isShow". The value is then
        // reset to "", so later launches skip the check until something stores "isShow" again.
        String isdown = SharedPreference.getData("isShow");
        if ("isShow".equals(isdown)){
            UpdateVersionFuncation.getVersion(this);
            SharedPreference.putData("isShow" , "");
        }

    }
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD_MR1)
    private void initImg() {
        firstImmg.setVisibility(View.VISIBLE);
        // getFrameAtTime with no argument returns a representative frame of the clip, which fills
        // the image view.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(this, Uri.parse(mPlayerPath));
        firstImmg.setImageBitmap(mmr.getFrameAtTime());
        try {
            // The catch compiles only because release is declared to throw IOException in the SDK
            // this builds against.
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *   播放视频
     */
    private void playVideoView() {
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(Uri.parse(mPlayerPath));
        mVideoView.start();

        //播放完成回调
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                mVideoView.start();
            }
        });
    }

    //从其他Activity界面回到当前Activity就会回调的方法
    @Override
    protected void onRestart() {
        // Returning from another screen runs onRestart and then onResume, so playVideoView is
        // called twice; each call sets the URI again and starts from the top.
        playVideoView();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        playVideoView();
        super.onResume();
    }

    @Override
    protected void onStop() {
        //回收资源
        mVideoView.stopPlayback();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_WX) {
            // A network type of 0 is treated as no connection, and the toast replaces the action.
            if (NetUtil.getNetworkType(this)==0){
                ToastUtil.toast("网络无连接");
            }else {
                loginWX();
            }
        } else if (id == R.id.img_phone) {
            if (NetUtil.getNetworkType(this)==0){
                ToastUtil.toast("网络无连接");
            }else {
                // The page address passes through SplitUrlUtil.split and is handed on under the
                // "url" extra.
                Intent intent1 = new Intent(this, CommonWebViewActivity.class);
                String string = "https://portal.example/pixiu/static/app/login.html";
                intent1.putExtra("url", SplitUrlUtil.split(string));
                startActivity(intent1);
            }
        } else if (id == R.id.tv_register) {
            if (NetUtil.getNetworkType(this)==0){
                ToastUtil.toast("网络无连接");
            }else {
                Intent intent2 = new Intent(this, CommonWebViewActivity.class);
                String string = "https://portal.example/pixiu/static/app/register.html";
                intent2.putExtra("url", SplitUrlUtil.split(string));
                startActivity(intent2);
            }
        }
    }

    private void loginWX() {
        // The application's registered API sends the request; WXEntryActivity handles the reply with
        // the same one. If WeChat is not installed, the method returns early with a toast.
        api = MyApplication.api;
        //判断用户是否已安装微信客户端
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this,"您未安装微信客户端",Toast.LENGTH_SHORT).show();
            return;
        }
        //微信授权登录
        final SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info authorization. The state is a fixed string that is sent
        // with the request and comes back in the response.
        req.scope = "snsapi_userinfo";
        req.state = "jingmao_wx_login"; //自己定义的授权状态码
        api.sendReq(req);

    }
    //获取回退键效果
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, after MyApplication.finishActivity and this
        // activity's finish, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.getInstance().finishActivity();
            finish();
            return true;
        }
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.removeLoginActivity(this);
        // The field is cleared only if it still points here, so a newer instance that set it in
        // its own onCreate keeps its reference.
        if (activity_login == this) activity_login = null;
        super.onDestroy();
    }
}
