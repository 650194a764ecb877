package com.jalvavio.appmoudle.util;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class IsJsonStringUtil {
    //判断是否是json
    public static boolean isGoodJson(String json) {
        try {
            // Only an object passes: an empty body parses to JsonNull, which Gson turns into a null bean.
            return new JsonParser().parse(json).isJsonObject();
        } catch (JsonParseException e) {
            System.out.println("bad json: " + json);
            return false;
        }
    }
}
