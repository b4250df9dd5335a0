package com.ixtazo.mn.ocr3;

/**
 * 出牌区识别文本的通用校正（手牌 Sp/sp/fp 不经过这里）。
 */
public class OcrTextRules {

    /**
     * 裁图宽度低于该服务的阈值时（CodeFilter.isUnderLimit），图里只容得下一张牌，只留第一个字符。
     */
    public static String normalizeText(String serviceName, String text, int width) {
        if (text.length() > 1 && CodeFilter.isUnderLimit(serviceName, width)) {
            return text.substring(0, 1);
        }
        return text;
    }
}
