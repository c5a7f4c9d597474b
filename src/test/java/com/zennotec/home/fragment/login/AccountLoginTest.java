/*
 * Robolectric tests of signing in on the account page. Each test starts from an opened login
 * screen switched to the account tab, with the server log cleared after start-up. A correct
 * password must store the encrypted account, connect the socket and show the hearing list. An
 * empty password is refused on the device, and a wrong one shows the server's message.
 */
package com.zennotec.home.fragment.login;

import android.widget.EditText;

import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Signing in with phone and password on the account page of the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private CourtServer server;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        server = StandIn.server();
        YhyApplication.configData = null;
        home = StandIn.openHome();
        // Clearing after openHome drops the start-up requests, so lastRequest below finds only
        // requests made by the login.
        server.clearLog();
        home.findViewById(R.id.login_entry_tv).performClick();
        StandIn.waitFor("the account page", () -> home.findViewById(R.id.pwdEt).isShown());
    }

    @After
    public void close() {
        // Disconnecting ends the socket that a successful login opened, so the server does not
        // count this user as connected in the next test.
        home.mSocketIo.disConnect();
        StandIn.closeScreens();
    }

    private void login(String phone, String password) {
        ((EditText) home.findViewById(R.id.userName)).setText(phone);
        ((EditText) home.findViewById(R.id.pwdEt)).setText(password);
        home.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void theRightPasswordStoresTheEncryptedAccountConnectsTheSocketAndShowsTheHearings() throws Exception {
        login("13800000001", "abc12345");

        StandIn.waitFor("the hearing list", () -> home.findViewById(R.id.meetList) != null
                && home.findViewById(R.id.meetList).isShown());
        CourtServer.Request token = server.lastRequest("POST", "/auth/oauth/token");
        assertEquals("accountLogin", token.param("loginType"));
        // The password and phone travel AES-encrypted. The plain phone is kept only in the
        // activity's phone field.
        assertEquals(AESOperator.getInstance().encrypt("abc12345"), token.param("password"));
        assertEquals(AESOperator.getInstance().encrypt("13800000001"),
                server.lastRequest("GET", "/user/api/v1/users").param("phone"));
        assertEquals(AESOperator.getInstance().encrypt("13800000001"), YhyApplication.getSingleton().account);
        assertEquals("13800000001", home.phone);
        StandIn.waitFor("the socket", () -> server.connectedUsers().contains("13800000001"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyOneIsNotSent() throws Exception {
        login("13800000001", "");
        assertEquals(home.getString(R.string.user_pwd_not_null), ShadowToast.getTextOfLatestToast());
        // An empty password is refused before any token request is made.
        assertNull(server.lastRequest("POST", "/auth/oauth/token"));

        login("13800000001", "wrong999");
        StandIn.toast("用户名或密码错误");
        // A wrong password stops the chain at the token step: no user lookup follows, no account
        // is stored, and the login button stays on screen.
        assertNull(server.lastRequest("GET", "/user/api/v1/users"));
        assertEquals("", YhyApplication.getSingleton().account);
        assertTrue(home.findViewById(R.id.login_btn).isShown());
        StandIn.waitFor("the loading dialog closed", () -> !home.dialog.isShowing());
    }
}
