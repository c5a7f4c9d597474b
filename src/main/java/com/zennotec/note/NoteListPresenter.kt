/*
 * Drives a note and document list screen: it queries NoteRepository for note and document states,
 * then tells the view to show progress, signed or unsigned markers, a document list or toasts, or
 * to open a downloaded file. In loadNote, ResponseBodyMapper writes the download into a file
 * through NoteFileObserver.writeToFile, and that same observer then opens or rejects the file on
 * the main thread. reSetSignState zips the note and document queries through StateMerger into one
 * object keyed "noteState" and "documentState". Most entry points read YhyApplication.meetData or
 * participant with !!, so these must be set before any call.
 */
package com.zennotec.note

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.common.base.log.LogUtil
import com.common.base.mvp.presenter.BasePresenter
import com.common.base.observer.BaseObserver
import com.common.data.repository.NoteRepository
import com.zennotec.application.YhyApplication
import com.zennotec.base.FileUtils
import com.zennotec.moudle.note.DocumentModel
import com.zennotec.moudle.socket.ContentSocket
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.ResponseBody

class NoteListPresenter : BasePresenter<NoteListFragment>() {
    /**
     * Expects content.data to be a map holding a String under "reserveId", since both casts throw
     * otherwise. A message for another reserveId is ignored. A matching one triggers the full
     * refresh in reSetSignState.
     */
    fun refreshOnSocketMessage(content: ContentSocket) {
        val data: HashMap<String, Any> = content.data as HashMap<String, Any>
        val reserveId: String = data["reserveId"] as String
        val participant = YhyApplication.participant!!
        if (reserveId != participant.reserveId) return
        reSetSignState()
    }

    /**
     * recordType is passed both to the download and to the observer, where "1" picks which
     * empty-content toast is shown. The file from FileUtils.getNoteFile is shared by the mapper
     * that writes it and the observer that deletes, checks and opens it.
     */
    fun loadNote(recordType: String) {
        val file = FileUtils.getNoteFile()
        // The observer is built before the chain because ResponseBodyMapper needs it to write the
        // body.
        val observer = NoteFileObserver(file,recordType)
        // Because subscribeOn(io) precedes observeOn(main), the map step that writes the body runs
        // on an io thread, while onNext, onError and onComplete run on the main thread.
        NoteRepository.downloadNote(YhyApplication.meetData!!.reserveId,
            YhyApplication.participant!!.id, recordType)
                .map(ResponseBodyMapper(observer, file))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
    }

    /**
     * Its only job is to call writeToFile with the response body. The returned JSONObject is
     * whatever writeToFile leaves in result, and NoteFileObserver.onNext never reads it; it
     * inspects the file instead.
     */
    private class ResponseBodyMapper(private val observer: NoteFileObserver, private val file: File) : Function<ResponseBody, JSONObject> {
        override fun apply(body: ResponseBody): JSONObject {
            val result = JSONObject()
            observer.writeToFile(body, file, result)
            return result
        }
    }
    /**
     * It is an inner class so that its callbacks can reach the presenter's view.
     */
    inner class NoteFileObserver(val file: File, val type: String) : BaseObserver<JSONObject>(){
        override fun onSubscribe(disposable: Disposable){
            super.onSubscribe(disposable)
            // onSubscribe runs on the calling thread before the io work is scheduled, so any file
            // left by an earlier load is gone before the new body is written.
            if (file.exists()) file.delete()
            view.showProgress()
        }

        override fun onError(e: Throwable?){
            super.onError(e)
            // Removes a partly written file so that a later load starts clean.
            if (file.isFile && file.exists()) file.delete()
            view.hideLoading()
        }
        override fun onComplete() {
            super.onComplete()
            view.hideLoading()
        }
        override fun onNext(obj: JSONObject?) {
            super.onNext(obj)
            // A zero-length file counts as empty content, and the file is not opened. For example,
            // with type "1" the first toast is shown; any other type shows the second one.
            if (file.exists() && file.length() == 0L) {
                LogUtil.getInstance().log("笔录为空，不能查看")
                if(type == "1"){
                    view.showToast("笔录为空，请稍后查看！")
                }else{
                    view.showToast("内容为空，请稍后查看！")
                }
                return
            }
            view.openFile(file)
        }

    }

