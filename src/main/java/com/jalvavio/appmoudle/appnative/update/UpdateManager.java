package com.jalvavio.appmoudle.appnative.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.jalvavio.appmoudle.util.ToastUtil;

import java.io.File;

import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;

/**
 * 版本更新：提示有新版本，下载apk并安装
 */
public class UpdateManager {

    private Activity mContext;
    private UpdateVerstionBean mVersionBean;
    private ProgressDialog mProgressDialog;

    public UpdateManager(Activity context, UpdateVerstionBean versionBean) {
        mContext = context;
        mVersionBean = versionBean;
    }

    //弹出更新提示框
    public void judgeUpdateInfo() {
        new AlertDialog.Builder(mContext)
                .setTitle("版本更新")
                .setMessage("检测到新版本" + mVersionBean.getData().getVersion() + "，是否下载更新")
                .setCancelable(false)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoadApk();
                    }
                })
                .show();
    }

    //下载apk，显示进度
    private void downLoadApk() {
        //DownloadUtil 把apk存到外部存储
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtil.toast("存储卡不可用，无法下载");
            return;
        }
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("正在下载");
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        //size 参数 DownloadUtil 不使用
        DownloadUtil.get().download(mContext, mVersionBean.getData().getUrl(), "apk", 0, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final File saveFile) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        installApk(saveFile);
                    }
                });
            }

            @Override
            public void onDownloading(final int progress) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(progress);
                    }
                });
            }

            @Override
            public void onDownloadFailed() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        ToastUtil.toast("下载失败，请稍后重试");
                    }
                });
            }
        });
    }

    //安装apk，7.0以上通过FileProvider提供文件
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(mContext, "jalvavio.xtsb.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }
}
