/*
 * Whole-string match: an optional + with digits, then 1, a digit 3 to 9 and nine more digits (11
 * in all).
 */
package com.ixtazo.mn.util;

import java.util.regex.Pattern;

public final class PhoneNumberValidator {
    public static boolean isValidPhone(String phoneNumber) {
        String regex = "(\\+\\d+)?1[3456789]\\d{9}$";
        return Pattern.matches(regex, phoneNumber);
    }
}
