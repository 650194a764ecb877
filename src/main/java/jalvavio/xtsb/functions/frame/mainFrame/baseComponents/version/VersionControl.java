/*
 * Checks the server for a newer app version, offers or forces an update, and downloads and
 * installs the package. checkVersion starts the flow; judgeUpdateInfo picks a confirmation dialog
 * or an immediate download with a progress dialog. downLoad runs on a worker thread and reports
 * progress through mHandler and one notification whose id is reused. Every path that ends the
 * check sends the local "versionUpdateSuccess" broadcast, which the rest of the app waits on to
 * leave the splash screen. context, mUrl, notification and notificationManager are shared state,
 * so checkVersion must run before the notification or download methods.
 */
package jalvavio.xtsb.functions.frame.mainFrame.baseComponents.version;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.finalteam.toolsfinal.ManifestUtils;

import java.io.File;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.bean.UpdateVerstionBean;
import jalvavio.xtsb.functions.frame.interact.net.HttpDao;
import jalvavio.xtsb.functions.frame.util.DisplayUtil;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

public class VersionControl {

    /**
     * Latest percentage from the download callback. It is written on the worker thread and read
     * later by mHandler, so a DOWN_UPDATE message shows whatever value is current when it is
     * handled.
     */
    public int progress;

    private static final String CHANNEL_ID = "c_pixiu";
    private static final String CHANNEL_NAME = "channel_pixiu1";
    private Context context;
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private ProgressBar mProgress;
    private Notification notification;
    private ProgressBar pb_pane;
    private TextView mPercent;
    /**
     * Only set by showProgressDialog, so it stays null on the confirmation-dialog path and
     * DOWN_OVER then dismisses nothing.
     */
    private Dialog downloadDialog;
    /**
     * Download address from the last successful version response; downLoad and judgeUpdateInfo
     * read it rather than taking it as a parameter.
     */
    private String mUrl;
    /**
     * Assigned only in showNotifyProgress. Each use elsewhere first checks that notification is
     * non-null, which also means this field has been set.
     */
    NotificationManager notificationManager;
    private static VersionControl mInstance;
    /**
     * One id for the whole download, so every notify call replaces the same notification instead
     * of adding new ones.
     */
    private static final int NOTIFY_ID = 101;
    private String defaultInformation = "检测到新版本，是否下载更新";

    /**
     * Lazily creates the single shared instance under a class lock. mHandler is built during
     * construction, so it binds to the looper of whichever thread calls this first.
     */
    public static VersionControl getInstance() {
        if (mInstance == null) {
            synchronized (VersionControl.class) {
                if (mInstance == null) {
                    mInstance = new VersionControl();
                }
            }
        }
        return mInstance;
    }

