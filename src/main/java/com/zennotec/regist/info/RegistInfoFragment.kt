/*
 * Collects a verification code and a phone number for registration, after a phone and a password
 * arrive as fragment arguments, and passes all four to RegistPresenter.submit. The view binding is
 * created in onCreateView, and then initViews reads the arguments and wires up the listeners. The
 * submit button and the keyboard's done action both make the same submit call. Navigation, loading
 * and toast output go through the hosting HomeActivity, and the public getters and view methods
 * expose the fragment's state and UI actions to other code.
 */
package com.zennotec.regist.info

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.common.BooleanExt
import app.common.Otherwise
import app.common.WithData
import app.common.otherwise
import app.common.basic.ui.fragment.BaseFragment
import app.common.basic.util.ToastUtil
import app.common.home.ui.databinding.RegistInfoBinding
import app.common.regist.presenter.RegistPresenter
import com.zennotec.HomeActivity

class RegistInfoFragment : BaseFragment<RegistPresenter>() {

    /**
     * Null until onCreateView inflates it; every access in this class uses safe calls, so
     * listeners and callbacks do nothing before inflation.
     */
    private var binding: RegistInfoBinding? = null
    /**
     * Phone and password come from the fragment arguments, not from the input fields.
     */
    private var phone: String? = null
    private var password: String? = null

    // Shows each clear button only while its field has text
    private val textWatcher = object : TextWatcher {
        // One watcher serves both fields, so each change re-checks both and ignores s. WithData
        // makes otherwise skip its block; Otherwise lets the block run, which shows the button.
        override fun afterTextChanged(s: Editable?) {
            val phoneInput = binding?.phoneEdit?.text
            val phoneResult: BooleanExt<Unit> = when (TextUtils.isEmpty(phoneInput.toString())) {
                true -> {
                    binding?.clearPhone?.visibility = View.GONE
                    WithData(Unit)
                }
                false -> Otherwise
            }
            phoneResult.otherwise {
                binding?.clearPhone?.visibility = View.VISIBLE
            }
            val codeInput = binding?.codeEdit?.text
            val codeResult: BooleanExt<Unit> = when (TextUtils.isEmpty(codeInput.toString())) {
                true -> {
                    binding?.clearCode?.visibility = View.GONE
                    WithData(Unit)
                }
                false -> Otherwise
            }
            codeResult.otherwise {
                binding?.clearCode?.visibility = View.VISIBLE
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    override fun createPresenter(): RegistPresenter {
        return RegistPresenter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment returns the root and the framework attaches
        // it.
        binding = RegistInfoBinding.inflate(inflater, container, false)
        initViews()
        return binding?.root
    }

    /**
     * Requires the host to be HomeActivity; any other activity throws ClassCastException at the
     * cast.
     */
    public override fun backToLogin() {
        (activity as HomeActivity).showLoginFragment(true)
    }

    private fun initViews() {
        // A missing argument starts navigation back to login, but setup still continues below.
        phone = arguments?.getString("phone")
        if (phone == null) {
            backToLogin()
        }
        password = arguments?.getString("pwd")
        if (password == null) {
            backToLogin()
        }
        binding?.phoneEdit?.addTextChangedListener(textWatcher)
        binding?.codeEdit?.addTextChangedListener(textWatcher)
        binding?.codeEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The done key submits exactly like submitButton; returning false leaves the event
                // unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val code = binding?.codeEdit?.text.toString()
                    val phone = binding?.phoneEdit?.text.toString()
                    // The qualified phone is the argument value, while the local phone shadows it
                    // and holds the edited field text.
                    presenter.submit(this@RegistInfoFragment.phone!!, password!!, code, phone)
                }
                return false
            }
        })
        // Clearing the text fires the watcher, which then hides this button.
        binding?.clearPhone?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                binding?.phoneEdit?.text?.clear()
            }
        })
        binding?.clearCode?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                binding?.codeEdit?.text?.clear()
            }
        })
        binding?.backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                backToLogin()
            }
        })
        binding?.submitButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val code = binding?.codeEdit?.text.toString()
                val phone = binding?.phoneEdit?.text.toString()
                presenter.submit(this@RegistInfoFragment.phone!!, password!!, code, phone)
            }
        })
    }

    /**
     * Turns off the host's loading indicator through showLoading(false).
     */
    fun hideLoading() {
        (activity as HomeActivity).showLoading(false)
    }

    /**
     * Returns null if the argument was absent or initViews has not run yet.
     */
    fun getPhone(): String? {
        return phone
    }

    fun getPassword(): String? {
        return password
    }

    /**
     * Only calls hideLoading on the host activity.
     */
    fun closeHome() {
        (activity as HomeActivity).hideLoading()
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    fun getBinding(): RegistInfoBinding? {
        return binding;
    }

}
