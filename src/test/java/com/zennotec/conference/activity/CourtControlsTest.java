/*
 * Sends the court's control messages over the socket to a participant in the hearing room and
 * checks what the Conference screen, the video SDK and the CourtServer then show. enter walks the
 * path into the room and returns once a condition holds. court builds a message and resets the
 * toast count, so later toast counts cover only what followed it. Several tests first send to
 * OTHER or to another phone, to check that only messages for this hearing and this phone act.
 * @After closes the screens and restores both hearings' statuses, which some tests change.
 */
package com.zennotec.conference.activity;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ainemo.sdk.otf.NemoSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.socket.SocketIo;
import com.zennotec.basic.socket.SocketIo_;
import com.zennotec.conference.fragment.VideoFragment;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The court's control messages in the hearing room (issue 8), sent through the socket.io stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CourtControlsTest {
    /**
     * The phone signed in for every test; "mark" values equal to it target this participant.
     */
    static final String PHONE = "13800000001";
    /**
     * The hearing that virtual number 10000001 opens; OTHER is a second hearing whose messages
     * must have no effect here.
     */
    static final String HEARING = "R2024001";
    static final String OTHER = "R2024002";

    @After
    public void close() {
        StandIn.closeScreens();
        // HEARING back to 2 (in progress) and OTHER back to 1 (not begun), the states the other
        // tests start from.
        StandIn.server().setHearingStatus(HEARING, 2);
        StandIn.server().setHearingStatus(OTHER, 1);
    }

    /**
     * 张三 enters R2024001 as a person does (also used by TranscriptionTest): the launcher, the
     * socket connected as the login connects it, the loading waited out, the guide's last page on
     * Wi-Fi, the connect page; returns once the condition holds (null: the call is up on the video page).
     */
    static Conference enter(Predicate<Conference> until) throws Exception {
        CourtServer server = StandIn.server();
        Conference conference = StandIn.openHearing(PHONE, "10000001");
        SocketIo socket = SocketIo_.getInstance_(RuntimeEnvironment.getApplication());
        // Reconnected here so the socket carries PHONE's account, as set by openHearing, before
        // any court message is sent.
        socket.disConnect();
        socket.connectImmediately(server.settings().get("app.android.socket").replace("account", PHONE));
        StandIn.waitFor("the socket", () -> server.connectedUsers().contains(PHONE));
        StandIn.waitFor("the loading to end", () -> !conference.loadingDialog.isShowing());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi becomes the active network before the guide's last button is pressed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ((ViewPager) conference.findViewById(R.id.guidePager)).setCurrentItem(2, false);
        // The button exists only once the last page has been built, so the wait guards the click
        // below.
        StandIn.waitFor("the guide's last page", () -> conference.findViewById(R.id.btn_experience_right_now) != null);
        conference.findViewById(R.id.btn_experience_right_now).performClick();
        // null means wait for the call on the video page; a test whose hearing is in recess passes
        // its own condition, because the call is not dialled then.
        StandIn.waitFor("the hearing room", () -> until == null ? onVideo(conference) : until.test(conference));
        return conference;
    }

    /** Socket closed, main looper run (a queued EventBus delivery left there stalls later tests), screens closed. */
    static Conference enterCall() throws Exception {
        // The common entry: returns once the call is up on the video page.
        return enter(null);
    }

    static boolean onVideo(Conference c) {
        Fragment video = c.getFragmentManager().findFragmentByTag(VideoFragment.TAG);
        // All four must hold: the fragment found by its tag and visible, the page index at
        // VIDEO_FRAGMENT and the application's in-conference flag.
        return video != null && video.isVisible() && c.currentPage == Conference.VIDEO_FRAGMENT
                && YhyApplication.getSingleton().isInConference;
    }

    /** The court side's message to a hearing's participants (data: key, value, ...); toasts counted from here. */
    static void court(String hearing, String type, Object... data) {
        // Resetting first means a later shownToastCount of 1 counts only toasts caused by messages
        // from here on.
        ShadowToast.reset();
        Map<String, Object> map = new HashMap<>();
        // Reads data as key, value pairs: court(h, t, "mark", p) sends {mark: p}; an odd count
        // throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            map.put((String) data[i], data[i + 1]);
        }
        StandIn.server().sendToHearing(hearing, type, map);
    }

    private static boolean onTempClose(Conference c, int page) {
        View label = c.findViewById(R.id.tempCloseTxt);
        // The pause page and the blocked page share this label, so the page index tells them
        // apart.
        return c.currentPage == page && label != null && label.isShown();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void toast(Conference c, int text) throws Exception {
        StandIn.toast(c.getString(text));
    }

    private static int micIcon(Conference c) {
        // The resource id the background was created from shows which mic icon is set.
        return shadowOf(c.findViewById(R.id.micState).getBackground()).getCreatedFromResId();
    }

    private static void openRecord(Conference c) throws Exception {
        // The record page is reached through the more menu's sign entry.
        c.findViewById(R.id.conferenceMore).performClick();
        c.findViewById(R.id.noteSign).performClick();
        StandIn.waitFor("the record page", () -> c.currentPage == Conference.NOTE_FRAGMENT && c.findViewById(R.id.noteContent) != null);
    }

    @Test
    public void theDisciplineDialogShowsTheServersRulesAndStaysClosedOnceClosed() throws Exception {
        Conference c = enterCall();
        // The rules come from the server: six children in content_lay, the second read as its two
        // TextViews joined.
        StandIn.waitFor("the rules", () -> c.disciplineDialog.isShowing()
                && ((LinearLayout) c.disciplineDialog.findViewById(R.id.content_lay)).getChildCount() == 6);
        LinearLayout rule = (LinearLayout) ((LinearLayout) c.disciplineDialog.findViewById(R.id.content_lay)).getChildAt(1);
        assertEquals("（一）诉讼参与人应当遵守法庭纪律，服从审判长指挥。",
                ((TextView) rule.getChildAt(0)).getText() + "" + ((TextView) rule.getChildAt(1)).getText());
        assertEquals(View.GONE, c.disciplineDialog.findViewById(R.id.discipline_Progress).getVisibility());
        // Counted after the dialog has shown, so an equal count later proves that going back to
        // the video page fetched nothing.
        int fetched = StandIn.server().requests("GET", "/ots/api/v1/discipline").size();

        c.disciplineDialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(c.disciplineDialog.isShowing());
        openRecord(c);
        c.findViewById(R.id.backNote).performClick(); // the video page shows again: no dialog
        StandIn.waitFor("the video page", () -> onVideo(c));
        // Half a second of looper time gives any delayed reopening of the dialog a chance before
        // the check.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(c.disciplineDialog.isShowing());
        assertEquals(fetched, StandIn.server().requests("GET", "/ots/api/v1/discipline").size());
    }

    @Test
    public void theRecordPageLoadsTheHearingsRecordAndReloadsWhenTheJudgeAsksToSign() throws Exception {
        CourtServer server = StandIn.server();
        Conference c = enterCall();
        court(HEARING, "JUDGE_SIGNATURE_SIGN", "signatrueState", true); // on the video page: told to sign
        toast(c, R.string.note_sure_sign);
        openRecord(c);
        WebView web = c.findViewById(R.id.noteContent);
        String url = shadowOf(web).getLastLoadedUrl();
        String token = AsyncHttpHelper.getToken();
        // The record URL carries the encoded data, mode 2 and the HTTP token twice, as
        // access_token and as token.
        assertTrue(url, url.startsWith(server.baseUrl() + "/record?mina=1&data="));
        assertTrue(url, url.endsWith("&mode=2&access_token=" + token + "&token=" + token));
        assertEquals("android", shadowOf(web).getLastAdditionalHttpHeaders().get("User-Agent"));
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        // No log line mentions both the record and the phone number.
        assertTrue("no phone in the log", ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("笔录") && l.msg.contains(PHONE)));
        // The URL is fetched directly with the same User-Agent and must answer 200 with the case
        // name.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("User-Agent", "android");
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("张三诉李四民间借贷纠纷"));
        }
        // What the server decoded from the data parameter: the hearing id, this phone as current
        // member and the manager list.
        JSONObject data = server.lastRecordData();
        assertEquals(HEARING, data.getJSONObject("group").getString("id"));
        assertEquals(PHONE, data.getString("currentMemberId"));
        assertEquals(Collections.singletonList("13900000008"), data.getJSONArray("managerIds"));

        // Reporting 100% ends the loading, so a loading dialog shown afterwards can only come from
        // the reload.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100); // the page has loaded
        assertFalse(c.loadingDialog.isShowing());
        // The message for OTHER is ignored: one toast after both messages.
        court(OTHER, "JUDGE_SIGNATURE_SIGN", "signatrueState", true);
        court(HEARING, "JUDGE_SIGNATURE_SIGN", "signatrueState", true);
        toast(c, R.string.note_sure_sign);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue("reloading", c.loadingDialog.isShowing());
        // false gives the other toast, the one for cleared signature data.
        court(HEARING, "JUDGE_SIGNATURE_SIGN", "signatrueState", false);
        toast(c, R.string.note_sign_data_clear);
    }

    @Test
    public void muteAndUnmuteFollowTheJudge() throws Exception {
        Conference c = enterCall();
        // A mute for another phone and a mute for this phone in OTHER both do nothing: only
        // START's toast appears and the mic stays open.
        court(HEARING, "MUTE", "mark", "13800000002");
        court(OTHER, "MUTE", "mark", PHONE);
        court(HEARING, "START");
        toast(c, R.string.court_open);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(NemoSDK.getInstance().isMicMuted());

        court(HEARING, "MUTE", "mark", PHONE);
        toast(c, R.string.muted);
        assertTrue(NemoSDK.getInstance().isMicMuted());
        // The mic icon follows the SDK's mute state, back to mic_normal on unmute.
        assertEquals(R.mipmap.mic_mute, micIcon(c));
        court(HEARING, "UNMUTE", "mark", PHONE);
        toast(c, R.string.un_muted);
        assertFalse(NemoSDK.getInstance().isMicMuted());
        assertEquals(R.mipmap.mic_normal, micIcon(c));
    }

    @Test
    public void shieldScreenHangsUpOnTheBlockedPageAndUnblockDialsAgain() throws Exception {
        Conference c = enterCall();
        court(HEARING, "SHIELD_SCREEN", "mark", PHONE);
        // Blocking hangs up: the page turns to TEMP_CLOSE and the in-conference flag drops.
        StandIn.waitFor("the blocked page", () -> onTempClose(c, Conference.TEMP_CLOSE));
        assertEquals(c.getString(R.string.video_tem_close), text(c.getWindow().getDecorView(), R.id.tempCloseTxt));
        assertFalse(YhyApplication.getSingleton().isInConference);
        // An unblock for this phone dials again until the video page is back.
        court(HEARING, "UNBLOCK", "mark", PHONE);
        StandIn.waitFor("the call again", () -> onVideo(c));
    }

    @Test
    public void pauseShowsTheRecessPageAndResumeReturnsToTheCall() throws Exception {
        Conference c = enterCall();
        court(HEARING, "PAUSE");
        StandIn.waitFor("the recess page", () -> onTempClose(c, Conference.MEET_ONPAUSE));
        assertEquals(c.getString(R.string.video_on_pause), text(c.getWindow().getDecorView(), R.id.tempCloseTxt));
        // A recess mutes the mic and sets the hearing status to 5, which RESUME turns back to 2.
        assertTrue(NemoSDK.getInstance().isMicMuted());
        assertEquals(5, c.meetData.getStatus());
        court(HEARING, "RESUME");
        StandIn.waitFor("the video page", () -> onVideo(c));
        assertFalse(NemoSDK.getInstance().isMicMuted());
        assertEquals(2, c.meetData.getStatus());
    }

    @Test
    public void enteredDuringARecessTheCallIsDialledOnResume() throws Exception {
        // With status 5 at entry, enter waits for the recess page instead of the call, which is
        // dialled only on RESUME.
        StandIn.server().setHearingStatus(HEARING, 5);
        Conference c = enter(late -> onTempClose(late, Conference.MEET_ONPAUSE));
        assertFalse(YhyApplication.getSingleton().isInConference);
        court(HEARING, "RESUME");
        StandIn.waitFor("the call", () -> onVideo(c));
    }

    @Test
    public void startOpensTheCourt() throws Exception {
        // Starts not begun (1), so START must move it to 2; @After sets it back.
        StandIn.server().setHearingStatus(HEARING, 1);
        Conference c = enterCall();
        court(OTHER, "START");
        court(HEARING, "START");
        toast(c, R.string.court_open);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, c.meetData.getStatus());
    }

    @Test
    public void endShowsTheCloseCourtSummaryAndClosingEndsTheApp() throws Exception {
        Conference c = enterCall();
        // Start time in milliseconds; the expected date is formatted from the same value, so the
        // check does not depend on the time zone.
        long started = 1704067200000L;
        // time is 90 × 60000 ms, shown in the summary as 1 hour 30 minutes.
        court(HEARING, "END", "mark", "13900000009", "time", 90 * 60000, "actualStartTime", started);
        StandIn.waitFor("the close-court dialog", () -> c.closeDialog.isShowing());
        assertFalse(YhyApplication.getSingleton().isInConference);
        // Ending the hearing removes the video fragment.
        assertNull(c.getFragmentManager().findFragmentByTag(VideoFragment.TAG));
        View d = c.closeDialog.getWindow().getDecorView();
        assertEquals(Arrays.asList("张三诉李四民间借贷纠纷", "(2024)京0105民初1001号",
                        new SimpleDateFormat("yyyy-MM-dd").format(started), "赵法官", "张三（原告）；李四（被告）", "1小时30分钟"),
                Arrays.asList(text(d, R.id.case_name), text(d, R.id.case_num), text(d, R.id.case_date),
                        text(d, R.id.case_judge), text(d, R.id.case_person), text(d, R.id.case_cost_time)));

        d.findViewById(R.id.court_close).performClick();
        // Closing the summary finishes the screen and kills the app's process.
        assertTrue(c.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void faceVerificationIsAnsweredThroughTheSocket() throws Exception {
        CourtServer server = StandIn.server();
        enterCall();
        SocketIo socket = SocketIo_.getInstance_(RuntimeEnvironment.getApplication());
        // Entering already sends one face verification answer; waiting for it and then clearing
        // the log leaves only answers to the messages below.
        StandIn.waitFor("the answer on connecting", () -> faceAnswers(server) > 0 && socket.socketMessageList.isEmpty());
        server.clearLog();
        // Only the third message, for this phone in this hearing, is answered.
        court(HEARING, "JUDGE_CONFIRM_FACE_VERIFICATION", "mark", "13800000002");
        court(OTHER, "JUDGE_CONFIRM_FACE_VERIFICATION", "mark", PHONE);
        court(HEARING, "JUDGE_CONFIRM_FACE_VERIFICATION", "mark", PHONE);
        StandIn.waitFor("the answer", () -> faceAnswers(server) > 0 && socket.socketMessageList.isEmpty());
        // faceAnswers counts distinct texts, so a resent copy of the answer still counts once.
        assertEquals(1, faceAnswers(server));
        JSONObject answer = JSON.parseObject(server.receivedMessages().get(0));
        // The answer goes to the three accounts listed, in this order, and its data repeats the
        // phone, the hearing and a true result.
        assertEquals(Arrays.asList("13900000009", "13800000002", "13900000008"), answer.getJSONArray("toAccounts"));
        assertEquals(JSON.parseObject("{\"mark\":\"13800000001\",\"reserveId\":\"R2024001\",\"result\":\"true\"}"),
                answer.getJSONObject("content").getJSONObject("data"));
    }

    /**
     * Counts distinct received texts of the FACE_VERIFICATION type, so resends of the same message
     * count once.
     */
    private static int faceAnswers(CourtServer server) {
        return (int) server.receivedMessages().stream().filter(m -> m.contains("\"FACE_VERIFICATION\"")).distinct().count();
    }

    @Test
    public void aRepeatedLoginLeavesTheRoomForReLogin() throws Exception {
        Conference c = enterCall();
        // Sent to the account rather than to the hearing, with no data.
        StandIn.server().sendToAccounts(Collections.singletonList(PHONE), "ACCOUNT_REPEATED_LOGIN", null);
        StandIn.waitFor("leaving", c::isFinishing);
        // Leaves with RELOGIN_CODE and clears the stored account.
        assertEquals(Conference.RELOGIN_CODE, shadowOf(c).getResultCode());
        assertEquals("", YhyApplication.getSingleton().account);
    }

    @Test
    public void anSdkKickOutLeavesTheRoomForReLogin() throws Exception {
        Conference c = enterCall();
        // The SDK's kick-out, without any socket message, ends the room the same way.
        NemoSDK.getInstance().kickOut(1, 2);
        StandIn.waitFor("leaving", c::isFinishing);
        assertEquals(Conference.RELOGIN_CODE, shadowOf(c).getResultCode());
    }
}
