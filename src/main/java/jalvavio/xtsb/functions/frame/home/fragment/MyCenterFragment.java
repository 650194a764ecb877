/*
 * Shows the logged-in user's personal centre: a header with avatar, name and balance, plus a
 * horizontal and a vertical menu built from parallel arrays in Config. Each menu entry carries a
 * protocol string such as "url:...[[privilege:N]]" or "local:action[[privilege:N]]" that
 * processMenuAppoint parses on tap to open a web page or run a local action. Login state is read
 * from SimpleStore's "token", where an empty value or "0" means logged out. onResume either
 * fetches the profile, which drives updateUIByLogin, or calls updateUIByQuit. Changing the avatar
 * chains three calls: picking a photo, uploading it for a key, then posting that key, after which
 * the profile is fetched again.
 */
package jalvavio.xtsb.functions.frame.home.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.custom.config.Config;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login;
import jalvavio.xtsb.functions.custom.customLogin.login.Activity_Login2;
import jalvavio.xtsb.functions.custom.customQuit.CostomQuit;
import jalvavio.xtsb.functions.frame.bean.BalanceBean;
import jalvavio.xtsb.functions.frame.bean.IMGBean;
import jalvavio.xtsb.functions.frame.bean.UserInfoBean;
import jalvavio.xtsb.functions.frame.function.positionReport.Activity_FaceIdent;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.home.main.about.AboutUsActivity;
import jalvavio.xtsb.functions.frame.interact.net.NetWork;
import jalvavio.xtsb.functions.frame.util.DimensionUtil;
import jalvavio.xtsb.functions.frame.util.DisplayUtil;
import jalvavio.xtsb.functions.frame.util.JsonUtil;
import jalvavio.xtsb.functions.frame.util.OSHelper;
import jalvavio.xtsb.functions.frame.util.PermissionUtils;
import jalvavio.xtsb.functions.frame.util.PickPhotoWindow;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.SplitUrlUtil;
import jalvavio.xtsb.functions.frame.util.ToastUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Every network call is added to mSubscriptions so onDestroy can cancel it. Views taken from the
 * inflated layout are cached in fields by initView and are reused by the login and logout UI
 * updates.
 */
