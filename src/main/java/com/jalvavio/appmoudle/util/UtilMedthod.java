/*
 * Validates phone-number strings with a regular expression.
 */
package com.jalvavio.appmoudle.util;

public class UtilMedthod {

    /**
     * 是否为大陆手机号：11 位数字，以 13~19 开头，例如 "13812345678"
     */
    public static boolean isMobileNO(String mobiles) {
        // matches must cover the whole string, so a leading +86, spaces or 12 digits all return
        // false.
        return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
    }
}
