/*
 * Shows a password screen for a phone number passed in the fragment arguments and sends the typed
 * password to PwdPresenter for verification. onCreateView inflates the binding first and then
 * wires the listeners, so every listener depends on the binding. Navigation and the loading
 * indicator go through the host HomeActivity.
 */
package com.zennotec.pwd.password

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
import com.app.pwd.presenter.PwdPresenter
import com.app.layout.view.binding.FragmentPwdBinding
import com.zennotec.HomeActivity

class PwdFragment : BaseFragment<PwdPresenter>() {

    /**
     * Null until onCreateView inflates it, which is why every view access uses safe calls.
     */
    var binding: FragmentPwdBinding? = null

    override fun createPresenter(): PwdPresenter {
        return PwdPresenter()
    }

    fun initListeners() {
        // The phone number arrives only through the "phone" argument; on null, goBack switches the
        // host to the login fragment.
        val phone = arguments?.getString("phone")
        if (phone == null) {
            goBack()
        }
        this.phone = phone
        binding?.passwordEdit?.addTextChangedListener(textWatcher)
        // Keyboard Done and the confirm button both send the stored phone and the current password
        // text to verify. Returning false keeps TextView's default Done handling, which hides the
        // keyboard.
        binding?.passwordEdit?.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.verify(this.phone!!, binding?.passwordEdit?.text.toString())
            }
            return@OnEditorActionListener false
        })

        binding?.clearIcon?.setOnClickListener {
            binding?.passwordEdit?.text?.clear()
        }

        binding?.backButton?.setOnClickListener {
            goBack()
        }
        binding?.confirmButton?.setOnClickListener {
            presenter.verify(this.phone!!, binding?.passwordEdit?.text.toString())
        }
    }

    var phone: String? = null
    /**
     * Created with the fragment, so it already exists when onCreateView calls initListeners. It
     * shows the clear icon only while the password field has text.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(p0: Editable?) {
            if (TextUtils.isEmpty(binding?.passwordEdit?.text.toString())) {
                binding?.clearIcon?.visibility = View.GONE
            } else {
                binding?.clearIcon?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPwdBinding.inflate(inflater, container, false)
        initListeners()
        return binding?.root
    }

    /**
     * showLoading, goHome and goBack cast the host to HomeActivity, so they throw
     * ClassCastException under any other activity.
     */
    fun showLoading() {
        (activity as HomeActivity).showLoading(false)
    }

    /**
     * Only hides the host's loading indicator; it does not navigate.
     */
    fun goHome() {
        (activity as HomeActivity).hideLoading()
    }

    override fun goBack() {
        (activity as HomeActivity).showLoginFragment(true)
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }
}
