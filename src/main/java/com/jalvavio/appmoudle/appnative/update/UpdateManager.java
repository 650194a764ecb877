/*
 * Takes an app update from prompt to install. judgeUpdateInfo shows a non-cancelable dialog with
 * the new version number, and the positive button calls downLoadApk. downLoadApk shows a
 * horizontal progress dialog and starts DownloadUtil; every listener callback touches the dialog
 * only through runOnUiThread. On success the dialog is dismissed and the saved file is handed to
 * VersionControl.downLoadFinished. On failure the dialog is dismissed and a toast is shown. The
 * Activity passed to the constructor serves as the dialog context and as the target for
 * runOnUiThread.
 */
package com.jalvavio.appmoudle.appnative.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.jalvavio.appmoudle.util.ToastUtil;

import java.io.File;

import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;
import jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version.VersionControl;

/**
 * 版本更新：提示有新版本，下载apk并安装
 */
public class UpdateManager {

    private Activity mContext;
    private UpdateVerstionBean mVersionBean;
    private ProgressDialog mProgressDialog;

    /**
     * versionBean needs non-null data, because both the prompt text and the download URL are read
     * through getData() without a null check.
     */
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
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("正在下载");
        // With max 100, a progress value of 42 from onDownloading shows as 42/100 on the bar.
        mProgressDialog.setMax(100);
        // Because the dialog is not cancelable, only the success or failure callback can dismiss
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        //size 参数 DownloadUtil 不使用
        DownloadUtil.get().download(mContext, mVersionBean.getData().getUrl(), "apk", 0, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final File saveFile) {
                // Each listener callback posts its UI work through runOnUiThread instead of
                // touching the dialog from whatever thread DownloadUtil calls it on.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        VersionControl.getInstance().downLoadFinished(saveFile, mContext);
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
}
