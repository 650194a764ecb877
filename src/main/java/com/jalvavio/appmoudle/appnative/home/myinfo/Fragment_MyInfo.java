/*
 * Drives the "my info" page: it shows either a logged-out or a logged-in layout depending on the
 * stored "token", loads the profile from the server, and opens menu pages in a web view. getMyInfo
 * runs on resume, on fragment animation and after an avatar upload. Its callback stores the user
 * fields and, on the UI thread, redraws the avatar and reruns setVisibility. The avatar flow is a
 * chain of calls: setMyHead asks for permissions and shows a popup, the camera or gallery result
 * goes to a crop, the cropped file is uploaded by mOkhttpPOSTImage, then setKey binds the returned
 * key to the user and triggers getMyInfo again. The token and fileName fields are shared along
 * these chains. The token field must be filled by setVisibility before any request that sends it.
 */
package com.jalvavio.appmoudle.appnative.home.myinfo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.function.positionReport.Activity_FaceIdent;
import com.jalvavio.appmoudle.appnative.home.myinfo.Contract_Myinfo;
import com.jalvavio.appmoudle.appnative.home.myinfo.Presenter_Myinfo;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.bean.IMGBean;
import jalvavio.xtsb.functions.frame.bean.UserInfoBean;
import com.jalvavio.appmoudle.util.AndroidVersionUri;
import jalvavio.xtsb.functions.frame.util.GetDeviceNum;
import com.jalvavio.appmoudle.util.ImageFactory;
import com.jalvavio.appmoudle.util.IsJsonStringUtil;
import jalvavio.xtsb.functions.frame.util.NetUtil;
import jalvavio.xtsb.functions.frame.util.OSHelper;
import com.jalvavio.appmoudle.util.SharedPreference;
import com.jalvavio.appmoudle.util.SplitUrlUtil;
import com.jalvavio.appmoudle.util.ToastUtil;
import com.jalvavio.appmoudle.view.CameraPopupWindow;
import jalvavio.xtsb.functions.frame.home.fragment.CircleTransform;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.custom.config.Config;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_MyInfo extends Fragment implements Contract_Myinfo.View, View.OnClickListener {
    /**
     * Request code passed to requestPermissions in ManifestPermission and checked in
     * onRequestPermissionsResult; onActivityResult also treats a canceled result carrying this
     * code as a cue to continue the location flow.
     */
    public static int PERMISSION_REQ = 6;
    private String TAG = "MyInfoFragment";
    /**
     * Request codes for the gallery, camera and crop activities. IMAGE and Photo are also passed
     * to the crop methods as the source type, which decides whether URI grant flags are added.
     */
    private static final int IMAGE = 1;
    private static final int Photo = 2;
    private static final int CropPhoto = 3;
    /**
     * View references bound in init; initView and setVisibility rely on them being set first.
     */
    ImageView imgHead;
    TextView userName;
    LinearLayout linLogin;
    ImageView btnLogin;
    LinearLayout linUnlogin;
    LinearLayout LinBaoxiao;
    LinearLayout linNew;
    ImageView imgRuning;
    LinearLayout linUnderway;
    ImageView imgPay;
    LinearLayout linNopayment;
    ImageView imgFinish;
    LinearLayout linComplete;
    TextView tvAccount;
    LinearLayout linShenpibaoxiao;
    LinearLayout linMyMap;
    LinearLayout layoutContent;
    TextView tvCheck;
    LinearLayout linUploadLocation;
    LinearLayout linPassword;
    LinearLayout linLoginOut;
    RelativeLayout giv;
    TextView tvNew;
    TextView tvWatiting;
    TextView tvFinish;
    TextView tvProcessing;
    LinearLayout linLookHistory;

    //内存卡路径
    private String fileName;
    //头像路径
    private String userimg;
    /**
     * Real name from the last successful getMyInfo response, shown by showMyhead.
     */
    private String username;
    /**
     * Copy of the stored "token", refreshed only in setVisibility. The value "0" means logged out,
     * and startNewAcitivity and uploadLocation branch on it. setKey and unloading send it to the
     * server.
     */
    private String token;
    private String value;
    private CameraPopupWindow mCameraPopupWindow;
    /**
     * Timestamped file name made each time a popup option is clicked; it becomes the last part of
     * fileName.
     */
    private String picture_name;
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private Contract_Myinfo.Presenter myInfoPresenter=new Presenter_Myinfo(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so nothing is attached here and the fragment manager adds
        // the returned view. init must run before initView because initView registers listeners on
        // the fields that init binds.
        View view = inflater.inflate(R.layout.fragment_myinfo, null);
        init(view);
        initView();
        return view;
    }

    /**
     * Binds every view field by id and sets the fixed labels of the approval and status rows in
     * code, not from the layout.
     */
    private void init(View view) {
        imgHead = (ImageView) view.findViewById(R.id.img_head);
        userName = (TextView) view.findViewById(R.id.user_name);
        linLogin = (LinearLayout) view.findViewById(R.id.lin_login);
        btnLogin = (ImageView) view.findViewById(R.id.btn_login);
        linUnlogin = (LinearLayout) view.findViewById(R.id.lin_unlogin);
        tvAccount = (TextView) view.findViewById(R.id.tv_account);
        LinBaoxiao = (LinearLayout) view.findViewById(R.id.Lin_baoxiao);
        linNew = (LinearLayout) view.findViewById(R.id.lin_new);
        imgRuning = (ImageView) view.findViewById(R.id.img_runing);
        linUnderway = (LinearLayout) view.findViewById(R.id.lin_underway);
        imgPay = (ImageView) view.findViewById(R.id.img_pay);
        linNopayment = (LinearLayout) view.findViewById(R.id.lin_nopayment);
        imgFinish = (ImageView) view.findViewById(R.id.img_finish);
        linComplete = (LinearLayout) view.findViewById(R.id.lin_complete);
        tvCheck = (TextView) view.findViewById(R.id.tv_check);
        linShenpibaoxiao = (LinearLayout) view.findViewById(R.id.lin_shenpibaoxiao);
        linMyMap = (LinearLayout) view.findViewById(R.id.lin_my_map);
        linUploadLocation = (LinearLayout) view.findViewById(R.id.lin_uploadLocation);
        linLookHistory = (LinearLayout) view.findViewById(R.id.lin_look_history);
        layoutContent = (LinearLayout) view.findViewById(R.id.layout_content);
        linPassword = (LinearLayout) view.findViewById(R.id.lin_password);
        linLoginOut = (LinearLayout) view.findViewById(R.id.lin_login_out);
        giv = (RelativeLayout) view.findViewById(R.id.giv);
        tvNew = (TextView) view.findViewById(R.id.tv_new);
        tvWatiting = (TextView) view.findViewById(R.id.tv_watiting);
        tvFinish = (TextView) view.findViewById(R.id.tv_finish);
        tvProcessing = (TextView) view.findViewById(R.id.tv_processing);
        tvAccount.setText("我的审批");
        tvNew.setText("新建");
        tvWatiting.setText("待付款");
        tvFinish.setText("已完成");
        tvProcessing.setText("进行中");
        tvCheck.setText("审批报销");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When MyApplication has no map title yet, it is asked to fetch the page-style data before
        // anything else on this page runs.
        if (MyApplication.getMap_title() == null) {
            MyApplication.getStatus("http://app.example/app/core/style/pagestyleAjax?app=PIXIU");
        }
        value = SharedPreference.getData("token");
        Log.i(TAG, "onResume");
        // A stored token of "0" is the logged-out marker written by unloading. The profile is
        // fetched only when logged in and NetUtil reports a network type other than 0.
        if (!SharedPreference.getData("token").equals("0")) {
            //get the message from the network
            if (NetUtil.getNetworkType(getActivity()) != 0) getMyInfo(SharedPreference.getData("token"));
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Same fetch as in onResume, with extra checks for a null or empty token, so a fragment
        // transition and a resume can each start their own request.
        if (SharedPreference.getData("token") != null && !SharedPreference.getData("token").equals("") && !SharedPreference.getData("token").equals("0")) {
            if (NetUtil.getNetworkType(getActivity()) != 0)
                //get the message from the network
                getMyInfo(SharedPreference.getData("token"));
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Registers listeners for the menu rows that are always clickable; setVisibility then handles
     * the rows whose listeners depend on login state.
     */
    private void initView() {
        LinBaoxiao.setOnClickListener(this);
        linNew.setOnClickListener(this);
        linUnderway.setOnClickListener(this);
        linNopayment.setOnClickListener(this);
        linComplete.setOnClickListener(this);
        linMyMap.setOnClickListener(this);
        linUploadLocation.setOnClickListener(this);
        linLookHistory.setOnClickListener(this);
        linShenpibaoxiao.setOnClickListener(this);
        setVisibility();
    }

    /**
     * Chooses the layout from the stored token. A null token or "0" shows only the login row. Any
     * other value shows the profile, password and logout rows, and attaches the avatar and logout
     * listeners.
     */
    private void setVisibility() {
        token = SharedPreference.getData("token");
        if (SharedPreference.getData("token") == null || token.equals("0")) {
            linLogin.setVisibility(View.GONE);
            linLoginOut.setVisibility(View.GONE);
            linUnlogin.setVisibility(View.VISIBLE);
            linUnlogin.setOnClickListener(this);
            linPassword.setOnClickListener(this);
        } else {
            linLogin.setVisibility(View.VISIBLE);
            linPassword.setVisibility(View.VISIBLE);
            linLoginOut.setVisibility(View.VISIBLE);
            linUnlogin.setVisibility(View.GONE);
            imgHead.setOnClickListener(this);
            linPassword.setOnClickListener(this);
            linLoginOut.setOnClickListener(this);
        }
        // layoutContent shows when "upsite" is absent or "1". getMyInfo stores the server's upsite
        // value, and unloading writes "0", which hides this block after logout.
        if (SharedPreference.getData("upsite") == null || SharedPreference.getData("upsite").equals("1")) {
            layoutContent.setVisibility(View.VISIBLE);
        } else {
            layoutContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Most rows pass a page address to startNewAcitivity, which deals
        // with the offline and logged-out cases itself.
        int id = view.getId();
        Log.e(TAG, "onClick: ");
        //登录
        if (id == R.id.lin_unlogin) {
            // Login needs a network; with NetUtil type 0 only a toast appears.
            if (NetUtil.getNetworkType(getActivity()) == 0) ToastUtil.toast("网络无连接");
            else {
                Intent intent = new Intent(getContext(), Activity_Login2.class);
                startActivity(intent);
            }
        }
        //跳转到报销页面
        else if (id == R.id.Lin_baoxiao) {
            startNewAcitivity("http://service.example/pixiu/static/app/mylist.html");
        }
        //新建
        else if (id == R.id.lin_new) {
            startNewAcitivity("http://service.example/pixiu/static/app/new.html");
        }
        //进行中
        else if (id == R.id.lin_underway) {
            startNewAcitivity("http://service.example/pixiu/static/app/mylist.html?type=1");
        } else if (id == R.id.lin_nopayment) {
            startNewAcitivity("http://service.example/pixiu/static/app/mylist.html?type=2");
        } else if (id == R.id.lin_complete) {
            startNewAcitivity("http://service.example/pixiu/static/app/mylist.html?type=3");
        } else if (id == R.id.lin_shenpibaoxiao) {
            startNewAcitivity("http://service.example/pixiu/static/app/check.html");
        }
        //头像
        else if (id == R.id.img_head) {
            setMyHead();
        }
        //我的地图
        else if (id == R.id.lin_my_map) {
            startNewAcitivity("http://service.example/pixiu/static/app/baidurail.html?pid=ExampleOrg&aid=PIXIU");
        }
        //上传坐标点
        else if (id == R.id.lin_uploadLocation) {
            // giv is shown while the permission and location chain runs; uploadLocation hides it
            // again at the end.
            giv.setVisibility(View.VISIBLE);
            ManifestPermission();
        }
        //坐标记录
        else if (id == R.id.lin_look_history) {
            startNewAcitivity("http://service.example/pixiu/static/app/railhistory.html");
        }
        //修改密码
        else if (id == R.id.lin_password) {
            startNewAcitivity("http://service.example/pixiu/static/app/password.html");
        }
        //登出
        else if (id == R.id.lin_login_out) {
            // Logout is a server call; local state is cleared only if the server answers with
            // status 0.
            unloading();
        }
    }


    //拍照
    private void setMyHead() {
        //检测权限
        RxPermissions rxPermission = new RxPermissions(getActivity());
        // RxPermissions emits a single Boolean that is true only when both camera and storage are
        // granted; only then is the picture source popup shown under the avatar.
        rxPermission.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            // The popup is kept in a field so the popup's click listener can
                            // dismiss it after launching the chosen activity.
                            mCameraPopupWindow = new CameraPopupWindow(getActivity(), onclicklister);
                            mCameraPopupWindow.showAtLocation(imgHead, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        } else {
                            ToastUtil.toast("请开启权限");
                        }

                    }
                });

    }

    //触发popupwindow内的点击方法
    private View.OnClickListener onclicklister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.open_camera) {
                //打开照相机获取图片
                //获得一个以时间命名的文件名
                picture_name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
                //创建文件夹
                File file = new File(Environment.getExternalStorageDirectory(), "Image");
                // mkdirs returns false when the folder already exists; the result is not checked
                // because an existing folder is the normal case.
                file.mkdirs();// 创建文件夹
                //内存卡目录
                fileName = Environment.getExternalStorageDirectory() + "/Image/" + picture_name;
                //打开照相机
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its full-size picture to fileName through the URI from
                // AndroidVersionUri. The grant flags let the camera app read and write that URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AndroidVersionUri.getUri(MyApplication.getContext(), fileName));
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, Photo);

                mCameraPopupWindow.dismiss();
            } else if (id == R.id.pick_image) {
                //在相册中选择图片
                //获得一个以时间命名的文件名
                picture_name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
                //创建文件夹
                File files = new File(Environment.getExternalStorageDirectory(), "Image");
                files.mkdirs();// 创建文件夹
                //内存卡目录
                fileName = Environment.getExternalStorageDirectory() + "/Image/" + picture_name;
                //启动相册
                Intent picintent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picker result arrives as a content URI in data.getData(); nothing is written
                // to fileName at this point.
                startActivityForResult(picintent, IMAGE);
                mCameraPopupWindow.dismiss();
            }

        }
    };

    //onActivityResult的使用
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results both go to a crop with CropPhoto as the next request code.
        // The crop variant is chosen by OSHelper.isMIUI, and the same check in the CropPhoto
        // branch decides where the cropped image comes from.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "com1," + requestCode);
        if (requestCode == Photo) {
            if (resultCode == Activity.RESULT_OK) {
                if (OSHelper.isMIUI()) {
                    MIUICropPhoto(AndroidVersionUri.getUri(getContext(), fileName), CropPhoto, Photo);
                } else {
                    otherCropPhoto(AndroidVersionUri.getUri(getContext(), fileName), CropPhoto, Photo);
                }
            } else {
                Toast.makeText(getContext(), "拍照取消", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == IMAGE) {
            // A canceled or empty gallery result ends the flow silently, unlike the camera branch,
            // which shows a toast.
            if (resultCode == Activity.RESULT_OK && data != null) {

                if (OSHelper.isMIUI()) {
                    MIUICropPhoto(data.getData(), CropPhoto, IMAGE);
                } else {
                    otherCropPhoto(data.getData(), CropPhoto, IMAGE);
                }

            }
        } else if (requestCode == CropPhoto) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the non-MIUI crop returns the bitmap in the "data" extra (return-data
                // true). That bitmap is scaled and written to fileName here. The MIUI crop has
                // already written its output to fileName.
                if (!OSHelper.isMIUI()) {
                    Bitmap head = data.getExtras().getParcelable("data");
                    ImageFactory imageFactory = new ImageFactory();
                    // The 150 by 150 target matches outputX and outputY in otherCropPhoto.
                    head = imageFactory.ratio(head, 150.0f, 150.0f);
                    setPicToView(head);
                }
                File file = new File(fileName);
                if (file != null) {
                    // Uploads whatever is at fileName to the first image address. The server's
                    // reply carries the key that setKey then posts to the second address.
                    mOkhttpPOSTImage(file, Config.IMG_URLS[0]);
                }
            }
        } else if (requestCode == PERMISSION_REQ && resultCode == Activity.RESULT_CANCELED) {
            uploadLocation();
        }
    }

    //上传头像图片
    public void mOkhttpPOSTImage(File file, String url) {

        // Upload client with a 10 second connect timeout and retry on connection failure. The file
        // is sent as an octet-stream part named "imgFile", and the "Connection: close" header
        // stops the connection from being reused.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                .connectTimeout(10000, TimeUnit.MILLISECONDS).build();
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("imgFile", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
        final Request request = new Request.Builder().url("http://service.example" + url).post(requestBody).header("Connection", "close").build();
        Call call = mOkHttpClient.newCall(request);
        // OkHttp runs these callbacks on a background thread. UI work in onFailure is posted to
        // the UI thread, and only while the fragment is still attached to an activity.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "run: " + e.getMessage());
                            ToastUtil.toast("数据上传失败");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Responses served from the OkHttp cache are not parsed; only network responses go
                // through the status handling.
                if (response.cacheResponse() != null) {
                    response.cacheResponse().toString();
                } else {
                    String status;
                    // body().string() consumes the body, so it is read once into str and logged
                    // from there.
                    String str = response.body().string();
                    Log.e(TAG + "status", str);
                    try {
                        JSONObject obj = new JSONObject(str);
                        String key;
                        // A missing "status" becomes an empty string, which matches neither branch
                        // below, so the response is ignored.
                        if (obj.has("status")) {
                            status = obj.getString("status");
                        } else {
                            status = "";
                        }
                        Log.e(TAG, status);
                        // Status "1" is a failed upload; the server's errmsg is shown when
                        // present.
                        if (status.equals("1")) {//上传失败

                            if (obj.has("errmsg"))
                                ToastUtil.toast(obj.getString("errmsg"));

                        } else if (status.equals("0")) {//上传成功
                            // Of the fields inside "data", only "key" is kept; the others are read
                            // and discarded. A missing key goes to setKey as an empty string.
                            JSONObject data = null;
                            if (obj.has("data")) {
                                data = obj.getJSONObject("data");
                            }
                            if (data.has("name")) {
                                data.getString("name");
                            }
                            if (data.has("type"))
                                data.getString("type");
                            if (data.has("realtype"))
                                data.getString("realtype");
                            if (data.has("size"))
                                data.getString("size");
                            if (data.has("key"))
                                key = data.getString("key");
                            else key = "";
                            if (data.has("time"))
                                data.getString("time");
                            if (data.has("url"))
                                data.getString("url");
                            setKey(key);


                        }
                    } catch (JSONException e) {
                        // Any JSON shape error in the reply ends the chain with the upload-failed
                        // toast.
                        e.printStackTrace();
                        ToastUtil.toast("数据上传失败");
                    }
                }
            }
        });
    }

    /**
     * Posts the uploaded file's key together with the token field to the second image address. On
     * status 0 it calls getMyInfo so the new avatar is fetched and shown.
     */
    public void setKey(String key) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder().add("key", key).add("token", token).build();
        Log.e(TAG + "hufrpom", key + ",http://service.example" + Config.IMG_URLS[1]);
        Request request = new Request.Builder().url("http://service.example" + Config.IMG_URLS[1]).post(requestBody).build();
        Call mcall = mOkHttpClient.newCall(request);
        mcall.enqueue(new Callback() {
            //错误
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.toast("数据上传失败");
                        }
                    });
                }
            }

            //成功
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.cacheResponse() != null) {
                    response.cacheResponse().toString();

                } else {
                    String str = response.body().string();
                    Log.e(TAG + "wang", "cache---" + str);
                    //先判断返回的字符串是否符合JSON规则，预防后台出错
                    boolean b = IsJsonStringUtil.isGoodJson(str);
                    if (b) {
                        //使用gson解析
                        IMGBean imgBean = new Gson().fromJson(str, IMGBean.class);
                        final int status = imgBean.getStatus();
                        if (status == 0) {
                            getMyInfo(token);
                        }
                    }
                }
            }
        });
    }

    //保存图片到文件
    private void setPicToView(android.graphics.Bitmap mBitmap) {
        // Writes nothing when external storage is not mounted. onActivityResult still uploads
        // whatever is already at fileName.
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        //创建文件，保存图片到sdcard
        FileOutputStream b = null;
        try {
            b = new FileOutputStream(fileName);
            // Compresses as JPEG at quality 100, the highest setting, overwriting any camera
            // output at the same path.
            mBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Flush and close run in finally, so the stream is released even when compress fails.
            if (b != null) {
                try {
                    b.flush();
                    b.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //系统剪裁图片
    private void otherCropPhoto(Uri data, int resulyCode, int type) {
        // Generic crop intent for a square 150 by 150 result with return-data true, so the bitmap
        // comes back in the result extras. Read and write grants are added only for the camera
        // source, whose URI came from AndroidVersionUri; gallery URIs come from the picker itself.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Photo == type) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, resulyCode);
    }

    //MIUI系统剪裁图片，结果保存到fileName
    public void MIUICropPhoto(Uri uri, int resulyCode, int type) {
        // MIUI crop that returns no bitmap (return-data false). It writes a 100 by 100 PNG to
        // fileName through EXTRA_OUTPUT instead, so fileName must hold the target path before this
        // call.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Photo == type) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        //下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例,这里设置正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        File mHeadCacheFile = new File(fileName);
        Uri uriPath = Uri.parse("file://" + mHeadCacheFile.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPath);//将裁剪的图片保存到目标Uri中
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);
        startActivityForResult(intent, resulyCode);
    }

    //登出
    private void unloading() {
        // Posts the platform tag, device UUID and token to the logout endpoint. Only status 0
        // clears the local session.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The "" + prefix turns the UUID into a string; a null UUID is sent as the text "null".
        FormBody requestBody = new FormBody.Builder().add("app", "android").add("deviceToken", "" + new GetDeviceNum(getActivity().getApplicationContext()).getDeviceUuid()).add("token", token).build();
        Request request = new Request.Builder().url("http://service.example/pixiu/ucenter/user/logout").post(requestBody).build();
        Call mcall = mOkHttpClient.newCall(request);

        mcall.enqueue(new Callback() {
            //错误
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.toast("数据加载失败，请查看网络是否连接");
                        }
                    });
                }
            }

            //成功
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.cacheResponse() != null) {
                    response.cacheResponse().toString();

                } else {
                    String str = response.body().string();
                    Log.e(TAG + "wangshu", "cache---" + str);
                    //先判断返回的字符串是否符合JSON规则，预防后台出错
                    boolean b = IsJsonStringUtil.isGoodJson(str);
                    if (b) {
                        //使用gson解析
                        IMGBean imgBean = new Gson().fromJson(str, IMGBean.class);
                        final int status = imgBean.getStatus();
                        if (status == 0) {
                            //清除所有的数据
                            SharedPreference.putData("token", "0");
                            SharedPreference.putData("username", "");
                            SharedPreference.putData("isLocation", "");
                            SharedPreference.putData("uid", "");
                            SharedPreference.putData("level", "");
                            SharedPreference.putData("upsite", "0");
                            //在UI线程上执行，不然会闪退
                            if (getActivity() != null) {
                                // setVisibility touches views, so it is posted to the UI thread.
                                // It rereads the stored token, which also resets the token field
                                // to "0".
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        giv.setVisibility(View.GONE);
                                        setVisibility();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

    }

    //关于经过WebView界面的方法回调
    private void startNewAcitivity(String URL) {
        // The address is rewritten by SplitUrlUtil.split before use. Offline shows a toast, and a
        // "0" token opens login instead of the page.
        giv.setVisibility(View.VISIBLE);
        //处理网址
        String s = SplitUrlUtil.split(URL);
        if (NetUtil.getNetworkType(getActivity()) == 0) ToastUtil.toast("网络无连接");
        else if (token.equals("0")) {
            Intent intent = new Intent(getContext(), Activity_Login2.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), CommonWebViewActivity.class);
            intent.putExtra("url", s);
            intent.putExtra("ISMAIN", true);
            // Started through the host activity with request code 99, so the result goes to the
            // activity's onActivityResult, not to this fragment's.
            getActivity().startActivityForResult(intent, 99);
        }
        giv.setVisibility(View.GONE);
    }

    /**
     * Last step of the location chain. When logged out it opens login with a slide animation;
     * otherwise it opens the face identification screen with the extra "Camera" set to 1. Both
     * paths hide giv.
     */
    private void uploadLocation() {
        if (token.equals("0"))
        {
            startActivity(new Intent(getContext(), Activity_Login2.class));
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        else{
            Intent intent=new Intent(getActivity(), Activity_FaceIdent.class);
            intent.putExtra("Camera",1);
            getActivity().startActivity(intent);
        }
        giv.setVisibility(View.GONE);
    }

    /**
     * Continues only when mRequestPermission is empty, meaning every listed permission is granted.
     * It shows a non-cancelable spinner, and a new thread posts back to the UI thread, which
     * closes the spinner and calls uploadLocation.
     */
    public void startActiviy() {

        if (mRequestPermission.isEmpty()) {
            //加载progressdialog
            final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("权限管理");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.cancel();
                            uploadLocation();
                        }
                    });
                }
            }).start();
        } else {
            ToastUtil.toast("请打开您的权限");
        }
    }

    /**
     * Permissions the location flow needs. INTERNET is granted at install, so it never ends up in
     * the request list. WRITE_EXTERNAL_STORAGE appears twice, so a missing storage grant is added
     * to mRequestPermission twice.
     */
    private String[] mPermission = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION
            ,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Permissions still not granted. ManifestPermission appends to it without clearing, and
     * entries leave only through onRequestPermissionsResult; startActiviy requires it to be empty.
     */
    private List<String> mRequestPermission = new ArrayList<>();

    //动态申请权限
    private void ManifestPermission() {
        // Below Android M, permissions are granted at install time, so the check is skipped and
        // startActiviy runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //获取未允许的权限
            for (String one : mPermission) {
                // Checks each permission against this process's own pid and uid.
                if (getActivity().checkPermission(one, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    mRequestPermission.add(one);
                }
            }
            //进行权限申请
            if (!mRequestPermission.isEmpty()) {
                // The fragment's requestPermissions delivers the answer to
                // onRequestPermissionsResult, which calls startActiviy; the return stops
                // startActiviy from also running now.
                requestPermissions(mRequestPermission.toArray(new String[mRequestPermission.size()]), PERMISSION_REQ);
                return;
            }
        }
        startActiviy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted result removes its name once for every matching entry in mPermission. For
        // the duplicated storage permission that means two removals, which clears both copies
        // added by ManifestPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == PERMISSION_REQ) {
            for (int i = 0; i < grantResults.length; i++) {
                for (String one : mPermission) {
                    if (permissions[i].equals(one)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            mRequestPermission.remove(one);
                        }
                    }
                }
            }
            // After the list is updated, an offline device only gets a toast; otherwise
            // startActiviy decides from the list whether to go on.
            if (NetUtil.getNetworkType(getActivity()) == 0) ToastUtil.toast("网络无连接");
            else {
                startActiviy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Posts the token to the user-info endpoint; failures are ignored. On status 0 it keeps the
     * real name and avatar key in fields, and stores uid, level and upsite. On the UI thread it
     * then redraws the avatar and name and reruns setVisibility so the new upsite takes effect.
     */
    public void getMyInfo(String token) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder().add("token", token).build();
        Request request = new Request.Builder().url("http://service.example/pixiu/ucenter/user/getUserInfoByTokenAjax").post(requestBody).build();
        Call mcall = mOkHttpClient.newCall(request);

        mcall.enqueue(new Callback() {
            //错误
            @Override
            public void onFailure(Call call, IOException e) {
            }

            //成功
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.cacheResponse() != null) {
                    response.cacheResponse().toString();

                } else {
                    String str = response.body().string();
                    Log.e(TAG + "wangshu", "cache---" + str);
                    //先判断返回的字符串是否符合JSON规则，预防后台出错
                    boolean b = IsJsonStringUtil.isGoodJson(str);
                    if (b) {
                        //使用gson解析
                        UserInfoBean userInfoBean = new Gson().fromJson(str, UserInfoBean.class);
                        final int status = userInfoBean.getStatus();
                        if (status == 0) {

                            username = userInfoBean.getData().getRealname();
                            userimg = userInfoBean.getData().getUserimg();
                            SharedPreference.putData("uid", userInfoBean.getData().getUid());
                            SharedPreference.putData("level", userInfoBean.getData().getLevel());
                            // upsite is a field of this anonymous Callback, not of the fragment;
                            // each request gets its own.
                            upsite = userInfoBean.getData().getUpsite();
                            SharedPreference.putData("upsite", upsite);
                            //在UI线程上执行，不然会闪退
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMyhead();
                                        setVisibility();
                                    }
                                });
                            }
                        }

                    }

                }

            }

            private String upsite;
        });
    }
    //显示头像和姓名
    private void showMyhead() {
        // The avatar key is appended to the file address; a null key becomes the text "null". The
        // placeholder shows until Picasso finishes, and CircleTransform is applied to the loaded
        // image before it goes into imgHead.
        Picasso.with(getContext()).load("http://service.example/pixiu/filemanager/file/file?key=" + userimg)
                .placeholder(R.drawable.ic_mine_head_nor)  // optional
                .transform(new CircleTransform())
                .into(imgHead);
        // Shows the real name kept by getMyInfo; before the first successful fetch it is null.
        userName.setText(username);
    }
}
