/*
 * Adds app, version and token query parameters to a URL, and strips them off again to get back the
 * URL as it was.
 */
package com.jalvavio.appmoudle.util;

import cn.finalteam.toolsfinal.ManifestUtils;

import jalvavio.xtsb.functions.app.MyApplication;

/**
 *加工url地址,连接或者去掉后缀拼接参数
 *
 */

public class SplitUrlUtil {
    /**
     * Uses & when the URL already has a query and ? otherwise, so "h/p" becomes
     * "h/p?app=android&version=" plus the version name, then "&token=" plus the saved token.
     */
    public static String split(String oldUrl) {
        String newUrl;
        //修改url
        if (oldUrl.contains("?")) {
            //拼接参数
            newUrl = oldUrl + "&app=android&version=" + ManifestUtils.getVersionName(MyApplication.getContext()) + "&token=" + SharedPreference.getData("token");
        } else {
            newUrl = oldUrl + "?app=android&version=" + ManifestUtils.getVersionName(MyApplication.getContext()) + "&token=" + SharedPreference.getData("token");

        }
        return newUrl;
    }

    /**
     * 返回没有拼接参数的原始url地址
     */
    public static String recover(String url){
        String recoverUrl = null;
        // Cuts from the first "?app", or else the first "&app", so "h/p?id=1&app=android&..."
        // gives "h/p?id=1". A URL with neither comes back unchanged.
        int index1 = url.indexOf("?app");
        if(index1!=-1){
            recoverUrl = url.substring(0,index1);
        }else{
            int index2 = url.indexOf("&app");
            if(index2!=-1){
                recoverUrl  = url.substring(0,index2);
            }else{
                recoverUrl = url;
            }

        }
        return recoverUrl;
    }
}
