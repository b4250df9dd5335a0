package com.ixtazo.mn.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    private static UserInfo user(String id, String coins) {
        UserInfo u = new UserInfo();
        u.setUserId(id);
        u.setAgentId("0");
        u.setRoles("1");
        u.setElderId("0");
        u.setAgentName("");
        u.setCoins(coins);
        u.setMons("0");
        u.setMonPost("0");
        u.setMonGet("0");
        u.setExpireTime("0");
        u.setBail("0");
        return u;
    }

    /** A user row is stored, found by id and updated in place. */
    @Test
    public void insertThenUpdateKeepsOneRowPerUser() {
        UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
        assertFalse(dao.hasUser("7"));
        dao.insertUser(user("7", "10"));
        assertTrue(dao.hasUser("7"));
        dao.update(user("7", "25"));
        UserInfo stored = dao.queryUser("7");
        assertEquals("25", stored.getCoins());
        assertEquals("1", stored.getRoles());
        dao.close();
    }

    @Test
    public void unknownUserGivesEmptyRow() {
        UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
        assertEquals(null, dao.queryUser("404").getUserId());
        dao.close();
    }
}
