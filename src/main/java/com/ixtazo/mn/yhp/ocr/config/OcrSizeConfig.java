/*
 * Gives card image width and height in pixels for a game identifier; both the marker branch and
 * the fallback return 160, so every non-null identifier yields 160 by 160.
 */
package com.ixtazo.mn.yhp.ocr.config;

/**
 * OCR 图片尺寸配置工具类
 *
 * 根据游戏标识返回对应的尺寸。
 */
public class OcrSizeConfig {

    /**
     * 获取宽度（像素）
     *
     * @param gameName 游戏服务类简写名
     * @return 宽度
     */
    public static int getCardWidth(String gameName) {
        // A null gameName throws here before any size is returned.
        if (gameName.contains("Child_WxBfDdz_Ddz2")) {
            return 160;
        }
        return 160;
    }

    /**
     * 获取高度（像素）
     *
     * @param gameName 游戏服务类简写名
     * @return 高度
     */
    public static int getCardHeight(String gameName) {
        if (gameName.contains("Child_WxBfDdz_Ddz2")) {
            return 160;
        }
        return 160;
    }
}
