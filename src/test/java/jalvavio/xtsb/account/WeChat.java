/*
 * Makes the WeChat SDK in the app act as if WeChat is present and answering. install() registers a
 * package under WeChat's name with the signature the SDK expects. answer() sends a response the
 * way WeChat would and returns the intent that started, which tests pass to the app's entry
 * activities.
 */
package jalvavio.xtsb.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;

/** Plays the WeChat app: installed with its certificate, answering the app as WeChat does. */
final class WeChat {
    /**
     * PAY_UI goes into the package meta-data, so the SDK addresses pay requests to that class.
     */
    static final String PACKAGE = "com.tencent.mm", PAY_UI = "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI";

    private WeChat() {
    }

    /** Installs com.tencent.mm signed with the certificate the SDK checks for. */
    static void install() throws Exception {
        // Reads the SDK's private expected signature by reflection, so the installed package
        // passes its check.
        java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo p = new PackageInfo();
        p.packageName = PACKAGE;
        p.signatures = new Signature[]{new Signature((String) f.get(null))};
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = PACKAGE;
        p.applicationInfo.metaData = new Bundle();
        p.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_UI);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** The intent WeChat starts to hand a result to the app's entry activity (an alias in the manifest). */
    static Intent answer(String entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.targetClassName = app.getPackageName() + ".wxapi." + entry;
        a.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        a.bundle = b;
        // Overriding the package name makes the send look as if it came from WeChat.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.send(weChat, a);
        // Takes the intent out of the started-activity queue, so AccountBase.startedIntent will
        // not see it.
        return shadowOf(app).getNextStartedActivity();
    }
}
