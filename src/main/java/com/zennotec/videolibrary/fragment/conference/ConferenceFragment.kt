/*
 * Runs the video-conference screen. It inflates the layout, wires its buttons to an externally
 * supplied ConferencePresenterView, and pages between TalkFragment and WatchFragment pages through
 * a ConferencePagerAdapter. SDK updates such as audio meters, video infos and voice text arrive
 * through public methods and go to the page the adapter reports as current. The page position
 * lives in the static ConferencePagerAdapter.currentPage: onPageSelected writes it, and navigation
 * and control toggling read it. setConferencePresenterView must be called before onCreateView,
 * because init and the lazy voiceWord dereference that view with !!.
 */
package com.zennotec.videolibrary.fragment.conference

import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.ainemo.sdk.model.AudioMeter
import com.ainemo.sdk.otf.NemoSDK
import com.ainemo.sdk.otf.VideoInfo
import com.zennotec.videolibrary.Person
import com.zennotec.videolibrary.dialog.DisciplineDialog
import com.app.TmcManager
import com.app.ifTrue
import com.app.otherwise
import com.app.common.base.BaseFragment
import com.app.common.util.ToastUtil
import com.app.video.R
import com.app.video.ViewPageClickEvent
import com.app.video.adapter.ConferencePagerAdapter
import com.app.video.anim.ViewAnimUtils
import com.app.video.contract.CallCallBack
import com.app.video.contract.ConferencePresenterView
import com.app.video.contract.LoginCallBack
import com.app.video.databinding.ConferenceBinding
import com.app.video.dialog.LoadingDialog
import com.app.video.layout.ConferenceLayoutBuilder
import com.app.video.page.talk.TalkFragment
import com.app.video.page.watch.WatchFragment
import com.app.video.voice.MessageCallback
import com.app.video.voice.VoiceWordPresenter
import com.app.video.voice.VoiceWordPresenterImpl
import com.app.video.voice.VoiceWordPresenterNew
import org.greenrobot.eventbus.Subscribe

/**
 * 视频庭审初始化
 */
