/*
 * Runs a video conference screen on the NemoSDK. It logs in an external account, places a call
 * into a meeting and turns SDK callbacks into updates on the attached ConferenceFragment view.
 * Login and call results go back through caller-supplied listeners. A successful makeCall installs
 * the SDK listener that tracks call state, network level, video sources, roster changes and
 * kick-outs. Most callbacks are moved onto the Android main thread with Rx before they touch the
 * view or shared state. startMonitoring adds mic-frame and peak-meter feeds, and release stops the
 * meter poll and clears both SDK listeners.
 */
package com.zennotec.videolibrary.fragment.conference

import common.core.Otherwise
import common.core.VideoSession
import common.core.WithData
import common.core.otherwise
import common.core.base.log.Logger
import common.core.base.mvp.presenter.BasePresenter
import common.core.video.MicIcons
import common.core.video.audio.mic.MicDataCache
import common.core.video.callback.CallListener
import common.core.video.callback.LoginListener
import common.core.video.layout.ConferenceLayoutBuilder
import common.core.video.layout.LayoutConfig
import common.core.video.timer.CallTimer
import com.ainemo.sdk.otf.AudioDataListener
import com.ainemo.sdk.otf.ConnectNemoCallback
import com.ainemo.sdk.otf.LoginResponseData
import com.ainemo.sdk.otf.MakeCallResponse
import com.ainemo.sdk.otf.NemoSDK
import com.ainemo.sdk.otf.NemoSDKListener
import com.ainemo.sdk.otf.RosterWrapper
import com.ainemo.sdk.otf.SimpleNemoSDkListener
import com.ainemo.sdk.otf.VideoInfo
import com.zennotec.videolibrary.Person
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ConferencePresenter : BasePresenter<ConferenceFragment>() {
    /**
     * Handle of the peak-meter poll started in startMonitoring; it is set through setDisposable
     * and disposed in release.
     */
    private var pollDisposable: Disposable? = null

    fun loginWithAccount(displayName: String, parId: String, callBack: LoginListener) {
        // The name is stored before the login request, so it stays in VideoSession even if the
        // login later fails.
        VideoSession.displayName = displayName
        Logger.getInstance().log("开始登录小鱼,name:$displayName,id:$parId")
        NemoSDK.getInstance().loginExternalAccount(displayName, parId, LoginCallback(callBack));
    }

    /**
     * Adapts the SDK login callback to LoginListener. Failures become a readable message delivered
     * on the main thread, and success passes the user id, call number and device type through.
     */
    internal class LoginCallback(private val callBack: LoginListener) : ConnectNemoCallback {

        companion object {
            private const val ERROR_INVALID_PARAM = 1
            //无效的参数

            private const val ERROR_NETWORK = 2
            //网络不可达

            private const val ERROR_WRONG_PASSWORD = 3
            //密码错误

            private const val ERROR_HOST_ERROR = 4
            //主机地址错误

            private const val ERROR_INVALID_STRING = 5
            //含有被禁止使用的特殊字符

            private const val ERROR_WRONG_APP = 6
            //未在管理后台认证APP
        }

        override fun onFailed(errorCode: Int) {
            // Maps SDK codes 1 to 6 to their messages, and any other code, including 0 or a
            // negative one, falls to the generic other-error text. For example, errorCode 2 yields
            // the network-unreachable message.
            var errMsg = when (errorCode) {
                ERROR_INVALID_PARAM -> "无效的参数"

                ERROR_NETWORK -> "网络不可达"

                ERROR_WRONG_PASSWORD -> "密码错误"

                ERROR_HOST_ERROR -> "私有云host设置错误"

                ERROR_INVALID_STRING -> "含有被禁止使用的特殊字符"

                ERROR_WRONG_APP -> "非法的app，未在管理后台认证"

                else -> "其他错误"
            }
            Logger.getInstance().log("登录小鱼失败")
            // Moves the delivery to the main thread, so the listener can touch the UI whatever
            // thread the SDK failed on.
            Observable.just(errMsg).observeOn(AndroidSchedulers.mainThread()).subscribe {
                callBack.onLoginFail(it);
            }

        }

        override fun onSuccess(responseData: LoginResponseData, p1: Boolean) {
            Logger.getInstance().log("登录小鱼成功")
            val deviceId = responseData.userId
            val deviceName = responseData.callNumber
            val deviceType = responseData.deviceType
            // This runs directly on the SDK's callback thread, with no main-thread switch like the
            // one onFailed does.
            callBack.onLoginSuccess(deviceId, deviceName, deviceType);
        }

        /**
         * Topology detection results are ignored.
         */
        override fun onNetworkTopologyDetectionFinished(p0: LoginResponseData?) {

        }
    }


    fun makeCall(number: String, pwd: String, callBack: CallListener) {
        Logger.getInstance().logSection("-----------开始呼入会议", "number:$number------------");
        // This is turned on before dialing and pairs with the onMicDataByAEReady callback set in
        // startMonitoring.
        NemoSDK.getInstance().setMicDataByAEReadyEnabled(true)
        NemoSDK.getInstance().makeCall(number, pwd, object : MakeCallResponse {
            override fun onCallSuccess() {
                callBack.onCallSuccess()
                // The SDK listener is installed only after the call succeeds, so call-state
                // tracking starts here; a failed call installs none by this path.
                registerCallListener()
            }

            override fun onCallFail(p0: Int, p1: String?) {
                // Both the log and the listener call run on the main thread; p0 is carried through
                // only so its code can be logged.
                Observable.just(p0).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    Logger.getInstance().log("呼入会议失败:" + "p0:$p0,p1:$p1")
                    callBack.onCallFail()
                }
            }

        })
    }

    /**
     * Rebuilds ConferenceFragment's shared participant lists from one roster snapshot, clearing
     * them first rather than merging. For example, three roster entries where one device name is
     * in VideoSession.micDeviceNames give rosterCount 3, three Person entries in roster order and
     * one mic participant id.
     */
    fun updateRoster(rosterWrapper: RosterWrapper) {
        ConferenceFragment.rosterCount = rosterWrapper.rosters.size
        // Video is paused and the pager refreshed before the lists are rebuilt.
        view.pauseVideo()
        view.refreshPager()
        ConferenceFragment.micParticipantIds.clear()
        ConferenceFragment.persons.clear()
        rosterWrapper.rosters.forEach {
            val mics = VideoSession.micDeviceNames
            // A participant counts as a mic only when its device name exactly matches an entry of
            // micDeviceNames; the list is read again for each roster entry.
            if (mics.contains(it.getDeviceName())) {
                ConferenceFragment.micParticipantIds.add(it.getParticipantId())
            }
            ConferenceFragment.persons.add(
                Person(
                    it.getDeviceName(),
                    it.isVideoMute,
                    it.isAudioMute
                )
            )
        }
        // The dialog is dismissed only after both lists are rebuilt.
        view.dismissDialog()
    }

    fun startMonitoring() {
        NemoSDK.getInstance().setAudioDataListener(object : AudioDataListener {
            override fun onMicDataByAEReady(
                data: ByteArray?,
                sampleRate: Int,
                channelCount: Int,
                bitDepth: Int,
                frameSize: Int,
                audioStreamType: Int
            ) {

                // Each frame is cached and the view notified on the thread the SDK delivers on;
                // the format arguments are not used.
                MicDataCache.put(data)
                view.onMicDataReady()
            }

        })
        // The first tick comes after 2000 ms and then every 1000 ms, so at 2 s, 3 s, 4 s after
        // subscribing. doOnSubscribe hands the Disposable to pollDisposable so release can stop
        // the poll.
        Observable.interval(2000, 1000, TimeUnit.MILLISECONDS)
            .doOnSubscribe {
                setDisposable(it)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val instance = NemoSDK.getInstance()
                instance.audioPeakMeters.forEach {
                    // Only meters whose participant id equals LayoutConfig.focusParticipantId
                    // reach the view. With no match nothing is updated, but the speaker name is
                    // still refreshed on every tick.
                    if (it.participantId == LayoutConfig.focusParticipantId) {
                        view.updateAudioMeter(it)

                    }
                }
                view.updateSpeakerName()
            }

    }

    /**
     * Sets one listener on the SDK in which every override re-emits its event through Rx onto the
     * main thread before acting on it.
     */
    fun registerCallListener() {

        NemoSDK.getInstance().setNemoSDKListener(object : SimpleNemoSDkListener() {

            override fun onCallStateChange(
                state: NemoSDKListener.CallState,
                reason: String?
            ) {
                Observable.just(state)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // callState is set to 2 on CONNECTED, 1 on CONNECTING and 0 on
                        // DISCONNECTED; all other states are ignored.
                        when (it) {
                            NemoSDKListener.CallState.CONNECTED -> {
                                // The timer count is reset on both connect and disconnect, so each
                                // call starts counting from zero.
                                CallTimer.setCount(0)
                                Logger.getInstance().log("呼入会议成功");
                                VideoSession.callState = 2;
                                view.resumeCurrentFragment()
                                // A new ConferenceLayoutBuilder is installed on every CONNECTED
                                // event.
                                NemoSDK.getInstance().setLayoutBuilder(ConferenceLayoutBuilder())
                                view.startVoiceWord()
                            }
                            NemoSDKListener.CallState.CONNECTING -> {
                                VideoSession.callState = 1;
                                Logger.getInstance().log("呼叫会议中...");
                            }
                            NemoSDKListener.CallState.DISCONNECTED -> {
                                view.onCallDisconnected()
                                CallTimer.setCount(0)
                                VideoSession.callState = 0;
                                Logger.getInstance().log("与视频服务断开:$reason");
                                // The reason picks the message. The listed network and signalling
                                // codes share the network-error text, and CONFMGMT_KICKOUT and
                                // API:10002002 get the logged-in-elsewhere text. STATE:200 depends
                                // on needKickOutTip, and any other reason, including null, gets
                                // the generic service-error text.
                                when (reason) {
                                    "SIGNAL_TIMEOUT", "MEDIA_TIMEOUT", "LOCAL_NET_DISCONNECT", "SIG:4458", "SIG:403", "SIG:498", "SIG:496", "SIG:497", "SIG:499", "SIG:716", "SIG:490" -> {
                                        view.sendMessage("网络异常，请检查网络后重试")
                                    }
                                    "CONFMGMT_KICKOUT", "API:10002002" -> {
                                        view.sendMessage("您的账号已在另外一个客户端登录")
                                    }
                                    "STATE:200" -> {
                                        // Only show the kick-out notice when the session asks for it
                                        val messageSure = VideoSession.needKickOutTip
                                        // When needKickOutTip is true, the message is sent while
                                        // WithData is built. When it is false the expression is
                                        // Otherwise, and the otherwise block below holds the
                                        // sendMessage(null) call for that case.
                                        val messageConst = when {
                                            messageSure -> {
                                                WithData(
                                                    view.sendMessage(
                                                        "您的账号已在另外一个客户端登录"
                                                    )
                                                )
                                            }
                                            else -> {
                                                Otherwise
                                            }
                                        }
                                        messageConst.otherwise {
                                            view.sendMessage(null)
                                        }
                                    }
                                    else -> {
                                        view.sendMessage("视频服务异常")
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
            }

            // The network indicator level is passed to view.setVolume unchanged.
            override fun onNetworkIndicatorLevel(level: Int) {
                Observable.just(level)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        view.setVolume(it)
                    }

            }

            override fun onVideoDataSourceChange(
                videoInfos: MutableList<VideoInfo>,
                p1: Boolean
            ) {
                Observable.just(videoInfos)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        view.notifyVideoInfos(it)
                    }
            }

            override fun onRosterChange(roster: RosterWrapper) {
                Observable.just(roster)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // Roster changes reach updateRoster only on the main thread, where the
                        // shared lists are rebuilt.
                        updateRoster(it)
                    }

            }

            // type is ignored and status is only the emitted item. The view always gets the
            // logged-in-elsewhere message, and callState drops to 0 without the timer reset done
            // on DISCONNECTED.
            override fun onKickOut(type: Int, status: Int) {
                Observable.just(status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        VideoSession.callState = 0
                        view.sendMessage("您的账号已在另外一个客户端登录")
                    }
            }
        })
    }

    fun setDisposable(disposable: Disposable?) {
        pollDisposable = disposable
    }

    companion object {
        /**
         * Twelve mic icons in order mic1 to mic12; getMicIds returns this same array instance to
         * every caller.
         */
        private val micIds = arrayOf(
            MicIcons.mic1,
            MicIcons.mic2,
            MicIcons.mic3,
            MicIcons.mic4,
            MicIcons.mic5,
            MicIcons.mic6,
            MicIcons.mic7,
            MicIcons.mic8,
            MicIcons.mic9,
            MicIcons.mic10,
            MicIcons.mic11,
            MicIcons.mic12
        )

        fun getMicIds(): Array<Int> {
            return micIds
        }
    }

    /**
     * Stops the meter poll and unhooks both SDK listeners, so later SDK callbacks no longer reach
     * the view through this presenter.
     */
    fun release() {
        // If startMonitoring never ran, pollDisposable is null and only the SDK listeners are
        // cleared.
        pollDisposable?.dispose()
        NemoSDK.getInstance().setNemoSDKListener(null)
        NemoSDK.getInstance().setAudioDataListener(null)
    }
}
