package com.ixtazo.mn.card.state;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClickThrottleTest {

    @Test
    public void aSecondResetWithinTheIntervalIsRefusedAndAllowedAfterIt() throws Exception {
        assertTrue(ClickThrottle.canReset());
        assertFalse(ClickThrottle.canReset());
        Thread.sleep(ClickThrottle.MIN_INTERVAL + 50);
        assertTrue(ClickThrottle.canReset());
    }

    @Test
    public void resetAndOtherTapsAreDebouncedApart() throws Exception {
        Thread.sleep(ClickThrottle.MIN_INTERVAL + 50);
        assertTrue(ClickThrottle.canReset());
        assertTrue(ClickThrottle.canClick());
        assertFalse(ClickThrottle.canClick());
    }
}
