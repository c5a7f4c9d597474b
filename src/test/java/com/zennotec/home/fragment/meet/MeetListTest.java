/*
 * Drives the home screen's hearing list under Robolectric against a CourtServer. Each test signs
 * in through openList, which types the credentials on the account page and waits for three rows
 * with the loading dialog closed. The helpers read what the tests check: rows collects the
 * MeetsItemView children, row joins four texts of a row, alert reads the alert dialog, and tapRow
 * presses a row's enter button and returns the activity started for a result. pull sends a
 * downward drag that makes the list ask again. Tests change the server's clock, faults and one
 * hearing's status, so close puts these back and disconnects the socket.
 */
package com.zennotec.home.fragment.meet;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.conference.activity.Conference_;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.views.MeetsItemView;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hearing list of a signed-in user (张三: R2024001 in session, R2024002 not begun, R2024003 closed). */
@RunWith(RobolectricTestRunner.class)
public class MeetListTest {
    /**
     * The login name typed at sign-in; the server sees it encrypted as the mark parameter and
     * lists it among connected and logged-out accounts.
     */
    private static final String PHONE = "13800000001";
    private CourtServer server;
    private HomeActivity home;

    @Before
    public void start() {
        server = StandIn.server();
        // Cleared so no config loaded in an earlier test carries into this one.
        YhyApplication.configData = null;
    }

    @After
    public void close() {
        // Resets the shared server: the fixed clock, injected failures, and R2024003's status,
        // which the first test changes to 1; 3 is the status the other tests expect it to have.
        server.setClock(null);
        server.clearFaults();
        server.setHearingStatus("R2024003", 3);
        if (home != null) {
            home.mSocketIo.disConnect();
        }
        StandIn.closeScreens();
    }

    /** Signs in on the account page and waits for the list's rows. */
    private void openList() throws Exception {
        home = StandIn.openHome();
        home.findViewById(R.id.login_entry_tv).performClick();
        ((EditText) home.findViewById(R.id.userName)).setText(PHONE);
        ((EditText) home.findViewById(R.id.pwdEt)).setText("abc12345");
        home.findViewById(R.id.login_btn).performClick();
        // Both conditions are needed so that assertions only run once loading has finished and all
        // three rows are in place.
        StandIn.waitFor("the rows", () -> rows().size() == 3 && !home.dialog.isShowing());
    }

    private List<MeetsItemView> rows() {
        ViewGroup list = home.findViewById(R.id.meetList);
        List<MeetsItemView> rows = new ArrayList<>();
        // list is null once the list view has left the layout, as after sign-out; the result is
        // then empty.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Only rows count; child 0 is the pull header, whose height the first test checks.
            if (list.getChildAt(i) instanceof MeetsItemView) {
                rows.add((MeetsItemView) list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String row(View row) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.name, R.id.ymd, R.id.hms, R.id.conferenceState}) {
            // Texts are joined by single spaces in the order name, date, time, state, which is the
            // form of the expected strings in the first test.
            b.append(b.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return b.toString();
    }

    private String alert() {
        // Null when no alert shows, so assertNull(alert()) checks that none appeared.
        return home.alertDialog.isShowing()
                ? ((TextView) home.alertDialog.findViewById(R.id.content)).getText().toString() : null;
    }

    private Intent tapRow(int index) throws Exception {
        rows().get(index).findViewById(R.id.enter).performClick();
        // A one-element array lets the polled lambda keep the recorded start for the return below.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        StandIn.waitFor("the hearing room", () -> (started[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    private static void pull(View list) {
        // All events share down time t. The drag keeps x at 100 and moves y from 10 to 310, which
        // is 300 pixels down, then lifts at 310.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 60, 0)); // the list takes the gesture from the row
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 160, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 310, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 310, 0));
    }

    @Test
    public void theHearingsFromTheServersDayAreSortedByStateAndAskedAgainOnPull() throws Exception {
        // Fixes the server's clock at 10:00 of one day, so the day asked for and its zero time are
        // the same in every run.
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 1, 10, 0, 0);
        server.setClock(c.getTimeInMillis());
        openList();
        // Height 0 means the pull header is hidden before any pull.
        assertEquals("the pull header hidden", 0, ((ViewGroup) home.findViewById(R.id.meetList)).getChildAt(0).getHeight());

        CourtServer.Request asked = server.lastRequest("GET", "/ots/api/v2/meetings");
        // startTime must be the server's zero time, and mark the phone encrypted by the app's
        // AESOperator.
        assertEquals(Long.toString(server.zeroTime()), asked.param("startTime"));
        assertEquals(AESOperator.getInstance().encrypt(PHONE), asked.param("mark"));
        List<MeetsItemView> rows = rows();
        // Rows are ordered by state, not time: in session, then not begun, then closed. The
        // not-begun hearing is on a later day, yet it comes before the closed one from earlier the
        // same morning.
        assertEquals("张三诉李四民间借贷纠纷 2024-03-01 09:00-11:00 进行中", row(rows.get(0)));
        assertEquals("张三诉王五房屋租赁合同纠纷 2024-03-02 14:30-16:00 未开始", row(rows.get(1)));
        assertEquals("李四诉张三买卖合同纠纷 2024-03-01 08:00-08:30 已结束", row(rows.get(2)));

