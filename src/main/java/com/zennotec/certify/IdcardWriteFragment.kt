/*
 * Fragment where a participant types an ID card number to be verified before joining a meeting, or
 * skips that step after confirming a dialog. onCreateView inflates the view binding. initView then
 * reads the meetNum argument, shows the current participant's masked name and phone, and wires the
 * buttons. Confirming sends the trimmed input to IdcardWritePresenter.verifyIdcard. The public
 * helpers enterMeeting, hideLoading, goHome and showToast expose host actions, and each one that
 * touches the activity casts it to HomeActivity.
 */
package com.zennotec.certify

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.basiclibrary.ui.base.BaseFragment
import com.zennotec.basiclibrary.util.ToastUtil
import com.zennotec.common.TextMaskUtil
import com.zennotec.common.dialog.ConfirmDialog
import com.zennotec.common.util.SearchTextUtil
import com.zennotec.databinding.FragmentIdcardWriteBinding
import com.zennotec.otherwise
import com.zennotec.presenter.IdcardWritePresenter
import com.zennotec.yes

class IdcardWriteFragment : BaseFragment<IdcardWritePresenter>() {
    /**
     * Set in onCreateView; null before that.
     */
    private var viewBinding: FragmentIdcardWriteBinding? = null
    /**
     * Meeting number from the meetNum argument, later passed to showConnect; stays empty when the
     * argument is missing.
     */
    private var meetNum: String = ""
    /**
     * Clears the search text, then returns to the meeting view if a meeting is in progress,
     * otherwise goes back to home.
     */
    override fun onBackPress() {
        SearchTextUtil.clear()
        HomeActivity.isInMeeting().yes {
            (activity as HomeActivity).showMeet()
        }.otherwise {
            (activity as HomeActivity).backToHome()
        }
    }

    override fun createPresenter(): IdcardWritePresenter {
        return IdcardWritePresenter()
    }

    fun goHome(){
        (activity as HomeActivity).hideLoading()
    }

    fun getViewBinding(): FragmentIdcardWriteBinding?{
        return viewBinding
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned root itself.
        viewBinding = FragmentIdcardWriteBinding.inflate(inflater, container, false)
        initView()
        return viewBinding?.root
    }

    /**
     * Does nothing if the host has no confirm dialog; confirming marks the ID card as skipped on
     * HomeActivity and enters the meeting with meetNum.
     */
    fun showSkipDialog(){
        (activity as HomeActivity).getConfirmDialog()?.let {
                confirmDialog ->
            confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm(dialog: ConfirmDialog, context: Context) {
                    dialog.dismiss()
                    HomeActivity.setIdcardSkipped(true)
                    enterMeeting()
                }
            })
            // The texts and cancel visibility are set after show, on the dialog that is already
            // displayed.
            confirmDialog.show()
            confirmDialog.setCancelVisibility(View.VISIBLE)
            confirmDialog.setConfirmText("跳过")
            confirmDialog.setCancelText("取消")
            confirmDialog.setMessage("开庭审理中当事人需配合法官或书记员进行身份核实。证件类型为非居民身份证的当事人可以选择跳过。")
        }
    }

    fun initView(){
        arguments?.getString("meetNum")?.let {
            meetNum = it
        }
        viewBinding?.let {
            it.skipLayout.setOnClickListener {
                showSkipDialog()
            }
        }
        viewBinding?.backLayout?.setOnClickListener {
            onBackPress()
        }
        viewBinding?.confirmButton?.setOnClickListener {
            // The input is trimmed before verification, so surrounding spaces are ignored.
            presenter.verifyIdcard(viewBinding?.idcardEdit?.text.toString().trim())
        }
        // Name and phone pass through TextMaskUtil.mask before display; the title is shown
        // unmasked.
        viewBinding?.nameText!!.setText(TextMaskUtil.mask(YhyApplication.getParticipant()?.name!!))
        viewBinding?.phoneText!!.setText(TextMaskUtil.mask(YhyApplication.getParticipant()?.phone!!))
        viewBinding?.titleText!!.setText(YhyApplication.getParticipant()?.title)
    }

    fun enterMeeting(){
        (activity as HomeActivity).showConnect(meetNum)
    }

    /**
     * Hides loading by calling the host's showLoading with false.
     */
    fun hideLoading(){
        (activity as HomeActivity).showLoading(false)
    }

    fun showToast(msg:String){
        ToastUtil.showToast(activity,msg)
    }
}
