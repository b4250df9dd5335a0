package com.ixtazo.card.layout;

/**
 * 牌值字符串的校验与规范化规则（字符 1-9、A-D 为点数，E 为王）。
 * 各识别线程和服务用不同的名字调用同几条规则：
 * 牌数校验（CardCodes.isValidSequence）、出牌校验（手牌 + 已出牌 + 本次出牌仍不超出一副牌）、
 * 五张牌规范化（CardCodes.normalize）、长度规整、求新增的牌。
 */
public class CardRules {

    // ---- 牌数校验：每个点数不超过 4 张，王不超过 2 张 ----

    public static boolean isValidCards(String cards) {
        return CardCodes.isValidSequence(cards);
    }

    public static boolean isValid(String cards) {
        return isValidCards(cards);
    }

    public static boolean isNotRepeated(String cards) {
        return isValidCards(cards);
    }

    public static boolean isNotDuplicate(String cards) {
        return isValidCards(cards);
    }

    public static boolean isNewResult(String cards) {
        return isValidCards(cards);
    }

    public static boolean isNewValue(String cards) {
        return isValidCards(cards);
    }

    public static boolean isNewCards(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidCardText(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidCode(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidCard(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidCardAlt(String cards) {
        return isValidCards(cards);
    }

    public static boolean isLegal(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidHand(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidHandString(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidSide(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidSirCode(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidSpCode(String cards) {
        return isValidCards(cards);
    }

    public static boolean matchesCardPattern(String cards) {
        return isValidCards(cards);
    }

    public static boolean matchesMxCardPattern(String cards) {
        return isValidCards(cards);
    }

    public static boolean isValidPlay(String cards) {
        return isValidCards(cards);
    }

    // ---- 出牌校验：手牌、已出的牌加上本次出牌后仍合牌数，否则是重复识别（重复预测） ----

    public static boolean isNewPlay(String hand, String played, String cards) {
        return isValidCards(hand + played + cards);
    }

    public static boolean isValidPlay(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isValidPlay(String hand, String played, String cards, String side) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean shouldRecordPlay(String hand, String played, String cards, String side) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isNotRepeated(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isNewPrediction(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean matchLong(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean matchShort(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isFreshLongPlay(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isFreshShortPlay(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean e(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean b(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isRepeat(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isDuplicate(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean checkDuplicatePrediction(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isRepeatedCard(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean checkPlay(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean checkPlayJd(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean canPlay(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isAllowed(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isPlayValid(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean validate(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean shouldAccept(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isNewPlayForQf(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isCardValid(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
    }

    public static boolean isPredictable(String hand, String played, String cards) {
        return isNewPlay(hand, played, cards);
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

    public static boolean isKingGuessed(String hand, String played, String cards, String side) {
        return isKingGuess(hand, played, cards, side);
    }

    public static boolean guessKing(String hand, String played, String cards, String side) {
        return isKingGuess(hand, played, cards, side);
    }

    // 四张同点（炸弹）
    public static boolean isSpecialHand(String cards) {
        return cards.length() == 4 && count(cards, cards.charAt(0)) == 4;
    }

    // ---- 五张牌规范化（前三位不一致时按后位修正） ----

    public static String normalize(String cards) {
        return CardCodes.normalize(cards);
    }

    public static String normalizeFiveCards(String cards) {
        return normalize(cards);
    }

    public static String normalizeFive(String cards) {
        return normalize(cards);
    }

    public static String h(String cards) {
        return normalize(cards);
    }

    public static String toFullValue(String cards) {
        return normalize(cards);
    }

    public static String normalizeCard(String cards) {
        return normalize(cards);
    }

    public static String expandCode(String cards) {
        return normalize(cards);
    }

    public static String normalizeCardValue(String cards) {
        return normalize(cards);
    }

    public static String normalizeCards(String cards) {
        return normalize(cards);
    }

    public static String normalizeHand(String cards) {
        return normalize(cards);
    }

    public static String reduceFiveCards(String cards) {
        return normalize(cards);
    }

    public static String normalizeKey(String cards) {
        return normalize(cards);
    }

    public static String normalizeCode(String cards) {
        return normalize(cards);
    }

    public static String normalizePlay(String cards) {
        return normalize(cards);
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

    public static String normalizeLength(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String normalizeCards(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String trimToLength(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String cutLength(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String truncateCard(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String truncate(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String trim(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String limitLength(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String trimCards(String cards, int len) {
        return fitLength(cards, len);
    }

    public static String clipCards(String cards, int len) {
        return fitLength(cards, len);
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

    public static String diffCards(String before, String now) {
        return diff(before, now);
    }

    public static String difference(String before, String now) {
        return diff(before, now);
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
