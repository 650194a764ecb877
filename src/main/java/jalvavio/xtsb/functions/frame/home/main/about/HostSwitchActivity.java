/*
 * Lets the user pick the server host from two fixed entries and restarts the app with the choice.
 * init builds the datas list, which HostListAdapter holds as the same reference, and marks the
 * host saved under "current_host". Tapping a row changes the isSelect flags and records index.
 * onDestroy runs only if a row was tapped. It then uses a background thread to wait, save the
 * chosen host, schedule a relaunch through AlarmManager, close the tracked activities and end the
 * process.
 */
package jalvavio.xtsb.functions.frame.home.main.about;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.app.MyApplication;
import jalvavio.xtsb.functions.frame.adaptive.Adaptive;
import jalvavio.xtsb.functions.frame.adaptive.VirtualKBAdaptive;
import jalvavio.xtsb.functions.frame.bean.HostSwitchBean;
import jalvavio.xtsb.functions.frame.home.main.adapter.HostListAdapter;
import jalvavio.xtsb.functions.frame.home.main.manager.ActivityManager;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.swipeBack.SwipeBackBaseActivity;

/**
 * 域名切换
 */

public class HostSwitchActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    /**
     * 设置状态栏占位
     */
    private View v_statusBar;
    /**
     * 返回键
     */
    private LinearLayout lin_back;
    /**
     * 窗格
     */
    private ListView lv_pane;
    /**
     * 窗格适配器
     */
    HostListAdapter adapter;

    /**
     * 当前选中的值
     */
    int index = -1;
    /**
     * 数据源
     */
    List<HostSwitchBean> datas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_switch);

        // Same status-bar spacer sizing as on the about screen.
        v_statusBar = findViewById(R.id.v_statusBar);// 拿到占位控件
        ViewGroup.LayoutParams layoutParams = v_statusBar.getLayoutParams();// 拿到占位控件的LayoutParams
        layoutParams.height = Adaptive.getStatusBarHeight(this);// 拿到状态栏高度
        v_statusBar.setLayoutParams(layoutParams);// 设置占位高度

        init();// 初始化

        Adaptive.darkStatusBar(this);//设置亮度

        VirtualKBAdaptive.assistActivity(this, findViewById(android.R.id.content)); // 设置虚拟键盘对于页面的自适应
    }

    /**
     * 初始化
     */
    private void init() {
        lin_back = (LinearLayout) findViewById(R.id.lin_back);
        lv_pane = (ListView) findViewById(R.id.lv_pane);
        lin_back.setOnClickListener(this);
        // The adapter receives this same list, so later changes to isSelect show up after the
        // adapter is refreshed.
        datas.add(new HostSwitchBean("http://host-one.example", false));
        datas.add(new HostSwitchBean("http://host-two.example", false));
        adapter = new HostListAdapter(this, datas);
        lv_pane.setAdapter(adapter);
        lv_pane.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // All flags are cleared before the tapped row is set, so exactly one row is
                // marked. Example: tapping row 1 leaves row 0 false and row 1 true, and index
                // becomes 1.
                for (int i = 0; i < datas.size(); i++) {
                    datas.get(i).isSelect = false;
                }
                datas.get(position).isSelect = true;
                adapter.notifyDataSetChanged();

                // Only a tap sets index. Marking the saved host below does not, so leaving without
                // tapping causes no restart.
                index = position;
            }
        });
        String host = SimpleStore.getData("current_host");
        // An empty stored value or "0" counts as no saved host, and no row is marked.
        if (TextUtils.isEmpty(host) || "0".equals(host)) return;
        Log.e("读取到host:", host);
        for (int i = 0; i < datas.size(); i++) {
            Log.e("比较:", host + "--" + datas.get(i).host + "   ==" + datas.get(i).host.equals(host));
            // Exact string match; a saved host that is not in the list leaves every row unmarked.
            if (datas.get(i).host.equals(host)) {
                lv_pane.setSelection(i);
                datas.get(i).isSelect = true;
                // Setting the adapter again redraws the rows so the mark shows. The return stops
                // at the first match.
                lv_pane.setAdapter(adapter);
                return;
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // index is still -1 when no row was tapped. Tapping the host that is already saved still
        // triggers the restart.
        if (index != -1) {
            Toast.makeText(MyApplication.getContext(), "域名已切换，5秒后自动重启...", Toast.LENGTH_LONG).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait and the steps after it run off the main thread, so onDestroy
                        // returns at once.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The host is stored before the process exits, so the next launch reads the
                    // new value. datas and index are read from this destroyed activity's fields.
                    SimpleStore.putData("current_host", datas.get(index).host);
                    Log.e("选中：", datas.get(index).host);
                    //重启应用
                    final Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                    PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                    //退出程序
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // An RTC alarm set to the current time fires at once, so the system delivers
                    // the launch intent while this process shuts down.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent); // 立即重启应用
                    ActivityManager.exit();
                    // Closes the activities tracked by ActivityManager, then ends the process.
                    System.exit(0);
                }
            }).start();
        }
    }
}
