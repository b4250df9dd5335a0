package com.ixtazo.mn.ocr3;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks on a short played-card string (card codes 1-9, A-D, E) read from a play region.
 * The region readers use it to drop readings that no play of that length can form.
 */
public class PairCodeUtil {

    /**
     * 1: every card code occurs once (singles or a run).
     * 2: some code occurs three or more times (a trio or bomb, with what it carries).
     * 3: pairs and no trio, with or without singles, e.g. "778", "7788" or "77889": no Ddz play of
     *    3 to 5 cards and no Pdk play of an odd count (the lengths the callers check).
     * 0 for an empty string.
     */
    public static int pairLevel(String cards) {
        if (cards == null || cards.length() == 0) {
            return 0;
        }
        Map<Character, Integer> counts = new HashMap<Character, Integer>();
        int max = 0;
        for (char c : cards.toCharArray()) {
            Integer n = counts.get(c);
            n = (n == null) ? 1 : n + 1;
            counts.put(c, n);
            if (n > max) {
                max = n;
            }
        }
        if (max == 1) {
            return 1;
        }
        if (max >= 3) {
            return 2;
        }
        return 3;
    }

    /**
     * True when two neighbouring codes of the string are the same card, as a pair reads.
     */
    public static boolean hasCloseAdjacentPair(String cards) {
        if (cards == null) {
            return false;
        }
        for (int i = 1; i < cards.length(); i++) {
            if (cards.charAt(i) == cards.charAt(i - 1)) {
                return true;
            }
        }
        return false;
    }
}
