/*
 * Builds strings of random letters and digits with java.util.Random. generateTempId prefixes Iy_
 * to ten of them, giving 13 characters.
 */
package com.ixtazo.mn.util;

import java.util.Random;

public class RandomStringUtil {

    public static String generateTempId() {
        return "Iy_" + randomString(10);
    }

    public static String randomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // The bound 62 equals the alphabet length, so every index lands inside str.
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

}
