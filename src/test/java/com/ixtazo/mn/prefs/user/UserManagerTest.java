package com.ixtazo.mn.prefs.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtazo.mn.check.AccessChecker;
import com.ixtazo.mn.data.UserDao;
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.AccountFlow;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

/** The coin check (AccessChecker.checkCoins → UserManager.fetchBalance → channel_info → UserDao). */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
    }

    private void loggedInAs(String id) throws Exception {
        AccountFlow.app().getSharedPreferences("userInfo", 0).edit()
                .putBoolean("IS_saves", true).putInt("usersid", Integer.parseInt(id)).putString("ukpy1", DesCipher.encrypt(id)).commit();
    }

    @Test
    public void coinsFromChannelInfoAreStored() throws Exception {
        String phone = AccountFlow.newPhone();
        AccountFlow.register(server, phone, "123456");
        server.addCoins(phone, 30);
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=123456");
        String id = login.replaceAll(".*<id>(\\d+)</id>.*", "$1");
        loggedInAs(id);

        assertTrue(AccessChecker.checkCoins(AccountFlow.app()));
        UserDao dao = new UserDao(AccountFlow.app());
        assertEquals("30", dao.queryUser(id).getCoins());
        dao.close();
        assertEquals("30", new UserManager(AccountFlow.app()).loadCoins());
        assertEquals(30, MyApp.userCoins);
    }

    @Test
    public void unknownUserFailsTheCheckAndIsLoggedOut() throws Exception {
        loggedInAs("999998");
        assertFalse(AccessChecker.checkCoins(AccountFlow.app()));
        assertFalse(AccountFlow.app().getSharedPreferences("userInfo", 0).getBoolean("IS_saves", false));
    }
}
