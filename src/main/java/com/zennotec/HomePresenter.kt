/*
 * Turns incoming socket messages into changes to shared meeting state and view calls, and sends
 * voice transcripts and network reports back out. Most handlers run the same checks in order. They
 * return if YhyApplication.participant or meetData is missing, and ignore messages while
 * MeetingService state is 3. They cast the payload to a HashMap and drop anything whose reserveId
 * differs from the participant's, and targeted messages must also carry the participant's encoded
 * mark. Accepted messages update meetData.status, HomeActivity's meeting status and recess flag,
 * often under HomeActivity.lock(), then drive the view. Voice text is buffered in
 * HomeActivity.tempWords() by sendVoiceMessage and drained every 10 seconds by startVoiceUpload,
 * whose subscriptions live in HomeActivity.disposableManager().
 */
package com.zennotec

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.court.MeetingService
import com.court.None
import com.court.Some
import com.court.otherwise
import com.court.log.report.ConferenceLog
import com.court.ui.callback.JsonCallback
import com.court.ui.event.RecessEvent
import com.court.ui.mvp.presenter.BasePresenter
import com.court.ui.toast.ToastHelper
import com.court.util.SearchTextUtil
import com.court.util.net.ApiClient
import com.court.util.net.SocketSender
import com.court.video.VideoBlocker
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.socket.ContentSocket
import com.zennotec.moudle.socket.SocketModel
import com.zennotec.yhy.ts.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class HomePresenter : BasePresenter<HomeActivity>() {

    /**
     * Sends one recognized phrase only when every gate passes: voice state non-zero,
     * reservePattern not 3, status not 5, 3 or 1, and MeetingService not busy. If meetData is null
     * the run blocks are skipped, so its checks do not stop the send.
     */
    fun sendVoiceMessage(msg: String) {
        if (YhyApplication.instance.voiceState() == 0) {
            return
        }
        YhyApplication.meetData?.run {
            if (reservePattern == 3) {
                return
            }
        }
        // 5: in recess
        YhyApplication.meetData?.run {
            if (status == 5) {
                return
            }
        }
        // 3: court closed
        YhyApplication.meetData?.run {
            if (status == 3) {
                return
            }
        }
        YhyApplication.meetData?.run {
            if (status == 1) {
                return
            }
        }
        if (MeetingService.instance.isBusy()) {
            return
        }
        // Buffering happens only when a participant exists. The name is encoded but not wrapped
        // here, unlike in the socket payload below.
        YhyApplication.participant?.run {
            JSONObject().run {
                put("reserveId", reserveId)
                put("userName", SearchTextUtil.encode(name))
                put("role", title)
                put("content", msg)
                put("createTime", Date().time)
                // startVoiceUpload takes the same lock while it copies and clears the buffer, so
                // an addition and a drain never interleave.
                synchronized(HomeActivity.tempWords()) { HomeActivity.tempWords().add(this) }
            }
        }
        // The VOICEINFO message goes to HomeActivity.toAccounts(). groupId carries the reserveId
        // and memberId the participant id, while info holds the wrapped name, title and content.
        ContentSocket().run {
            type = "VOICEINFO"
            data["groupId"] = YhyApplication.participant?.reserveId
            data["memberId"] = YhyApplication.participant?.id
            HashMap<String, Any?>().run {
                put("name", SearchTextUtil.wrap(SearchTextUtil.encode(YhyApplication.participant?.name!!)))
                put("title", SearchTextUtil.wrap(YhyApplication.participant?.title!!))
                put("content", SearchTextUtil.wrap(msg))
                data["info"] = this
            }
            SocketSender.send(
                JSON.toJSONString(SocketModel(HomeActivity.toAccounts(), this))
            )
        }
    }

    /**
     * Opens the network dialog when a gavel message for this participant's reserveId arrives.
     */
    fun onShowGavel(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        // state 3: still waiting to join the meeting
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理法槌展示消息")
            return
        }
        // Handlers below rely on this same cast. A payload of another shape, or a missing or
        // non-String reserveId, throws instead of being ignored.
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        ToastHelper.getInstance().show("展示法槌")
        view().showNetworkDialog()
    }


    /**
     * A true flag asks the user to confirm the record and sign. The notice that signature data was
     * cleared is shown only when reservePattern is not 3.
     */
    fun onSignStateChanged(content: ContentSocket) {
        if (YhyApplication.participant == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理签名状态改变消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        // The key is matched literally as signatrueState, and a missing or non-Boolean value
        // throws.
        val signState: Boolean = dataMap["signatrueState"] as Boolean
        // The true branch yields Some(Unit) and the false branch None. The clearing notice is
        // attached to that result through otherwise.
        when (signState) {
            true -> {
                ToastHelper.getInstance().show("请确认笔录后签名")
                view().showToast(YhyApplication.instance.getString(R.string.note_sure_sign))
                Some(Unit)
            }
            false -> None
        }.otherwise {
            if (YhyApplication.meetData!!.reservePattern != 3) {
                ToastHelper.getInstance().show("签名信息被清除")
                view().showToast(YhyApplication.instance.getString(R.string.note_sign_data_clear))
            }
        }
    }

    /**
     * Marks the court as open by setting status 2, the same value onLiftRecess and onTempRecess
     * restore.
     */
    fun onOpenCourt(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理开庭消息")
            return
        }
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        ToastHelper.getInstance().show("开庭")
        view().showToast("已开庭")
        YhyApplication.meetData!!.setStatus(2)
        view().showToast(YhyApplication.instance.getString(R.string.court_open))
    }

    /**
     * Clearing the shared container cancels the upload timer and any upload request registered
     * there, since startVoiceUpload adds both. Words still in tempWords stay buffered.
     */
    fun stopVoiceUpload() {
        HomeActivity.disposableManager().clear()
        ToastHelper.getInstance().show("结束--语音识别上传")
    }

    /**
     * Blocks video for everyone on this reserveId unless meetingStatus is already 7 or
     * MeetingService state is 0. The block unmutes, hands the old status to VideoBlocker, switches
     * to 7 and leaves the channel.
     */
    fun onAllScreenBlock(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理全部屏蔽消息")
            return
        }
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        // 7: video already blocked
        if (HomeActivity.meetingStatus() == 7
            || MeetingService.instance.state() == 0
        ) return
        None.otherwise {
            // All steps run under HomeActivity.lock(), which is the lock the mute handlers also
            // take.
            synchronized(HomeActivity.lock()) {
                MeetingService.instance.setMuted(false)
                // VideoBlocker receives the status before it is overwritten with 7; swapping these
                // lines would hand it 7 and lose the previous value.
                VideoBlocker.block(HomeActivity.meetingStatus())
                HomeActivity.setMeetingStatus(7)
                ToastHelper.getInstance().show("视频被屏蔽")
                MeetingService.instance.leaveChannel()
            }
        }
    }

    /**
     * Works like onAllScreenBlock but targets one person. The message's mark must equal the
     * participant's mark after SearchTextUtil.encode, because the payload carries the encoded
     * form.
     */
    fun onScreenBlock(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理屏蔽消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val mark: String = dataMap["mark"] as String
        if (mark != SearchTextUtil.encode(YhyApplication.participant!!.mark)) return
        if (HomeActivity.meetingStatus() == 7
            || MeetingService.instance.state() == 0
        ) return
        None.otherwise {
            synchronized(HomeActivity.lock()) {
                MeetingService.instance.setMuted(false)
                VideoBlocker.block(HomeActivity.meetingStatus())
                HomeActivity.setMeetingStatus(7)
                ToastHelper.getInstance().show("视频被屏蔽")
                MeetingService.instance.leaveChannel()
            }
        }
    }

    /**
     * Ends a recess without the state-3 check, so it applies even while waiting to join. It clears
     * the recess flag and restarts the conference, then sets status 2 before resetConference runs.
     */
    fun onLiftRecess(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        ToastHelper.getInstance().show("解除休庭")
        view().showToast("已开庭")
        HomeActivity.setInRecess(false)
        view().restartConference()
        YhyApplication.meetData!!.status = 2
        view().resetConference()
    }

    /**
     * Unmutes this participant when both reserveId and encoded mark match. Nothing happens while
     * video is blocked (meetingStatus 7) or the court is in recess (status 5), so an unmute cannot
     * undo either.
     */
    fun onMuteTouch(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理接触禁言消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val mark: String = dataMap["mark"] as String
        if (mark != SearchTextUtil.encode(YhyApplication.participant!!.mark)) return
        if (HomeActivity.meetingStatus() != 7
            && YhyApplication.meetData!!.status != 5
        ) {
            synchronized(HomeActivity.lock()) {
                view().restartConference()
                // Media is switched to "0","0", the same values onReconnected uses when audio is
                // on.
                view().switchMedia("0", "0")
                ToastHelper.getInstance().show("被解除禁言")
                view().showToast(YhyApplication.instance.getString(R.string.un_muted))
            }
        }
    }

    /**
     * Works like onMuteTouch but covers everyone on the reserveId, so there is no mark check.
     */
    fun onUnmuteAll(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理解除全部禁言消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        if (HomeActivity.meetingStatus() != 7
            && YhyApplication.meetData!!.status != 5
        ) {
            synchronized(HomeActivity.lock()) {
                view().restartConference()
                view().switchMedia("0", "0")
                ToastHelper.getInstance().show("被解除禁言")
                view().showToast(YhyApplication.instance.getString(R.string.un_muted))
            }
        }
    }

    /**
     * Only reservePattern 3 sends the case query, with reserveId, participant id, jbfy and series;
     * other patterns do nothing. The callback overrides nothing, so no result is used here.
     */
    fun requestCaseInfo() {
        if (YhyApplication.meetData == null) {
            return
        }
        if (YhyApplication.meetData!!.reservePattern == 3) {
            val jsonObject = JSONObject().apply {
                put(
                    "reserveId",
                    YhyApplication.meetData!!.reserveId
                )
                put("participantId", YhyApplication.participant!!.id)
                put("jbfy", YhyApplication.meetData!!.jbfy)
                put("series",
                    YhyApplication.meetData!!.series)
            }
            ApiClient.queryCase(jsonObject.toString()).subscribe(object :
                JsonCallback<JSONObject>() {
            })
        }
    }

    /**
     * Clearing first keeps at most one timer alive across repeated calls. The first tick comes
     * after 10 seconds, then one every 10 seconds, and ticks with an empty buffer are filtered
     * out.
     */
    fun startVoiceUpload() {
        HomeActivity.disposableManager().clear()
        Observable.interval(10L, 10L, TimeUnit.SECONDS)
            .doOnSubscribe {
                ToastHelper.getInstance().show("开始--语音识别上传")
                // Registering the interval's disposable lets stopVoiceUpload and the next
                // startVoiceUpload cancel it.
                HomeActivity.disposableManager().add(it)

            }
            .filter {
                HomeActivity.tempWords().size != 0
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val talkContentArray = JSONArray()
                // Copy and clear happen in one locked block, so each phrase lands in exactly one
                // batch. For example, three buffered phrases become one array of three, and the
                // next tick is filtered out unless more arrive.
                synchronized(HomeActivity.tempWords()) {
                    for (word in HomeActivity.tempWords()) {
                        talkContentArray.add(word)
                    }
                    HomeActivity.tempWords().clear()
                }
                ApiClient.uploadTempWords(talkContentArray.toString())
                    .subscribe(object : JsonCallback<JSONObject>() {
                        // Upload requests join the same container, so stopVoiceUpload also cancels
                        // in-flight uploads. Words already drained into a cancelled request are
                        // not put back.
                        override fun onSubscribe(disposable: Disposable?) {
                            super.onSubscribe(disposable)
                            disposable?.let { HomeActivity.disposableManager().add(it) }
                        }
                    })
            }
    }

    /**
     * Lifts this participant's own recess when reserveId and mark match. It updates the recess
     * view, restarts with media "0","0" and sets status 2. Unlike onLiftRecess it leaves
     * HomeActivity's recess flag untouched.
     */
    fun onTempRecess(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val mark: String = dataMap["mark"] as String
        if (mark != SearchTextUtil.encode(YhyApplication.participant!!.mark)) return
        ToastHelper.getInstance().show("临时解除自己的休庭状态")
        view().updateRecessView()
        view().restartConference()
        view().switchMedia("0", "0")
        YhyApplication.meetData!!.status = 2
        view().resetConference()
    }

    /**
     * The keys here are ReserveId and Features, capitalized unlike the other handlers. The toast
     * then reports voiceState(), the value sendVoiceMessage checks against 0.
     */
    fun onVoiceServeFlag(content: ContentSocket) {
        if (MeetingService.instance.state() == 3) {
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["ReserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        YhyApplication.instance.setVoiceServeFlag(
            (dataMap["Features"] as JSONObject).x("VoiceServeFlag")
        )
        ToastHelper.getInstance().show(
            "收到并发消息,语音识别状态：" + YhyApplication.instance.voiceState()
        )
    }

    /**
     * Rebuilds the session after a reconnect. hangUpAinemo is called unless the court is in
     * recess, and media is switched by isAudioOn. Then reconnecting is cleared, zoom gets the
     * audio state, local state is reset and uploads restart.
     */
    fun onReconnected() {
        if (YhyApplication.meetData!!.status != 5) {
            ToastHelper.getInstance().show("没有休庭，开始从小黑屋中拉出")
            hangUpAinemo()
        }
        // Audio on switches media to "0","0" and yields Some. The "1","0" switch is attached
        // through otherwise.
        when (MeetingService.instance.isAudioOn) {
            true -> {
                view().switchMedia("0", "0")
                Some(Unit)
            }
            false -> None
        }.otherwise {
            view().switchMedia("1", "0")
        }
        view().stopPresenter()
        with(MeetingService.instance) {
            setReconnecting(false)
            zoom(isAudioOn)
            resetLocalState()
        }
        // Safe to repeat on every reconnect, because startVoiceUpload clears earlier subscriptions
        // before creating its timer.
        startVoiceUpload()
        // Statuses 3, 5, 6, 10 and 11 reopen their own screens. Any other value, including 7 and
        // 8, falls through to restoreConference.
        when (HomeActivity.meetingStatus()) {
            3 -> view().showMaterial()
            5 -> view().showNoteList()
            6 -> view().showNoteCommentFragment()
            10 -> view().showMaterialUpload()
            11 -> view().showMaterialCertify()
            else -> view().restoreConference()
        }
    }

    /**
     * Reports this participant as online (onlineStatus "0", thirdType 1) with the given audio and
     * video values, as a one-element array. exitMeeting sends the same shape with "1" and no media
     * fields.
     */
    fun reportMeetingStatus(audioType: String, videoType: String) {
        JSONObject().let {
            it.put("reserveId", YhyApplication.meetData!!.reserveId)
            it.put("participantId", YhyApplication.participant!!.id)
            it.put("mark", YhyApplication.participant!!.mark)
            it.put("thirdId", MeetingService.instance.zoomId())
            it.put("thirdParticipantNumber", MeetingService.instance.zoomNumber())
            it.put("thirdType", 1)
            it.put("onlineStatus", "0")
            it.put("audioStatus", audioType)
            it.put("videoStatus", videoType)
            val array = JSONArray()
            array.add(it)
            ApiClient.reportStatus(array, "上报会议状态")
                .subscribe(object : JsonCallback<JSONObject>() {})
        }
    }


    /**
     * Finishes the material activity first. reservePattern 3 then goes to handleCourtClosed, which
     * repeats the reserveId check on the same payload, while other patterns set status 3 and
     * restart material upload.
     */
    fun onCloseCourt(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理闭庭消息")
            return
        }
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        view().finishMaterialActivity()
        if (YhyApplication.meetData?.reservePattern == 3) {
            handleCourtClosed(content)
        } else {
            YhyApplication.meetData?.status = 3
            view().restartMaterialUpload()
            view().showToast("已闭庭")
        }
    }

    /**
     * Requires non-null participant and meetData, which isDeletedEvidenceRelevant dereferences
     * with !!.
     */
    fun onDeleteEvidence(content: ContentSocket) {
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理删除证据消息")
            return
        }
        val tip = isDeletedEvidenceRelevant(content.getData() as HashMap<String, Any>)
        if (tip) view().showToast("有证据被删除")
    }

    /**
     * Chooses the screen by meetingStatus. 7 switches both media to "1" and shows the temporary
     * close, and 8, set by onOnlineIdentityAuth, shows certification. 30, set by
     * handleCourtClosed, stops uploads and shows the closing notice from the stored meetNum and
     * download path; any other value exits with the message.
     */
    fun showNotice(message: String?) {
        when (HomeActivity.meetingStatus()) {
            7 -> {
                view().switchMedia("1", "1")
                view().showTempClose()
            }
            8 -> view().showCertify()
            30 -> {
                stopVoiceUpload()
                view().showCloseCourt(
                    view().getMeetNum(),
                    view().getDownloadPath()
                )
            }
            else -> view().exitConference(message)
        }
    }

    /**
     * Prompts for a document signature only when signatrueState is true, and a false state is
     * ignored. documentTypeName is not cast, so a missing name prints as null.
     */
    fun onDocSignState(content: ContentSocket) {
        if (YhyApplication.participant == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理文书签名状态改变消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val documentTypeName = dataMap["documentTypeName"]
        val signState: Boolean = dataMap["signatrueState"] as Boolean
        if (signState) {
            ToastHelper.getInstance().show("请确认" + documentTypeName + "后签名")
            view().showToast("请确认" + documentTypeName + "后签名")
        }
    }

    /**
     * Uses groupId rather than reserveId as the meeting key. The leading empty string makes the
     * sum a String even if documentTypeName is null.
     */
    fun onDocSignEnd(content: ContentSocket) {
        if (YhyApplication.participant == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理文书签名状态改变消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["groupId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val documentTypeName = dataMap["documentTypeName"]

        view().showToast("" + documentTypeName + "签名已结束")
    }

    /**
     * Reports leaving with onlineStatus "1". Without a participant nothing is sent.
     */
    fun exitMeeting() {

        YhyApplication.participant?.let {
            val data = JSONObject()
            data.put("reserveId", it.reserveId)
            data.put("participantId", it.id)
            data.put("mark", it.mark)
            data.put("thirdId", MeetingService.instance.zoomId())
            data.put("thirdParticipantNumber", MeetingService.instance.zoomNumber())
            data.put("thirdType", 1)
            data.put("onlineStatus", "1")
            val array = JSONArray()
            array.add(data)
            ApiClient.reportStatus(array, "出会")
                .subscribe(object : JsonCallback<JSONObject>() {})
        }
    }

    /**
     * Stores the formatted time as meetNum and actualStartTime as a date string, which
     * showNotice's status-30 branch reads back. If MeetingService state is 0, 1 or 3 the closing
     * notice appears at once; otherwise leaving the channel is attached through otherwise.
     */
    fun handleCourtClosed(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        ToastHelper.getInstance().show("闭庭")
        // Both time values go through toString().toLong(), so a missing or non-numeric value
        // throws NumberFormatException.
        view().setMeetNum(SearchTextUtil.formatTime(dataMap["time"].toString().toLong()))
        view().setDownloadPath(
            SimpleDateFormat("yyyy年MM月dd日").format(
                Date(dataMap["actualStartTime"].toString().toLong())
            )
        )
        view().dismissAllDialogs()
        // Setting 30 before leaveChannel lets later code that reads meetingStatus treat the exit
        // as a court closing.
        HomeActivity.setMeetingStatus(30)
        when (MeetingService.instance.state() == 0
                || MeetingService.instance.state() == 1
                || MeetingService.instance.state() == 3) {
            true -> {
                ToastHelper.getInstance().show("在等待入会，直接弹出闭庭公告")
                view().showCloseCourt(
                    view().getMeetNum(),
                    view().getDownloadPath()
                )
                Some(Unit)
            }
            false -> None
        }.otherwise {
            MeetingService.instance.leaveChannel()
        }
    }

    /**
     * Only the timer's creation and subscription run inside the lock. The delayed steps run 3000
     * ms later on the main thread, outside it.
     */
    fun onOnlineIdentityAuth(content: ContentSocket) {
        if (YhyApplication.participant == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理在线身份认证消息")
            return
        }
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        synchronized(HomeActivity.lock()) {
            ToastHelper.getInstance().show("开始在线身份人脸识别")
            Observable.timer(
                3000L,
                TimeUnit.MILLISECONDS
            )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view().showToast("法官发起在线身份认证，3s后即将开始")
                }
                .subscribe {
                    // The current status is logged before being replaced with 8, the value
                    // showNotice maps to showCertify.
                    ConferenceLog.record(HomeActivity.meetingStatus())
                    HomeActivity.setMeetingStatus(8)
                    MeetingService.instance.leaveChannel()
                }
        }
    }

    /**
     * Sends a one-element array holding zoomId, zoomNumber and type 1, keyed by meetData's
     * ainemoNumber.
     */
    fun hangUpAinemo() {
        JSONArray().let {
            JSONObject().let { participant ->
                participant.put("id", MeetingService.instance.zoomId())
                participant.put("participantNumber", MeetingService.instance.zoomNumber())
                participant.put("type", 1)
                it.add(participant)
            }
            ApiClient.hangUpAinemo(YhyApplication.meetData!!.ainemoMeta.ainemoNumber, it.toString())
                .subscribe(object : JsonCallback<JSONObject>() {})
        }
    }

    /**
     * For series 1, only the first deletefiles entry decides: its ajbs must match one of
     * seriesCases, and an empty array throws. Any other series value counts every deletion for
     * this reserveId.
     */
    fun isDeletedEvidenceRelevant(dataMap: HashMap<String, Any>): Boolean {
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return false

        return if (YhyApplication.meetData!!.series == 1) {
            val deletedEvidences = dataMap["deletefiles"] as JSONArray
            val ajbs: String = deletedEvidences.getJSONObject(0).getString("ajbs")
            YhyApplication.seriesCases.find { case ->
                case.ajbs == ajbs
            } != null
        } else {
            true
        }
    }

    /**
     * nodes is parsed to a JSONArray, serialized, then parsed again as TreeNode. Only type "1"
     * nodes are kept and turned into Material. For example, seriesCases A and B plus meetData ajbs
     * C, with materials ajbh D and B, returns true on B; empty nodes return false.
     */
    fun hasNewMaterial(dataMap: HashMap<String, Any>): Boolean {
        if (YhyApplication.meetData == null) {
            return false
        }
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return false
        val nodes = JSON.parseArray(
            JSON.parseArray(dataMap["nodes"].toString())
                .toJSONString(),
            TreeNode::class.java
        )
            .filter {
                it.type == "1"
            }
            .map {
                JSON.parseObject(it.data.toString(), Material::class.java)
            }
        return YhyApplication.meetData!!.run {
            val cases = ArrayList<String>()
            cases.addAll(YhyApplication.seriesCases.map { aCase -> aCase.ajbs })
            cases.add(ajbs)
            nodes.find { material ->
                cases.contains(material.ajbh)
            } != null
        }
    }

    /**
     * Mutes this participant when reserveId and mark match, clearing the current toast and
     * switching media to "1","0". Like the unmute handlers, it is skipped under meetingStatus 7 or
     * status 5.
     */
    fun onMute(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理禁言消息")
            return
        }
        val dataMap: HashMap<String, Any> = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val mark: String = dataMap["mark"] as String
        if (mark != SearchTextUtil.encode(YhyApplication.participant!!.mark)) return
        if (HomeActivity.meetingStatus() != 7
            && YhyApplication.meetData!!.status != 5
        ) {
            synchronized(HomeActivity.lock()) {
                view().clearCurrentToast()
                view().switchMedia("1", "0")
                ToastHelper.getInstance().show("被禁言")
                view().showToast(YhyApplication.instance.getString(R.string.muted))
            }
        }
    }

    /**
     * Works like onMute for everyone on the reserveId, so there is no mark check.
     */
    fun onMuteAll(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理全部禁言消息")
            return
        }
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return

        if (HomeActivity.meetingStatus() != 7
            && YhyApplication.meetData!!.status != 5
        ) {
            synchronized(HomeActivity.lock()) {
                view().clearCurrentToast()
                view().switchMedia("1", "0")
                ToastHelper.getInstance().show("被禁言")
                view().showToast(YhyApplication.instance.getString(R.string.muted))
            }
        }
    }

    /**
     * Requires non-null participant and meetData, because hasNewMaterial dereferences participant
     * with !!.
     */
    fun onNewEvidenceUpload(content: ContentSocket) {
        if (MeetingService.instance.state() == 3) {
            ToastHelper.getInstance().show("等待入会，不处理新证据上传消息")
            return
        }
        val switch = hasNewMaterial(content.getData() as HashMap<String, Any>)
        if (switch) view().showToast(
            YhyApplication.instance.resources
                .getString(R.string.material_new_uploaded)
        )
    }

    /**
     * Sets the recess flag and status 5, the value that later stops voice sends, mutes and
     * unmutes. State 0 posts RecessEvent(3) on EventBus; any other state finishes materials and
     * resets the conference.
     */
    fun onEnterRecess(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        ToastHelper.getInstance().show("进入休庭")
        view().showToast("已休庭")
        HomeActivity.setInRecess(true)
        YhyApplication.meetData!!.status = 5
        MeetingService.instance.state().let {
            if (it == 0) {
                EventBus.getDefault().post(RecessEvent(3))
            } else {
                view().finishMaterialActivity()
                view().resetConference()
            }
        }
    }

    /**
     * States 2 or 1 leave the channel, while states 3 or 0 show the login screen and exit. Any
     * other state only sets the relogin flag and dismisses dialogs.
     */
    fun onRelogin(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        val reserveId: String = (content.getData() as HashMap<String, Any>)["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        ToastHelper.getInstance().show("重复登录，退出")
        MeetingService.instance.setReLogin(true)
        view().dismissAllDialogs()
        MeetingService.instance.state().let {
            if (it == 2 || it == 1) {
                MeetingService.instance.leaveChannel()
            } else if (it == 3 || it == 0) {
                view().showLoginFragment(false)
                view().exitConference("您的账号已在另外一个客户端登录")
            }
        }
    }

    /**
     * Restores this participant's recess after onTempRecess when reserveId and mark match. It sets
     * status 5, then finishes materials and resets the conference.
     */
    fun onRecessRestore(content: ContentSocket) {
        if (YhyApplication.participant == null || YhyApplication.meetData == null) return
        val dataMap = content.getData() as HashMap<String, Any>
        val reserveId: String = dataMap["reserveId"] as String
        if (reserveId != YhyApplication.participant!!.reserveId) return
        val mark: String = dataMap["mark"] as String
        if (mark != SearchTextUtil.encode(YhyApplication.participant!!.mark)) return
        ToastHelper.getInstance().show("重新恢复休庭")
        view().updateRecessView()
        YhyApplication.meetData!!.status = 5
        view().finishMaterialActivity()
        view().resetConference()
    }

    /**
     * A null meetData or participant sends null reserveId or mark entries rather than skipping the
     * message. level is forwarded unchanged.
     */
    fun sendNetworkInfo(level: Int) {
        ContentSocket().let { socket ->
            socket.data["reserveId"] = YhyApplication.meetData?.reserveId
            socket.data["mark"] = YhyApplication.participant?.mark?.let { SearchTextUtil.encode(it) }
            socket.type = "NETWORK_INFO"
            HashMap<String, Any?>().run {
                put("level", level)
                socket.data["networkInfo"] = this
            }
            SocketSender.send(
                JSON.toJSONString(SocketModel(HomeActivity.toAccounts(), socket))
            )
        }
    }
}
