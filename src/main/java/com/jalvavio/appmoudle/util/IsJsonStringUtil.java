package com.jalvavio.appmoudle.util;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class IsJsonStringUtil {
    //判断是否是json
    public static boolean isGoodJson(String json) {
        try {
            // The parsed tree is discarded; only a JsonParseException marks the input as not JSON.
            new JsonParser().parse(json);
            return true;
        } catch (JsonParseException e) {
            System.out.println("bad json: " + json);
            return false;
        }
    }
}