    /**
     * documentAction 1 is the signing path and returns early when the document's personSignStatus
     * is already "1". Any other action views the document. The fresh state list is matched to the
     * document by type. If the code is not 200 or no entry matches, only hideLoading happens.
     */
    fun checkSignState(document: DocumentModel, documentAction: Int) {
        val meetItem = YhyApplication.meetData!!
        // Status 3 blocks the action with a toast before any network call is made.
        if(meetItem.status == 3){
            view.showToast("已闭庭，无法进行该操作")
            return
        }
        if(documentAction==1&&document.personSignStatus=="1")return

        val reserveId = YhyApplication.meetData!!.reserveId
        val participantId = YhyApplication.participant!!.id
        NoteRepository.getDocumentState(reserveId, participantId)
            .subscribe(object: BaseObserver<JSONObject>(){
                override fun onError(e: Throwable?) {
                    super.onError(e)
                    view.hideLoading()
                    view.showToast("获取笔录状态失败")
                }
                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                    view.showProgress()
                }
                override fun onNext(documentJson: JSONObject) {
                    super.onNext(documentJson)
                    view.hideLoading()
                    // Example: data [{"type":"2","publish":"1"}] and document.type "2". Action 1
                    // then shows the confirm dialog, while any other action opens the document
                    // online. If publish were "0", action 1 shows a toast and any other action
                    // downloads through loadNote("2").
                    if(documentJson.containsKey("code")&&documentJson.getInteger("code")==200){
                        val data = documentJson.getJSONArray("data")
                        val results: List<DocumentModel> = JSON.parseArray(data.toString(), DocumentModel::class.java)
                        val documentState = results.find { it.type == document.type }
                        documentState?.let {
                            if (documentAction == 1) {
                                if (documentState.publish == "1") {
                                    view.showConfirmDialog(document.type, document.typeName)
                                } else {
                                    view.showToast("签名已结束")
                                }
                            }else{
                                if(documentState.publish == "1"){
                                    view.openDocument(document.type,document.typeName)
                                }else{
                                    loadNote(document.type)
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Example: a value of "2" for record_publish downloads note type "1". Any other value opens
     * the sign page, and that includes a missing key, because getRecordPublish then returns "1". A
     * missing code or a code other than 200 shows the load error.
     */
    fun getFuseNoteState() {
        NoteRepository.getNoteState(YhyApplication.meetData!!.reserveId, YhyApplication.participant!!.id)
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                    view.showProgress()
                }

                override fun onNext(responseJson: JSONObject) {
                    super.onNext(responseJson)
                    if (!responseJson.containsKey("code")
                        || responseJson.getInteger("code") != 200
                        ) {
                        view.showLoadError()
                        return
                    }

                    val recordPublish = getRecordPublish(responseJson.getJSONArray("data"))
                    when (recordPublish == "2") {
                        true -> {
                            loadNote("1")
                        }
                        false -> {
                            view.openSignPage()
                        }
                    }
                }

                override fun onComplete() {
                    super.onComplete()
                    view.hideLoading()

                }

                override fun onError(e: Throwable?) {
                    super.onError(e)
                    view.hideLoading()
                    view.showToast("获取笔录状态失败")
                }
            })


    }

    /**
     * Does nothing when status is 3 (a toast is shown) or when the view already reports signed.
     * Otherwise it explains why signing is unavailable.
     */
    fun checkSignResult() {
        val meetItem = YhyApplication.meetData!!
        if(meetItem.status == 3){
            view.showToast("已闭庭，无法进行该操作")
            return
        }
        if (view.isSigned())
            return

        NoteRepository.getNoteState(YhyApplication.meetData!!.reserveId, YhyApplication.participant!!.id)
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                    view.showProgress()
                }

                override fun onNext(responseJson: JSONObject) {
                    super.onNext(responseJson)
                    if (!responseJson.containsKey("code") || responseJson.getInteger("code") != 200) {
                        view.showLoadError()
                        return
                    }

                    val signState = getRecordPublish(responseJson.getJSONArray("data"))
                    // Only "0" and "2" get specific toasts. A value of "1", including the default
                    // for a missing key, falls to the load-error view.
                    when (signState) {
                        "0" -> view.showToast("当前未发起签名，请稍后重试！")
                        "2" -> view.showToast("签名已结束！")
                        else -> view.showLoadError()
                    }
                }

                override fun onComplete() {
                    super.onComplete()
                    view.hideLoading()
                }

                override fun onError(e: Throwable?) {
                    super.onError(e)
                    view.showLoadError()
                }
            })
    }

    // 在 key/value 列表中查找 personSignStatus
    fun isPersonSigned(jsonArray: JSONArray): Boolean {
        // Scans in order and returns at the first "personSignStatus" entry, so later duplicates
        // are ignored. Example: [{"key":"x"},{"key":"personSignStatus","value":"0"}] gives false.
        // An empty array or a missing key also gives false.
        for (i in 0 until jsonArray.size) {
            val jsonObject = jsonArray.getJSONObject(i)
            if (jsonObject.getString("key") == "personSignStatus") {
                return jsonObject.getString("value") == "1"
            }
        }
        return false
    }

    // 在 key/value 列表中查找 record_publish，未找到时返回 "1"
    fun getRecordPublish(jsonArray: JSONArray): String {
        // Uses the same first-match scan. A matching entry without a value yields null, which no
        // branch in either caller matches.
        for (i in 0 until jsonArray.size) {
            val jsonObject = jsonArray.getJSONObject(i)
            if (jsonObject.getString("key") == "record_publish")
                return jsonObject.getString("value")
        }
        return "1"
    }

    fun reSetSignState() {
        val reserveId = YhyApplication.meetData!!.reserveId
        val participantId = YhyApplication.participant!!.id
        LogUtil.getInstance().printDivider()
        LogUtil.getInstance().log("--->  异步执行--3 获取笔录状态、获取文书状态")

        // A note-state failure is not caught here, so zip fails and onError shows the unsigned
        // state.
        val noteState = NoteRepository.getNoteState(reserveId, participantId)
        val documentState = NoteRepository
            .getDocumentState(reserveId, participantId) // 获取文书状态
            .onErrorReturnItem(JSONObject())
        // zip pairs the first emission of each source. observeOn moves the result to the main
        // thread, while the sources run wherever NoteRepository schedules them.
        Observable.zip(noteState, documentState, StateMerger())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                    view.showProgress()
                }
                override fun onNext(responseJson: JSONObject) {
                    super.onNext(responseJson)
                    view.hideLoading()
                    val noteData = responseJson.getJSONObject("noteState")
                    val documentData = responseJson.getJSONObject("documentState")
                    // --------------------------- 处理笔录信息 ----------------------
                    when {
                        // The view is shown as unsigned unless the code is exactly 200 and
                        // personSignStatus is "1".
                        noteData.containsKey("code") && (noteData.getInteger("code") == 200)
                                -> when (isPersonSigned(noteData.getJSONArray("data"))) {
                            true -> {
                                view.markSigned()
                            }
                            false -> {
                                view.showUnsigned()
                            }
                        }
                        else -> view.showUnsigned()
                    }
                    // --------------------------- 处理文书信息 ----------------------
                    when(documentData.containsKey("code") && (documentData.getInteger("code") == 200)) {
                        true -> {
                            val data = documentData.getJSONArray("data")
                            val results: List<DocumentModel> = JSON.parseArray(data.toString(), DocumentModel::class.java)
                            view.setDocuments(results)
                        }
                        else -> {
                        }
                    }
                    LogUtil.getInstance().log("--->  异步执行--3 成功")
                    LogUtil.getInstance().printDivider()
                }
                override fun onError(e: Throwable?) {
                    super.onError(e)
                    LogUtil.getInstance().log("--->  异步执行--3 失败")
                    LogUtil.getInstance().printDivider()
                    view.hideLoading()
                    view.showUnsigned()
                }
            })
    }
    /**
     * Wraps both responses unchanged under fixed keys so that one observer can handle them
     * together. Those keys must match the lookups in reSetSignState.onNext.
     */
    private class StateMerger: BiFunction<JSONObject, JSONObject, JSONObject> {
        override fun apply(noteState: JSONObject, documentState: JSONObject): JSONObject {
            val resultJson = JSONObject()
            resultJson.put("noteState", noteState)
            resultJson.put("documentState", documentState)
            return resultJson
        }
    }

    fun refreshNoteState() {
        // Any other pattern skips the state query and downloads note type "1" directly.
        when (YhyApplication.meetData!!.reservePattern) {
            //融合模式
            3 -> {
                getFuseNoteState()
            }
            else -> {
                loadNote("1")
            }
        }
    }

    /**
     * Applies the same payload casts and reserveId filter as refreshOnSocketMessage. It only
     * resets the view to unsigned and makes no network call.
     */
    fun onSocketRefresh(content: ContentSocket) {
        val data: HashMap<String, Any> = content.data as HashMap<String, Any>
        val reserveId: String = data["reserveId"] as String
        val participant = YhyApplication.participant!!
        if (reserveId != participant.reserveId) return
        view.showUnsigned()
    }
}
