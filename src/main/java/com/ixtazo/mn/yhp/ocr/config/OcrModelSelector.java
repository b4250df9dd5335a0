/*
 * Maps a game identifier to a Tesseract language code by substring match, and falls back to a
 * shared default code when the marker is absent.
 */
package com.ixtazo.mn.yhp.ocr.config;

/**
 * OCR 模型选择器
 *
 * 根据游戏标识选择对应的 Tesseract 模型语言代码。
 */
public class OcrModelSelector {

    /**
     * 根据 WxBfDdz 游戏标识选择 Tesseract 模型
     *
     * @param gameName 游戏服务类简写名（ServiceStopper2.getContextSimpleName返回值）
     * @return Tesseract 模型语言代码
     */
    public static String selectWxModel(String gameName) {
        // contains is case-sensitive and matches anywhere in the name, so any identifier that
        // embeds this marker gets this model; a null gameName throws.
        if (gameName.contains("Child_WxBfDdz_Ddz2")) {
            return "djl_bfddzwx";
        }
        return "djl_new_jj";
    }

    /**
     * 根据 Xdqp 游戏标识选择 Tesseract 模型
     *
     * @param gameName 游戏服务类简写名
     * @return Tesseract 模型语言代码
     */
    public static String selectXdqpModel(String gameName) {
        // Every identifier containing this prefix, whatever follows it, selects the same model.
        if (gameName.contains("Child_Xdqp_")) {
            return "djl_xdqp";
        }
        return "djl_new_jj";
    }
}
