package com.ixtazo.mn.ocr.result;

import android.graphics.Rect;

/**
 * 识别的字符进行映射
 */
public class CharSubstitutor {

    // 尺寸足够且置信度>30时保留原文，否则标记为"["或"]"
    public static String markWord(float k,String w,Rect r, int minHeight, int minWidth) {
        String result = "";
        // Both limits are strict; an undersized symbol gives "]" whatever its confidence.
        if (r.height() > minHeight && r.width() > minWidth) {
            if (k > 30) {
                result += w;
            } else {
                result += "[";
            }
        } else {
            result += "]";
        }
        return result;
    }

    // 是否包含"E"
    public static boolean containsYouYuan(String w) {
        return w.contains("E");
    }

    // 按置信度和尺寸映射字符，低置信度时替换为"?"、"#"或"!"
    public static String mapCharacter(float k, String w,  Rect r, int minHeight, int minWidth) {

        String result = "";

        // Above 70 the symbol is kept regardless of size; size only matters at 70 or below.
        if (k > 90) {
            result += w;
        } else if (k > 70) {
            result += w;
        } else {
            if (r.height() > minHeight && r.width() > minWidth) {
                if (k > 60) {
                    result += w;
                } else {
                    // Between 50 and 60 only a 3 or 8 becomes "!", e.g. k=55 with "8" gives "!"
                    // while "5" is kept.
                    if (k > 50) {
                        if (w.contains("3") || w.contains("8")) {
                            result += "!";
                        } else {
                            result += w;
                        }
                    } else {
                        result += "#";
                    }
                }
            } else {
                result += "?";
            }
        }

        return result;
    }
}
