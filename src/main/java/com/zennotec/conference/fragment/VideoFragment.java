/*
 * Drives the in-call video page: a full-screen SimpleVideoView with a top bar and a column of tool
 * buttons. A tap on the background shows or hides these, and a 3000 ms timer posted to the handler
 * also hides them. Bar state lives in isToolLayShow and isMoreFunctionShow. hideVideoPlayTitle,
 * showVideoPlayTitle, clickConferenceMore and setMessageState all read these flags, so they must
 * change together. Socket messages arrive as ContentSocket bus events on the main thread; the
 * mute, unmute and shield handlers act only when both the meeting id and the target account match
 * the current participant and login. Participant, meeting data, dialog and lock are all read from
 * the host, which is cast to Conference, so the page must live in that activity.
 */
package com.zennotec.conference.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ainemo.sdk.otf.NemoSDK;
import com.ainemo.sdk.otf.VideoInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.dialog.OnDialogClickListener;
import com.zennotec.basic.dialog.YhyConfirmDialog;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.material.Material;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.conference.views.video.SimpleVideoView;
import com.zennotec.yhy.ts.R;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_video)
public class VideoFragment extends Fragment {
    public static final String TAG = VideoFragment.class.getSimpleName();
    /**
     * Priority 5 delivers these ContentSocket handlers before lower-priority subscribers of the
     * same event and thread mode, such as the default 0.
     */
    private static final int EVENT_BUS_PRIORITY = 5;

    @ViewById
    protected RelativeLayout conferenceMore;
    @ViewById
    public RelativeLayout topLay;
    /**
     * True while the top bar and tool buttons are on screen; starts true because the layout shows
     * them, and afterViews only arms the hide timer.
     */
    public boolean isToolLayShow = true;
    /**
     * Camera index passed to the SDK, toggled between 1 and 0, so the first click on switchCamera
     * asks for camera 0.
     */
    private int cameraId = 1;
    @ViewById
    public SimpleVideoView remoteVideoView;
    @ViewById
    public ImageView micState;
    @ViewById
    protected RelativeLayout materialUpload;
    @ViewById
    protected ImageView materialFlag;
    @ViewById
    protected ImageView morelFlag;
    @ViewById
    protected Button noteSign;
    @ViewById
    protected TextView anTv;
    @ViewById
    protected Button switchCamera;

