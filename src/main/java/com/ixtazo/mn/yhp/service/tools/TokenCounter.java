/*
 * Compares symbol counts between two strings. For each digit 1 to 9 and each letter A to E, it
 * takes text's count minus pattern's count. isWithinLimit passes when no symbol is short in text
 * and the letter surplus stays within the threshold.
 */
package com.ixtazo.mn.yhp.service.tools;

/**
 * 扑克牌计数工具类
 *
 */
public class TokenCounter {

    /**
     * 字符计数匹配
     */
    public static int countDigitMatches(String pattern, String text) {
        int count = 0;
        // A shortfall in digit d stops the scan and returns -98 - d; a short '3' gives -101, so
        // any negative result marks a missing digit.
        for (int digit = 0; digit < 9; digit++) {
            String digitStr = String.valueOf(digit + 1);
            int matches = countCharMatches(pattern, text, digitStr);
            if (matches < 0) {
                return -99 - digit;
            }
            count += matches;
        }
        return count;
    }

    /**
     * 字母计数匹配
     */
    public static int countLetterMatches(String pattern, String text) {
        String[] characters = new String[]{"A", "B", "C", "D", "E"};
        int count = 0;
        for (int j = 0; j < characters.length; ++j) {
            String ch = characters[j];
            int matches = countCharMatches(pattern, text, ch);
            // The first letter that is short returns a code from -999 for A to -995 for E.
            if (matches < 0) {
                switch (j) {
                    case 0:
                        return -999;
                    case 1:
                        return -998;
                    case 2:
                        return -997;
                    case 3:
                        return -996;
                    case 4:
                        return -995;
                }
            }
            count += matches;
        }
        return count;
    }

    /**
     * 计算匹配令牌
     */
    public static int countCharMatches(String pattern, String text, String characters) {
        // characters goes inside a regex character class, and callers here pass single characters.
        String patternFiltered = pattern.replaceAll("[^" + characters + "]+", "");
        String textFiltered = text.replaceAll("[^" + characters + "]+", "");
        // The result is text minus pattern. For example, pattern "113", text "1113" and
        // characters "1" give 3 - 2 = 1.
        int textLen = textFiltered.length();
        int patternLen = patternFiltered.length();
        return textLen - patternLen;
    }

    public static boolean isWithinLimit(String pattern, String text, int threshold) {
        int digitScore = countDigitMatches(pattern, text);
        // The digit surplus only gates the result; the threshold applies to the letter surplus
        // alone. Example: pattern "A" against a text of eleven "A"s gives 10, which is above 8, so
        // the result is false.
        int letterScore = digitScore >= 0 ? countLetterMatches(pattern, text) : digitScore;
        return letterScore >= 0 && letterScore <= threshold;
    }
}
