/*
 * Captures a handwritten signature and attaches it to a process record. The user draws on
 * LinePathView, and confirming saves the drawing to a file. mOkhttpPOSTImage uploads that file as
 * multipart. On upload status "0" it passes the returned key to setKey, which posts the key with
 * processid and token taken from the launching Intent. The screen closes when that second call
 * reports status "0". Both requests run asynchronously on OkHttp threads, so UI messages are
 * posted back with runOnUiThread. The tip field carries the upload result from the worker thread
 * to the toast.
 */
package jalvavio.xtsb.functions.frame.function.signature;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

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

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

public class Activity_Sign extends Activity {

    /**
     * Content type of the "imgFile" part in the upload.
     */
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    private LinePathView lpv;
    private TextView tv_ok;
    private Button btn_cancle;
    Toolbar mToolbar;
    /**
     * Written on the OkHttp thread in the upload callback and read inside the runnable it posts to
     * the UI thread.
     */
    private String tip = "";
    private String processid;
    private String token;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        init();


    }

    /**
     * Public View handler that closes the screen whether or not anything was drawn. Only the
     * message differs: "保存失败" (save failed) after drawing, "您没有签名" (you have not signed)
     * otherwise.
     */
    public void lin_cannncel(View v) {
        if (lpv.getTouched()) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "您没有签名", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void init() {
        // hasExtra turns a missing extra into an empty string instead of null before the values
        // reach the form in setKey.
        processid = getIntent().hasExtra("processid")?getIntent().getStringExtra("processid"):"";
        token = getIntent().hasExtra("token")?getIntent().getStringExtra("token"):"";
        lpv = (LinePathView) findViewById(R.id.lpv);
        lpv.setBackColor(Color.WHITE);//设置背景色，此处设置为白色
        lpv.setPaintWidth(20);       //设置画笔粗细
        lpv.setPenColor(Color.BLACK);  //设置画笔颜色
        lpv.clear();
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        btn_cancle = (Button) findViewById(R.id.btn_cancle);
        mToolbar = (Toolbar) findViewById(R.id.tb);
        // The toolbar takes its colour from Config.colorPrimary instead of the layout.
        mToolbar.setBackgroundColor(Config.colorPrimary);

        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only wipes the canvas and keeps the user on the screen.
                lpv.clear();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getTouched gates the save, so an untouched canvas only shows a toast and sends
                // nothing.
                if (lpv.getTouched()) {
                    // The path comes from getExternalFilesDir("qm.png"). A null File from save
                    // means nothing was written, and the else branch handles that.
                    File file = lpv.save(getExternalFilesDir("qm.png").getAbsolutePath(), true, 10);
                    if (file != null) {
                        mOkhttpPOSTImage(file);
                    } else {
                        Toast.makeText(Activity_Sign.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Activity_Sign.this, "您没有签名", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }


    /**
     * Sends the saved file as the "imgFile" multipart form part with type image/png. The result is
     * handled asynchronously, and a successful upload chains into setKey.
     */
    public void mOkhttpPOSTImage(File file) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("imgFile", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file))
                .build();
        final Request request = new Request.Builder()
                .url("http://pixiu.vendor.example/filemanager/file/upload")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread. Toasts are
        // therefore posted through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.toast("数据加载失败，请查看网络是否连接");
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                //请求成功的方法
                if (response.cacheResponse() != null) {
                    String cacheStr = response.cacheResponse().toString();
                } else {
                    String body = response.body().string();
                    // The failure text is preset, so a missing or unknown status or a JSON error
                    // still ends with "上传失败" (upload failed).
                    tip = "上传失败";
                    try {
                        // Expected shape is {status, errmsg, data:{key,...}}. getString turns a
                        // numeric status into its text, so 0 and "0" both match. For example,
                        // {"status":"0","data":{"key":"k1"}} sets tip to "上传成功" (upload succeeded)
                        // and calls setKey("k1"). {"status":"1","errmsg":"x"} shows "x".
                        JSONObject json = new JSONObject(body);
                        String status = "";
                        if (json.has("status"))
                            status = json.getString("status");
                        if (status.equals("1")) {
                            String errmsg = "";
                            if (json.has("errmsg"))
                                errmsg = json.getString("errmsg");
                            tip = errmsg;
                        } else if (status.equals("0")) {
                            JSONObject data = null;
                            if (json.has("data"))
                                data = json.getJSONObject("data");

                            String name = "";
                            if (data.has("name"))
                                name = data.getString("name");

                            String type = "";
                            if (data.has("type"))
                                type = data.getString("type");

                            String realtype = "";
                            if (data.has("realtype"))
                                realtype = data.getString("realtype");

                            String size = "";
                            if (data.has("size"))
                                size = data.getString("size");

                            // key is the value from data that is forwarded to setKey as the
                            // signature reference.
                            String key = "";
                            if (data.has("key"))
                                key = data.getString("key");

                            String time = "";
                            if (data.has("time"))
                                time = data.getString("time");

                            String _url = "";
                            if (data.has("url"))
                                _url = data.getString("url");

                            // setKey starts a second asynchronous request from this worker thread.
                            // The success toast can appear before that request finishes.
                            tip = "上传成功";
                            setKey(key);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted after every parsed outcome, so the user always sees tip once the upload
                // response is handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Activity_Sign.this, tip, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts processid, sign=key and token as a URL-encoded form. Only status "0" closes the
     * screen, and any other status leaves the user here with no message. A body that is not JSON
     * shows "保存失败" (save failed).
     */
    public void setKey(String key) {

        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("processid", processid)
                .add("sign", key)
                .add("token", token)
                .build();

        final Request request = new Request.Builder()
                .url("http://defensor.vendor.example/pixiu/core/process/updateSignAjax?")
                .post(formBody)
                .build();
        //new call
        Call mcall = mOkHttpClient.newCall(request);
        //请求加入调度,重写回调方法
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.toast("数据加载失败，请查看网络是否连接");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                //请求成功的方法
                if (response.cacheResponse() != null) {
                    String cacheStr = response.cacheResponse().toString();
                } else {
                    String body = response.body().string();
                    try {
                        JSONObject json = new JSONObject(body);
                        String status = "";
                        if (json.has("status"))
                            status = json.getString("status");
                        if (status.equals("0")) {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.toast("保存失败");
                    }
                }
            }
        });

    }
}
