/*
 * Collects a handwritten signature and hands submission to NoteSignPresenter. initViews reads the
 * optional "type" argument and wires the back, clear and submit buttons, with submit delegated to
 * the presenter. The other public methods report whether the view holds a signature or save it to
 * a file. They can also configure HomeActivity's confirm dialog, either as a one-button unsigned
 * warning or as a yes/no submit prompt whose confirmation calls presenter.submitSign(). EventBus
 * events of type JUDGE_SIGNATURE_SIGN go to presenter.handleSignatureState.
 */
package com.zennotec.note.sign

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zennotec.HomeActivity
import com.zennotec.moudle.socket.ContentSocket
import com.zennotec.yhy.ts.R
import core.app.BooleanExt
import core.app.Otherwise
import core.app.WithData
import core.app.common.log.Logger
import core.app.common.mvp.view.BaseFragment
import core.app.common.util.ToastUtil
import core.app.otherwise
import core.app.support.dialog.ConfirmDialog
import com.zennotec.yhy.ts.databinding.FragmentNoteSignBinding
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NoteSignFragment:BaseFragment<NoteSignPresenter>(){
    private var binding:FragmentNoteSignBinding? = null
    /**
     * Stays "" when there are no arguments or no "type" key.
     */
    private var signType:String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentNoteSignBinding.inflate(inflater, container, false)
        // Runs after inflation because every listener it sets hangs off the binding.
        initViews()

        return binding?.root
    }

    override fun onBackPress() {
        Logger.getInstance().log("NoteSignFragment onBackPress")
        // Discards drawn strokes before switching back to the note list.
        binding?.signView?.clearSign()
        (activity as HomeActivity).showNoteList()
    }

    override fun createPresenter(): NoteSignPresenter {
        return NoteSignPresenter()
    }

    fun initViews() {
        arguments?.let { arg ->
            signType = arg.getString("type","")
        }
        binding?.backLayout?.setOnClickListener {
            onBackPress()
        }
        binding?.clearButton?.setOnClickListener {
            getBinding()?.signView?.clearSign()
        }
        binding?.submitButton?.setOnClickListener {
            // The fragment itself does not check isSigned before delegating.
            presenter.onSubmitClick()
        }
    }

    fun showUnsignedDialog(){
        val confirmDialog=(activity as HomeActivity).getConfirmDialog()
        // Nothing is shown if getConfirmDialog returns null; both dialog helpers set the listener,
        // cancel visibility and message themselves, so neither relies on the other's setup.
        confirmDialog?.apply {
            setOnConfirmListener(DialogConfirmListener())
            show()
            setCancelVisibility(View.GONE)
            setConfirmText("确定")
            setMessage("请先签名后提交！")
        }
    }

    fun getBinding():FragmentNoteSignBinding? = binding

    fun getSignType():String = signType

    /**
     * False before onCreateView, while binding is still null.
     */
    fun isSigned():Boolean = binding?.signView?.isSign ?: false

    fun getSignBitmap(file:File):Bitmap?{
        return binding?.signView?.saveToFile(file)
    }

    fun hideLoading(){
        (activity as HomeActivity).hideLoading()
    }

    fun setStatusBarColor(){
        (activity as HomeActivity).setStatusBar(false, R.color.white)
    }

    fun showSubmitConfirm(){
        val confirmDialog=(activity as HomeActivity).getConfirmDialog()
        confirmDialog?.apply {
            setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm(dialog: ConfirmDialog, context: Context) {
                    dialog.dismiss()
                    presenter.submitSign()
                }
            })
            show()
            setCancelVisibility(View.VISIBLE)
            setConfirmText("是")
            setCancelText("否")
            setMessage("是否提交签名")
        }
    }

    fun showToast(msg:String){
        ToastUtil.show(activity, msg)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun signEnd(content: ContentSocket) {
        // the block only runs when d0() is false
        val result: BooleanExt<Unit> = if (d0()) WithData(Unit) else Otherwise
        result.otherwise {
            // Throws if type is null or not a String; events of other types are ignored.
            if ((content.type as String) == "JUDGE_SIGNATURE_SIGN"){
                presenter.handleSignatureState(content)
            }
        }
    }
}
