/*
 * Covers the screen shown while a meeting is temporarily closed or paused, choosing its label from
 * the host Conference activity's currentPage. It listens for back BusMsg events, which it never
 * honours, and for ContentSocket messages. A JUDGE_SIGNATURE_SIGN message only shows a toast.
 * UNBLOCK for this meeting and account calls makeCall. PAUSE while temp-closed stops further
 * delivery and switches to MEET_ONPAUSE. RESUME outside a conference makes the first call or stops
 * delivery and switches to TEMP_CLOSE. The signature and UNBLOCK handlers hold the activity's
 * lockObject while they work.
 */
package com.zennotec.conference.fragment;

import android.app.Fragment;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.yhy.ts.R;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 临时闭庭
 */
@EFragment(R.layout.fragment_temp_close)
public class TempCloseFragment extends Fragment {
    /**
     * Used by releaseTempClose, pause and resume. pause and resume use the default posting thread
     * mode, where EventBus allows cancelEventDelivery.
     */
    private static final  int EVENT_BUS_PRIORITY = 3;
    public static final String TAG = TempCloseFragment.class.getSimpleName();
    @ViewById
    protected TextView tempCloseTxt;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The label depends on currentPage: TEMP_CLOSE gets one text, any other value the other.
        if (getActivity() instanceof Conference){
            if (!hidden) {
                int currentPage = ((Conference)getActivity()).currentPage;
                if (currentPage == Conference.TEMP_CLOSE) {
                    tempCloseTxt.setText(getString(R.string.video_tem_close));
                } else {
                   tempCloseTxt.setText(getString(R.string.video_on_pause));
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @AfterViews
    protected void afterViews() {
        // onHiddenChanged does not fire when the fragment is first added, so the first label is
        // set here by the same rule.
        if (getActivity() instanceof Conference){
            int currentPage = ((Conference)getActivity()).currentPage;
            if (currentPage == Conference.TEMP_CLOSE) {
                tempCloseTxt.setText(getString(R.string.video_tem_close));
            } else {
                tempCloseTxt.setText(getString(R.string.video_on_pause));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the guarded registration in onViewCreated, so a destroyed view gets no more
        // events.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress (BusMsg busMsg) {
        // Back is never honoured here. TEMP_CLOSE shows a toast, and other pages replace the label
        // text.
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK
                && isAdded() && !isHidden()) {
            int currentPage = ((Conference)getActivity()).currentPage;
            if (currentPage == Conference.TEMP_CLOSE) {
                MyToast.showToast(getActivity(), getString(R.string.video_temp_close_connot_exit));
            } else {
                tempCloseTxt.setText(getString(R.string.meeting_on_pause_conot_exit));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startSignUp(ContentSocket content) {
        // This runs only while in a conference and on TEMP_CLOSE. It toasts but reloads
        // nothing.
        if(content.getType().equals("JUDGE_SIGNATURE_SIGN")
                && YhyApplication.getSingleton().isInConference){
            int currentPage = ((Conference) getActivity()).currentPage;
            if(currentPage != Conference.TEMP_CLOSE){
                return;
            }
            // The same activity-owned lock guards releaseTempClose, so a signature message and an
            // UNBLOCK are never handled at the same time under it.
            synchronized (((Conference)getActivity()).lockObject){
                Map<String, Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG, "收到签名消息:" + JSON.toJSONString(content));
                if (!(dataMap.containsKey("reserveId") && dataMap.containsKey("signatrueState"))) {
                    LogUtils.getInstance().write(TAG, "数据错误，开庭失败");
                    return;
                }
                Participant participant = ((Conference)getActivity()).participant;
                if (!dataMap.get("reserveId").equals(participant.getReserveId())) {
                    LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                    return;
                }
                if ((Boolean) dataMap.get("signatrueState")) {
                    MyToast.showToastWithShock(getActivity(), getString(R.string.note_publish_sure_sign_later));
                } else {
                    MyToast.showToastWithShock(getActivity(), getString(R.string.note_sign_data_clear));
                }
            }

        }
    }


    /**
     * 解除临时闭庭
     */
    @SuppressWarnings("unchecked")
    @Subscribe(priority = EVENT_BUS_PRIORITY, threadMode = ThreadMode.MAIN)
    public void releaseTempClose(ContentSocket content) {
        // Only UNBLOCK messages are handled. Other types fall through to other subscribers.
        if(content.getType().equals("UNBLOCK")) {
            synchronized (((Conference)getActivity()).lockObject){
                Map<String, Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG, "收到解除屏蔽消息:" + JSON.toJSONString(content));
                // Messages without both keys are dropped without a log entry.
                if (!(dataMap.containsKey("mark") && dataMap.containsKey("reserveId"))) {
                    return;
                }
                Participant participant = ((Conference)getActivity()).participant;
                if (!dataMap.get("reserveId").equals(participant.getReserveId())) {
                    LogUtils.getInstance().write(TAG, "不是当前会议，不处理");
                    return;
                }
                // The mark must equal the logged-in account, so an UNBLOCK for another participant
                // of the same meeting does not trigger the call.
                if (!dataMap.get("mark").equals(YhyApplication.getSingleton().getAccount())) {
                    LogUtils.getInstance().write(TAG, "消息不是发给自己的，不处理");
                    return;
                }
                ((Conference)getActivity()).makeCall();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Subscribe(priority = EVENT_BUS_PRIORITY)
    public void pause(ContentSocket content) {
        // PAUSE is handled here before lower-priority subscribers.
        if (content.getType().equals("PAUSE")) {
            LogUtils.getInstance().write(TAG, "收到休庭消息:" + JSON.toJSONString(content));
            // Outside temp-close the event is left for other subscribers to handle.
            if (!((Conference) getActivity()).isTempClose()) {
                LogUtils.getInstance().write(TAG, "不是屏蔽状态，不处理");
                return;
            }
            LogUtils.getInstance().write(TAG, "视频屏蔽中，停止分发消息");
            // Delivery is cancelled before the reserveId checks, so while temp-closed even a
            // malformed or foreign PAUSE reaches no later subscriber.
            EventBus.getDefault().cancelEventDelivery(content);
            Map<String, Object> dataMap = content.getData();
            if (!dataMap.containsKey("reserveId")) {
                LogUtils.getInstance().write(TAG, "数据错误，休庭失败");
                return;
            }
            // A matching pause marks meetData as on pause and shows the MEET_ONPAUSE page.
            if (!dataMap.get("reserveId").equals(((Conference)getActivity()).participant.getReserveId())) {
                LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                return;
            }
            ((Conference)getActivity()).meetData.setStatus(Constants.CONFERENCE_BS_STATE_ONPAUSE);
            ((Conference)getActivity()).selectFragment(Conference.MEET_ONPAUSE);
        }
    }

    @SuppressWarnings("unchecked")
    @Subscribe(priority = EVENT_BUS_PRIORITY)
    public void resume(ContentSocket content) {
        if (content.getType().equals("RESUME")) {
            LogUtils.getInstance().write(TAG, "收到结束休庭消息:" + JSON.toJSONString(content));
            // Inside a conference this returns without cancelling, so later subscribers handle
            // RESUME.
            if (YhyApplication.getSingleton().isInConference) {
                return;
            }
            // On the first call this only calls makeCall. The event is not cancelled and the
            // reserveId is not checked.
            if (((Conference)getActivity()).isFirstCall) {
                ((Conference)getActivity()).makeCall();
                return;
            }
            LogUtils.getInstance().write(TAG, "不在会议中，停止分发消息");
            // From here RESUME is swallowed for later subscribers. A matching reserveId sets the
            // meeting status to 2 and shows the TEMP_CLOSE page.
            EventBus.getDefault().cancelEventDelivery(content);
            Map<String, Object> dataMap = content.getData();
            if (!dataMap.containsKey("reserveId")) {
                LogUtils.getInstance().write(TAG, "数据错误，结束休庭失败");
                return;
            }
            if (!dataMap.get("reserveId").equals(((Conference)getActivity()).participant.getReserveId())) {
                LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                return;
            }
            ((Conference)getActivity()).meetData.setStatus(2);
            ((Conference)getActivity()).selectFragment(Conference.TEMP_CLOSE);
        }
    }
}
