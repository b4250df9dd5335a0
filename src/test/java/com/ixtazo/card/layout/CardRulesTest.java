package com.ixtazo.card.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The card-string rules the readers and services check their results with (1-9, A-D, E = joker). */
public class CardRulesTest {

    // ---- card counts: at most four of a rank and two jokers ----

    @Test
    public void aHandWithinTheDeckCountsPasses() {
        assertTrue(CardCodes.isValidSequence("EE2222AAAD99865433"));
    }

    @Test
    public void aFifthCardOfARankFails() {
        assertFalse(CardCodes.isValidSequence("333334"));
    }

    @Test
    public void aThirdJokerFails() {
        assertFalse(CardCodes.isValidSequence("EEE5"));
    }

    // ---- plays: hand + played + this play must still fit the deck ----

    @Test
    public void aPlayThatStillFitsIsNew() {
        assertTrue(CardRules.isNewPlay("3456", "33", "3"));
    }

    @Test
    public void aRepeatedReadingThatOverfillsARankIsRejected() {
        // the pair of sevens was already counted; reading it again would make six sevens
        assertFalse(CardRules.isNewPlay("77", "77", "77"));
    }

    @Test
    public void aPlayNeedingAFifthCardIsGuessedAsAJoker() {
        assertTrue(CardRules.isKingGuess("99", "99", "9", "left"));
        assertFalse(CardRules.isKingGuess("9", "99", "9", "left"));
    }

    @Test
    public void aBombIsASpecialHand() {
        assertTrue(CardRules.isSpecialHand("AAAA"));
        assertFalse(CardRules.isSpecialHand("AAAB"));
    }

    // ---- five-card plays: the first three characters settle the rank ----

    @Test
    public void aLoneFirstCharacterTakesTheNextOnesRank() {
        assertEquals("BBB44", CardCodes.normalize("ABB44"));
    }

    @Test
    public void threeDifferentLeadingCharactersTakeTheThird() {
        assertEquals("CCC44", CardCodes.normalize("ABC44"));
    }

    // ---- hand lengths: too long is cut, too short is filled with jokers in front ----

    @Test
    public void aLongReadingIsCutToTheHandSize() {
        assertEquals("12345", CardRules.fitLength("1234567", 5));
    }

    @Test
    public void aShortReadingIsFilledWithLeadingJokers() {
        assertEquals("EE345", CardRules.fitLength("345", 5));
    }

    // ---- new cards between two readings ----

    @Test
    public void theDifferenceCountsEachCard() {
        assertEquals("7E", CardRules.diff("3457", "34577E"));
    }

    @Test
    public void nothingIsNewWhenTheReadingDidNotGrow() {
        assertEquals("", CardRules.diff("3457", ""));
    }
}
