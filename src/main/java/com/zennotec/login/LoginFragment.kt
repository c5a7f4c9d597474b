/*
 * Runs a two-page login screen where a slide view holds a number page and an account page, and
 * wires their text fields, clear buttons and keyboard actions to a LoginPresenter. Every text edit
 * and every page switch sends all three field values to presenter.updatePageState. loginMode is
 * the shared state: the page listener writes it, and doLogin and requestInputFocus read it to pick
 * which fields to use. The public methods further down act on the views or on the host activity,
 * which is always cast to HomeActivity.
 */
package com.zennotec.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import lib.common.ui.mvp.fragment.BaseFragment
import lib.common.module.login.databinding.FragmentLoginBinding
import lib.common.util.SearchTextUtil
import lib.common.ui.widget.ToastUtil

import com.zennotec.HomeActivity
import com.zennotec.login.view.SlideView.PageChangeListener
import com.zennotec.yhy.ts.R

import java.util.UUID

class LoginFragment : BaseFragment<LoginPresenter>() {
    /**
     * Set in onCreateView and null before that, so every access goes through safe calls and does
     * nothing while it is null.
     */
    var pageBinding: FragmentLoginBinding? = null

    // 0: number login page, 1: account login page
    var loginMode = 0

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the fragment framework adds the returned root
        // view itself.
        pageBinding = FragmentLoginBinding.inflate(inflater, container, false)
        // Listeners are bound before the view is returned, and they rely on pageBinding having
        // just been set.
        bindListeners()
        return pageBinding?.root
    }


    /**
     * Attached only to the number field; it toggles that field's clear button and gives the
     * presenter the full state on every keystroke.
     */
    private val numberTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable?) {

            if(TextUtils.isEmpty(pageBinding?.slideView?.numberView?.numberAccount?.text.toString())){
                pageBinding?.slideView?.numberView?.numberClear?.visibility = View.GONE
            }else{
                pageBinding?.slideView?.numberView?.numberClear?.visibility = View.VISIBLE
            }

            presenter.updatePageState(pageBinding?.slideView?.numberView?.numberAccount?.text.toString(),pageBinding?.slideView?.accountView?.userName?.text.toString(),pageBinding?.slideView?.accountView?.password?.text.toString())
        }
    }

    /**
     * Registered on both user name and password, so an edit in either field refreshes both clear
     * buttons, because the watcher cannot tell which field fired.
     */
    private val accountTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable?) {

            if(TextUtils.isEmpty(pageBinding?.slideView?.accountView?.userName?.text.toString())){
                pageBinding?.slideView?.accountView?.userNameClear?.visibility = View.GONE
            }else{
                pageBinding?.slideView?.accountView?.userNameClear?.visibility = View.VISIBLE
            }

            if(TextUtils.isEmpty(pageBinding?.slideView?.accountView?.password?.text.toString())){
                pageBinding?.slideView?.accountView?.passwordClear?.visibility = View.GONE
            }else{
                pageBinding?.slideView?.accountView?.passwordClear?.visibility = View.VISIBLE
            }
            // Same call as in the number watcher, so the presenter always sees both pages' current
            // text whatever the mode.
            presenter.updatePageState(pageBinding?.slideView?.numberView?.numberAccount?.text.toString(),pageBinding?.slideView?.accountView?.userName?.text.toString(),pageBinding?.slideView?.accountView?.password?.text.toString())

        }
    }

    fun bindListeners() {
        // Selects the page for loginMode before the page listener is attached, so this first
        // selection cannot reach onPageChanged.
        pageBinding?.slideView?.selectPage(loginMode)
        pageBinding?.slideView?.setCurpageListener(createCurpageListener())
        pageBinding?.slideView?.numberView?.numberAccount?.addTextChangedListener(numberTextWatcher)

        // Returning false leaves the editor action unconsumed, so the keyboard's default Done
        // handling still runs after doLogin.
        pageBinding?.slideView?.numberView?.numberAccount?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
            }
            false
        }

        pageBinding?.slideView?.accountView?.userName?.addTextChangedListener(accountTextWatcher)

        pageBinding?.slideView?.accountView?.password?.addTextChangedListener(accountTextWatcher)

        pageBinding?.slideView?.accountView?.password?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
            }

            false
        }

        // Hands the current user name text to the host activity's register screen.
        pageBinding?.slideView?.accountView?.registerText?.setOnClickListener {
            (activity as HomeActivity).showRegistCodeFragment(pageBinding?.slideView?.accountView?.userName?.text.toString())
        }

        pageBinding?.slideView?.accountView?.forgetPasswordText?.setOnClickListener {
            (activity as HomeActivity).showPwdCodeFragment(pageBinding?.slideView?.accountView?.userName?.text.toString())
        }

        pageBinding?.loginButton?.setOnClickListener {
            doLogin()
        }

        // Clearing the Editable fires the watcher above, which then hides this button and
        // refreshes the presenter.
        pageBinding?.slideView?.numberView?.numberClear?.setOnClickListener {
            pageBinding?.slideView?.numberView?.numberAccount?.text?.clear()
        }

        pageBinding?.slideView?.accountView?.userNameClear?.setOnClickListener {
            pageBinding?.slideView?.accountView?.userName?.text?.clear()
        }

        pageBinding?.slideView?.accountView?.passwordClear?.setOnClickListener {
            pageBinding?.slideView?.accountView?.password?.text?.clear()
        }

        pageBinding?.slideView?.loginView?.loginLayout?.setOnClickListener {
            // A new random UUID string is made on each tap, so repeated taps send different keys.
            var key = UUID.randomUUID().toString()
            presenter.fetchLoginUrl(key)
        }

        pageBinding?.versionText?.setText("V3.13.7.1")
    }

    /**
     * Reads only the current page, e.g. after a swipe to index 1, Done on the password field calls
     * accountLogin with the user name and password.
     */
    fun doLogin() {
        when (loginMode) {
            0 -> presenter.virtualNumberLogin(pageBinding?.slideView?.numberView?.numberAccount?.text.toString())
            1 -> presenter.accountLogin(
                pageBinding?.slideView?.accountView?.userName?.text.toString(),
                pageBinding?.slideView?.accountView?.password?.text.toString()
            )
        }
    }

    fun createCurpageListener(): PageChangeListener {
        return object : PageChangeListener {
            override fun onPageChanged(index: Int) {
                // The slide view's page index becomes the login mode before focus moves and the
                // presenter is updated, so both steps use the new page.
                loginMode = index
                requestInputFocus()
                presenter.updatePageState(pageBinding?.slideView?.numberView?.numberAccount?.text.toString(),pageBinding?.slideView?.accountView?.userName?.text.toString(),pageBinding?.slideView?.accountView?.password?.text.toString())
            }
        }
    }

    override fun onBackPressed() {
        val activity = activity
        if (activity != null) {
            // Moves the task to the background instead of finishing; with nonRoot false (activity
            // not finishing), Android only moves it when this activity is the task root.
            activity.moveTaskToBack(activity.isFinishing)
        }
    }

    fun startAuth() {
        // Runs only while the binding exists, which is why the non-null field access inside it is
        // allowed.
        pageBinding?.let {
            (activity as HomeActivity).showConnect(it.slideView.numberView.numberAccount.text.toString())
        }
    }

    fun openWebPage(url: String, uuid: String) {
        (activity as HomeActivity).showWebView(url, uuid)
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    fun requestInputFocus() {
        if (loginMode == 0) {
            // Precondition: the binding and fields must exist, because !! throws a
            // NullPointerException otherwise; in mode 1, focus is requested for the user name
            // first and then the password.
            SearchTextUtil.requestFocus(pageBinding?.slideView?.numberView?.numberAccount!!)
        } else if (loginMode == 1) {
            SearchTextUtil.requestFocus(pageBinding?.slideView?.accountView?.userName!!)
            SearchTextUtil.requestFocus(pageBinding?.slideView?.accountView?.password!!)
        }


    }

    fun dismissDialog() {
        // Does nothing when the fragment is not attached to an activity.
        activity?.let {
            (it as HomeActivity).finishPage()
        }
    }

    fun exitToLogin() {
        HomeActivity.setLoginState(true)
        (activity as HomeActivity).showMeet()
    }

    fun returnToHome() {
        activity?.let {
            (it as HomeActivity).hideLoading(false)
        }

    }

    fun disableLoginButton() {
        // The background and clickability change together; keyboard Done actions call doLogin
        // directly, so only the button is affected.
        pageBinding?.loginButton?.setBackgroundResource(R.mipmap.icon_btn_none)
        pageBinding?.loginButton?.isClickable = false;
    }

    fun enableLoginButton() {
        pageBinding?.loginButton?.setBackgroundResource(R.drawable.login_sure)
        pageBinding?.loginButton?.isClickable = true;
    }
}
