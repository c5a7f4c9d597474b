/*
 * Robolectric tests of joining a hearing by its virtual number: the on-screen keypad, the
 * refusals, the login by number that opens the hearing room for a result, and what the login
 * screen does with each result code. type presses keys through KEYS, join waits for the started
 * room activity and returns it, and alert reads the shared alert dialog's text while it is
 * showing. Faults are cleared after every test, but the socket is disconnected only when home was
 * opened, because home stays null until a test opens it.
 */
package com.zennotec.home.fragment.login;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.conference.activity.Conference_;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.activity.HomeActivity_;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Joining a hearing by its virtual number from the login screen, and the hearing's results (256). */
@RunWith(RobolectricTestRunner.class)
public class NumberLoginTest {
    /**
     * Keypad button ids in digit order, so KEYS[d] is the key for digit d.
     */
    private static final int[] KEYS = {R.id.numberZero, R.id.numberOne, R.id.numberTwo, R.id.numberThree,
            R.id.numberFour, R.id.numberFive, R.id.numberSix, R.id.numberSeven, R.id.numberEight, R.id.numberNine};
    private CourtServer server;
    private HomeActivity home;

    @Before
    public void start() {
        server = StandIn.server();
        server.clearLog();
        YhyApplication.configData = null;
    }

    @After
    public void close() {
        server.clearFaults();
        if (home != null) {
            home.mSocketIo.disConnect();
        }
        StandIn.closeScreens();
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // A digit character minus '0' is its value: '7' gives index 7, which is the seven key.
            home.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private String number() {
        return ((TextView) home.findViewById(R.id.conferenceNumber)).getText().toString();
    }

    private String alert() {
        // Gives null when the dialog is not showing, so waits can call equals on the expected
        // string and compare it safely.
        return home.alertDialog.isShowing()
                ? ((TextView) home.alertDialog.findViewById(R.id.content)).getText().toString() : null;
    }

    private ShadowActivity.IntentForResult join(String digits) throws Exception {
        type(digits);
        home.findViewById(R.id.joinConferenceBtn).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The array carries the intent out of the lambda. The wait ends at the first activity
        // started for a result, which is the hearing room.
        StandIn.waitFor("the hearing room", () -> (started[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void keypadTakesEightDigitsAndJoinIsRefusedOnAnEmptyNumberOrWithoutTheConfiguration() throws Exception {
        // The configuration endpoint answers HTTP 200 with code 500, so start-up shows the
        // server's message and leaves no configuration.
        server.fail("/ots/api/v1/configuration", 200, "{\"code\":500,\"msg\":\"配置服务维护中\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = StandIn.open(HomeActivity_.class, null);
        StandIn.toast("配置服务维护中");

        // The ninth digit is dropped, because the number holds at most eight digits.
        type("123456789");
        assertEquals("12345678", number());
        home.findViewById(R.id.conferenceNumDel).performClick();
        assertEquals("1234567", number());
        // With a number but no configuration, joining is refused with the reload message.
        home.findViewById(R.id.joinConferenceBtn).performClick();
        assertEquals(home.getString(R.string.get_config_err_reload), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 8; i++) { // one more than there is
            home.findViewById(R.id.conferenceNumDel).performClick();
        }
        assertEquals("", number());
        home.findViewById(R.id.joinConferenceBtn).performClick();
        assertEquals(home.getString(R.string.entry_hint), ShadowToast.getTextOfLatestToast());
        // The only token request is the one from start-up; neither refused join reached the
        // server.
        assertEquals(1, server.requests("POST", "/auth/oauth/token").size());
    }

    @Test
    public void aKnownNumberConnectsTheSocketAndOpensTheHearingRoom() throws Exception {
        home = StandIn.openHome();
        ShadowActivity.IntentForResult room = join("10000001");

        assertEquals(Conference_.class.getName(), room.intent.getComponent().getClassName());
        assertEquals("10000001", room.intent.getStringExtra("number"));
        // The room is started for a result with request code 256 and the typed number as an extra.
        assertEquals(256, room.requestCode);
        CourtServer.Request token = server.lastRequest("POST", "/auth/oauth/token");
        assertEquals("virtualNumberLogin", token.param("loginType"));
        // The number is sent encrypted as the username. The user info is then requested for the
        // encrypted phone that the number belongs to, and that value becomes the stored account.
        assertEquals(AESOperator.getInstance().encrypt("10000001"), token.param("username"));
        String account = AESOperator.getInstance().encrypt("13800000001");
        assertEquals(account, server.lastRequest("POST", "/user/api/v1/redis/userInfo").json().getString("account"));
        assertEquals(account, YhyApplication.getSingleton().account);
        StandIn.waitFor("the socket", () -> server.connectedUsers().contains("13800000001"));
    }

    @Test
    public void anUnknownNumberShowsTheServersMessageAndStays() throws Exception {
        home = StandIn.openHome();
        type("10000099");
        home.findViewById(R.id.joinConferenceBtn).performClick();

        StandIn.toast("虚拟号码不存在");
        // An unknown number starts no activity and leaves the account empty.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals("", YhyApplication.getSingleton().account);
        assertTrue(home.findViewById(R.id.joinConferenceBtn).isShown());
    }

    @Test
    public void theHearingsResultRenewsTheTokenOrShowsItsAlert() throws Exception {
        home = StandIn.openHome();
        Intent room = join("10000001").intent;
        // The logouts are counted first so that the next one can be found by index.
        int logouts = server.loggedOutAccounts().size();

        // Result 257 logs out the number's account and closes its socket without showing an alert.
        shadowOf(home).receiveResult(room, 257, null);
        StandIn.waitFor("the number's account logged out", () -> server.loggedOutAccounts().size() > logouts);
        assertEquals("13800000001", server.loggedOutAccounts().get(logouts));
        StandIn.waitFor("the socket closed", () -> !server.connectedUsers().contains("13800000001"));
        assertNull(alert());

        shadowOf(home).receiveResult(room, 258, null);
        // Result 258 shows the repeat-login alert, and 259 shows the network alert.
        StandIn.waitFor("the re-login alert", () -> home.getString(R.string.login_repeat).equals(alert()));
        shadowOf(home).receiveResult(room, 259, null);
        StandIn.waitFor("the network alert", () -> home.getString(R.string.net_err_conference_out).equals(alert()));
        // After 259 the loading dialog must close before the log is cleared, so the check below
        // sees only requests made after 260.
        StandIn.waitFor("the chain", () -> !home.dialog.isShowing());
        server.clearLog();
        // Result 260 shows its alert at once, and no token request follows it.
        shadowOf(home).receiveResult(room, 260, null);
        assertEquals(home.getString(R.string.click_out_allert), alert());
        StandIn.waitFor("idle", () -> true);
        assertNull(server.lastRequest("POST", "/auth/oauth/token"));
    }
}
