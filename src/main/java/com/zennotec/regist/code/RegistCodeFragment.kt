/*
 * Runs the registration step where a code is requested for a phone number, and the code and a
 * password are then submitted to RegistCodePresenter. A get-code click records the phone and asks
 * the presenter to send the code. startCountdown, when called, drives a 90-second resend timer.
 * Its Disposable is shared state: the text watcher needs a live timer before it shows the active
 * next-button style. goBack and register both dispose the timer before leaving through
 * HomeActivity.
 */
package com.zennotec.regist.code

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.app.common.ui.fragment.BaseFragment
import com.app.common.util.ToastUtil
import com.app.regist.presenter.RegistCodePresenter
import com.app.layout.view.binding.FragmentRegistCodeBinding
import com.zennotec.HomeActivity
import com.zennotec.yhy.ts.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 注册 获取验证码
 */
class RegistCodeFragment : BaseFragment<RegistCodePresenter>() {

    override fun createPresenter(): RegistCodePresenter {
        return RegistCodePresenter()
    }

    fun getBinding(): FragmentRegistCodeBinding? {
        return binding
    }

    private var binding: FragmentRegistCodeBinding? = null
    /**
     * Handle of the resend countdown. A non-null, undisposed value means the timer is running.
     */
    var disposable: Disposable? = null
    /**
     * Set from phoneEdit only when get-code is clicked, so later edits to the field leave it
     * unchanged until the next click.
     */
    var phone: String = ""

    fun initListeners() {
        binding?.getCodeButton?.setOnClickListener {
            phone = binding?.phoneEdit?.text.toString()
            presenter.sendCode()
        }
        // 输入号码
        binding?.phoneEdit?.addTextChangedListener(textWatcher)
        // 输入验证码
        binding?.codeEdit?.addTextChangedListener(textWatcher)
        // 输入密码
        binding?.passwordEdit?.addTextChangedListener(textWatcher)
        // Done on the password keyboard and the next button both submit the code and the password.
        // Neither is blocked by the next button's background style.
        binding?.passwordEdit?.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.register(
                    binding?.codeEdit?.text.toString(),
                    binding?.passwordEdit?.text.toString()
                )
            }
            return@OnEditorActionListener false
        })

        // The number is prefilled after the watchers are attached, so the watcher shows phoneClear
        // for it. phone itself stays empty until get-code is clicked.
        arguments?.getString("phone")?.let {
            binding?.phoneEdit?.setText(it)
        }
        binding?.phoneClear?.setOnClickListener {
            binding?.phoneEdit?.text?.clear()
        }
        binding?.passwordClear?.setOnClickListener {
            binding?.passwordEdit?.text?.clear()
        }
        binding?.nextButton?.setOnClickListener {
            presenter.register(
                binding?.codeEdit?.text.toString(),
                binding?.passwordEdit?.text.toString()
            )
        }
        binding?.backButton?.setOnClickListener {
            goBack()
        }
    }

    fun startCountdown() {
        // Cancels any running countdown, so repeated calls leave only one timer updating the
        // button.
        disposable?.dispose()
        // interval emits 0, 1, 2, … once per second, starting immediately and off the main thread.
        // observeOn moves the view updates onto the main thread.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                // Example: tick 0 shows 90s and tick 90 shows 0s. Tick 91 gives -1, which restores
                // the get-code style and label, sets the next button to its null style and
                // disposes the timer from inside the filter.
                val time = 90 - it
                // Countdown finished: reset the buttons and stop the timer
                if (time < 0) {
                    binding?.getCodeButton?.setBackgroundResource(R.drawable.get_code_bg)
                    binding?.nextButton?.setBackgroundResource(R.drawable.code_next_null)
                    disposable?.dispose()
                    binding?.getCodeButton?.text = "获取验证码"
                    false
                } else
                    true
            }
            .doOnSubscribe {
                binding?.getCodeButton?.setBackgroundResource(R.drawable.get_code_null)
                binding?.getCodeButton?.text = "重新发送(90s)"
                // Stored before the first tick arrives, so the filter can dispose this same
                // subscription when time runs out.
                disposable = it
            }
            .subscribe {
                binding?.getCodeButton?.text = "重新发送(${90 - it}s)"
            }
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun afterTextChanged(p0: Editable?) {
            if (TextUtils.isEmpty(binding?.phoneEdit?.text.toString())) {
                binding?.phoneClear?.visibility = View.GONE
            } else {
                binding?.phoneClear?.visibility = View.VISIBLE
            }
            if (TextUtils.isEmpty(binding?.passwordEdit?.text.toString())) {
                binding?.passwordClear?.visibility = View.GONE
            } else {
                binding?.passwordClear?.visibility = View.VISIBLE
            }
            // The active style needs a phone captured by get-code, a running countdown, and a
            // non-empty code and password. Once the timer is disposed, the button stays in the
            // null style.
            if (TextUtils.isEmpty(phone) || disposable == null || disposable!!.isDisposed) {
                binding?.nextButton?.setBackgroundResource(R.drawable.code_next_null)
            } else {
                if (binding?.codeEdit?.text.toString()
                        .isEmpty() || binding?.passwordEdit?.text.toString().isEmpty()
                ) {
                    binding?.nextButton?.setBackgroundResource(R.drawable.code_next_null)
                } else {
                    binding?.nextButton?.setBackgroundResource(R.drawable.code_next_btn)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentRegistCodeBinding.inflate(inflater, container, false)
        initListeners()
        return binding?.root
    }

    fun showLoading() {
        (activity as HomeActivity).showLoading(false)
    }

    fun goHome() {
        (activity as HomeActivity).hideLoading()
    }

    /**
     * Stops the countdown before returning to the login fragment.
     */
    override fun goBack() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
        (activity as HomeActivity).showLoginFragment(true)
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    /**
     * Stops the countdown, then passes the phone captured at get-code time and the given password
     * to the registration info screen.
     */
    fun register(pwd: String) {
        if (disposable != null && !disposable!!.isDisposed)
            disposable?.dispose()
        (activity as HomeActivity).showRegistInfoFragment(phone, pwd)
    }
}