public class MyCenterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG="MyCenterFragment";
    private TextView tv_title,tv_userName,tv_leftTxt,tv_rightTxt,tv_money,tv_moneyTip;
    private ImageView iv_leftIcon;
    private ImageView iv_head;
    private LinearLayout ll_pane;//垂直菜单
    private LinearLayout ll_h_menu_pane;//水平菜单
    private LinearLayout ll_topPartPane,lin_unlogin;//上半部分区域,未登录界面
    private LinearLayout ll_func_bar;//中间水平菜单
    /**
     * The root view inflated in onCreateView. It is kept so later lookups can reach it.
     */
    private View view;

    //用于配置项目标识和对应菜单项目的映射关系，当退出登录时进行对应菜单的可见性操作
    private Map<String,LinearLayout> mapLocalMenu = new HashMap<>();
    /**
     * Keyed by menu text. Each entry whose function contains "[[privilege:2" is stored under its
     * text, and the divider held in viewVLine at that moment is stored under text + "_line".
     * setVisibleByPrivilege shows or hides every stored view together, so the item and its divider
     * appear and disappear as a pair.
     */
    private Map<String,View> mapUpsiteMenu = new HashMap<>();
    //网络请求的订阅，界面销毁时取消
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * initView must run first, because the menu builders and adaptiveUI all use the panes it looks
     * up. The layout is inflated without a parent, so its root takes no layout params from the
     * container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 渲染一个布局文件并返回
        view = inflater.inflate(R.layout.fragment_myinfo, null);//填充布局

        initView(view);
        initHorizontalMenu();
        initVerticalMenu();
        adaptiveUI();
        return view;

    }

    //通过手机屏幕高度进行UI适配
    private void adaptiveUI()
    {
       // On screens taller than 1920 px the top pane is resized; shorter screens keep the height
       // set in the layout. For example, a height of 2340 gives a pane of 2340 / 4 = 585 px.
       int height =  DisplayUtil.getScreenHeight();

        Log.e("当前屏幕高度为:","-----------"+height);
        if(height>1920)//高像素屏幕
       {
           ViewGroup.LayoutParams vp = ll_topPartPane.getLayoutParams();
           vp.height = height/4;//顶层布局高度设置为屏幕高度25%
           ll_topPartPane.setLayoutParams(vp);
       }
    }
    /**
     * Alternative header that adds the balance block into the top pane and makes the amount white
     * and large. It is the only place tv_money and tv_moneyTip are assigned, and updateBalance
     * relies on both.
     */
    private void topPartStyle2()
    {
        //添加对应的xml文件
        getActivity().getLayoutInflater().inflate(R.layout.item_mycenter_style2, ll_topPartPane);
        //改变部分文字颜色等
        tv_money = (TextView)ll_topPartPane.findViewById(R.id.tv_money);
        tv_moneyTip = (TextView) ll_topPartPane.findViewById(R.id.tv_balance);
        tv_moneyTip.setTextColor(getResources().getColor(R.color.white));
        tv_money.setTextColor(getResources().getColor(R.color.white));
        tv_money.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_big_big));
    }
    /**
     * The style-1 header is inflated into ll_topPartPane before the title, name and avatar views
     * are looked up. Those lookups search inside that pane, so they would return null if the
     * inflate came second.
     */
    private void initView(View view) {
        ll_pane = (LinearLayout)view.findViewById(R.id.ll_pane);
        ll_topPartPane = (LinearLayout) view.findViewById(R.id.ll_topPartPane);
        getActivity().getLayoutInflater().inflate(R.layout.item_mycenter_style1, ll_topPartPane);
        tv_title = (TextView) ll_topPartPane.findViewById(R.id.tv_title);
        tv_title.setTextColor(getResources().getColor(R.color.white));
        tv_userName = (TextView) ll_topPartPane.findViewById(R.id.tv_userName);
        iv_head = (ImageView) ll_topPartPane.findViewById(R.id.iv_head);
        tv_userName.setTextColor(getResources().getColor(R.color.white));


        ll_h_menu_pane = (LinearLayout)view.findViewById(R.id.ll_h_menu_pane);
        ll_func_bar = (LinearLayout)view.findViewById(R.id.ll_func_bar);
        ll_topPartPane=(LinearLayout)view.findViewById(R.id.ll_topPartPane);
        iv_leftIcon = (ImageView) view.findViewById(R.id.iv_leftIcon);
        tv_leftTxt = (TextView) view.findViewById(R.id.tv_leftTxt);
        tv_rightTxt = (TextView) view.findViewById(R.id.tv_rightTxt);
        //添加监听
        ll_func_bar.setOnClickListener(this);
        tv_userName.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        ll_topPartPane.setBackground(getResources().getDrawable(R.drawable.bg_mine_nor));
        if(TextUtils.isEmpty("我的审批")){
                    tv_leftTxt.setVisibility(View.GONE);
                }
                else{
                    tv_leftTxt.setText("我的审批");
                    tv_leftTxt.setVisibility(View.VISIBLE);
                }
        if(TextUtils.isEmpty(" ")){
                    tv_rightTxt.setVisibility(View.INVISIBLE);
        }
        else{

                        tv_rightTxt.setText(" ");
                        tv_rightTxt.setVisibility(View.VISIBLE);
                    }
    }
    /**
     * Builds one weighted item per entry of the three parallel H_MENU arrays. If the arrays differ
     * in length, the menu is skipped entirely and nothing is added.
     */
    private void initHorizontalMenu()
    {
        if(Config.H_MENU_TEXT.length!=Config.H_MENU_IMAGE.length||Config.H_MENU_TEXT.length!=Config.H_MENU_FUNCTION.length)
        {

            Log.e("TAG", "个人中心配置不正确，查看Config文件");
            return ;
        }

        for(int i=0;i<Config.H_MENU_TEXT.length;i++)
        {
            int imageID = Config.H_MENU_IMAGE[i];
            String func = Config.H_MENU_FUNCTION[i];
            String text = Config.H_MENU_TEXT[i];

            //动态填充布局
            LinearLayout ll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.item_personal_menu_h,null);
            // The item was inflated with a null parent, so it has no layout params until addView
            // assigns LinearLayout defaults. The cast on the next line depends on that, so the two
            // lines must stay in this order.
            ll_h_menu_pane.addView(ll);
            LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams)ll.getLayoutParams();
            //各菜单项平分宽度
            lp.weight = 1;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ll.setLayoutParams(lp);
            ((ImageView)ll.findViewById(R.id.iv_img)).setImageDrawable(getResources().getDrawable(imageID));
            TextView textView = ((TextView)ll.findViewById(R.id.tv_text));
            textView. setText(text);
            textView.setTextColor(getResources().getColor(R.color.dark_gray));


            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.my_center_font_small_size));
            //添加监听
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // func is captured per iteration, so each item dispatches its own protocol
                        // string.
                        processMenuAppoint(func);
                }
            });
        }

    }


    //通过配置文件实现菜单的配置
    private void initVerticalMenu() {

        // Builds the vertical list from the parallel MENU arrays. It returns without adding
        // anything if their lengths differ, just like the horizontal menu.
        if(Config.MENU_TEXT.length!=Config.MENU_IMAGE.length||Config.MENU_TEXT.length!=Config.MENU_FUNCTION.length)
        {

            Log.e("TAG", "个人中心配置不正确，查看Config文件");
            return ;
        }
        // Holds the most recently added divider. The privilege map reads it after the item is
        // added, so it refers to the divider that follows that item, except for the last item,
        // which has none of its own.
        ImageView viewVLine = null;
        for(int i=0;i<Config.MENU_TEXT.length;i++)
        {

            int imageID = Config.MENU_IMAGE[i];
            String func = Config.MENU_FUNCTION[i];
            String text = Config.MENU_TEXT[i];
            if(i==0)//最开始的地方加一条横线
            {
                //动态填充横线布局
                viewVLine = new ImageView(getContext());
                viewVLine.setBackgroundColor(getResources().getColor(R.color.background));
                ll_pane.addView(viewVLine);

                LinearLayout.LayoutParams lineParams =(LinearLayout.LayoutParams)viewVLine.getLayoutParams();
                lineParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // A 15 dp band separates the list from the content above it; the dividers between
                // items are only 1 dp. For three items the pane holds: band, item0, line, item1,
                // line, item2.
                lineParams.height = DimensionUtil.dp2px(getContext(),15);
                viewVLine.setLayoutParams(lineParams);
            }
            //动态填充布局
            LinearLayout ll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.item_personal_menu,null);
            ll_pane.addView(ll);
            LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams)ll.getLayoutParams();
            ll.setLayoutParams(lp);
            ((ImageView)ll.findViewById(R.id.iv_img)).setImageDrawable(getResources().getDrawable(imageID));
            ((TextView)ll.findViewById(R.id.tv_text)).setText(text);
            ((TextView)ll.findViewById(R.id.tv_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.my_center_font_size));

            // No divider follows the last item. So when the last item is a privilege entry, its
            // "_line" key points at the divider before it, or at the top band when the list has a
            // single item.
            if(i<Config.MENU_TEXT.length-1)//不是最后一个菜单
            {
                viewVLine = new ImageView(getContext());
                viewVLine.setBackgroundColor(getResources().getColor(R.color.background));
                ll_pane.addView(viewVLine);

                LinearLayout.LayoutParams lineParams =(LinearLayout.LayoutParams)viewVLine.getLayoutParams();
                lineParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lineParams.height = DimensionUtil.dp2px(getContext(),1);
                // 10 dp side margins inset the divider, which sets it apart from the full-width
                // top band.
                lineParams.setMargins(DimensionUtil.dp2px(getContext(),10), 0, DimensionUtil.dp2px(getContext(),10), 0);
                viewVLine.setLayoutParams(lineParams);
            }
            // Local-action items are kept by text so the logout item can later be found and
            // toggled. Duplicate texts overwrite earlier entries.
            if(-1!=func.indexOf("local:"))//需要保存本地功能项目的菜单对象
            {
                mapLocalMenu.put(text,ll);
            }
            if(-1!=func.indexOf("[[privilege:"+"2"))//将校级功能模块作为保存
            {
                mapUpsiteMenu.put(text,ll);
                mapUpsiteMenu.put(text+"_line",viewVLine);
            }

            //添加监听
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processMenuAppoint(func);
                }
            });
        }
        // Asks the pane to lay itself out again after all the children have been added at runtime.
        ll_pane.requestLayout();
    }

    /**
     * Debounce state. A tap is ignored if it comes less than spaceTime milliseconds after the last
     * accepted one. For example, an accepted tap at 5000 ms blocks a tap at 5600 ms, but a tap at
     * 6100 ms passes. preTiem starts at 0, so the first tap always passes.
     */
    int spaceTime = 1000; long preTiem=0;
    /**
     * Parses a menu protocol string. A "url:" entry wins over a "local:" entry. A string with
     * neither is only logged as invalid.
     */
    private void processMenuAppoint(String appoint)
    {
        // 排除没有意义的连续点击
        if (System.currentTimeMillis() - preTiem < spaceTime) {
            return;
        }
        preTiem = System.currentTimeMillis();

        //模式处理，现阶段支持   url:某地址[[privilege:0]]
        int index = appoint.indexOf("url:");
        if(index!=-1)//是跳转界面动作
        {
            // The URL is the text between "url:" and "[[privilege:". Every entry must contain that
            // suffix; otherwise indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String url = appoint.substring(index+"url:".length(),appoint.indexOf("[[privilege:") );

            startNewAcitivity(url);
        }
        else//是本地动作
        {
            index = appoint.indexOf("local:");
            if(index!=-1)//是本地动作
            {
                // Same slicing as for URLs. For example, in "local:face[[privilege:0]]" the
                // payload starts at index 6 and ends at index 10, giving "face".
                String action = appoint.substring(index+"local:".length(),appoint.indexOf("[[privilege:") );
                // Only "face", "quitLogin" and "aboutUs" are handled; any other action does
                // nothing.
                switch (action)
                {
                    case "face":
                    //面部识别
                        openFaceIdent();
                        break;
                    case "quitLogin":
                        // The selector is the constant 1, so case 1 runs. It calls CostomQuit and
                        // refreshes the UI only if the fragment is still attached when the quit
                        // finishes.
                        switch (1)
                        {
                            case 0: {
                                CostomQuit.quit(getActivity(), new CostomQuit.QuitCallBack() {
                                    @Override
                                    public void quitFinished() {
                                        if(getActivity()!=null)
                                        updateUIByQuit();
                                    }
                                    @Override
                                    public void quitFail() {
                                    }
                                });
                            }
                            break;
                            case 1: {
                                CostomQuit.quit(getActivity(), new CostomQuit.QuitCallBack() {
                                    @Override
                                    public void quitFinished() {
                                        if(getActivity()!=null)
                                        updateUIByQuit();
                                    }
                                    @Override
                                    public void quitFail() {
                                    }
                                });
                            }
                            break;
                            // This case clears the stored session by hand, writing "0" as the
                            // token, instead of going through CostomQuit.
                            case 2:
                                SimpleStore.putData("token","0");
                                SimpleStore.putData("tel", "");
                                SimpleStore.putData("userName","");
                                updateUIByQuit();
                                break;
                            case 3:
                                SimpleStore.putData("token","0");
                                SimpleStore.putData("tel", "");
                                SimpleStore.putData("userName","");
                                updateUIByQuit();
                                updateBalance();
                                break;
                        }
                        break;
                    case "aboutUs":
                        startActivity(new Intent(getActivity(), AboutUsActivity.class));
                        break;
                }
            }
            else
            {
                Log.e(TAG, "菜单协议不合法，请检查config文件");
            }
        }
    }
    //打开面部识别
    private void openFaceIdent(){
        //调用权限申请的工具类，不论是否有权限，都进行回调，统一在回调中处理
        PermissionUtils.getPermission(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.PermissionCallBack() {
            @Override
            public void complete(Map<String, Boolean> resultMap, List<String> neverAgreeList) {
                // Camera, coarse location and storage must all be granted. The login check comes
                // after the permission result, so a logged-out user is sent to the login screen
                // only once the permissions pass.
                if(PermissionUtils.isAllPass(resultMap)){
                    
                    String token = SimpleStore.getData("token");

                    // Treats an empty token and the value "0" the same, as logged out.
                    if(TextUtils.isEmpty(token)||token.equals("0"))
                    {
                        startActivity(new Intent(getContext(), Activity_Login.class));
                        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                    else
                    {
                    Intent intent=new Intent(getActivity(), Activity_FaceIdent.class);
                    intent.putExtra("Camera",  1);
                    startActivity(intent);
                    }
                }
                else if(neverAgreeList.size()>0)//是否有权限被禁止了
                {
                    // Builds a list with one permanently denied permission name per line, starting
                    // with a newline, for the settings dialog.
                    String tip="\n";
                    for(int i=0;i<neverAgreeList.size();i++)
                    {
                        tip+=PermissionUtils.getPermissionlName(neverAgreeList.get(i))+"\n";
                    }
                    PermissionUtils.showPermissionDialog(getActivity(), "重要提示", "有未获取权限，APP将无法正常使用：", tip, "是否进入权限管理页面进行设置?");
                }
                else
                    ToastUtil.toast("上报位置需要有相应权限，请授权哦");
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a login or logout made elsewhere shows up here. A
        // valid token triggers a profile fetch; any other token resets the header.
        String token = SimpleStore.getData("token");
        Log.e(TAG, "onResume:"+ !token.equals("0"));
        if(!TextUtils.isEmpty(token)&&!token.equals("0")) {
            getMyInfo(token);
        }
        else {
            updateUIByQuit();
        }
    }

    //根据用户权限设置校级模块的可视性
    private void setVisibleByPrivilege(boolean isShow)
    {
        // Applies one visibility to every stored privilege view, items and dividers alike. GONE
        // removes them from the layout rather than leaving blank space.
        for(String key:mapUpsiteMenu.keySet())
        {
            //isShow:有校级权限，显示校级模块
            if(isShow)
            {
                mapUpsiteMenu.get(key).setVisibility(View.VISIBLE);
            }
            else
            {
                mapUpsiteMenu.get(key).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the header to the logged-out state: a 40 dp high enter button as the avatar, a 12 sp
     * login prompt, hidden privilege items and a hidden "退出" item. It then calls reloadPage on the
     * host, so the host activity must be a MainActivity2, or the cast throws ClassCastException.
     */
    private void updateUIByQuit() {
        //不同的app配置不同的
        switch (1)
        {
            case 3:
                iv_head.setBackground(null);
                iv_head.setImageResource(R.drawable.head_portraits);
                break;
            // The selector is the constant 1, so this default branch runs. The width goes back to
            // wrap_content, because updateUIByLogin had fixed it at 70 dp.
            default:
                iv_head.setBackground(null);
                iv_head.setImageResource(R.drawable.btn_mine_enter_nor);
                iv_head.setAdjustViewBounds(true);
                ViewGroup.LayoutParams para = iv_head.getLayoutParams();
                Log.d(TAG, "layout height0: " + para.height);
                Log.d(TAG, "layout width0: " + para.width);
                para.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                para.height = DimensionUtil.dp2px(getContext(), 40);
                iv_head.setLayoutParams(para);
                break;
        }
        tv_userName.setText(getResources().getString(R.string.info_login_tip));
        tv_userName.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        setVisibleByPrivilege(false);

        //隐藏退出按钮
        if(mapLocalMenu.get("退出")!=null)
        {
            Log.e("隐藏退出按钮", "隐藏了！");
            mapLocalMenu.get("退出").setVisibility(View.GONE);
        }
        ((MainActivity2)getActivity()).reloadPage();
    }


    /**
     * The avatar comes from Config.HEAD_SHOW plus the returned image name, drawn round by
     * CircleTransform. With no image name, the default head icon is shown instead.
     */
    private void updateUIByLogin(UserInfoBean data)
    {

        String userName =data.getData().getUsername();
        String realName =data.getData().getRealname();
        String headImgName = data.getData().getUserimg();
        String upsite =  data.getData().getUpsite();
        Log.e("更新ui",userName+" "+headImgName+"   "+upsite);
        if(TextUtils.isEmpty(headImgName))
        {
                iv_head.setBackground(null);
                iv_head.setImageResource(R.drawable.ic_mine_head_nor);
        }
        else
        {
                iv_head.setBackground(getResources().getDrawable(R.drawable.head_portraits));
                Picasso.with(getContext()).load(Config.HEAD_SHOW+ headImgName).placeholder(R.drawable.ic_mine_head_nor).transform(new CircleTransform()).into(iv_head);
        }
        iv_head.setAdjustViewBounds(true);
        ViewGroup.LayoutParams para = iv_head.getLayoutParams();
        Log.d(TAG, "layout height0: " + para.height);
        Log.d(TAG, "layout width0: " + para.width);
                // Forces a 70 dp square, replacing the 40 dp height that updateUIByQuit sets.
                para.width = DimensionUtil.dp2px(getContext(), 70);
                para.height = DimensionUtil.dp2px(getContext(), 70);
                iv_head.setLayoutParams(para);


        //更新用户名
        Log.e("更新用户名！！！！","准备显示");
        // The real name is shown in preference to the user name. If both are empty, the label
        // keeps its previous text.
        if(!TextUtils.isEmpty(realName))
        {
            tv_userName.setText(realName);
            tv_userName.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

        }
        else if(!TextUtils.isEmpty(userName))
        {
            tv_userName.setText(userName);
            tv_userName.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        }

        Log.e("更新权限组件",""+upsite);
        // Only an upsite value of exactly "1" shows the privilege items. Empty or any other value
        // hides them.
        if(!TextUtils.isEmpty(upsite) && upsite.equals("1")) {
            setVisibleByPrivilege(true);
        } else {
            setVisibleByPrivilege(false);
        }
        //显示退出按钮
        Log.e("显示退出按钮","准备显示");
        // Lookup uses the menu text as the key, so this works only when a vertical menu entry with
        // a "local:" function is titled exactly "退出".
        if(mapLocalMenu.get("退出")!=null)
        {
            Log.e("显示退出按钮","显示了！");
            mapLocalMenu.get("退出").setVisibility(View.VISIBLE);
        }
    }
    //更新余额
    private void updateBalance()
    {
        //登陆状态显示余额
        String token = SimpleStore.getData("token");
        // Logged out means the balance views are hidden but keep their space (INVISIBLE), so the
        // header layout does not shift.
        if(TextUtils.isEmpty(token)||token.equals("0"))//没有登录
        {
            tv_money.setVisibility(View.INVISIBLE);
            tv_moneyTip.setVisibility(View.INVISIBLE);
        }
        else {
            String url = "http://center.example/mango/core/account/getAccountBalanceAjax?token="+token;
            Log.e("请求余额","http://center.example/mango/core/account/getAccountBalanceAjax");
            // The request runs on a new thread and its result is delivered on the main thread, so
            // onNext can touch the views directly.
            mSubscriptions.add(NetWork.helloService("http://api.example/").get(url)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ResponseBody>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                    Log.e("更新余额失败","余额更新失败");
                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {
                            try {
                                String strResult;

                                strResult = responseBody.string();

                                Log.e("更新余额", strResult);
                                // A non-zero status leaves the balance views as they were. Status
                                // 0 with no entries shows "0.00"; otherwise the first entry's
                                // balance is shown.
                                BalanceBean data = new Gson().fromJson(strResult, BalanceBean.class);
                                if (null != data && data.getStatus() == 0)
                                {
                                    if (data.getData()==null||data.getData().size() == 0) {
                                        tv_money.setVisibility(View.VISIBLE);
                                        tv_money.setText("0.00");
                                        tv_moneyTip.setVisibility(View.VISIBLE);

                                    } else {
                                        tv_money.setVisibility(View.VISIBLE);
                                        tv_money.setText(data.getData().get(0).getBalance());
                                        tv_moneyTip.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        }
    }

    @Override
    public void onClick(View v) {
        // Computed before the id check because both login paths below use it, although only the
        // web-view login in loginProcess reads it.
        String url = SplitUrlUtil.split(Config.URL_LOGIN);
        // 判断点击的控件ID是什么
        if (v.getId() == R.id.tv_userName) {
            String token = SimpleStore.getData("token");

            if(TextUtils.isEmpty(token)||token.equals("0"))//只有没有登陆的情况下才能点击用户名
            {
                loginProcess(url);
            }

        }
        else if(v.getId()==R.id.ll_func_bar){

            // The middle bar opens the configured address through the same routing as menu URL
            // entries.
            url = Config.MIDDLE_MENU;
            startNewAcitivity(url);
        }
        else if(v.getId() == R.id.iv_head)
        {
            String token = SimpleStore.getData("token");
            if(TextUtils.isEmpty(token)||token.equals("0"))//没有登陆
            {
                loginProcess(url);
            }
            else
            {
                // Every case, including the constant 1, requests camera and storage permissions.
                // Once both are granted, the crop-enabled photo picker opens.
                switch (1)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        //进行权限申请
                        PermissionUtils.getPermission(getActivity(), new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.PermissionCallBack() {
                            @Override
                            public void complete(Map<String, Boolean> resultMap, List<String> neverAgreeList) {
                                if(PermissionUtils.isAllPass(resultMap)){//权限申请成功
                                    Intent intent = new Intent(getContext(), PickPhotoWindow.class);
                                    intent.putExtra("isCrop", true);
                                    // Request code 291 must match the check in onActivityResult,
                                    // which starts the upload.
                                    startActivityForResult(intent, 291);
                                    getActivity().overridePendingTransition(R.anim.pick_photo_in_animi, R.anim.pick_photo_out_animi);
                                }else if(neverAgreeList.size()>0)//是否有权限被禁止了
                                {
                                    String tip="\n";
                                    for(int i=0;i<neverAgreeList.size();i++)
                                    {
                                        tip+=PermissionUtils.getPermissionlName(neverAgreeList.get(i))+"\n";
                                    }
                                    PermissionUtils.showPermissionDialog(getActivity(), "重要提示", "有未获取权限，APP将无法正常使用：", tip, "是否进入权限管理页面进行设置?");
                                }
                                else
                                ToastUtil.toast("更改头像需要相应权限，请授权哦");
                            }
                        });

                        break;
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // Unsubscribes every pending request, so no response callback runs after the fragment is
        // destroyed.
        mSubscriptions.clear();
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "com1," + requestCode);
        // Only a RESULT_OK from request 291 is handled. The picker returns the saved image path in
        // the "capture" extra, and that file is then uploaded.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 291) {
                    String fileName = data.getStringExtra("capture");
                    Log.e("拍照返回：",fileName);
                    if (fileName != null) {
                        Log.e("照片所在路径",fileName);
                         File file = new File(fileName);
                         if(file!=null)
                         {
                             if(OSHelper.isMIUI())
                             {
                             }
                             if(file!=null)
                             {
                                 getImageKey(file);
                             }
                        }
                     }
                }
        }
    }

    /**
     * The selector is the constant 1, so Activity_Login2 opens. In that case url is ignored; only
     * cases 2 and 3 pass it to a web view.
     */
    private void loginProcess(String url)
    {
        Intent intent = null;
        switch (1)
        {
            case 0:
                intent = new Intent(getContext(),  Activity_Login.class);
                break;
            case 1:
                intent = new Intent(getContext(),  Activity_Login2.class);
                break;
            case 2:
            case 3:
                intent = new Intent(getContext(),  CommonWebViewActivity.class);
                intent.putExtra("url", url);
                break;
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    //跳转到新界面
    private void startNewAcitivity(String url)
    {
                url = SplitUrlUtil.split(url);//格式化地址
                String token = SimpleStore.getData("token");
                // With the constant selector 1, pixiuProcess routes the URL. The slide transition
                // is applied after whichever activity was started.
                switch (1)
                {
                    case 0:
                        campusProcess(url,token);
                        break;
                    case 1:
                        pixiuProcess(url,token);
                        break;
                    case 2:
                    case 3:
                        xiaobuProcess(url,token);
                        break;
                }
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void futureProcess()
    {

    }
    /**
     * Here only a token of exactly "0" counts as logged out. The web view then loads the formatted
     * login address instead of the requested one.
     */
    private void xiaobuProcess(String url,String token)
    {
        Intent intent = new Intent(getContext(), CommonWebViewActivity.class);
        if (token.equals("0")) {
            intent.putExtra("url", SplitUrlUtil.split(Config.URL_LOGIN));
        } //没有登陆
        else {
            intent.putExtra("url",url);
        }
        startActivity(intent);
    }
    /**
     * A token of exactly "0" opens Activity_Login2. Any other value, including an empty one, opens
     * the URL in the web view.
     */
    private void pixiuProcess(String url,String token)
    {
        Intent intent;
        if (token.equals("0")) {
            intent = new Intent(getContext(), Activity_Login2.class);
        } //跳转到登陆界面
        else {
            intent = new Intent(getContext(), CommonWebViewActivity.class);
            intent.putExtra("url",url);
        }
        startActivity(intent);
    }
    /**
     * Unlike the other two routes, this one also treats an empty token as logged out, sending the
     * user to Activity_Login.
     */
    private void campusProcess(String url,String token)
    {
        Intent intent;
        if(!TextUtils.isEmpty(token)&&!token.equals("0"))
        {
            intent = new Intent(getContext(), CommonWebViewActivity.class);
            intent.putExtra("url",url);
        }
        else
        {
            intent = new Intent(getContext(), Activity_Login.class);
        }
        startActivity(intent);
    }


    //1.以文件的形式上传图片
    private void getImageKey(File file)
    {
        //依据配置文件url拼接请求地址
        String imgUrl = Config.BASE_HOST+Config.IMG_URLS[0];

        // Step 1 of the avatar change. The file is posted as a multipart part named "imgFile" with
        // type application/octet-stream to BASE_HOST plus IMG_URLS[0]. The response must carry the
        // storage key for step 2.
        mSubscriptions.add(NetWork.helloService("http://api.example/").uploadFile(imgUrl,  NetWork.fileToMultipartBody("application/octet-stream", "imgFile", file))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                        Log.e(TAG,"上传图片，获取key失败: ");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ToastUtil.toast("数据上传失败");
                            }
                        });
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        String strResultCache = "";
                        try {

                            strResultCache = responseBody.string();
                            Log.e("MyCenterFragment上传成功", strResultCache);
                            //解析出上传成功的key
                            JSONObject obj = new JSONObject(strResultCache);
                            String status = "",errmsg = "",name="",type="",realtype ="",size="",key ="",time="",url="";

                            // getString converts a numeric status to text, so both 0 and "0"
                            // compare equal to "0" below. A missing status stays "", and that
                            // matches neither branch, so nothing happens.
                            if(obj.has("status"))
                            {
                                status =obj.getString("status");
                                status += "";
                            }
                            Log.e(TAG, status);
                            // Status "1" is an error with an optional errmsg. Status "0" is
                            // success. Of the parsed data fields, only key is passed on.
                            if(status .equals("1")){
                                if(obj.has("errmsg"))
                                errmsg = obj.getString("errmsg");
                            }else if(status.equals("0")){

                                JSONObject data=null;
                                if(obj.has("data"))
                                {
                               data = obj.getJSONObject("data");

                                }
                                if(data.has("name"))
                                {
                                    name = data.getString("name");
                                }

                                if(data.has("type"))
                                {
                                    type = data.getString("type");
                                }
                                if(data.has("realtype"))
                                {
                                    realtype = data.getString("realtype");
                                }
                                if(data.has("size"))
                                {
                                    size = data.getString("size");
                                }
                                if(data.has("key"))
                                {
                                    key = data.getString("key");
                                }
                                if(data.has("time"))
                                {
                                    time = data.getString("time");
                                }
                                if(data.has("url"))
                                {
                                    url = data.getString("url");
                                }

                                // Step 2 is started with the stored token and the returned key.
                                String token = SimpleStore.getData("token");

                                //请求更换头像信息

                                uploadHeadImg(token,getPortraitParam(token,key));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.toast("数据上传失败");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }));

    }

    //2.封装更换头像的参数
    private Map<String,String> getPortraitParam(String token,String key)
    {
        // Every case builds the same two-entry map, key and token, which uploadHeadImg posts.
        Map<String,String> param = new HashMap<>();

        switch (1)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                param.put("key",key);
                param.put("token",token);
                break;
        }
        return param;
    }
    //3.上传头像的网络请求相关函数
    public void uploadHeadImg(final String token,Map<String,String> param) {

        // Both checks return quietly, so a null map or token stops the chain without any message
        // to the user.
        if (param == null) {
            Log.e(TAG, "uploadHeadImg:param 为空");
            return;
        }
        if(token == null){
            Log.e(TAG, "uploadHeadImg: token 为空");
            return;
        }

        Log.e(TAG, "准备更改头像，参数：");
        for(String key :param.keySet())
        {
            Log.e("key=", key);
        }
        // Step 3 posts the key and token to BASE_HOST plus IMG_URLS[1]. On success the profile is
        // fetched again, so the new avatar URL reaches updateUIByLogin.
        mSubscriptions.add(NetWork.helloService("http://api.example/").post(Config.BASE_HOST + Config.IMG_URLS[1], param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onCompleted() {}
                    @Override
                    public void onError(Throwable e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toast("头像更新失败");
                            }
                        });
                    }
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        String strResultCache;
                        try {

                            strResultCache = responseBody.string();
                            Log.e("MyCenterFragmentwang","cache---"+strResultCache);
                            // A body that is not JSON shows the failure toast. Valid JSON with a
                            // non-zero status does nothing.
                            if(JsonUtil.isGoodJson(strResultCache)) {
                                IMGBean imgBean = new Gson().fromJson(strResultCache, IMGBean.class);
                                if(imgBean.getStatus()==0)
                                {
                                    getMyInfo(token);
                                }
                            }
                            else ToastUtil.toast("头像更新失败");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }));
    }
    /**
     * Posts the token to Config.GET_MYINFO. Status 0 stores uid, level and userName in
     * SimpleStore, then updates the header. Status -1 means the token was rejected.
     */
    public void getMyInfo(String token)
    {

        Map<String, String> map = new HashMap<>();

        Log.e("准备获取用户信息","token");
                    map.put("token", token);
        mSubscriptions.add(NetWork.helloService("http://api.example/").post(Config.GET_MYINFO, map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(TAG,"通过token获取用户信息失败");
                                        ToastUtil.toast("获取用户信息失败");
                                    }
                                });



                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        String strResult = null;

                            try {
                                strResult = responseBody.string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        Log.e(TAG,"通过token获取用户信息成功"+ strResult);
                        if(JsonUtil.isGoodJson(strResult))
                        {
                            final   UserInfoBean userInfoBean =  new Gson().fromJson(strResult, UserInfoBean.class);

                            if (userInfoBean.getStatus() == 0) {
                                SimpleStore.putData("uid", userInfoBean.getData().getUid());
                                SimpleStore.putData("level", userInfoBean.getData().getLevel());
                                SimpleStore.putData("userName",  userInfoBean.getData().getUsername());
                                // The update is skipped once the fragment is detached, because the
                                // views and resources it uses need a host activity.
                                if(getActivity()!=null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUIByLogin(userInfoBean);
                                    }
                                });

                            }
                            else if(-1==userInfoBean.getStatus())//该token已经不起作用了
                            {//需要修改token为0
                                // Setting the token to "0" marks the session as logged out for
                                // every later check. Because of observeOn, this runs on the main
                                // thread, so updateUIByQuit can change the views directly.
                                SimpleStore.putData("token", "0");
                                updateUIByQuit();
                            }

                        }
                    }
                }));

    }

}
