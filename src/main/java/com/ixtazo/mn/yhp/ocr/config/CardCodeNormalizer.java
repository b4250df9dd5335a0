/*
 * Turns raw OCR text into a card code that keeps only the letters A to E and the digits 1 to 9,
 * after remapping some letters.
 */
package com.ixtazo.mn.yhp.ocr.config;

/**
 * 牌码规范化工具类
 *
 * 字符映射：G→A, F→E, J→B, Q→C, K→D, #→''
 */
public class CardCodeNormalizer {

    /**
     * 规范化 OCR 识别出的牌码文本。
     *
     * @param origin OCR 原始识别结果
     * @return 规范化后的牌码字符串
     */
    public static String normalizeCardCode(String origin) {
        // Letters are remapped before the final filter so that they survive it; for example
        // "G#7Kx" loses "#", G becomes A and K becomes D, and the filter then drops "x", giving
        // "A7D". A null origin throws NullPointerException.
        return origin.replaceAll("#", "")
                .replaceAll("$", "")
                .replaceAll("G", "A")
                .replaceAll("F", "E")
                .replace("J", "B")
                .replace("Q", "C")
                .replace("K", "D")
                .replaceAll("[^ABCDE1-9]+", "")
                .trim();
    }
}
