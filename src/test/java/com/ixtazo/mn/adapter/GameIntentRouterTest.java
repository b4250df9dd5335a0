package com.ixtazo.mn.adapter;

import static org.junit.Assert.assertEquals;

import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkErService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameIntentRouterTest {

    /** A two-player title gets the two-player counter, though it also holds the three-player title. */
    @Test
    public void twoPlayerPdkGetsTheTwoPlayerService() {
        assertEquals(Child_BflyqpPdkErService.class.getName(), GameIntentRouter.resolveGameIntent(
                "边锋老友棋牌", "二人跑得快15张", RuntimeEnvironment.getApplication()).getComponent().getClassName());
    }
}
