/*
 * Reports whether a string parses as JSON using Gson, and prints the rejected input to standard
 * output when it does not.
 */
package jalvavio.xtsb.functions.frame.util;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class JsonUtil {
    public static boolean isGoodJson(String json) {
        boolean valid = true;
        try {
            new JsonParser().parse(json);
        } catch (JsonParseException e) {
            System.out.println("bad json: " + json);
            valid = false;
        }
        return valid;
    }
}
