/*
 * Drives the Conference_ screen under Robolectric from opening with a hearing number to leaving,
 * and checks views, toasts, result codes and the requests StandIn.server() records. The helpers
 * build on each other: room() opens the screen for one fixed phone and number, experienceNow()
 * moves past the guide, and inCall() adds Wi-Fi first so the flow reaches the video page.
 * network() sets the active connection, which decides between the Wi-Fi reminder and the connect
 * page. NemoSDK's static failLogin and failCall fields turn login or call failures on. close()
 * resets those fields, the server faults and the open screens after every test.
 */
package com.zennotec.conference.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ainemo.sdk.otf.NemoSDK;
import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.yhy.ts.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hearing room from Conference_ started with a number: entering, guide, Wi-Fi reminder, connect, call, leaving. */
@RunWith(RobolectricTestRunner.class)
public class HearingRoomTest {

    @After
    public void close() {
        // These fields are static, so a value left set by one test would make logins or calls fail
        // in every later test.
        NemoSDK.failLogin = 0;
        NemoSDK.failCall = 0;
        StandIn.server().clearFaults();
        StandIn.closeScreens();
    }

    /** Wi-Fi, mobile data (Robolectric's default) or, with null, none. */
    static void network(Integer type) {
        // Robolectric's shadow of ConnectivityManager holds the active network; passing null there
        // leaves no active network at all.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The arguments are the detailed state, the network type, subtype 0, available true and
        // state CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** StandIn.openHearing; again in a test without the launcher, whose chain would log out the new account. */
    static Conference enter(String phone, String number) throws Exception {
        // While isXyInit is still false, the full launch through StandIn.openHearing runs once;
        // later calls skip it and set the account themselves.
        if (!YhyApplication.getSingleton().isXyInit) {
            return StandIn.openHearing(phone, number);
        }
        // The account is stored AES-encrypted, the same form the app reads it in.
        YhyApplication.getSingleton().account = AESOperator.getInstance().encrypt(phone);
        Conference room = StandIn.open(Conference_.class,
                new Intent(RuntimeEnvironment.getApplication(), Conference_.class).putExtra(Conference.NUM, number));
        // Returns on either outcome, a loaded participant or a finishing screen, so callers can
        // check both entry and the leaving cases.
        StandIn.waitFor("the hearing's detail", () -> room.participant != null || room.isFinishing());
        return room;
    }

    public static Conference room() throws Exception {
        // This phone and number resolve to hearing R2024001 and participant P202400102, as the
        // first test asserts.
        return enter("13800000001", "10000001");
    }

    /** Taps "experience now" on the guide's third page. */
    public static void experienceNow(Conference room) throws Exception {
        ((ViewPager) room.findViewById(R.id.guidePager)).setCurrentItem(2);
        // ViewPager builds only the pages near the current one, so the button appears only after
        // the switch has been laid out.
        StandIn.waitFor("the third guide page", () -> room.findViewById(R.id.btn_experience_right_now) != null);
        room.findViewById(R.id.btn_experience_right_now).performClick();
    }

    static Conference inCall() throws Exception {
        Conference room = room();
        // Wi-Fi is set before leaving the guide, so the flow goes to connecting instead of the
        // Wi-Fi reminder.
        network(ConnectivityManager.TYPE_WIFI);
        experienceNow(room);
        StandIn.waitFor("the video page", () -> room.findViewById(R.id.remoteVideoView) != null);
        return room;
    }

    /** Answers the pending permission request as the system would. */
    private static PermissionsRequest answer(Conference room, int result) {
        PermissionsRequest asked = shadowOf(room).getLastRequestedPermission();
        if (result == PERMISSION_GRANTED) {
            // Only a grant is recorded app-wide, so later permission checks see it; a denial just
            // leaves the permission ungranted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // Activity refuses a new permission request while this flag is set; clearing it lets the
        // room go on to ask for the next permission.
        ReflectionHelpers.setField(room, "mHasCurrentPermissionsRequest", false);
        // The results array holds one entry, so each answered request is treated as asking for a
        // single permission.
        room.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return asked;
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 300 ms, so posted toasts and page changes
        // take place before asserting.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static String text(Activity a, int id) {
        // Gives null while the view is absent, so waits can poll before the page exists.
        return a.findViewById(id) == null ? null : ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void leaves(Activity a, int code, String toast) throws Exception {
        StandIn.waitFor("leaving", a::isFinishing);
        assertEquals(code, shadowOf(a).getResultCode());
        // A null toast skips the toast check, because some exits show none.
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void enteringLoadsTheHearingFindsOneselfAndBuildsTheSocketRecipients() throws Exception {
        Conference room = room();
        // The detail lookup must send the role litigant.
        assertEquals("litigant", StandIn.server().lastRequest("GET", "/ots/api/v2/meeting/detail/virtualNumber").param("role"));
        assertEquals("R2024001", room.meetData.getReserveId());
        assertEquals("P202400102", room.participant.getId());
        // The recipients are expected in exactly this order.
        assertEquals(Arrays.asList("13900000009", "13800000002", "13900000008"), room.socketData.getToAccounts());
        assertFalse(room.isFinishing());
    }

    @Test
    public void withoutAHearingOrAPlaceInItTheRoomSaysWhyAndLeaves() throws Exception {
        // Four ways to fail entry in turn: an unknown number, a phone with no place in the
        // hearing, an empty number, and a 500 from the meeting API.
        leaves(enter("13800000001", "99999999"), Conference.FINISH_CODE, "未找到虚拟号码99999999对应的庭审");
        Conference room = enter("13800000003", "10000001");
        leaves(room, Conference.FINISH_CODE, room.getString(R.string.par_init_err));
        leaves(enter("13800000001", ""), Conference.FINISH_CODE, room.getString(R.string.num_not_null));
        StandIn.server().fail("/ots/api/v2/meeting", 500, "{}");
        leaves(enter("13800000001", "10000001"), Conference.FINISH_CODE, room.getString(R.string.get_meet_detail_err));
    }

    @Test
    public void permissionsAreAskedInTurnAndADenialEndsOrStallsTheEntry() throws Exception {
        // The screen is opened directly, so its permission requests stay pending and answer() can
        // reply to each one.
        StandIn.openHome();
        YhyApplication.getSingleton().account = AESOperator.getInstance().encrypt("13800000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Conference_.class).putExtra(Conference.NUM, "10000001");
        Conference room = StandIn.open(Conference_.class, intent);
        // The camera is asked for first; once it is granted, audio follows, and denying audio
        // finishes the screen with a toast.
        assertEquals(CAMERA, answer(room, PERMISSION_GRANTED).requestedPermissions[0]);
        assertEquals(RECORD_AUDIO, answer(room, PERMISSION_DENIED).requestedPermissions[0]);
        assertTrue(room.isFinishing());
        assertEquals(room.getString(R.string.sound_right_lose), ShadowToast.getTextOfLatestToast());

        // With audio granted and storage denied, the first request the reopened screen reaches is
        // the storage one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Conference stalled = StandIn.open(Conference_.class, intent);
        assertEquals(8195, answer(stalled, PERMISSION_DENIED).requestCode);
        idle();
        assertEquals(room.getString(R.string.sd_right_lose), ShadowToast.getTextOfLatestToast());
        // A storage denial only shows a toast: the screen stays open but never builds the guide.
        assertFalse(stalled.isFinishing());
        assertNull(stalled.findViewById(R.id.guidePager));
    }

    @Test
    public void theGuideHasThreeDotsAndOnMobileDataLeadsToTheWifiReminder() throws Exception {
        Conference room = room();
        LinearLayout dots = room.findViewById(R.id.pointLayout);
        assertEquals(3, dots.getChildCount());
        // getCreatedFromResId tells which drawable a dot's background came from, so the
        // highlighted dot can be checked.
        assertEquals(R.drawable.circle_current, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        experienceNow(room);
        assertEquals(R.drawable.circle, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.circle_current, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        // The network is still Robolectric's default mobile data, so leaving the guide shows the
        // Wi-Fi reminder.
        StandIn.waitFor("the Wi-Fi reminder", () -> room.findViewById(R.id.connect_wifi) != null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
    }

    @Test
    public void theWifiReminderOpensTheSettingsAndConnectsOnceBackOnWifi() throws Exception {
        Conference room = room();
        experienceNow(room);
        StandIn.waitFor("the Wi-Fi reminder", () -> room.findViewById(R.id.connect_wifi) != null);
        room.findViewById(R.id.connect_wifi).performClick();
        // The settings screen is started for a result, and its result is fed back below.
        Intent settings = shadowOf(room).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Both results are RESULT_CANCELED: the room decides from the current network, so still on
        // mobile it keeps the reminder, and on Wi-Fi it moves on.
        shadowOf(room).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNotNull(room.findViewById(R.id.connect_wifi));

        network(ConnectivityManager.TYPE_WIFI);
        shadowOf(room).receiveResult(settings, Activity.RESULT_CANCELED, null);
        StandIn.waitFor("the connect page", () -> room.findViewById(R.id.net_state) != null);
    }

    @Test
    public void connectLogsInShowsProgressDialsAndShowsTheVideoPage() throws Exception {
        Conference room = room();
        network(ConnectivityManager.TYPE_WIFI);
        experienceNow(room);
        // Waits until the connect page has built all five progress dots.
        StandIn.waitFor("the progress dots", () -> room.findViewById(R.id.pic_lay) != null
                && ((LinearLayout) room.findViewById(R.id.pic_lay)).getChildCount() == 5);
        assertEquals("张三诉李四民间借贷纠纷", text(room, R.id.net_wrong_ajmc));

        StandIn.waitFor("the video page", () -> room.findViewById(R.id.remoteVideoView) != null);
        // Reaching the video page sets the application-wide in-conference flag and switches to
        // landscape.
        assertTrue(YhyApplication.getSingleton().isInConference);
        assertEquals(Conference.VIDEO_FRAGMENT, room.currentPage);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
        assertEquals("张三诉李四民间借贷纠纷", text(room, R.id.anTv));
    }

    @Test
    public void noNetworkAFailedLoginOrAFailedCallShowsItsError() throws Exception {
        // Each row holds the network type (null for none), the failLogin and failCall values, and
        // the string expected in net_state.
        Object[][] cases = {{null, 0, 0, R.string.net_err}, {ConnectivityManager.TYPE_WIFI, 3, 0, R.string.login_xy_service_err},
                {ConnectivityManager.TYPE_WIFI, 0, 1, R.string.make_call_xy_err}};
        for (Object[] c : cases) {
            NemoSDK.failLogin = (Integer) c[1];
            NemoSDK.failCall = (Integer) c[2];
            Conference room = room();
            network((Integer) c[0]);
            experienceNow(room);
            String error = room.getString((Integer) c[3]);
            // The error is shown in place and the screen stays open.
            StandIn.waitFor(error, () -> error.equals(text(room, R.id.net_state)));
            assertFalse(room.isFinishing());
        }
    }

    @Test
    public void theCallEndingLeavesWithTheCodeOfItsCause() throws Exception {
        // Each row pairs a disconnect reason with the result code the room must finish with.
        String[][] causes = {{"MEDIA_TIMEOUT", "259"}, {"CONFMGMT_KICKOUT", "260"}, {"END_BY_HOST", "257"}};
        for (String[] cause : causes) {
            Conference room = inCall();
            NemoSDK.getInstance().disconnect(cause[0]);
            leaves(room, Integer.parseInt(cause[1]), null);
        }
        Conference room = inCall();
        // Being kicked out sends the room to re-login instead.
        NemoSDK.getInstance().kickOut(1, 1);
        leaves(room, Conference.RELOGIN_CODE, null);
    }

    @Test
    public void hangUpAndBackAskToConfirmThenLeave() throws Exception {
        Conference room = inCall();
        room.findViewById(R.id.drop_call).performClick();
        // Hang-up asks for confirmation first; cancelling hides the dialog and keeps the call.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(room.getString(R.string.exit_meet_content), ((TextView) confirm.findViewById(R.id.content)).getText().toString());
        confirm.findViewById(R.id.cancel).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(room.isFinishing());

        room.onBackPressed();
        // Back shows the same dialog instance again, and confirming clears the in-conference flag
        // as the room leaves.
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.sure).performClick();
        leaves(room, Conference.FINISH_CODE, null);
        assertFalse(YhyApplication.getSingleton().isInConference);
    }

    @Test
    public void aPoorNetworkIsWarnedButNotInRecess() throws Exception {
        Conference room = inCall();
        // Toasts from earlier steps are cleared, so only a warning caused by the network level
        // could show up.
        ShadowToast.reset();
        // Level 2 gives no warning, while level 1 does.
        NemoSDK.getInstance().networkLevel(2);
        idle();
        assertNull(ShadowToast.getLatestToast());
        NemoSDK.getInstance().networkLevel(1);
        StandIn.toast(room.getString(R.string.video_net_err));

        // A PAUSE carrying this hearing's reserveId puts the room in recess, and after that level
        // 1 gives no warning.
        ContentSocket pause = new ContentSocket();
        pause.setType("PAUSE");
        pause.getData().put("reserveId", "R2024001");
        EventBus.getDefault().post(pause);
        idle();
        ShadowToast.reset();
        NemoSDK.getInstance().networkLevel(1);
        idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backLeavesFromTheGuideTheWifiReminderAndTheConnectPage() throws Exception {
        Conference guide = room();
        guide.onBackPressed();
        leaves(guide, Conference.FINISH_CODE, null);

        Conference remind = room();
        experienceNow(remind);
        StandIn.waitFor("the Wi-Fi reminder", () -> remind.findViewById(R.id.connect_wifi) != null);
        remind.onBackPressed();
        leaves(remind, Conference.FINISH_CODE, null);

        Conference connect = room();
        network(ConnectivityManager.TYPE_WIFI);
        experienceNow(connect);
        StandIn.waitFor("the connect page", () -> connect.findViewById(R.id.net_state) != null);
        connect.onBackPressed();
        leaves(connect, Conference.FINISH_CODE, null);
        StandIn.closeScreens(); // the video login's answer comes after the room has gone
        // Running the looper for a second lets that late answer arrive while no screen is open.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aRepeatedLoginOnTheGuideLeavesForReLogin() throws Exception {
        Conference room = room();
        ContentSocket repeated = new ContentSocket();
        repeated.setType("ACCOUNT_REPEATED_LOGIN");
        // Posted on EventBus as the socket would post it; the room leaves for re-login and clears
        // the stored account to an empty string.
        EventBus.getDefault().post(repeated);
        leaves(room, Conference.RELOGIN_CODE, null);
        assertEquals("", YhyApplication.getSingleton().account);
    }
}