    /**
     * True while materialUpload and noteSign replace switchCamera; it also picks which unread dot
     * setMessageState shows.
     */
    public boolean isMoreFunctionShow = false;
    /**
     * Message CONFERENCE_TITLE_HIDE is the auto-hide timer. It is armed for 3000 ms when the
     * toolbars are shown or the "more" button is clicked, and removed when the toolbars hide.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.CONFERENCE_TITLE_HIDE:
                    // auto-hide the toolbars while the activity is still alive
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()
                            && isToolLayShow) {
                        // hideVideoPlayTitle declares Exception, so a failure is logged here
                        // instead of escaping handleMessage.
                        try {
                            hideVideoPlayTitle();
                        } catch (Exception e) {
                            LogUtils.getInstance().recordErr(e);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only on becoming visible again. The unread dots may have changed while the page was
        // hidden. showVideoPlayTitle returns at once if the bar is already up, so the hide timer
        // is re-armed only when the bar was down.
        if (!hidden) {
            try {
                setMessageState();
                showVideoPlayTitle();
                ((Conference) getActivity()).showDiscipline();
            } catch (Exception e) {
                LogUtils.getInstance().recordErr(e);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // VideoFragment_.onDestroyView clears remoteVideoView, and onDetach runs after
        // onDestroyView, so the null check is needed.
        if (remoteVideoView != null) {
            remoteVideoView.stopLocalFrameRender();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus throws when an already registered subscriber registers again; onDestroyView
        // undoes this registration, so the view can be recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @AfterViews
    public void afterViews() {
        remoteVideoView.setVideoFragment(this);
        anTv.setText(((Conference) getActivity()).meetData.getName());
        ((Conference) getActivity()).showDiscipline();
        handler.sendEmptyMessageDelayed(Constants.CONFERENCE_TITLE_HIDE, 3000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Local preview frames are requested each time the page starts; onDetach stops them.
        remoteVideoView.requestLocalFrame();
    }

    @Override
    public void onDestroyView() {
        // Unregistered first so that no bus handler touches the view fields while they are torn
        // down.
        EventBus.getDefault().unregister(this);
        // The tiles' render loops end with the page's view.
        remoteVideoView.destroy();
        super.onDestroyView();
    }

    @Click(R.id.switchCamera)
    public void clickSwitchCamera() {
        cameraId = cameraId == 1 ? 0 : 1;
        NemoSDK.getInstance().switchCamera(cameraId);
    }

    @Click(R.id.conferenceMore)
    public void clickConferenceMore() {
        // The pending hide is cancelled first so the timer restarts from this click rather than
        // firing early from an older post.
        if (handler.hasMessages(Constants.CONFERENCE_TITLE_HIDE)) {
            handler.removeMessages(Constants.CONFERENCE_TITLE_HIDE);
        }
        // Toggles the panel. Closed shows switchCamera; open shows materialUpload and noteSign in
        // its place. The more button's icon is swapped to match.
        if (isMoreFunctionShow) {
            isMoreFunctionShow = false;
            conferenceMore.setBackgroundResource(R.mipmap.conference_more_press);
            materialUpload.setVisibility(View.GONE);
            noteSign.setVisibility(View.GONE);
            switchCamera.setVisibility(View.VISIBLE);
        } else {
            isMoreFunctionShow = true;
            conferenceMore.setBackgroundResource(R.mipmap.conference_more_before);
            materialUpload.setVisibility(View.VISIBLE);
            noteSign.setVisibility(View.VISIBLE);
            switchCamera.setVisibility(View.GONE);
        }
        // Kept visible whichever branch ran; setMessageState then moves the unread dot to
        // whichever button is now on screen.
        conferenceMore.setVisibility(View.VISIBLE);
        setMessageState();
        handler.sendEmptyMessageDelayed(Constants.CONFERENCE_TITLE_HIDE, 3000);
    }

    @Click(R.id.materialUpload)
    public void clickMaterialUpload() {
        ((Conference) getActivity()).selectFragment(Conference.MATERIAL_FRAGMENT);
    }

    @Click(R.id.noteSign)
    public void clickNoteSign() {
        ((Conference) getActivity()).selectFragment(Conference.NOTE_FRAGMENT);
    }

    @Click(R.id.drop_call)
    public void clickDropCall() {
        // Leaving the call goes through the activity's back handling rather than through a direct
        // SDK call here.
        getActivity().onBackPressed();
    }

    @Click(R.id.conferenceFatherView)
    public void clickConferenceFatherView() {
        try {
            // A tap on the background toggles the bars; showing them also arms the 3000 ms
            // auto-hide.
            if (isToolLayShow) {

                hideVideoPlayTitle();
            } else {
                showVideoPlayTitle();
            }


        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
        }
    }

    /**
     * Asks the video view to lay itself out again; a view that has been cleared is skipped.
     */
    public void resizeVideoView() {
        if (remoteVideoView != null) {
            remoteVideoView.requestLayout();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = EVENT_BUS_PRIORITY)
    public void mute(ContentSocket content) {
        // Every ContentSocket on the bus reaches all four ContentSocket subscribers here, and each
        // one filters on its own type string.
        if (content.getType().equals("MUTE")) {
            // Held on the activity's shared lock so the mute change runs as one step with respect
            // to any other code holding the same object.
            synchronized (((Conference) getActivity()).lockObject) {
                Map<String, Object> dataMap = content.getData();
                LogUtils.getInstance().write("收到禁言消息", JSON.toJSONString(content));
                // Both keys must be present; otherwise the message is only logged.
                if (!dataMap.containsKey("mark") || !dataMap.containsKey("reserveId")) {
                    LogUtils.getInstance().write("数据错误", "禁言失败");
                    return;
                }

                Participant participant = ((Conference) getActivity()).participant;
                // reserveId must equal the current participant's, or the message belongs to
                // another meeting.
                if (!dataMap.get("reserveId").equals(participant.getReserveId())) {
                    LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                    return;
                }

                // mark names the target account; the mute applies only when it is this login's
                // account.
                if (!dataMap.get("mark").equals(YhyApplication.getSingleton().getAccount())) {
                    LogUtils.getInstance().write(TAG, "不是给自己禁言，不处理");
                    return;
                }
                // Applies the mute in order: activity state, voice-to-text stopped, own tile
                // marked muted, mic icon, then a vibrating toast.
                LogUtils.getInstance().write(TAG, "禁言成功");
                ((Conference) getActivity()).mute();
                // 停止语音转录
                ((Conference) getActivity()).stopVoiceToWord();

                remoteVideoView.mineMute();
                // micState reflects only the user's own tile, so the icon changes only when that
                // tile is full-screen.
                if (remoteVideoView.isMineFullScreen()) {
                    micState.setBackgroundResource(R.mipmap.mic_mute);
                }
                MyToast.showToastWithShock(getActivity(), getString(R.string.muted));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = EVENT_BUS_PRIORITY)
    public void unMute(ContentSocket content) {
        // Same three checks as mute; on success each step is undone: activity unmute,
        // voice-to-text restarted, tile state reset, mic icon reset.
        if (content.getType().equals("UNMUTE")) {
            synchronized (((Conference) getActivity()).lockObject) {
                Map<String, Object> dataMap = content.getData();
                LogUtils.getInstance().write("收到解除禁言消息", JSON.toJSONString(content));
                if (!dataMap.containsKey("mark") || !dataMap.containsKey("reserveId")) {
                    LogUtils.getInstance().write("数据错误", "解除禁言失败");
                    return;
                }

                Participant participant = ((Conference) getActivity()).participant;
                if (!dataMap.get("reserveId").equals(participant.getReserveId())) {
                    LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                    return;
                }

                if (!dataMap.get("mark").equals(YhyApplication.getSingleton().getAccount())) {
                    LogUtils.getInstance().write(TAG, "不是给自己解除禁言，不处理");
                    return;
                }

                LogUtils.getInstance().write(TAG, "解除禁言成功");
                ((Conference) getActivity()).unMute();
                // 开始语音转录
                ((Conference) getActivity()).startVoiceToWord();

                remoteVideoView.mineMuteCancel();
                if (remoteVideoView.isMineFullScreen()) {
                    micState.setBackgroundResource(R.mipmap.mic_normal);
                }
                MyToast.showToastWithShock(getActivity(), getString(R.string.un_muted));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = EVENT_BUS_PRIORITY)
    public void videoTempClosed(ContentSocket content) {
        if (content.getType().equals("SHIELD_SCREEN")) {
            Map<String, Object> dataMap = content.getData();
            LogUtils.getInstance().write(TAG, "收到屏蔽消息:" + JSON.toJSONString(content));

            // Same key, meeting and account checks as mute, but they run before taking the lock;
            // only the view update runs under it.
            if (!dataMap.containsKey("mark") || !dataMap.containsKey("reserveId")) {
                LogUtils.getInstance().write(TAG, "数据错误，屏蔽失败");
                return;
            }

            Participant participant = ((Conference) getActivity()).participant;
            if (!dataMap.get("reserveId").equals(participant.getReserveId())) {
                LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                return;
            }

            if (!dataMap.get("mark").equals(YhyApplication.getSingleton().getAccount())) {
                LogUtils.getInstance().write(TAG, "屏蔽的不是自己，不处理");
                return;
            }

            synchronized (((Conference) getActivity()).lockObject) {
                remoteVideoView.mineMuteCancel();

                if (remoteVideoView.isMineFullScreen()) {
                    micState.setBackgroundResource(R.mipmap.mic_normal);
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = EVENT_BUS_PRIORITY)
    public void materialUploadFinish(ContentSocket content) {
        // Accepted only while the application flags a conference in progress.
        if (content.getType().equals("NEW_FILE_UPLOAD")
                && YhyApplication.getSingleton().isInConference) {
            Map<String, Object> dataMap = content.getData();
            if (dataMap.containsKey("groupId")) {
                Participant participant = ((Conference) getActivity()).participant;
                // groupId here is compared with the participant's reserveId, the same id the mute
                // messages carry under reserveId.
                if (dataMap.get("groupId").equals(participant.getReserveId())) {
                    // The map is turned back into JSON so fastjson can bind it to Material; the
                    // name is decoded after binding.
                    String json = JSONObject.toJSONString(dataMap);
                    Material material = JSON.parseObject(json, Material.class);
                    String name = Utils.decode(material.getName());
                    material.setName(name);
                    if (material.getProcess().equals("underway")) {}
                    // Adding the ascription makes getMaterialType non-empty, which is the whole
                    // test in hasMaterialUnRead; setMessageState then shows the dot.
                    participant.getMaterialType().add(material.getAscription());
                    setMessageState();
                }
            }
        }
    }

    public void hideVideoPlayTitle() throws Exception {
        // A second call while the bars are already hidden does nothing.
        if (!isToolLayShow) return;
        // 隐藏标题栏和工具栏
        ScaleAnimation mHiddenAction = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Each view scales from full size to nothing about its own centre, starting 150 ms after
        // the call and lasting 100 ms, so it ends at 250 ms.
        mHiddenAction.setStartOffset(150);
        mHiddenAction.setDuration(100);
        // Only the buttons currently on screen animate out; isMoreFunctionShow is kept, so the
        // same set returns on the next show.
        if (isMoreFunctionShow) {
            materialUpload.startAnimation(mHiddenAction);
            materialUpload.setVisibility(View.GONE);
            noteSign.startAnimation(mHiddenAction);
            noteSign.setVisibility(View.GONE);

        } else {
            switchCamera.startAnimation(mHiddenAction);
            switchCamera.setVisibility(View.GONE);
        }
        conferenceMore.startAnimation(mHiddenAction);
        conferenceMore.setVisibility(View.GONE);

        topLay.startAnimation(
                AnimationUtils.loadAnimation(YhyApplication.getSingleton(), R.anim.conference_slide_in_top));
        // INVISIBLE rather than GONE keeps the top bar's layout space, so the rest of the page
        // does not shift.
        topLay.setVisibility(View.INVISIBLE);
        // Any pending auto-hide is dropped because the bars are already going down.
        if (handler.hasMessages(Constants.CONFERENCE_TITLE_HIDE)) {
            handler.removeMessages(Constants.CONFERENCE_TITLE_HIDE);
        }
        // Set last, so if a view call above throws, the flag still says shown and the next tap
        // calls the hide again.
        isToolLayShow = false;

    }

    public void showVideoPlayTitle() throws Exception {
        if (isToolLayShow) return;

        // Set before the animations, so the timer and taps treat the bars as shown from here on.
        isToolLayShow = true;
        // 显示标题栏和工具栏
        ScaleAnimation mShowAction = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Grows from zero to full size about the centre in 100 ms, with no start delay.
        mShowAction.setDuration(100);
        if (isMoreFunctionShow) {
            materialUpload.startAnimation(mShowAction);
            materialUpload.setVisibility(View.VISIBLE);
            noteSign.startAnimation(mShowAction);
            noteSign.setVisibility(View.VISIBLE);
        } else {
            switchCamera.startAnimation(mShowAction);
            switchCamera.setVisibility(View.VISIBLE);
        }
        conferenceMore.startAnimation(mShowAction);
        conferenceMore.setVisibility(View.VISIBLE);
        topLay.startAnimation(
                AnimationUtils.loadAnimation(YhyApplication.getSingleton(), R.anim.conference_slide_out_top));
        topLay.setVisibility(View.VISIBLE);
        // Re-arms the 3000 ms auto-hide; handleMessage then calls hideVideoPlayTitle if the bars
        // are still up.
        handler.sendEmptyMessageDelayed(Constants.CONFERENCE_TITLE_HIDE, 3000);
    }

    public void setMessageState() {
        // Both dots are cleared first, then at most one is shown. It is the material dot when the
        // panel is open and the more-button dot when it is closed, both from the same unread test.
        materialFlag.setVisibility(View.GONE);
        morelFlag.setVisibility(View.GONE);
        if (isMoreFunctionShow) {
            if (hasMaterialUnRead()) {
                materialFlag.setVisibility(View.VISIBLE);
            } else {
                materialFlag.setVisibility(View.GONE);
            }
        } else {
            if (hasMessageUnRead()) {
                morelFlag.setVisibility(View.VISIBLE);
            } else {
                morelFlag.setVisibility(View.GONE);
            }
        }
    }

    public void onVideoDataSourceChange(List<VideoInfo> videoInfos) {
        // A null list or a cleared view is ignored, and an empty list stops rendering; otherwise
        // the tiles are laid out from the list.
        if (videoInfos != null && remoteVideoView != null) {
            if (videoInfos.size() > 0) {
                remoteVideoView.setLayoutInfos(videoInfos);
            } else {
                remoteVideoView.stopRender();
            }
        }
    }

    public boolean hasMaterialUnRead() {
        // Unread means the participant's material-type collection is non-empty; in this page only
        // materialUploadFinish adds to it.
        return ((Conference) getActivity()).participant.getMaterialType().size() != 0;
    }

    /**
     * Uses exactly the same test as hasMaterialUnRead.
     */
    public boolean hasMessageUnRead() {
        return hasMaterialUnRead();
    }

    public Participant lockingPersonByRole(String role) {
        // Returns null when there is no meeting data or no participants, before any device is
        // checked.
        if (((Conference) getActivity()).meetData == null
                || ((Conference) getActivity()).meetData.getParticipants().size() <= 0) {
            return null;
        }
        // Last participant seen whose titleGroup is the judge group; it is used only by the device
        // match below.
        Participant judge = null;
        // 搜寻人员
        for (Participant participant : ((Conference) getActivity()).meetData.getParticipants()) {
            // The candidate key is the title, a space and the decrypted name, compared with role
            // ignoring case. For example, title "A" with a name that decrypts to "B" matches role
            // "a b".
            StringBuffer tempRole = new StringBuffer(participant.getTitle());
            tempRole.append(" ")
                    .append(AESOperator.getInstance().decrypt(participant.getName()));
            // The first match wins and ends the loop, so later participants are not scanned.
            if (tempRole.toString().equalsIgnoreCase(role)) {
                return participant;
            }

            if (participant.getTitleGroup() == Constants.CONFERENCE_PARTICIPANT_JUDGE) {
                judge = participant;
            }
        }
        // No participant matched; with no devices there is nothing left to try.
        if(((Conference) getActivity()).meetData.getDevices().size() <= 0) {
            return null;
        }
        // 搜寻设备
        if (((Conference) getActivity()).meetData.getDevices().get(0).getName().equalsIgnoreCase(role)) {
            return judge;
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress(BusMsg busMsg) {
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK) {
            // Several pages receive the same back message; only the attached and visible one acts,
            // so a single dialog appears.
            if (!isAdded() || isHidden()) return;
            // The activity owns one shared dialog; bindData and setListener overwrite whatever an
            // earlier page set on it.
            YhyConfirmDialog dialog = ((Conference) getActivity()).alertDialog;
            dialog.bindData(0, getString(R.string.alarm), getString(R.string.exit_meet_content));
            dialog.setListener(new OnDialogClickListener() {
                @Override
                public void clickSure(YhyConfirmDialog dialog, Context context) {
                    // Confirming hangs up through the SDK; this page does not close itself here.
                    NemoSDK.getInstance().hangup();
                    dialog.dismiss();
                }

                @Override
                public void clickCancel(YhyConfirmDialog dialog, Context context) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public void resetMicPosition(int marginLeft) {
        // The icon is sized 12 by 23 and offset by 8, all through dip2px. marginLeft is added to
        // the converted offset unchanged. The new params replace any rules the layout file gave
        // micState.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dip2px(getActivity(), 12),
                Utils.dip2px(getActivity(), 23));
        params.setMargins(Utils.dip2px(getActivity(), 8) + marginLeft, 0, 0, 0);
        micState.setLayoutParams(params);
    }

}
