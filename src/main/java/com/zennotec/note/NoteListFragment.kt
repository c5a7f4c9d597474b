/*
 * Shows the list of record documents and passes adapter actions, button clicks and socket events
 * to NoteListPresenter. It also exposes display methods such as setDocuments, markSigned,
 * showUnsigned and showToast for updating the screen. Navigation, loading indicators, the confirm
 * dialog and the signing screen are delegated to the host, so the fragment must be attached to
 * HomeActivity or the casts throw. Sign state is reset when the view is created and again whenever
 * the fragment is shown. Two main-thread EventBus subscribers each react to one socket message
 * type.
 */
package com.zennotec.note

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.common.NoValue
import app.common.Value
import app.common.otherwise
import app.common.util.dialog.ConfirmDialog
import app.common.base.ui.fragment.BaseFragment
import app.common.base.log.LogUtil
import app.common.base.toast.ToastUtil
import app.common.note.adapter.DocumentAdapter
import com.zennotec.yhy.ts.databinding.FragmentNoteListBinding
import com.zennotec.HomeActivity
import com.zennotec.moudle.note.DocumentModel
import com.zennotec.moudle.socket.ContentSocket
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 笔录列表
 */
class NoteListFragment : BaseFragment<NoteListPresenter>() {
    /**
     * Created in initViews from onCreateView; calling setDocuments before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DocumentAdapter
    /**
     * Null until onCreateView inflates it, so every view helper below uses safe calls and does
     * nothing when there is no view.
     */
    private var binding: FragmentNoteListBinding? = null

    override fun createPresenter(): NoteListPresenter {
        return NoteListPresenter()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentNoteListBinding.inflate(inflater, container, false)
        initViews()
        LogUtil.get().log("NoteListFragment onCreateView")
        // Runs each time the view is rebuilt, in addition to the reset in onHiddenChanged.
        presenter.reSetSignState()
        return binding?.root
    }

    fun initViews() {
        adapter = DocumentAdapter()
        binding?.apply {
            listRecycle.adapter = adapter
            adapter.setActionListener(DocumentActionListener())
            listRecycle.layoutManager = LinearLayoutManager(requireContext())
            ivBack.setOnClickListener { onBackPressed() }
            llIKnow.setOnClickListener { presenter.checkSignResult() }
            llSignRefresh.setOnClickListener { presenter.refreshNoteState() }
        }
    }

    /**
     * Reuses the activity's shared confirm dialog, and nothing is shown if it is null. Confirming
     * dismisses the dialog and starts signing with type, while typeName only fills in the message
     * text.
     */
    fun showConfirmDialog(
        type: String = "",
        typeName: String = "笔录并确认笔录内容"
    ) {
        (activity as HomeActivity).confirmDialog?.apply {
            setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm(dialog: ConfirmDialog, context: Context) {
                    dialog.dismiss()
                    startSign(type)
                }

            })
            show()
            setMode(0)
            setTitle("确认并签名")
            setCancelText("取消")
            setMessage("我已阅读${typeName}")
        }
    }

    fun hideLoading() {
        (activity as HomeActivity).hideLoading()
    }

    fun startSign(type: String) {
        (activity as HomeActivity).showSign(type)
    }

    override fun onBackPressed() {
        LogUtil.get().log("NoteListFragment onBackPress")
        (activity as HomeActivity).showConference()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtil.get().log("NoteListFragment onHiddenChanged")
        // 重新显示时刷新签名状态
        val action = when (hidden) {
            true -> Value(Unit)
            false -> NoValue
        }
        action.otherwise { presenter.reSetSignState() }
    }

    internal inner class DocumentActionListener : DocumentAdapter.ActionListener {

        override fun onView(document: DocumentModel) {
            // 2 marks a view request and 1 a sign request for the same check.
            presenter.checkSignState(document, 2)
        }

        override fun onSign(document: DocumentModel) {
            presenter.checkSignState(document, 1)
        }

    }

    /**
     * 判断“签名”按钮文字是否为“已签名”
     */
    fun isSigned(): Boolean {
        // Reads the state from the button label itself, so without a binding the comparison is
        // against null and yields false.
        return binding?.tvSign?.text == "已签名"
    }

    /**
     * Returns Unit when the label was set and null when there is no view.
     */
    fun showUnsigned(): Unit? = binding?.tvSign?.run { text = "签名" }

    fun setDocuments(data: List<DocumentModel>) {
        adapter.setData(data)
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    fun showProgress() {
        (activity as HomeActivity).showLoading(false)
    }

    fun markSigned(): Unit? = binding?.tvSign?.run { text = "已签名" }

    fun openDocument(type: String, typeName: String) {
        (activity as HomeActivity).showNoteTextFragment(type, typeName)
    }

    fun openSignPage() {
        (activity as HomeActivity).showNoteCommentFragment()
    }

    /**
     * Hands the PDF to the activity as an absolute path string rather than a File.
     */
    fun openFile(file: File) {
        (activity as HomeActivity).showPdfFragment(file.absolutePath)
    }

    /**
     * 刷新app显示的笔录列表状态
     * 接收到socket 消息时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun signReset(content: ContentSocket) {
        // EventBus delivers every ContentSocket to both subscribers. Each one acts on a single
        // type string and ignores the rest.
        when (content.type as String) {
            "JUDGE_SIGNATURE_SIGN" ->
                presenter.onSocketRefresh(content)

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun documentSignReset(content: ContentSocket) {
        // Handles only DOCUMENT_START_SIGN, so it never overlaps with the JUDGE_SIGNATURE_SIGN
        // handler above.
        when (content.type as String) {
            "DOCUMENT_START_SIGN" ->
                presenter.refreshOnSocketMessage(content)
        }
    }
}
