/*
 * Drops the text after the last dot, so "a.b.c" becomes "a.b"; null, empty or dotless input comes
 * back unchanged.
 */
package com.ixtazo.mn.yhp.ocr.recognize.tess;

public class NameUtils {
    public static String stripExtension(String str) {
        if (str != null && str.length() > 0) {
            int dot = str.lastIndexOf('.');
            if (dot > -1 && dot < str.length()) {
                return str.substring(0, dot);
            }
        }
        return str;
    }
}
