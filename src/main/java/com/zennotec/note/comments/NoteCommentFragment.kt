/*
 * Hosts a web page for annotating a record inside a WebView, built from the application's current
 * meeting and participant data plus a stored token. onCreateView inflates the binding, then
 * configures the WebView and its two clients, then loads the page. That order puts the clients in
 * place before the first request. HomeActivity's loading dialog is shown before the load and
 * dismissed by the clients on full progress or on an error. Back navigation returns to the note
 * list, and EventBus events of type SIGNATURE_END are passed to the presenter.
 */
package com.zennotec.note.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.socket.ContentSocket
import core.app.BooleanExt
import core.app.Otherwise
import core.app.WithData
import core.app.common.log.Logger
import core.app.common.mvp.view.BaseFragment
import core.app.common.util.ToastUtil
import core.app.note.comment.NoteCommentPresenter
import core.app.otherwise
import core.app.support.auth.TokenStore
import com.zennotec.yhy.ts.databinding.FragmentNoteCommentBinding
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NoteCommentFragment:BaseFragment<NoteCommentPresenter>() {
    /**
     * Null until onCreateView; every use goes through safe calls, so calls made before inflation
     * do nothing.
     */
    var binding:FragmentNoteCommentBinding?=null
    val recordPath:String = "/record/record-annotate"

    override fun onBackPress() {
        (activity as HomeActivity).showNoteList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentNoteCommentBinding.inflate(inflater, container, false)
        // Settings and clients must be set before loadPage, or progress on the first page would
        // never dismiss the loading dialog.
        setupWebView()
        loadPage()
        return binding?.root
    }

    fun setupWebView(){
        binding?.webView?.isLongClickable=false
        binding?.backLayout?.setOnClickListener {
            onBackPress()
        }
        binding?.webView?.requestFocusFromTouch()
        val webSettings=binding?.webView?.settings
        webSettings?.apply {
            javaScriptEnabled=true
            // Configure the webview
            useWideViewPort = true
            loadWithOverviewMode = true
            setAllowFileAccessFromFileURLs(false)

            setBuiltInZoomControls(true)
            setDisplayZoomControls(false)
            cacheMode = WebSettings.LOAD_NO_CACHE

            setLoadsImagesAutomatically(true)
        }
        binding?.webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        binding?.webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        binding?.webView?.webChromeClient=createChromeClient()

        binding?.webView?.webViewClient=createWebViewClient()
    }

    fun loadPage(){
        val headers=HashMap<String,String>()
        // This header goes only with this first request; pages opened later through
        // shouldOverrideUrlLoading are loaded without it.
        headers["User-Agent"] = "android"

        showLoadingDialog()

        val url=buildPageUrl()
        // the tokens are kept out of the log
        Logger.getInstance().logEntry("融合笔录地址",url.substringBefore("&token="))
        binding?.webView?.loadUrl(url, headers)
    }

    fun buildPageUrl():String{
        // Keeps the part after the first space, e.g. "X abc" gives "abc"; a stored value without a
        // space throws IndexOutOfBoundsException.
        val token=TokenStore.read(TokenStore.tokenKey()).split(" ")[1]
        // meetData and participant must already be set, or the !! operators here and below throw
        // NullPointerException.
        var ajbs:String=YhyApplication.meetData!!.ajbs
        // reserve pattern 3 sends ajbh instead of ajbs
        if (YhyApplication.meetData?.reservePattern==3){
            ajbs=YhyApplication.meetData!!.ajbh
        }
        val sb = StringBuilder()
        val url=sb.append("https://portal.example")
            .append(recordPath)
            .append("?groupId=")
            .append(YhyApplication.meetData!!.reserveId)
            .append("&apkRecord=1")
            .append("&participantId=")
            .append(YhyApplication.participant!!.id)
            .append("&jbfy=")
            .append(YhyApplication.meetData!!.jbfy)
            .append("&ajbh=")
            .append(ajbs)
            .append("&token=")
            .append(token)
            .append("&access_token=")
            .append(token)
            .toString()
        return url
    }

    fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Intermediate progress keeps the dialog up; it is dismissed once the page reports
                // 100.
                if (newProgress < 100) {  return }
                dismissLoadingDialog()
            }
        }
    }

    fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // This overload is called for failures of any resource, not only the main page, so
                // the dialog can close before the page finishes.
                super.onReceivedError(view, request, error)
                dismissLoadingDialog()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Loading the URL here and returning true keeps every link navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url)
                return true
            }
        }
    }

    fun showLoadingDialog(){
        // Throws if the fragment is detached or hosted by an activity other than HomeActivity.
        val homeActivity=activity as HomeActivity
        homeActivity.getLoadingDialog().show()
    }

    fun dismissLoadingDialog(){
        val homeActivity=activity as HomeActivity
        homeActivity.getLoadingDialog().dismiss()
    }

    fun showToast(msg:String){
        ToastUtil.show(activity, msg)
    }

    override fun createPresenter(): NoteCommentPresenter {
        return NoteCommentPresenter()
    }

    /**
     * EventBus delivers on the main thread, and only while this fragment is registered as a
     * subscriber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun signEnd(content: ContentSocket) {
        // the block only runs when d0() is false
        val result: BooleanExt<Unit> = if (d0()) WithData(Unit) else Otherwise
        result.otherwise {
            // Throws if type is null or not a String; any other type value is ignored.
            if ((content.type as String) == "SIGNATURE_END"){
                presenter.onSignatureEnd(content)
            }
        }
    }

}