    public void checkVersion(final Context context) {
        //单例长存：只留应用的 context，不留住 Activity
        this.context = context.getApplicationContext();
        HttpDao.getVersionInfo(new HttpDao.ResponseCB() {
            @Override
            public void success(Object obj) {
                final UpdateVerstionBean versionBean = (UpdateVerstionBean) obj;
                // Status 0 is the only response treated as usable; any other status just lets the
                // splash screen continue.
                if (versionBean.getStatus() == 0) {
                    //获取当前APP版本号
                    String ver = ManifestUtils.getVersionName(MyApplication.getContext());
                    //获取服务器上的应用版本号
                    String version = versionBean.getData().getVersion();
                    //获取版本更新类型，0为弹框，1为直接下载
                    String versiontype = versionBean.getData().getVersiontype();
                    String information = versionBean.getData().getInformation();
                    mUrl = versionBean.getData().getUrl();
                    // The server version and notes are stored before any comparison, so they are
                    // saved even when no update follows.
                    SimpleStore.putData("version", version);
                    SimpleStore.putData("versionInfo", information);

                    if (versionBean.getData() != null && !TextUtils.isEmpty(versionBean.getData().getVersion())) {
                        Log.e("版本对比", "服务器上的版本:" + versionBean.getData().getVersion() + "  当前APP的版本：" + ver);
                        // Versions are compared as plain strings for inequality, not by order.
                        // "1.0.3" against "1.0.3" skips the update, while any different text, such
                        // as "1.0.4" or "1.0.2", leads to judgeUpdateInfo.
                        if (!ver.equals(versionBean.getData().getVersion())) {
                            if (!TextUtils.isEmpty(versionBean.getData().getUrl())) {
                                Log.e("versionUpdate2", versionBean.getData().getUrl());
                                judgeUpdateInfo(context, version, versiontype, information);
                            } else {//没有下载地址，无法更新，闪屏继续
                                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
                            }
                        } else {
                            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
                        }
                    } else {//没有版本号，无法比较，闪屏继续
                        LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
                    }
                } else {
                    LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
                }
            }

            @Override
            public void fail(String obj) {
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));

            }
        });

    }

    /**
     * Type "0" shows a confirmation dialog and type "1" starts the download at once. Any other
     * value does nothing and sends no broadcast.
     */
    public void judgeUpdateInfo(final Context context, final String version, final String versionType, final String information) {
        Log.e("有新的apk下载", mUrl);
        if (versionType.equals("0")) {
            // Posting with zero delay through a Handler on mHandler's looper moves the dialog work
            // off the network callback's thread and onto the thread that owns mHandler.
            Handler mToasterHandler = new Handler(mHandler.getLooper());
            mToasterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(context, version, information);
                }
            }, 0);

        } else if (versionType.equals("1")) {
            Handler mToasterHandler = new Handler(mHandler.getLooper());
            mToasterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(context);
                    downLoad(context, version);
                }
            }, 0);
        }
    }


    /**
     * Builds a dialog that cannot be dismissed by back or an outside tap, so the user must choose
     * one of its two buttons.
     */
    public void showUpdateDialog(final Context context, final String version, String information) {
        View pview = LayoutInflater.from(context).inflate(R.layout.update_dialog_layout, null);
        Button cancle1 = (Button) pview.findViewById(R.id.no);
        Button sure1 = (Button) pview.findViewById(R.id.yes);

        TextView title = (TextView) pview.findViewById(R.id.tv_title);
        TextView message = (TextView) pview.findViewById(R.id.message);
        View line = pview.findViewById(R.id.line);

        Log.e("updateinfo", defaultInformation);
        // The title always shows the fixed prompt; the server's notes go into the scrollable
        // message body.
        title.setText(defaultInformation);
        title.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(information)) {
            message.setText(processLineFeed(information));
        }
        /*设置其可以上下滑动*/
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        cancle1.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);


        final Dialog mDialog = new Dialog(context, R.style.MyCommonDialog);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setContentView(pview);
        mDialog.show();
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        // The width is set after show() to 80% of the screen, for example 864 px on a 1080 px wide
        // screen.
        lp.width = (int) (DisplayUtil.getScreenWidth() * 0.8);

        mDialog.getWindow().setAttributes(lp);

        cancle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // Declining still counts as a finished check, so the splash screen moves on.
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));

            }
        });
        sure1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // The notification is posted before the download starts, so the progress callbacks
                // find notification set and update it.
                showNotifyProgress(v);
                downLoad(context, version);
                // The broadcast is sent right away rather than after the download. The splash
                // screen continues while the download goes on in the background.
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
            }
        });

    }

    /**
     * Turns both the two-character text "\n" and "/n" into real line breaks. For example, "fix
     * A\nfix B/nfix C" shows as three lines.
     */
    private String processLineFeed(String srcInfo) {
        return srcInfo.replace("\\n", "\n").replace("/n", "\n");
    }

    /**
     * Posts the download notification with a custom layout whose bar starts at 0 of 100. A tap on
     * its pane sends a broadcast to NotificationClickReceiver rather than opening an activity. It
     * uses the stored application context, so it needs checkVersion to have run first.
     */
    public void showNotifyProgress(View v) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setPriority(1000)
                .setAutoCancel(true)
                .setVibrate(new long[]{0})
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setOngoing(true);
        notification = mBuilder.build();
        notification.tickerText = context.getString(R.string.app_name) + "正在下载";
        notification.icon = R.mipmap.logo;
        // FLAG_NO_CLEAR together with setOngoing keeps the notification from being swiped or
        // cleared while the download runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item_notify_ui);
        rv.setTextViewText(R.id.tv_tip, context.getString(R.string.app_name) + "正在下载：");
        rv.setImageViewResource(R.id.iv_logo, R.mipmap.logo);

        rv.setProgressBar(R.id.pb_pane, 100, 0, false);
        notification.contentView = rv;
        //点击事件
        Intent clickIntent = new Intent(context, NotificationClickReceiver.class);
        PendingIntent contentIntent =
                PendingIntent.getBroadcast(context, 777, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.ll_pane, contentIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification is only shown if its channel exists, so the channel is
        // registered before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(getNotificationChannel());
        }
        notificationManager.notify(NOTIFY_ID, notification);
        Log.e("已经发送给通知栏了！", "和回事！？");
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.canBypassDnd();//可否绕过，请勿打扰模式
        channel.enableLights(true);//闪光
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知
        channel.canShowBadge();
        channel.enableVibration(false);//是否允许震动
        channel.getGroup();//获取到notification的分组是哪个组
        channel.setBypassDnd(true);
        channel.setVibrationPattern(new long[]{1});
        return channel;
    }

    /**
     * Used for the forced update. It fills mProgress and downloadDialog, which mHandler then
     * updates and dismisses.
     */
    private void showProgressDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mPercent = (TextView) v.findViewById(R.id.text_percent);
        downloadDialog = new AlertDialog.Builder(context).setTitle("软件版本更新")
                .setView(v).setCancelable(false).show();
    }

    /**
     * 下载最新apk
     *
     * @param verNumb 版本号，用于生成保存的文件名
     */

    public void downLoad(final Context context, final String verNumb) {
        // The download only goes ahead when external storage is mounted; otherwise it takes the
        // same exit as a failed download.
        final DownloadUtil util = DownloadUtil.getInstace();
        if (util.isMounted()) {
            final String savePath = util.getAppExternalFilesDir(context);
            // The file name contains the version, so a complete file from an earlier run of the
            // same version can be reused.
            final String saveName = "PIXIU" + verNumb + ".apk";
            final File file = new File(savePath, saveName);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int totleLength = util.getFileLength(context, mUrl);
                    // File.length() returns 0 when the file does not exist, so a fresh download
                    // starts with a local length of 0.
                    long localLength = file.length();
                    Log.e("是否已经在下过了？", file.exists() + " + " + file.getAbsolutePath() + "服务器上文件大小：" + totleLength + " 本地文件大小：" + localLength);
                    // A file already on disk whose size matches the server's is treated as
                    // complete. For example, 10,485,760 bytes on both sides skips the network and
                    // goes straight to install.
                    if (file.exists() && totleLength == localLength) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        if (notification != null) {
                            notification.contentView.setProgressBar(R.id.pb_pane, 100, 100, false);
                            notification.contentView.setTextViewText(R.id.tv_tip, context.getString(R.string.app_name) + "已经下载完成");
                            notificationManager.notify(NOTIFY_ID, notification);
                        }
                        try {
                            // The short pause lets the dialog dismissal and the final notification
                            // update be handled before the installer opens.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        downLoadFinished(file, context);

                    } else {
                        // The local and total lengths are passed to the download call along with
                        // the save location.
                        util.download(context, mUrl, savePath, saveName, (int) localLength, totleLength, new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(File file) {
                                mHandler.sendEmptyMessage(DOWN_OVER);

                                //安装
                                downLoadFinished(file, context);
                                if (notification != null) {
                                    notification.contentView.setTextViewText(R.id.tv_tip, context.getString(R.string.app_name) + "已经下载完成");
                                    notification.contentView.setProgressBar(R.id.pb_pane, 100, 100, false);
                                    notificationManager.notify(NOTIFY_ID, notification);

                                }
                            }

                            @Override
                            public void onDownloading(int mprogress) {
                                progress = mprogress;
                                Log.e("下载进度：", mprogress + "");

                                // Only a signal is sent; the handler reads the progress field
                                // itself, so several quick updates may show as one.
                                mHandler.sendEmptyMessage(DOWN_UPDATE);
                                if (notification != null) {
                                    notification.contentView.setTextViewText(R.id.tv_tip, context.getString(R.string.app_name) + "正在下载中：" + mprogress + "%");
                                    notification.contentView.setProgressBar(R.id.pb_pane, 100, mprogress, false);
                                    notificationManager.notify(NOTIFY_ID, notification);

                                }
                            }

                            @Override
                            public void onDownloadFailed() {
                                //下载失败：关掉进度框和通知，闪屏继续
                                mHandler.sendEmptyMessage(DOWN_OVER);
                                // The notification is removed rather than left stuck at a partial
                                // percentage.
                                if (notification != null) notificationManager.cancel(NOTIFY_ID);
                                ToastUtil.toast("下载失败，请稍后重试");
                                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
                            }
                        });
                    }
                }
            }).start();
        } else {//没有存储卡，无法下载：同下载失败
            mHandler.sendEmptyMessage(DOWN_OVER);
            if (notification != null) notificationManager.cancel(NOTIFY_ID);
            ToastUtil.toast("下载失败，请稍后重试");
            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
        }
    }

    /**
     * 创建Handler对象，重写handleMessage方法
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 更新进度
                case DOWN_UPDATE:
                    // mProgress is null on the confirmation-dialog path, where progress only shows
                    // in the notification.
                    if (mProgress != null) {
                        mProgress.setProgress(progress);
                    }
                    break;
                // 下载完成
                case DOWN_OVER:
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the system package installer for the downloaded file and then lets the splash screen
     * continue.
     */
    public void downLoadFinished(File file, Context context) {
        // 安装应用
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, "jalvavio.xtsb.fileprovider", file);
            // NEW_TASK is needed because the context passed in may be the application context,
            // which cannot start an activity in an existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(new Intent("versionUpdateSuccess"));
    }
}
