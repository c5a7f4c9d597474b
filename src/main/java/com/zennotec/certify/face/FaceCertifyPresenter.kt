/*
 * Runs face verification for the current participant. beginCertify uploads the photo with name and
 * ID number, turns the reply into pass or fail, and broadcasts that result over the socket. For
 * reserve pattern 3 it then reports the result through certifyBack before starting the call;
 * otherwise startAinemoCall runs at once. startAinemoCall either enters the meeting or dials with
 * callback, which closes the socket and leaves the page when dialing fails.
 */
package com.zennotec.certify.face

import com.alibaba.fastjson.JSONObject
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.socket.ContentSocket
import com.zennotec.moudle.socket.SocketModel
import io.reactivex.disposables.Disposable
import lib.common.Maybe
import lib.common.None
import lib.common.Some
import lib.common.data.SearchTextUtil
import lib.common.data.net.ApiClient
import lib.common.data.net.SocketManager
import lib.common.framework.callback.ProgressCallback
import lib.common.framework.callback.ResponseCallback
import lib.common.framework.log.LogUtil
import lib.common.framework.mvp.presenter.BasePresenter
import lib.common.otherwise
import lib.common.sdk.call.CallCallback
import lib.common.ui.certify.CertifyView
import java.io.File

class FaceCertifyPresenter : BasePresenter<CertifyView>() {

    /**
     * Only failure is handled: the socket is closed before the toast and page exit, and success
     * needs no action here.
     */
    val callback = object : CallCallback() {
        override fun onCallFail() {
            SocketManager.disconnect()
            getView().showToast("号码无效")
            getView().exitPage()
        }

        override fun onCallSuccess() {}
    }

    fun beginCertify(file: File) {
        val faceParams = JSONObject()
        faceParams["Name"] = YhyApplication.participant?.name
        faceParams["Suffix"] = "jpg"
        faceParams["IdCardNumber"] = YhyApplication.participant?.idNumber
        // Shared by the callbacks below; onFinish sends whatever value it holds at that moment, so
        // it stays false unless onSuccess sees a verified reply.
        var result = false
        LogUtil.getInstance().log("当前人脸图片大小是：${file.length()}")
        ApiClient.uploadFile(ProgressListener(), file, faceParams).subscribe(object : ResponseCallback<JSONObject>() {
            override fun onFinish() {
                super.onFinish()
                sendFaceResult(result)
                // meetData must be non-null here or the !! throws; pattern 3 defers the call until
                // certifyBack's submit finishes.
                val finishMaybe: Maybe<Unit> = if (YhyApplication.meetData!!.reservePattern == 3) {
                    certifyBack(result)
                    Some(Unit)
                } else {
                    None
                }
                // Without a certify-back request the call is started right away
                finishMaybe.otherwise { startAinemoCall() }
            }

            override fun onStart(disposable: Disposable) {
                super.onStart(disposable)
                getView().showLoading()
            }

            override fun onSuccess(responseJson: JSONObject) {
                super.onSuccess(responseJson)
                getView().hideLoading()
                // True only when code is 200 and data.verifyStatus is 1; e.g. code 200 with
                // verifyStatus 0, or a reply without code, gives false.
                result = if(responseJson.containsKey("code") && responseJson.getIntValue("code") == 200){
                    responseJson.getJSONObject("data").getIntValue("verifyStatus") == 1
                }else{
                    false
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                result = false
                getView().hideLoading()
            }
        })
    }

    fun certifyBack(result : Boolean){
        val params = JSONObject()
        params["reserveId"] = YhyApplication.meetData?.reserveId
        // The value stored under the key ajbh comes from ajbh for pattern 3 and from ajbs in any
        // other case.
        val ajbhMaybe: Maybe<Any?> = if (YhyApplication.meetData?.reservePattern == 3) {
            Some(params.put("ajbh", YhyApplication.meetData?.ajbh))
        } else {
            None
        }
        ajbhMaybe.otherwise { params.put("ajbh", YhyApplication.meetData?.ajbs) }
        params["jbfy"] = YhyApplication.meetData?.jbfy
        val participant = JSONObject()
        participant["participantId"] = YhyApplication.participant?.id
        // code is 1 for a passed check and 0 otherwise.
        val codeMaybe: Maybe<Any?> = if (result) {
            Some(participant.put("code", 1))
        } else {
            None
        }
        codeMaybe.otherwise { participant.put("code", 0) }
        params["participant"] = participant
        ApiClient.submitCertifyResult(params.toString()).subscribe(object : ResponseCallback<JSONObject>() {
            override fun onFinish() {
                super.onFinish()
                // Runs from onFinish, so the call starts whether the submit succeeded or failed.
                startAinemoCall()
            }
        })
    }

    fun startAinemoCall() {
        // When callState equals 7 the view enters the meeting directly; any other value dials
        // using ainemoMeta's number and password, which must be non-null.
        if (CertifyView.callState == 7) {
            getView().enterMeeting()
        } else {
            getView().callAinemo(
                YhyApplication.meetData?.ainemoMeta!!.ainemoNumber,
                YhyApplication.meetData?.ainemoMeta!!.ainemoPassword,
                callback
            )
        }
    }

    fun sendFaceResult(result: Boolean) {
        val faceSocket = ContentSocket()
        faceSocket.type = "FACE_VERIFICATION"
        faceSocket.data.put("reserveId", YhyApplication.participant?.reserveId)
        // mark must be non-null; it is passed through SearchTextUtil.convert before sending.
        faceSocket.data.put("mark", SearchTextUtil.convert(YhyApplication.participant?.mark!!))
        faceSocket.data.put("result", result)
        // The content is wrapped in a SocketModel with HomeActivity.toAccounts and serialized to
        // one JSON string.
        SocketManager
            .send(JSONObject.toJSONString(SocketModel(HomeActivity.toAccounts, faceSocket)))
    }

    /**
     * Upload progress is ignored; an instance exists only to fill uploadFile's parameter.
     */
    class ProgressListener : ProgressCallback {
        override fun onProgress(current: Long, total: Long) {}
    }
}
