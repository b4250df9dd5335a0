package com.ixtazo.mn.yhp.aclay.cards;

import java.util.Arrays;

/**
 * Puts the cards of one read play into code order (1-9, then A-E), so two reads of the same play
 * give the same string whatever order the cards were read in.
 */
public class CardFormatter {

	public static String format(String cards) {
		char[] codes = cards.toCharArray();
		Arrays.sort(codes);
		return new String(codes);
	}
}