        // Status 1 makes R2024003 show as not begun, so after the pull it moves from third place
        // to second.
        server.setHearingStatus("R2024003", 1);
        // Cleared so that the counts below only see what the pull asked.
        server.clearLog();
        pull(home.findViewById(R.id.meetList));
        StandIn.waitFor("the list asked again", () -> row(rows().get(1)).equals("李四诉张三买卖合同纠纷 2024-03-01 08:00-08:30 未开始"));
        assertEquals("张三诉李四民间借贷纠纷 2024-03-01 09:00-11:00 进行中", row(rows().get(0)));
        // The pull asks for the server's zero time once before asking for the list.
        assertEquals(1, server.requests("GET", "/ots/api/v1/serverZeroTime").size());

        // With the list request answering 500, a pull shows the meets_load_fail toast and closes
        // the dialog, and the three rows already shown stay.
        server.fail("/ots/api/v2/meetings", 500, "{\"msg\":\"服务器错误\"}");
        pull(home.findViewById(R.id.meetList));
        StandIn.waitFor("the failure", () -> home.getString(R.string.meets_load_fail).equals(ShadowToast.getTextOfLatestToast())
                && !home.dialog.isShowing());
        assertEquals(3, rows().size());
    }

    @Test
    public void tappingARowOpensTheHearingWithTheUsersOwnVirtualNumber() throws Exception {
        openList();
        // Row 1 is the not-begun hearing; its intent must open Conference_ and carry the user's
        // virtual number as the number extra.
        Intent room = tapRow(1);

        assertEquals(Conference_.class.getName(), room.getComponent().getClassName());
        assertEquals("20000001", room.getStringExtra("number"));
    }

    @Test
    public void theHearingsResultRefreshesTheListOrShowsItsAlert() throws Exception {
        openList();
        server.clearLog();
        // Result 257 makes the list be asked again, with no alert.
        shadowOf(home).receiveResult(tapRow(0), 257, null);
        StandIn.waitFor("the list asked again", () -> server.lastRequest("GET", "/ots/api/v2/meetings") != null
                && !home.dialog.isShowing());
        assertNull(alert());

        // No wait follows 259 or 260, so each alert is already showing when receiveResult returns,
        // and the list stays on screen.
        shadowOf(home).receiveResult(tapRow(0), 259, null);
        assertEquals(home.getString(R.string.net_err_conference_out), alert());
        shadowOf(home).receiveResult(tapRow(0), 260, null);
        assertEquals(home.getString(R.string.click_out_allert), alert());
        assertTrue(home.findViewById(R.id.meetList).isShown());

        // Counted first so that the wait below sees a new logout and not one from an earlier test.
        int logouts = server.loggedOutAccounts().size();
        // 258 shows the login_repeat alert, returns to the login screen and logs the account out
        // at the server.
        shadowOf(home).receiveResult(tapRow(0), 258, null);
        StandIn.waitFor("the re-login alert", () -> home.getString(R.string.login_repeat).equals(alert()));
        assertTrue(home.findViewById(R.id.number_entry_tv).isShown());
        StandIn.waitFor("the account logged out", () -> server.loggedOutAccounts().size() > logouts);
    }

    @Test
    public void signingOutWhileTheListRefreshesReturnsToTheLoginScreenAndLogsTheAccountOut() throws Exception {
        openList();
        int logouts = server.loggedOutAccounts().size();
        // Sign-out is pressed while the pull's refresh may still be running; the app must still
        // reach the login screen and drop the list view.
        pull(home.findViewById(R.id.meetList));
        home.findViewById(R.id.head_log_out).performClick();

        StandIn.waitFor("the login screen", () -> home.findViewById(R.id.number_entry_tv) != null
                && home.findViewById(R.id.number_entry_tv).isShown());
        StandIn.waitFor("the logout", () -> server.loggedOutAccounts().size() > logouts);
        // Index logouts is the first logout recorded after the count, which must be this user's.
        assertEquals(PHONE, server.loggedOutAccounts().get(logouts));
        StandIn.waitFor("the account cleared", () -> YhyApplication.getSingleton().account.isEmpty());
        assertNull(home.findViewById(R.id.meetList));
    }

    @Test
    public void aRepeatedLoginPushedThroughTheSocketClearsTheAccountAndAsksToSignInAgain() throws Exception {
        openList();
        // The push below only reaches accounts whose socket is connected.
        StandIn.waitFor("the socket", () -> server.connectedUsers().contains(PHONE));

        server.sendToAccounts(Collections.singletonList("13800000002"), "ACCOUNT_REPEATED_LOGIN", null);
        // StandIn.waitFor serves as a half-second wait that keeps the main looper running, so a
        // wrongly handled push for another account would show up.
        long end = System.currentTimeMillis() + 500;
        StandIn.waitFor("a while", () -> System.currentTimeMillis() > end);
        assertTrue(home.findViewById(R.id.meetList).isShown());
        server.sendToAccounts(Collections.singletonList(PHONE), "ACCOUNT_REPEATED_LOGIN", null);
        StandIn.waitFor("the re-login alert", () -> home.getString(R.string.login_repeat).equals(alert()));
        // The repeated-login push empties the signed-in account.
        assertEquals("", YhyApplication.getSingleton().account);
        assertTrue(home.findViewById(R.id.number_entry_tv).isShown());
    }
}
