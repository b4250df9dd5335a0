/*
 * Two static string checks on card sequences, with no shared state: isValidSequence limits how
 * often each symbol may appear, and normalize rewrites the first three characters.
 */
package com.ixtazo.card.layout;

public class CardCodes {
    // 检查输入字符串是否符合规则
    public static  boolean isValidSequence(String cards) {
        // Each count is the length lost when that symbol is removed: removing "1" from "1121"
        // leaves "2", so sum1 is 3.
        int sum1 = cards.length() - cards.replace("1", "").length();
        int sum2 = cards.length() - cards.replace("2", "").length();
        int sum3 = cards.length() - cards.replace("3", "").length();
        int sum4 = cards.length() - cards.replace("4", "").length();
        int sum5 = cards.length() - cards.replace("5", "").length();
        int sum6 = cards.length() - cards.replace("6", "").length();
        int sum7 = cards.length() - cards.replace("7", "").length();
        int sum8 = cards.length() - cards.replace("8", "").length();
        int sum9 = cards.length() - cards.replace("9", "").length();
        int suma = cards.length() - cards.replace("A", "").length();
        int sumb = cards.length() - cards.replace("B", "").length();
        int sumc = cards.length() - cards.replace("C", "").length();
        int sumd = cards.length() - cards.replace("D", "").length();
        int sume = cards.length() - cards.replace("E", "").length();
        // Any of 1 to 9 or A to D appearing more than four times, or E more than twice, fails;
        // other characters are not counted, and an empty string passes.
        boolean isTrue = (sum1 > 4) || (sum2 > 4) || (sum3 > 4) || (sum4 > 4) || (sum5 > 4) || (sum6 > 4);
        boolean isTrue1 = (sum7 > 4) || (sum8 > 4) || (sum9 > 4) || (suma > 4) || (sumb > 4);
        boolean isTrue2 = (sumc > 4) || (sumd > 4) || (sume > 2);

        return !isTrue && !isTrue1 && !isTrue2;
    }
    // 规范化序列
    public static String normalize(String cards) {
        // Needs at least three characters or substring throws. If the first character differs and
        // the next two match, "ABB" becomes "BBB"; if both neighbouring pairs differ, "ABC"
        // becomes "CCC"; when the first two match, as in "AAB", nothing changes.
        StringBuilder builder = new StringBuilder(cards);
        String char1 = cards.substring(0, 1);
        String char2 = cards.substring(1, 2);
        String char3 = cards.substring(2, 3);

        if (!char1.equals(char2) && char2.equals(char3)) {
            builder.replace(0, 1, char2);
        } else if (!char1.equals(char2) && !char2.equals(char3)) {
            builder.replace(0, 1, char3);
            builder.replace(1, 2, char3);
        }

        return builder.toString();
    }

}
