/*
 * Drives a screen where the user enters a phone number, requests a verification code, and moves on
 * once a code is typed. Button taps go to the presenter, and one shared text watcher styles the
 * next button from three things: the phone captured at send time, whether the 90-second countdown
 * is still running, and whether the code field has text. The countdown handle is kept in a field
 * so that leaving the screen, submitting, or restarting the timer can dispose it first.
 */
package com.zennotec.pwd.code

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import c.h.g.f.c.BaseFragment
import c.h.g.j.ToastUtil
import c.h.p.a.PwdCodePresenter
import c.h.t.a.a.FragmentPwdCodeBinding
import com.zennotec.HomeActivity
import com.zennotec.yhy.ts.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class PwdCodeFragment : BaseFragment<PwdCodePresenter>() {
    var binding: FragmentPwdCodeBinding? = null
        private set
    var phone: String = ""
    var countdownDisposable: Disposable? = null

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // This runs for edits in either field, so the clear icon tracks the phone field even
            // when only the code field changed.
            val isPhoneEmpty = TextUtils.isEmpty(binding?.phoneEdit?.text.toString())
            if (isPhoneEmpty) {
                binding?.clearPhoneView?.visibility = View.GONE
            } else {
                binding?.clearPhoneView?.visibility = View.VISIBLE
            }

            // The next button keeps its inactive look unless the send button has captured a phone
            // and the countdown is live; once the timer is disposed, typing a code no longer
            // activates it.
            if (TextUtils.isEmpty(phone) || countdownDisposable == null || countdownDisposable!!.isDisposed) {
                binding?.nextButton?.setBackgroundResource(R.drawable.code_next_null)
                return
            }
            val isCodeEmpty = TextUtils.isEmpty(binding?.codeEdit?.text.toString())
            if (isCodeEmpty) {
                binding?.nextButton?.setBackgroundResource(R.drawable.code_next_null)
            } else {
                binding?.nextButton?.setBackgroundResource(R.drawable.code_next_btn)
            }
        }
    }

    override fun createPresenter(): PwdCodePresenter = PwdCodePresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPwdCodeBinding.inflate(inflater, container, false)
        setupListeners()
        return binding?.root
    }

    override fun onBackPressed() {
        if (countdownDisposable != null && !countdownDisposable!!.isDisposed) {
            countdownDisposable!!.dispose()
        }
        (activity as HomeActivity).showLoginFragment(true)
    }

    // 90 秒倒计时，结束后恢复"获取验证码"按钮
    fun startCountdown() {
        // Cancels any earlier timer so that two intervals never write the label at the same time.
        countdownDisposable?.dispose()
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .takeWhile {
                // interval emits 0 at once, then 1, 2 and so on; at tick 30 the label reads 60s,
                // and at tick 90 the count is 0, which ends the stream and restores the send
                // button.
                val titleCount = 90 - it
                if (titleCount <= 0) {
                    binding?.sendCodeButton?.setBackgroundResource(R.drawable.get_code_bg)
                    binding?.nextButton?.setBackgroundResource(R.drawable.code_next_null)
                    binding?.sendCodeButton?.text = "获取验证码"
                    // Disposing here sets isDisposed, which the text watcher and the back and
                    // submit paths read as the countdown being over.
                    countdownDisposable?.dispose()
                    return@takeWhile false
                } else {
                    return@takeWhile true
                }
            }
            .doOnSubscribe {
                binding?.sendCodeButton?.setBackgroundResource(R.drawable.get_code_null)
                binding?.sendCodeButton?.text = "重新发送(90s)"
                // Storing the handle in doOnSubscribe makes it available before the first tick;
                // the value returned by subscribe is not kept.
                countdownDisposable = it
            }
            .subscribe { binding?.sendCodeButton?.text = "重新发送(${90 - it}s)" }
    }

    fun showProgress() {
        (activity as HomeActivity).showLoading(false)
    }

    fun finishHost() {
        (activity as HomeActivity).hideLoading()
    }

    fun submitPhone() {
        // This is the same stop-the-timer step as on back; the host then receives the phone
        // captured at send time, not the field's current text.
        if (countdownDisposable != null && !countdownDisposable!!.isDisposed) {
            countdownDisposable!!.dispose()
        }
        (activity as HomeActivity).showPwdFragment(phone)
    }

    fun showToast(info: String) {
        ToastUtil.show(activity, info)
    }

    fun setupListeners() {
        // 手机号和验证码输入框改变事件监听
        binding?.phoneEdit?.addTextChangedListener(textWatcher)
        binding?.codeEdit?.addTextChangedListener(textWatcher)

        // 监听软键盘的完成按钮，去进行"下一步"操作
        binding?.codeEdit
            ?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The typed code is passed as it stands, and this is the same call the next
                    // button makes.
                    presenter.requestCode(binding?.codeEdit?.text.toString())
                }
                // Returning false reports the action as not consumed, so the editor's default
                // handling of Done still runs.
                return@setOnEditorActionListener false
            }

        // 接收手机号
        arguments?.getString("phone")
            ?.let {
                // setText fires the text watcher, so a prefilled number shows the clear icon at
                // once.
                binding?.phoneEdit?.setText(it)
            }

        // 获取验证码
        binding?.sendCodeButton
            ?.setOnClickListener {
                // The phone is fixed here; later edits to the field do not change it until the
                // send button is tapped again.
                phone = binding?.phoneEdit?.text.toString()
                presenter.verifyPhone()
            }

        // 清空输入的手机号
        binding?.clearPhoneView
            ?.setOnClickListener {
                binding?.phoneEdit?.text?.clear()
            }

        // 点击"下一步"按钮
        binding?.nextButton
            ?.setOnClickListener {
                presenter.requestCode(binding?.codeEdit?.text.toString())
            }

        binding?.backButton
            ?.setOnClickListener {
                onBackPressed()
            }
    }

}
