/*
 * Gives plate width and height in pixels for a game identifier; every identifier yields 160 for
 * both.
 */
package com.ixtazo.mn.yhp.ocr.config;

public class OcrRegionSize {


    /**
     * gameName must be non-null because contains is called on it.
     */
    public static int getPlateWidth(String gameName) {
        if (gameName.contains("Child_WxBfDdz_Ddz2")) {
            return 160;
        }
        return 160;
    }


    public static int getPlateHeight(String gameName) {
        if (gameName.contains("Child_WxBfDdz_Ddz2")) {
            return 160;
        }
        return 160;
    }
}
