/*
 * Adds the app marker and version name (and, in split, the saved token) to a URL's query string,
 * and recover removes those added parameters again.
 */
package jalvavio.xtsb.functions.frame.util;

import cn.finalteam.toolsfinal.ManifestUtils;

import jalvavio.xtsb.functions.app.MyApplication;

public class SplitUrlUtil {
    public static String preloadSplit(String url){
        // A URL that already has a query gets "&" and one without gets "?": "page" becomes
        // "page?app=android&version=V", and "page?a=1" becomes "page?a=1&app=android&version=V".
        if(url.contains("?")){
            url = url+"&app=android&version="+ ManifestUtils.getVersionName(MyApplication.getContext());
        }else{
            url = url+"?app=android&version="+ManifestUtils.getVersionName(MyApplication.getContext());
        }
        return url;
    }
    public static String split(String url){
        if(url.contains("?")){
            // The token comes from SimpleStore and is "0" when none is stored.
            url = url+"&app=android&version="+ ManifestUtils.getVersionName(MyApplication.getContext())+"&token="+ SimpleStore.getData(SimpleStore.TOKEN);
        }else{
            url = url+"?app=android&version="+ManifestUtils.getVersionName(MyApplication.getContext())+"&token="+ SimpleStore.getData(SimpleStore.TOKEN);
        }
        return url;
    }
    public static String recover(String url){
        // Cuts at the first "?app" and otherwise at the first "&app":
        // "page?a=1&app=android&version=V&token=T" becomes "page?a=1", and a URL with neither is
        // returned unchanged.
        int cut = url.indexOf("?app");
        if(cut!=-1){
            url = url.substring(0,cut);
        }else{
            cut = url.indexOf("&app");
            if(cut!=-1){
                url = url.substring(0,cut);
            }
        }
        return url;
    }
}
