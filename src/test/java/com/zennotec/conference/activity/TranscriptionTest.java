/*
 * Checks voice transcription in a call entered through CourtControlsTest.enterCall(). It covers
 * the licence check and activation posts, the refusal dialog, and, with the licence flag forced
 * on, that audio pushed into NemoSDK comes back as VOICEINFO messages carrying the speaker's
 * hearing data. YhyApplication.isActive is the switch between the two cases: it is cleared before
 * each test and set only by the second test. Counts of server requests, messages and voice frames
 * are taken before each step, so only records made by that step are compared.
 */
package com.zennotec.conference.activity;

import android.widget.TextView;

import com.ainemo.sdk.otf.NemoSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.Installation;
import com.zennotec.basic.Utils;
import com.zennotec.basic.socket.SocketIo;
import com.zennotec.basic.socket.SocketIo_;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import standin.court.CourtServer;

import static com.zennotec.conference.activity.CourtControlsTest.HEARING;
import static com.zennotec.conference.activity.CourtControlsTest.court;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live transcription (issue 9): the voice licence at the start (always refused), then, behind it, speech sent to the hearing. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {
    private final CourtServer server = StandIn.server();

    @Before
    public void licenceNotGranted() {
        YhyApplication.isActive = false;
    }

    @After
    public void close() {
        StandIn.closeScreens();
        // The second test changes the hearing's status with PAUSE and END, so it is set back to 2
        // for later tests.
        server.setHearingStatus(HEARING, 2);
    }

    private int posts(String path) {
        return server.requests("POST", path).size();
    }

    @Test
    public void theLicenceIsRefusedSoRecognitionNeverStarts() throws Exception {
        // Counted before entering, so the assertion below proves exactly one new check and one
        // activation.
        int checks = posts("/voice/check");
        int activations = posts("/voice/active");
        Conference c = CourtControlsTest.enterCall();
        assertEquals(Arrays.asList(checks + 1, activations + 1), Arrays.asList(posts("/voice/check"), posts("/voice/active")));
        JSONObject author = server.lastRequest("POST", "/voice/active").json();
        // The activation body carries the app id and this device's installation id.
        assertEquals(Arrays.asList("standin-asr-app", Installation.getId()), Arrays.asList(author.getString("app_id"), author.getString("hardwareinfo")));
        assertTrue(c.alertDialog.isShowing());
        assertEquals(c.getString(R.string.voice_inject_err), ((TextView) c.alertDialog.findViewById(R.id.content)).getText().toString());
        c.alertDialog.findViewById(R.id.cancel).performClick(); // stays, without transcription
        long shown = System.currentTimeMillis();
        // Waits 1.5 s of wall time, giving any delayed start a chance to show up.
        StandIn.waitFor("a while in the call", () -> System.currentTimeMillis() - shown > 1500);
        assertFalse(c.alertDialog.isShowing() || c.isFinishing() || YhyApplication.isActive);
        assertEquals(null, server.lastHotWords());
        // pushMicData accepts audio only once a recognition socket is open, so false here means
        // recognition never started.
        assertFalse("recognition started", NemoSDK.getInstance().pushMicData(new byte[16]));
        // A frame containing appkey marks a recognition start, and none may have been sent.
        assertEquals(0, frames("\"appkey\""));

        StandIn.closeScreens();
        // Reopening with the same intent shows the refusal again, and this time confirming
        // finishes the screen with FINISH_CODE.
        Conference again = StandIn.open(Conference_.class, c.getIntent());
        StandIn.waitFor("the failure dialog", () -> again.alertDialog.isShowing());
        again.alertDialog.findViewById(R.id.sure).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Conference.FINISH_CODE, shadowOf(again).getResultCode());
    }

    /** The VOICEINFO messages the app has sent, oldest first. */
    private List<String> voiceInfos() {
        // Matches on the quoted type name inside the raw message text.
        return server.receivedMessages().stream().filter(m -> m.contains("\"VOICEINFO\"")).collect(Collectors.toList());
    }

    private static JSONObject data(String voiceInfo) {
        return JSON.parseObject(voiceInfo).getJSONObject("content").getJSONObject("data");
    }

    /** The sizes of the chunks whose phrases were sent on, from the sent messages after the first skip. */
    private Set<Integer> heard(int skip) {
        // Each phrase is decoded, and the regex keeps only the captured byte count, so a phrase
        // ending in 640字节 yields 640. Collecting into a set drops order and duplicates.
        return voiceInfos().stream().skip(skip).map(m -> Utils.decode(data(m).getJSONObject("info").getString("content")))
                .map(p -> Integer.valueOf(p.replaceAll("第\\d+段语音，(\\d+)字节", "$1"))).collect(Collectors.toSet());
    }

    /** Speaks chunks of these sizes one after another once the recognition socket takes audio; each phrase is sent on. */
    private void speak(Integer... sizes) throws Exception {
        // Messages sent earlier are skipped, so only phrases from this call count.
        int sent = voiceInfos().size();
        // The first chunk is retried until it is accepted, which shows the socket is ready; every
        // later chunk must then be accepted at once.
        StandIn.waitFor("the recognition socket", () -> NemoSDK.getInstance().pushMicData(new byte[sizes[0]]));
        for (int i = 1; i < sizes.length; i++) {
            assertTrue(NemoSDK.getInstance().pushMicData(new byte[sizes[i]]));
        }
        StandIn.waitFor("the phrases sent", () -> heard(sent).size() >= sizes.length);
        // Compared as sets, so the order in which phrases come back does not matter.
        assertEquals(new HashSet<>(Arrays.asList(sizes)), heard(sent));
    }

    private long frames(String part) {
        return server.voiceFrames().stream().filter(f -> f.contains(part)).count();
    }

    @Test
    public void speechIsSentToTheHearingAndStopsDuringRecessAndAtTheEnd() throws Exception {
        YhyApplication.isActive = true; // as a granted licence check leaves it; nothing outside the tests grants it
        CourtControlsTest.enterCall();
        SocketIo socket = SocketIo_.getInstance_(RuntimeEnvironment.getApplication());
        StandIn.waitFor("the socket's queue to empty", () -> socket.socketMessageList.isEmpty());
        Thread.sleep(1200); // and its last run to find nothing more: each phrase now starts a run
        speak(320, 640);
        // Waits until every VOICEINFO the server received has also gone out from it again.
        StandIn.waitFor("relayed", () -> server.sentMessages().containsAll(voiceInfos()));
        JSONObject data = data(voiceInfos().get(0));
        assertEquals(Arrays.asList(HEARING, "P202400102", "张三", "原告"), Arrays.asList(data.getString("groupId"),
                data.getString("memberId"), Utils.decode(data.getJSONObject("info").getString("name")),
                Utils.decode(data.getJSONObject("info").getString("title"))));

        // These baselines let the recess and the end each be seen as one more stop frame and no
        // new start frame.
        long starts = frames("\"appkey\"");
        long stops = frames("\"stop\":0");
        court(HEARING, "PAUSE");
        // Recess must send a stop frame and make the SDK refuse audio.
        StandIn.waitFor("the stop", () -> frames("\"stop\":0") > stops && !NemoSDK.getInstance().pushMicData(new byte[16]));
        Thread.sleep(1500); // past the reconnection delay
        assertEquals("not restarted in recess", starts, frames("\"appkey\""));
        court(HEARING, "RESUME");
        // After RESUME, recognition starts again and speech flows.
        speak(480);

        court(HEARING, "END", "mark", "13900000009", "time", 60000, "actualStartTime", System.currentTimeMillis());
        // The end of the hearing sends a second stop beyond the baseline, and audio is refused
        // after it.
        StandIn.waitFor("the stop", () -> frames("\"stop\":0") > stops + 1);
        assertFalse(NemoSDK.getInstance().pushMicData(new byte[16]));
    }
}
