package com.ixtazo.card.layout;

/**
 * 牌值字符串的规则（字符 1-9、A-D 为点数，E 为王）：出牌校验（手牌 + 已出牌 + 本次出牌仍不超出一副牌）、
 * 猜王、炸弹、长度规整、求新增的牌。牌数校验和五张牌规范化在 CardCodes（isValidSequence、normalize）。
 */
public class CardRules {

    // ---- 出牌校验：手牌、已出的牌加上本次出牌后仍合牌数，否则是重复识别（重复预测） ----

    public static boolean isNewPlay(String hand, String played, String cards) {
        return CardCodes.isValidSequence(hand + played + cards);
    }

    // ---- 猜王：本次出牌连同手牌和已出的牌，某个点数超过 4 张，只能是王顶替 ----

    public static boolean isKingGuess(String hand, String played, String cards, String side) {
        String all = hand + played + cards;
        for (int i = 0; i < cards.length(); i++) {
            char c = cards.charAt(i);
            if (c != 'E' && count(all, c) > 4) {
                return true;
            }
        }
        return false;
    }

    // 四张同点（炸弹）
    public static boolean isSpecialHand(String cards) {
        return cards.length() == 4 && count(cards, cards.charAt(0)) == 4;
    }

    // ---- 长度规整：多出的截去（保留前 len 位），不足的在前面补王 E ----

    public static String fitLength(String cards, int len) {
        if (cards.length() > len) {
            return cards.substring(0, len);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = cards.length(); i < len; i++) {
            builder.append('E');
        }
        return builder.append(cards).toString();
    }

    // ---- 新增的牌：now 中比 before 多出的牌（按张数计） ----

    public static String diff(String before, String now) {
        StringBuilder rest = new StringBuilder(before);
        StringBuilder added = new StringBuilder();
        for (int i = 0; i < now.length(); i++) {
            int at = rest.indexOf(String.valueOf(now.charAt(i)));
            if (at >= 0) {
                rest.deleteCharAt(at);
            } else {
                added.append(now.charAt(i));
            }
        }
        return added.toString();
    }

    private static int count(String cards, char c) {
        int n = 0;
        for (int i = 0; i < cards.length(); i++) {
            if (cards.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }
}
