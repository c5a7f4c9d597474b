/*
 * Robolectric tests of the hearing room's video page, reached through HearingRoomTest's room and
 * guide helpers on mobile data with the Wi-Fi reminder skipped. They check the tile layout and
 * tile swapping, the toolbars that hide on their own, the camera switch and the unread-material
 * badge, reading views by id after each click or wait.
 */
package com.zennotec.conference.fragment;

import android.view.View;

import com.ainemo.sdk.otf.NemoSDK;
import com.zennotec.StandIn;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.activity.HearingRoomTest;
import com.zennotec.conference.views.video.MeetingPersonLayout;
import com.zennotec.conference.views.video.SimpleVideoView;
import com.zennotec.yhy.ts.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The video page of the hearing room: tiles, toolbars, the "more" panel, camera, badges. */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

    @After
    public void close() {
        StandIn.closeScreens();
    }

    /** On mobile data (Robolectric's default): guide, Wi-Fi reminder skipped, connect, video. */
    private static Conference onVideoPage() throws Exception {
        Conference room = HearingRoomTest.room();
        HearingRoomTest.experienceNow(room);
        // On mobile data a reminder screen follows the guide, and ignoring it leads on to the
        // video tiles.
        StandIn.waitFor("the Wi-Fi reminder", () -> room.findViewById(R.id.ignore_step) != null);
        room.findViewById(R.id.ignore_step).performClick();
        StandIn.waitFor("the video page", () -> room.findViewById(R.id.remoteVideoView) != null);
        return room;
    }

    private static int shown(Conference room, int id) {
        return room.findViewById(id).getVisibility();
    }

    @Test
    public void tilesShowTheLocalAndRemoteStreamsAndATapSwapsThem() throws Exception {
        Conference room = onVideoPage();
        SimpleVideoView tiles = room.findViewById(R.id.remoteVideoView);
        MeetingPersonLayout local = tiles.getLocalVideoView();
        // Three children: the user's own tile and the other two parties' streams.
        StandIn.waitFor("the others' streams", () -> tiles.getChildCount() == 3);

        // The court's terminal is the judge's stream, which goes full screen; the others are
        // quarter tiles from the bottom left: oneself first, then the defendant.
        MeetingPersonLayout judge = tiles.findFullScreenPerson();
        assertEquals("审判长 赵法官", judge.getShowText());
        assertEquals("原告 张三", local.getShowText());
        int w = tiles.getWidth(), h = tiles.getHeight();
        // Tiles are a quarter of the page's width. With a width of 1080, the own tile spans 0 to
        // 270 along the bottom edge and the defendant's tile starts at 270.
        StandIn.waitFor("the layout", () -> local.getWidth() == w / 4 && local.getLeft() == 0 && local.getBottom() == h);
        MeetingPersonLayout defendant = (MeetingPersonLayout) tiles.getChildAt(2);
        assertEquals("被告 李四", defendant.getShowText());
        assertEquals(w / 4, defendant.getLeft());
        assertEquals(View.VISIBLE, room.findViewById(R.id.micState).getVisibility());

        // Tapping the own tile makes it full screen and moves the judge's stream into the first
        // quarter tile at the bottom left.
        local.findViewById(R.id.personVideo).performClick();
        assertTrue(tiles.isMineFullScreen());
        StandIn.waitFor("the swap", () -> local.getWidth() == w && judge.getWidth() == w / 4
                && judge.getLeft() == 0 && judge.getBottom() == h);
    }

    @Test
    public void theToolbarsHideByThemselvesAndATapOnTheVideoBringsThemBack() throws Exception {
        Conference room = onVideoPage();
        assertEquals(View.VISIBLE, shown(room, R.id.topLay));
        // The toolbars become invisible without any input, and the more and camera buttons are
        // hidden with them.
        StandIn.waitFor("the toolbars to hide", () -> shown(room, R.id.topLay) == View.INVISIBLE);
        assertEquals(View.GONE, shown(room, R.id.conferenceMore));
        assertEquals(View.GONE, shown(room, R.id.switchCamera));

        SimpleVideoView tiles = room.findViewById(R.id.remoteVideoView);
        // A tap on the full-screen video brings back the top bar and the more button. A tap on the
        // page's parent view hides the bar again.
        tiles.findFullScreenPerson().findViewById(R.id.personVideo).performClick();
        assertEquals(View.VISIBLE, shown(room, R.id.topLay));
        assertEquals(View.VISIBLE, shown(room, R.id.conferenceMore));
        room.findViewById(R.id.conferenceFatherView).performClick();
        assertEquals(View.INVISIBLE, shown(room, R.id.topLay));
    }

    @Test
    public void theMorePanelSwapsItsButtonsTheCameraSwitchesAndUnreadMaterialIsMarked() throws Exception {
        Conference room = onVideoPage();
        room.findViewById(R.id.switchCamera).performClick();
        // Each click switches the camera: the first to id 0, the second to id 1.
        assertEquals(0, NemoSDK.getInstance().getCameraId());
        room.findViewById(R.id.switchCamera).performClick();
        assertEquals(1, NemoSDK.getInstance().getCameraId());

        // A finished new-file push for group 2 from another member, posted on the event bus in the
        // same form the socket uses. The badge on the more button is visible right after the post.
        ContentSocket upload = new ContentSocket();
        upload.setType("NEW_FILE_UPLOAD");
        upload.getData().put("groupId", "R2024001");
        upload.getData().put("name", "%E8%AF%81%E6%8D%AE.txt");
        upload.getData().put("process", "finished");
        upload.getData().put("memberId", "P202400103");
        upload.getData().put("ascription", 2);
        EventBus.getDefault().post(upload);
        assertEquals(View.VISIBLE, shown(room, R.id.morelFlag));

        // Opening the more panel replaces the camera button with the material and note buttons,
        // and moves the unread mark from the more button to the material button. A second click
        // closes the panel and restores the camera button.
        room.findViewById(R.id.conferenceMore).performClick();
        assertEquals(View.VISIBLE, shown(room, R.id.materialUpload));
        assertEquals(View.VISIBLE, shown(room, R.id.noteSign));
        assertEquals(View.GONE, shown(room, R.id.switchCamera));
        assertEquals(View.VISIBLE, shown(room, R.id.materialFlag));
        assertEquals(View.GONE, shown(room, R.id.morelFlag));

        room.findViewById(R.id.conferenceMore).performClick();
        assertEquals(View.GONE, shown(room, R.id.materialUpload));
        assertEquals(View.VISIBLE, shown(room, R.id.switchCamera));
    }
}
