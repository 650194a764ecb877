/*
 * Keeps static registries of open activities so other code can finish them as a group: a general
 * list, a list of web view activities and a single slot for the login activity. Activities are
 * tracked only after an explicit add call and stop being tracked only after the matching remove
 * call. exit finishes every activity in both lists and then ends the process.
 */
package jalvavio.xtsb.functions.frame.home.main.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.base.BaseActivity;

public class ActivityManager {
    private static List<Activity> activitys = new ArrayList<>();
    private static BaseActivity loginActivity=null;
    private static List<Activity> CommonActivitys = new ArrayList<>();

    public static void add(Activity activity){
        activitys.add(activity);
    }

    public static void remove(Activity activity){
        activitys.remove(activity);
    }




    public static void addCommonActivity(CommonWebViewActivity activity){
        CommonActivitys.add(activity);
    }

    public static void removeCommonActivity(CommonWebViewActivity activity){
        CommonActivitys.remove(activity);
    }


    public static void addLoginActivity(BaseActivity activity){
        loginActivity=activity;
    }

    public static void removeLoginActivity(BaseActivity activity){
        // Clears the slot whichever activity is passed in.
        loginActivity=null;
    }


    public static void closeLoginActivity(){
        if(loginActivity!=null){
            loginActivity.finish();
            loginActivity=null;
        }
    }



    // 结束所有common
    public static void closeCommonActivity(){
        // Finished activities stay in the list until removeCommonActivity is called for each of
        // them.
        for (Activity act:CommonActivitys
             ) {
            act.finish();
        }
    }


    public static void exit(){
        for (Activity act:activitys
                ) {
            act.finish();
        }
        for (Activity act:CommonActivitys
                ) {
            act.finish();
        }

        // System.exit(0) ends the process, so nothing after this call runs.
        System.gc();
        System.exit(0);
    }
}
