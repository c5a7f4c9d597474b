/*
 * Builds the signing request from the current meeting and participant, turns the drawn signature
 * into a Base64 PNG, uploads it, and reacts to the server reply and to socket pushes about
 * signature state. onSubmitClick is the gate: it stops when the meeting status is 3 or nothing is
 * signed, and otherwise only asks the view to confirm. submitSign does the upload work: it gets
 * the bitmap from the view, encodes it, and passes it with generateSignParams output to
 * uploadSignature. Every path reads YhyApplication.currentMeet or participant through !!, so these
 * must be set before any call. Results reach the user through view toasts and onBackPress.
 */
package com.zennotec.note.sign

import android.graphics.Bitmap
import android.util.Base64
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.socket.ContentSocket
import com.zennotec.yhy.ts.R
import common.lib.Otherwise
import common.lib.WithData
import common.lib.otherwise
import common.lib.app.SearchTextUtil
import common.lib.app.api.ApiClient
import common.lib.app.config.Constants
import common.lib.base.mvp.presenter.BasePresenter
import common.lib.base.observer.BaseObserver
import common.lib.base.utils.StorageUtils
import io.reactivex.disposables.Disposable
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.HashMap

class NoteSignPresenter : BasePresenter<NoteSignFragment>() {

    /**
     * documentType is read from the view, so it matches the uploadType that submitSign passes
     * alongside these params.
     */
    fun generateSignParams(): JSONObject {
        val currentMeet = YhyApplication.currentMeet
        val params = JSONObject()
        params["reserveId"] = currentMeet!!.reserveId
        params["groupId"] = currentMeet.reserveId
        // Reserve pattern 3 sends ajbh under "ajbh", every other pattern sends ajbs under the same key
        when (currentMeet.reservePattern == 3) {
            true -> WithData(params.put("ajbh", currentMeet.ajbh))
            false -> Otherwise
        }.otherwise {
            params.put("ajbh", currentMeet.ajbs)
        }
        params["jbfy"] = currentMeet.jbfy
        params["type"] = "1"
        params["deviceType"] = "2"
        params["documentType"] = view.getSignType()
        params["reservePattern"] = currentMeet.reservePattern
        params["reserveType"] = "1"
        params["source"] = currentMeet.source
        val participant = YhyApplication.participant
        val member = JSONObject()
        // The phone goes through SearchTextUtil.encrypt before it is sent as the member id, and
        // each clerk's juryMark below goes through the same call.
        member["id"] = SearchTextUtil.encrypt(participant!!.phone)
        member["participantId"] = participant.id
        member["mark"] = participant.mark
        member["name"] = participant.name
        member["title"] = participant.title
        // signatureOrder is added only when participantOrder is non-null, so the key may be absent
        // from the member object.
        participant.participantOrder?.let { member["signatureOrder"] = it.toInt() }
        params["currentMember"] = member
        val managersJsonArr = JSONArray()
        // An empty clerk list still sends managerIds, as an empty array.
        for (clerk in YhyApplication.currentMeet!!.clerk) {
            managersJsonArr.add(SearchTextUtil.encrypt(clerk.juryMark))
        }
        params["managerIds"] = managersJsonArr
        return params
    }

    fun submitSign() {
        val picturePath = StorageUtils.getOwnCache(
            YhyApplication.instance,
            Constants.NOTE_SIGN_PATCH
        )
        // The file name is the current time in milliseconds, so each save gets a new name in the
        // note-sign cache directory.
        val bitmap = view.getSignBitmap(File(picturePath, "${Date().time}.png"))
        // When the view returns no bitmap, nothing is uploaded and no message is shown.
        if (bitmap != null) {
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val imageBytes = baos.toByteArray()
            val params = generateSignParams()
            // NO_WRAP keeps the Base64 text on one line, with no newline characters inside the
            // request field.
            val pictureStr = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            uploadSignature(params, pictureStr, view.getSignType())
        }
    }

    /**
     * The casts expect the pushed data to be a map with a String reserveId and a Boolean
     * signatrueState, so missing keys or other types make them throw.
     */
    fun handleSignatureState(content: ContentSocket) {
        val data = content.data as HashMap<String, Any>
        val reserveId = data["reserveId"] as String
        val participantReserveId = YhyApplication.participant!!.reserveId
        // A push for another reservation is ignored.
        if (reserveId != participantReserveId) {
            return
        }
        val success = data["signatrueState"] as Boolean
        // A true state leaves the screen open, and only a false state closes it.
        if (success) {
            return
        }
        view.onBackPress()
    }

    fun onSubmitClick() {
        val currentMeet = YhyApplication.currentMeet
        // Status 3 ends the flow with a toast and closes the screen before the signature check
        // runs.
        if (currentMeet!!.status == 3) {
            view.showToast("已闭庭，无法进行该操作")
            view.onBackPress()
            return
        }
        if (!view.isSigned()) {
            view.showUnsignedDialog()
            return
        }
        // Nothing is uploaded here; the upload starts only from submitSign.
        view.showSubmitConfirm()
    }

    fun uploadSignature(params: JSONObject, image: String, uploadType: String) {
        ApiClient.uploadSign(params, image, uploadType)
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    view.setStatusBarColor()
                }

                override fun onNext(responseJson: JSONObject) {
                    super.onNext(responseJson)
                    view.hideLoading()
                    // Only a code of 200 counts as success, and fastjson's getIntValue gives 0 for
                    // a missing key, so a body without a code shows the error toast.
                    if (responseJson.getIntValue("code") == 200) {
                        view.showToast(YhyApplication.instance.getString(R.string.sign_ok))
                        view.onBackPress()
                    } else {
                        view.showToast(YhyApplication.instance.getString(R.string.err))
                    }
                }

                // The loading is hidden on failure too, as in onNext.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    view.apply {
                        hideLoading()
                        showToast(YhyApplication.instance.getString(R.string.err))
                    }
                }
            })
    }
}
