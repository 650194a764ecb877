/*
 * Stores and reads string values by key in one private preferences file named PIXIU, reached
 * through the application context.
 */
package com.jalvavio.appmoudle.util;

import android.content.Context;
import android.content.SharedPreferences;

import jalvavio.xtsb.functions.app.MyApplication;

public class SharedPreference {

    public static void putData(String key,String des){
        SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("PIXIU", Context.MODE_PRIVATE);
        // commit writes synchronously before returning.
        sharedPreferences.edit().putString(key,des).commit();
    }

    public static String getData(String key){
        SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("PIXIU", Context.MODE_PRIVATE);
        // A key that was never stored reads back as the string "0".
        return sharedPreferences.getString(key,"0");
    }
}
