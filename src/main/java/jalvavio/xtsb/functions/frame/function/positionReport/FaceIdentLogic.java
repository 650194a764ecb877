package jalvavio.xtsb.functions.frame.function.positionReport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.frame.util.PermissionUtils;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

public class FaceIdentLogic {


    /**
     * 进入人脸识别
     * @param activity
     */
    public static void openFaceIdent(final Activity activity){
        // 上报位置需要拍照和地址访问权限
        PermissionUtils.getPermission(activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionUtils.PermissionCallBack() {
                    // Either screen opens only if camera, coarse location and storage permissions
                    // are all granted.
                    public void complete(Map<String, Boolean> resultMap, List<String> neverAgreeList) {
                        if (PermissionUtils.isAllPass(resultMap)) {
                            // 验证用户是否已经登陆 START
                            String isLoginString = SimpleStore.getData("token");
                            // Empty means the user never logged in. "0" is what logout stores, so
                            // both send the user to the login screen.
                            if (TextUtils.isEmpty(isLoginString) || isLoginString.equals("0")) {
                                Intent intent = new Intent(activity, Activity_Login.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else {
                                Intent intent = new Intent(activity, Activity_FaceIdent.class);
                                intent.putExtra("Camera", 1);
                                activity.startActivity(intent);

                            }
                            // 验证用户是否已经登陆 END
                        } else {
                            // Permissions in neverAgreeList get a dialog asking whether to open
                            // permission settings, listed one per line. For example, two give
                            // "\nA\nB\n". Otherwise only a toast asks the user to grant them.
                            if (neverAgreeList.size() > 0) {
                                String message = "\n";
                                for (int i = 0; i < neverAgreeList.size(); i++) {
                                    message += PermissionUtils.getPermissionlName(neverAgreeList.get(i)) + "\n";
                                }
                                PermissionUtils.showPermissionDialog(activity
                                        , "重要提示"
                                        , "有未获取权限，APP将无法正常使用："
                                        , message
                                        , "是否进入权限管理页面进行设置?");
                            } else {
                                ToastUtil.toast("上报位置需要有相应权限，请授权哦");
                            }
                        }
                    }
                });


    }
}