class ConferenceFragment : BaseFragment<ConferencePresenter>(),
    ViewPager.OnPageChangeListener {

    /**
     * Released only in onDestroy, not in onDestroyView. Every use goes through a safe call, so UI
     * updates made after that point do nothing.
     */
    private var binding: ConferenceBinding? = null
    /**
     * Set from outside and cleared in onDestroyView. Most button actions delegate here and do
     * nothing while it is null.
     */
    private var mConferencePresenterView: ConferencePresenterView? = null
    private var loadingDialog: LoadingDialog? = null
    private var disciplineDialog: DisciplineDialog? = null
    private var pagerAdapter: ConferencePagerAdapter? = null
    /**
     * Chosen once, on first access, which is inside init: in a conference gives
     * VoiceWordPresenterNew, otherwise VoiceWordPresenterImpl. Later changes in conference state
     * do not replace the instance.
     */
    val voiceWord: VoiceWordPresenter by lazy {
        if (mConferencePresenterView!!.isInConference()){
            VoiceWordPresenterNew()
        }else{
            VoiceWordPresenterImpl()
        }
    }
    /**
     * Starts at the front camera. switchCamera flips it and passes the new value to the SDK.
     */
    private var cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT

    override fun createPresenter(): ConferencePresenter {
        return ConferencePresenter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // init needs the binding views to attach listeners. refreshPager needs the pagerAdapter
        // that init creates, so the order of these calls matters.
        binding = ConferenceBinding.inflate(inflater, container, false)
        init()
        refreshPager()
        presenter.loadData()
        return binding?.root
    }

    fun init() {
        // The dialogs are built only while attached to an activity. Otherwise they stay null and
        // showLoadingDialog does nothing.
        activity?.let {
            loadingDialog = LoadingDialog(it, R.style.DialogTheme)
            disciplineDialog = DisciplineDialog(it, R.style.DialogTheme)
        }

        binding?.btnExit?.setOnClickListener {
            mConferencePresenterView?.exit()
        }

        binding?.btnStart?.setOnClickListener {
            // Closed is checked before adjourned, so when both hold, the user sees the closed
            // message. The loading dialog opens only when neither holds.
            val presenterView = mConferencePresenterView ?: return@setOnClickListener
            if (presenterView.isClosed()) {
                setMessage("已闭庭，无法进行该操作")
                return@setOnClickListener
            }
            if (presenterView.isAdjourned()) {
                setMessage("已休庭，无法进行该操作")
                return@setOnClickListener
            }
            showLoadingDialog()
        }

        mConferencePresenterView?.isInConference()!!.ifTrue {
            binding?.layoutHint?.visibility = View.GONE
        }.otherwise {
            binding?.layoutHint?.visibility = View.GONE
        }

        // messageCallback is initialized at construction, so it is ready here even though it is
        // declared further down. onDestroyView unregisters it.
        voiceWord.setMessageCallback(messageCallback)

        changeConferenceState()
        binding?.btnSwitchCamera?.setOnClickListener { switchCamera() }
        binding?.layoutActionLeft?.setOnClickListener { mConferencePresenterView?.onLeftActionClick() }
        binding?.layoutActionRight?.setOnClickListener { mConferencePresenterView?.onRightActionClick() }
        binding?.ivNext?.setOnClickListener {
            nextPage()
        }
        binding?.ivPrevious?.setOnClickListener { previousPage() }

        binding?.btnTalk?.setOnClickListener { mConferencePresenterView?.requestTalk() }

        binding?.layoutControls?.setOnClickListener { toggleControls() }


        // Using childFragmentManager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = ConferencePagerAdapter(childFragmentManager)
        binding?.viewPager?.adapter = pagerAdapter
        // This fragment receives the pager events, and onPageSelected keeps the shared currentPage
        // in step with the visible page.
        binding?.viewPager?.setOnPageChangeListener(this)
        // Releasing before requesting means every request starts from a released camera. onResume
        // repeats the same pair.
        NemoSDK.getInstance().releaseCamera()
        NemoSDK.getInstance().requestCamera()
        // The talk button is visible only when TmcManager grants talk permission.
        val hasTalkUserPermission = TmcManager.hasTalkPermission()
        hasTalkUserPermission.ifTrue {
            binding?.btnTalk?.visibility = View.VISIBLE
        }.otherwise {
            binding?.btnTalk?.visibility = View.GONE
        }
        // A pending TmcManager action takes precedence. The discipline dialog is considered only
        // when nothing is pending, and onHiddenChanged repeats the same rule.
        TmcManager.isPending().ifTrue {
            TmcManager.handlePending()
        }.otherwise {
            showDisciplineDialog()
        }
    }

    fun startMonitoring(): Unit? {
        return mConferencePresenterView?.startMonitoring()
    }

    /**
     * refresh runs after show, on an already visible dialog.
     */
    fun showLoadingDialog() {
        loadingDialog?.let {
            it.show()
            it.refresh()
        }
    }

    /**
     * 前后摄像头切换
     */
    fun switchCamera() {
        // Toggles between the two facings: front becomes back, and back becomes front.
        cameraFacing = if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Camera.CameraInfo.CAMERA_FACING_BACK
        } else {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        }
        NemoSDK.getInstance().switchCamera(cameraFacing)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter view is cleared first, so voice messages or clicks that arrive later
        // become no-ops. After that, the TmcManager status is reset to 0 and the presenter is
        // detached.
        mConferencePresenterView = null
        voiceWord.setMessageCallback(null)
        loadingDialog?.dismiss()
        disciplineDialog?.dismiss()
        TmcManager.setStatus(0)
        presenter.detach()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * Forwards recognized voice text to the presenter view. It is dropped when the view is null.
     */
    private val messageCallback = object : MessageCallback {
        override fun onMessage(msg: String) {
            mConferencePresenterView?.onVoiceMessage(msg)
        }
    }

    fun hideView(btn: View) {
        // GONE and INVISIBLE both count as hidden, so the hide animation never replays on a view
        // that is already hidden.
        if (btn.visibility == View.GONE || btn.visibility == View.INVISIBLE) {
            return
        }
        ViewAnimUtils.hide(btn)
    }

    fun showView(btn: View) {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE views animate in.
        if (btn.visibility == View.VISIBLE) {
            return
        }
        ViewAnimUtils.show(btn)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // When the fragment becomes hidden, the loading dialog is dismissed. When it becomes
        // visible again, the same pending-or-discipline check as in init runs.
        super.onHiddenChanged(hidden)
        changeConferenceState()
        if (hidden) {
            dismissLoadingDialog()
        } else {
            val requiredShowDialog = TmcManager.isPending()
            requiredShowDialog.ifTrue {
                TmcManager.handlePending()
            }.otherwise {
                showDisciplineDialog()
            }
        }
    }

    fun resetVideo() {
        voiceWord.reset()
    }

    fun startVoiceWord() {
        voiceWord.start()
    }

    fun stopVoiceWord() {
        voiceWord.stop()
    }

    override fun onResume() {
        super.onResume()
        // The camera is re-acquired on every resume.
        NemoSDK.getInstance().releaseCamera()
        NemoSDK.getInstance().requestCamera()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground triggers the same exit as the exit button.
        mConferencePresenterView?.exit()
    }


    /**
     * 选择上一个视图
     */
    fun previousPage() {
        // Bounded below by 0. From page 2 it moves to 1, and from page 0 it does nothing. Setting
        // currentItem fires onPageSelected, which updates currentPage.
        if (ConferencePagerAdapter.currentPage > 0) {
            binding?.viewPager?.currentItem = ConferencePagerAdapter.currentPage - 1
        }
    }

    /**
     * 选择下一个视图
     */
    fun nextPage() {
        // Bounded above by the adapter count. With 3 pages, page 1 moves to 2, while page 2 stays
        // because 2 + 1 < 3 is false.
        val pageCount = pagerAdapter?.count!!
        if (ConferencePagerAdapter.currentPage + 1 < pageCount) {
            binding?.viewPager?.currentItem = ConferencePagerAdapter.currentPage + 1
        }
    }

    fun changeConferenceState() {
        val inConference = mConferencePresenterView?.isInConference()!!
        inConference.ifTrue {
            binding?.layoutHint?.visibility = View.GONE
        }.otherwise {
            binding?.layoutHint?.visibility = View.GONE
        }

        // If controls are to be shown, the controls layout becomes visible, the hint hides, the
        // loading dialog closes, and the top and bottom bars animate in. Otherwise only the
        // controls layout is hidden.
        mConferencePresenterView?.let {
            if (it.isShowControls()) {
                binding?.layoutControls?.visibility = View.VISIBLE
                binding?.layoutHint?.visibility = View.GONE
                dismissLoadingDialog()
                activity?.let { context ->
                    binding?.topBar?.let { ll ->
                        ViewAnimUtils.showTop(ll, context)
                    }
                }
                activity?.let { context ->
                    binding?.bottomBar?.let { ll ->
                        ViewAnimUtils.showBottom(ll, context)
                    }
                }
            } else {
                binding?.layoutControls?.visibility = View.GONE
                it.isInConference().ifTrue {
                    binding?.layoutHint?.visibility = View.GONE
                }.otherwise {
                    binding?.layoutHint?.visibility = View.GONE
                }
            }
        }
    }


    fun refreshPager() {
        if (binding != null && binding?.viewPager != null) {
            // The page count comes from this class's companion currentPage plus one, while the
            // position check reads ConferencePagerAdapter.currentPage. For example, companion 1
            // gives 2 pages; if the adapter page is 3, then 3 > 1 and the pager jumps to index 1.
            pagerAdapter?.setPageCount(currentPage + 1)
            if (pagerAdapter?.count!! - 1 < ConferencePagerAdapter.currentPage) {
                binding?.viewPager?.currentItem = pagerAdapter?.count!! - 1
            }
            // Arrows stay hidden while the bottom bar shows, which matches toggleControls.
            if (isBottomBarVisible()) {
                binding?.ivPrevious?.visibility = View.GONE
                binding?.ivNext?.visibility = View.GONE
            }
        }
    }


    /**
     * 更新speaker name
     */
    fun updateSpeakerName() {
        // Only TalkFragment and WatchFragment supply a name. A null name leaves the label
        // unchanged. A blank name shows a grey dot, and any other name shows a green one.
        val pageFragment = pagerAdapter?.currentFragment()
        val name = when (pageFragment) {
            is TalkFragment -> {
                pageFragment.currentSpeakerName()
            }
            is WatchFragment -> {
                pageFragment.currentSpeakerName()
            }
            else -> null
        }
        if (name != null) {
            binding?.tvSpeakerName?.text = name
            if (name.isBlank()) {
                binding?.speakerPoint?.setBackgroundResource(R.drawable.speaker_point_gray)
            } else {
                binding?.speakerPoint?.setBackgroundResource(R.drawable.speaker_point_green)
            }
        }
    }

    fun isBottomBarVisible(): Boolean {
        // True only when the bottom bar exists and is VISIBLE.
        return binding?.bottomBar != null && binding?.bottomBar?.visibility == View.VISIBLE
    }

    /**
     * 控制按钮的显示和隐藏（包含上一页和下一页）
     */
    fun toggleControls() {
        // Bars and arrows alternate. Visible bars are hidden and the arrows that fit the position
        // are revealed; otherwise the arrows hide and the bars slide in.
        if (isBottomBarVisible()) {
            activity?.let { context ->
                binding?.topBar?.let {
                    ViewAnimUtils.hideTop(
                        it,
                        context
                    )
                }
            }
            activity?.let { context ->
                binding?.bottomBar?.let {
                    ViewAnimUtils.hideBottom(
                        it,
                        context
                    )
                }
            }
            // With 3 pages: page 0 shows only next, page 2 shows only previous, and page 1 shows
            // both. With a single page, neither arrow shows.
            val count = pagerAdapter?.count!!
            if (count == 1) {// 只有一页
                binding?.ivPrevious?.let { hideView(it) }
                binding?.ivNext?.let { hideView(it) }
            } else if (ConferencePagerAdapter.currentPage == 0) {// 首页
                binding?.ivPrevious?.let { hideView(it) }
                binding?.ivNext?.let { showView(it) }
            } else {
                val currentPage = ConferencePagerAdapter.currentPage
                val lastPage = pagerAdapter?.count!! - 1
                if (currentPage == lastPage) {
                    // 最后一页
                    binding?.ivPrevious?.let { showView(it) }
                    binding?.ivNext?.let { hideView(it) }
                } else {
                    binding?.ivNext?.let { showView(it) }
                    binding?.ivPrevious?.let { showView(it) }
                }
            }
        } else {
            binding?.ivPrevious?.let { hideView(it) }
            binding?.ivNext?.let { hideView(it) }
            activity?.let { context ->
                binding?.topBar?.let {
                    ViewAnimUtils.showTop(
                        it,
                        context
                    )
                }
            }
            activity?.let { context ->
                binding?.bottomBar?.let {
                    ViewAnimUtils.showBottom(
                        it,
                        context
                    )
                }
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Runs on every scroll callback and forwards to whatever page the adapter currently
        // reports.
        when (val pageFragment = pagerAdapter?.currentFragment()) {
            is TalkFragment -> {
                pageFragment.onPageScroll()
            }
            is WatchFragment -> {
                pageFragment.onPageScroll()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {
        // The position is stored first, so nextPage, previousPage and toggleControls see the new
        // page. A fresh ConferenceLayoutBuilder is installed on every selection.
        ConferencePagerAdapter.currentPage = position
        NemoSDK.getInstance().setLayoutBuilder(ConferenceLayoutBuilder())
        val pageFragment = pagerAdapter?.currentFragment()
        if (pageFragment != null) {
            when (pageFragment) {
                is TalkFragment -> {
                    pageFragment.onSelected()
                }
                is WatchFragment -> {
                    pageFragment.onSelected()
                }
            }
            // With 3 pages: position 0 hides previous, position 2 hides next, and position 1 shows
            // both.
            if (position == 0) {
                binding?.ivPrevious?.visibility = View.GONE
            } else {
                binding?.ivPrevious?.visibility = View.VISIBLE
            }
            if (position + 1 == pagerAdapter?.count!!) {
                binding?.ivNext?.visibility = View.GONE
            } else {
                binding?.ivNext?.visibility = View.VISIBLE
            }
        }
    }

    fun getBinding(): ConferenceBinding? {
        return binding
    }

    fun showDiscipline() {
        // Sets the TmcManager state to true, refreshes the loading dialog, and resumes the talk
        // page if that is the primary page.
        TmcManager.changeState(true)
        dismissDialog()
        resumeCurrentFragment()
    }

    fun hideDiscipline() {
        // Same as showDiscipline but with false, and the page is resumed before the dialog is
        // refreshed.
        TmcManager.changeState(false)
        resumeCurrentFragment()
        dismissDialog()
    }

    /**
     * 显示处分的对话框
     */
    fun showDisciplineDialog() {
        // The dialog appears only if it is not already showing and has not been confirmed, so a
        // confirmed dialog never reappears.
        if (!disciplineDialog?.isShowing!!) {
            if (!disciplineDialog?.isConfirmed()!!) {
                disciplineDialog?.show()
            }
        }
    }

    /**
     * 控制音量
     */
    fun setVolume(volume: Int): Unit? {
        return mConferencePresenterView?.setVolume(volume)
    }

    fun dismissDialog(): Unit? {
        // This calls refresh rather than closing the dialog. dismissLoadingDialog is the method
        // that closes it.
        return loadingDialog?.refresh()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    fun getDisciplineDialog(): DisciplineDialog? {
        return disciplineDialog
    }

    fun getConferencePresenterView(): ConferencePresenterView? {
        return mConferencePresenterView
    }

    fun setConferencePresenterView(presenterView: ConferencePresenterView?) {
        mConferencePresenterView = presenterView
    }

    fun setMessage(msg: String) {
        ToastUtil.show(activity, msg)
    }

    fun sendMessage(msg: String): Unit? {
        return mConferencePresenterView?.sendMessage(msg)
    }

    fun joinConference(displayName:String, parId:String, callBack: LoginCallBack){
        // Delegates to the presenter, which reports the outcome through callBack.
        presenter.joinConference(displayName, parId, callBack)
    }

    fun callNumber(number:String, pwd: String, callBack: CallCallBack){
        presenter.callNumber(number, pwd, callBack)
    }

    fun updateAudioMeter(audioMeter: AudioMeter) {
        // Does nothing when no page is current.
        val pageFragment = pagerAdapter?.currentFragment() ?: return
        when (pageFragment) {
            is TalkFragment -> {
                pageFragment.updateAudioMeter(audioMeter)
            }
            is WatchFragment -> {
                pageFragment.updateAudioMeter(audioMeter)
            }
        }
    }

    fun notifyVideoInfos(videoInfos: List<VideoInfo>) {
        // The page is captured at call time, so the posted update reaches that fragment even if
        // the user swipes before it runs.
        val pageFragment = pagerAdapter?.currentFragment() ?: return
        activity?.runOnUiThread(PageRunnable(pageFragment, videoInfos))
    }

    fun resumeCurrentFragment() {
        // Uses primaryFragment, not currentFragment, and resumes only TalkFragment pages.
        val currentFragment = pagerAdapter?.primaryFragment()
        if (currentFragment != null && currentFragment is TalkFragment) {
            currentFragment.resume()
        }
    }

    /**
     * A nested class rather than an inner one, so it holds only the page fragment and the list,
     * not this fragment.
     */
    private class PageRunnable(
        private val pageFragment: Fragment,
        private val videoInfos: List<VideoInfo>
    ) : Runnable {
        override fun run() {
            when (pageFragment) {
                is TalkFragment -> {
                    pageFragment.updateVideoInfos(videoInfos)
                }
                is WatchFragment -> {
                    pageFragment.updateVideoInfos(videoInfos)
                }
            }
        }
    }

    /**
     * Called by EventBus while this object is registered. Only events of type 1 toggle the
     * controls.
     */
    @Subscribe
    fun viewPageClick(event: ViewPageClickEvent) {
        if (event.type == 1) {
            toggleControls()
        }
    }

    /**
     * Static state, shared by every instance and kept across fragment recreation.
     */
    companion object {
        var currentPage = 0
        var selectedIndexes = arrayListOf<Int>()
        var persons: ArrayList<Person> = arrayListOf()
    }

}
