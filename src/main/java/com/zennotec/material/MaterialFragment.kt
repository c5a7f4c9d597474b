/*
 * Hosts a two-page ViewPager of material pages and routes user actions to MaterialPresenter. The
 * two pages are picked from the meeting's series value and the seriesFlag setting. Refresh and
 * confirm calls are dispatched on the concrete type of the page at currentPage, which lives in the
 * companion and so is shared across instances. Dialogs are created lazily and kept in fields.
 * Several callbacks clear their field, so the next show builds a fresh dialog. The upload flow
 * runs from the catalog dialog through the file picker and onActivityResult to
 * presenter.handleResult, with an animation before presenter.uploadFiles.
 */
package com.zennotec.material

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import app.core.common.SearchTextUtil
import app.core.base.ui.fragment.BaseFragment
import app.core.base.ui.fragment.PageItem
import app.core.base.event.BusEvent
import app.core.base.util.ToastUtil
import app.core.common.dialog.CatalogDialog
import app.core.common.dialog.DisproveDialog
import app.core.common.dialog.MaterialDialog
import app.core.material.MaterialPresenter
import app.core.material.adapter.MaterialPagerAdapter
import app.core.material.upload.MaterialUploadFragment
import com.zennotec.yhy.ts.databinding.FragmentMaterialBinding
import com.alibaba.fastjson.JSON
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.base.dialog.SeriesSelectDialog
import com.zennotec.material.left.series.MaterialSeriesLeft
import com.zennotec.material.left.single.MaterialSingleLeft
import com.zennotec.material.right.MaterialRight
import com.zennotec.material.right.series.MaterialSeriesRight
import com.zennotec.material.right.single.MaterialSingleRight
import com.zennotec.material.view.ParabolaView
import com.zennotec.moudle.material.CertifyMaterial
import com.zennotec.moudle.material.Material
import com.zennotec.yhy.ts.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.concurrent.TimeUnit

class MaterialFragment : BaseFragment<MaterialPresenter>(), ViewPager.OnPageChangeListener {

    /**
     * Set in onCreateView. Every use goes through safe calls, so view updates are skipped while it
     * is null.
     */
    var binding: FragmentMaterialBinding? = null


    /**
     * Assigned only by initViews. refreshCurrentPage, confirmUpload and dismissDialogs throw
     * UninitializedPropertyAccessException if they run before onCreateView.
     */
    lateinit var pageList: List<PageItem>
    /**
     * The dialog fields below are built on first show and reused. Catalog and series callbacks
     * reset their field to null, while the disprove and material dialogs stay cached.
     */
    var disproveDialog: DisproveDialog? = null
    var seriesDialog: SeriesSelectDialog? = null
    var catalogDialog: CatalogDialog? = null
    var materialDialog: MaterialDialog? = null
    /**
     * Holds the five-second timer started by checkUploading. It is disposed in onDestroyView so
     * its callback stops after the view goes away.
     */
    private var uploadTimer: Disposable? = null


    companion object {
        var currentMaterial: Material? = null
        val uploadTasks = mutableMapOf<String, Disposable>()
        /**
         * Index into pageList, which always holds two pages, so it must stay 0 or 1. It is written
         * by onPageSelected and reset to 0 by initViews for a new pager.
         */
        var currentPage = 0
        /**
         * Companion state, so it outlives any single fragment. It is overwritten by the disprove
         * dialog's confirm choice.
         */
        var pageTypeFlag = "2"
        /**
         * Used by openFilePicker. onActivityResult does not compare request codes.
         */
        const val REQUEST_PICK_FILE = 1001
        val REQUEST_ACTIVITY = 1002
    }

    /**
     * Also called directly by the reload button, so a tap repeats both the page refresh and
     * showConference.
     */
    override fun onResume() {
        super.onResume()
        refreshCurrentPage()
        (activity as HomeActivity).showConference()
    }

    fun refreshCurrentPage() {
        // Exactly one branch runs for the page's concrete type. A page of any other type is left
        // untouched.
        when (val pageItem = pageList[currentPage]) {
            is MaterialSingleLeft -> {
                pageItem.loadMaterials()
            }
            is MaterialSingleRight -> {
                pageItem.searchMaterials()
            }
            is MaterialSeriesLeft -> {
                pageItem.search()
            }
            is MaterialSeriesRight -> {
                pageItem.isSearchTextEmpty()
            }
            is MaterialRight -> {
                pageItem.checkSearchEdit()
            }
        }
    }

    fun dismissDialogs() {
        // Does nothing once the fragment is detached. Otherwise each cached dialog is dismissed,
        // plus the loading dialog of a MaterialRight page if one is in pageList.
        if (activity == null) return
        disproveDialog?.dismiss()
        seriesDialog?.dismiss()
        catalogDialog?.dismiss()
        materialDialog?.dismiss()
        (pageList.find { it is MaterialRight } as? MaterialRight)?.dismissLoadingDialog()
    }

    override fun createPresenter(): MaterialPresenter = MaterialPresenter()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentMaterialBinding.inflate(inflater, container, false)
        initViews()
        return binding?.root
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        val layoutParams:RelativeLayout.LayoutParams=binding?.indicator?.layoutParams as RelativeLayout.LayoutParams
        // The margin scales with the scroll position plus its fraction. For position 0 at offset
        // 0.5 it is half of one step, and at position 1 with offset 0 it is one full step.
        layoutParams.leftMargin = ((position + positionOffset)* (SearchTextUtil.dpToPx(10f)+ SearchTextUtil.pxToDp(68f))).toInt()
        binding?.indicator?.layoutParams = layoutParams
    }


    fun reloadData() {
        // Refreshes the task count badge before the presenter starts loading.
        updateUploadingCount()
        presenter.loadData()
    }

    fun hideLoading() {
        (activity as HomeActivity).loadingDialog.dismiss()
    }

    fun refreshUploadTasks() = (activity as HomeActivity).getMaterialUploadFragment()?.refresh()

    fun chooseMaterial(material: Material) {
        // Throws if meetItem is null. With reservePattern 3 or reserveFlag "1" the material is
        // selected at once; any other combination first asks for confirmation through
        // showMaterialDialog.
        val meet = YhyApplication.meetItem!!
        if (meet.reservePattern == 3 || YhyApplication.settings.reserveFlag == "1") {
            presenter.selectMaterial(material)
        } else {
            showMaterialDialog(material)
        }
    }


    fun initViews() {
        // Chooses one of four page pairs. The left page follows the meeting's series value (series
        // when 1, single otherwise), and the right page follows seriesFlag ("1" gives the matching
        // series or single right page, anything else gives MaterialRight).
        val meet = YhyApplication.meetItem!!
        if (meet.series == 1) {
            //系列案件
            if (YhyApplication.settings.seriesFlag == "1") {
                pageList = listOf(MaterialSeriesLeft(), MaterialSeriesRight())
            } else {
                pageList = listOf(MaterialSeriesLeft(), MaterialRight())
            }
        } else {
            if (YhyApplication.settings.seriesFlag == "1") {
                pageList = listOf(MaterialSingleLeft(), MaterialSingleRight())
            } else {
                pageList = listOf(MaterialSingleLeft(), MaterialRight())
            }
        }
        // Confirm reruns the current page's load through confirmUpload. Reload goes through
        // onResume, and the upload button hands off to presenter.startUpload.
        binding?.confirmLayout?.setOnClickListener { confirmUpload() }
        binding?.reloadLayout?.setOnClickListener { onResume() }
        binding?.uploadButton?.setOnClickListener { presenter.startUpload() }
        binding?.uploadLayout?.setOnClickListener {
            (activity as HomeActivity).showMaterialUpload()
        }

        // The tabs only move the pager. Colours and currentPage are updated in onPageSelected.
        binding?.tabSingle?.setOnClickListener {
            binding?.viewPager?.setCurrentItem(0)
        }
        binding?.tabSeries?.setOnClickListener {
            binding?.viewPager?.setCurrentItem(1)
        }

        // The adapter needs pageList already assigned above. A new pager starts on page 0.
        currentPage = 0
        binding?.viewPager?.adapter = MaterialPagerAdapter(pageList, childFragmentManager)
        binding?.viewPager?.addOnPageChangeListener(this@MaterialFragment)
    }

    override fun onPageSelected(position: Int) {
        // currentPage must follow the pager because refreshCurrentPage and confirmUpload read it.
        // The tab indicator shows only on page 0.
        currentPage = position
        if (position == 0) {
            binding?.tabSingle?.setTextColor(resources.getColor(R.color.blue))
            binding?.tabSeries?.setTextColor(resources.getColor(R.color.black))
        } else {
            binding?.tabSingle?.setTextColor(resources.getColor(R.color.black))
            binding?.tabSeries?.setTextColor(resources.getColor(R.color.blue))
        }
        if (position == 0) {
            binding?.tabIndicator?.visibility = View.VISIBLE
        } else {
            binding?.tabIndicator?.visibility = View.GONE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        uploadTimer?.dispose()
    }

    fun deleteFile(fileId: String) {
        presenter.deleteFile(fileId)
    }

    fun launchIntent(intent: Intent) {
        activity?.startActivityForResult(intent, REQUEST_ACTIVITY)
    }

    fun confirmUpload() {
        // Same dispatch as refreshCurrentPage, but some pages get a different call, such as reload
        // instead of searchMaterials on MaterialSingleRight.
        when (val pageItem = pageList[currentPage]) {
            is MaterialSingleLeft -> {
                pageItem.loadMaterials()
            }
            is MaterialSingleRight -> {
                pageItem.reload()
            }
            is MaterialSeriesLeft -> {
                pageItem.search()
            }
            is MaterialSeriesRight -> {
                pageItem.refreshList()
            }
            is MaterialRight -> {
                pageItem.refresh()
            }
        }
    }

    fun checkUploading() {
        // tasks with status 4 or 5 are not counted as still uploading
        val size = MaterialUploadFragment.getTasks().filter { it.status != 4 && it.status != 5 }.size
        // When no task is active, the success background is set as soon as the timer subscribes
        // and the badge is hidden. Five seconds later the normal background returns and the badge
        // is recounted. For statuses [4, 5] the count is 0 and the timer starts. For [1, 4] the
        // count is 1, and updateUploadingCount then shows 2, because it counts every task.
        if (size == 0) {
            uploadTimer = Observable.timer(5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
               binding?.uploadLayout?.setBackgroundResource(R.mipmap.upload_success)
            }.subscribe {
                updateUploadingCount()
                binding?.uploadLayout?.setBackgroundResource(R.mipmap.upload_item_bg)
            }
            binding?.uploadingCount?.visibility = View.GONE
        } else {
            updateUploadingCount()
        }
    }

    fun updateUploadingCount() {
        // Counts all tasks, finished ones included. The badge is hidden only when the list is
        // empty.
        if (MaterialUploadFragment.getTasks().size == 0) {
            binding?.uploadingCount?.visibility = View.GONE
        } else {
            binding?.uploadingCount?.visibility = View.VISIBLE
            binding?.uploadingCount?.text = MaterialUploadFragment.getTasks().size.toString()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry data reach the presenter. launchIntent starts through
        // the activity, so its results arrive at the activity instead of here, while
        // openFilePicker's result comes here.
        if (Activity.RESULT_OK == resultCode && data != null) {
            presenter.handleResult(data)
        }
    }


    fun showCatalogDialog(ay: String, jflx: String, mc: String, target: String) {
        // The cached dialog gets a new listener on every call, capturing this call's ay, jflx, mc
        // and target. setData runs after show.
        if (catalogDialog == null) {
            catalogDialog = CatalogDialog(requireActivity(), R.style.DialogTheme)
        }
        catalogDialog?.setListener(object : CatalogDialog.CatalogListener {
            override fun onConfirm(dialog: Dialog, context: Context, cataName: String, cataTarget: String) {
                // A blank name or target keeps the dialog open with one of three toasts. If
                // templates match both ay and jflx, it asks for a selection. If none match, the
                // toast depends on whether target equals the literal 无.
                if (cataName.isBlank() || cataTarget.isBlank()) {
                    val data=YhyApplication.templates.filter { it.causeCode==ay && it.jflxCode==jflx }
                    val tips = if (data.isEmpty()) {
                        if(target=="无"){
                            "请输入证明问题"
                        }else{
                            "请输入证据名称和证明问题"
                        }
                    } else {
                        "请选择证据名称和证明问题"
                    }
                    showToast(tips)
                } else {
                    // A valid entry writes the catalog name and target onto meetItem (skipped if
                    // it is null) before the picker opens. The picked files then come back through
                    // onActivityResult.
                    dialog.dismiss()
                    catalogDialog = null
                    val meetItem = YhyApplication.meetItem
                    meetItem?.catalog = cataName
                    meetItem?.target = cataTarget
                    openFilePicker()
                }

            }

            // Both options close the dialog and open the template selector with the same
            // arguments, differing only by "1" or "2".
            override fun onOptionOne(dialog: Dialog, context: Context) {
                catalogDialog = null
                dialog.dismiss()
                (activity as HomeActivity).showTemplateSelectorFragment(ay, jflx, mc, target, "1")
            }

            override fun onOptionTwo(dialog: Dialog, context: Context) {
                catalogDialog = null
                dialog.dismiss()
                (activity as HomeActivity).showTemplateSelectorFragment(ay, jflx, mc, target, "2")
            }

            // Clears the cache so the next showCatalogDialog builds a new dialog.
            override fun dismiss() {
                catalogDialog = null
            }

        })
        catalogDialog?.show()
        catalogDialog?.setData(ay, jflx, mc, target)
    }

    fun openFilePicker() {
        // Asks for openable content of any MIME type and allows selecting several files.
        val intent = Intent("android.intent.action.GET_CONTENT")
        intent.type = "*/*"
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_PICK_FILE)
    }

    fun showLoading() {
        (activity as HomeActivity).loadingDialog.show()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshTemplate(busData: BusEvent) {
        // Only code 4 is handled. Its data is parsed as JSON with the keys ay, jflx, mc and
        // target, and MAIN thread mode keeps the dialog work on the UI thread.
        when (busData.code) {
            4 -> {
                val dataJson = JSON.parseObject(busData.data.toString())
                val ay = dataJson.getString("ay")
                val jflx = dataJson.getString("jflx")
                val mc = dataJson.getString("mc")
                val target = dataJson.getString("target")
                showCatalogDialog(ay, jflx, mc, target)
            }

        }
    }


    fun publishCertifyMaterials(certifyMaterials: List<CertifyMaterial>) {
        // Posts the list under event code 2 before switching the activity to the certify screen.
        val busEvent = BusEvent(2)
        busEvent.data = certifyMaterials
        EventBus.getDefault().post(busEvent)
        (activity as HomeActivity).showMaterialCertify()
    }

    fun showDisproveDialog() {
        if (disproveDialog == null) {
            disproveDialog = DisproveDialog(requireActivity(), R.style.DialogTheme)
        }
        disproveDialog?.let { dialog ->
            dialog.setListener(object : DisproveDialog.DisproveListener {
                override fun onConfirm(dialog: Dialog, context: Context, disprove: String) {
                    // The choice is stored before presenter.submitDisprove runs, so the value is
                    // in place during that call.
                    pageTypeFlag = disprove
                    dialog.dismiss()
                    presenter.submitDisprove()
                }

            })
            dialog.show()
        }
    }

    fun showPatch(patch: String) {
        (activity as HomeActivity).showPdfFragment(patch)
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    fun animateFilesToUpload(files: ArrayList<File>) {
        // When detached, neither the animation nor the upload happens. Start and end points are
        // window coordinates of startLabel and the upload badge.
        if (activity != null) {
            val parabolaView = ParabolaView(requireActivity(), null)
            val startLocation = IntArray(2)
            binding?.startLabel?.getLocationInWindow(startLocation)
            val endLocation = IntArray(2)
            binding?.uploadingCount?.getLocationInWindow(endLocation)
            parabolaView.setStartEnd(Point(startLocation[0], startLocation[1]), Point(endLocation[0], endLocation[1]))
            val rootView = requireActivity().window.decorView as ViewGroup
            // The view is added to the decor view so it can cross the whole window. It is removed
            // when the animation ends.
            rootView.addView(parabolaView)
            parabolaView.startAnimation(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    rootView.removeView(parabolaView)
                    // Uploading begins only after the animation finishes.
                    presenter.uploadFiles(files)
                }
            })
        }
    }

    fun showMaterialDialog(material: Material) {
        if (materialDialog == null) {
            materialDialog = MaterialDialog(requireActivity(), R.style.DialogTheme)
        }
        materialDialog?.let { dialog ->
            dialog.show()
            dialog.listener = MaterialConfirmListener(dialog, this, material)
            dialog.showMaterial(material.name, material.target.replace("&", "；"))
        }
    }

    fun showSeriesSelectDialog() {
        if (seriesDialog == null) {
            seriesDialog = SeriesSelectDialog(requireActivity(), R.style.DialogTheme)
        }
        seriesDialog?.let { dialog ->
            dialog.setListener(object : SeriesSelectDialog.SeriesDialogListener {
                override fun onConfirm(dialog: Dialog) {
                    // Confirm proceeds only if at least one series is selected. Otherwise the
                    // dialog stays open and a toast is shown.
                    if (YhyApplication.series.any { it.isSelected }) {
                        dialog.dismiss()
                        seriesDialog = null
                        presenter.upload()
                    } else {
                        showToast("请选择案件后上传")
                    }
                }

                override fun onClose(dialog: Dialog) {
                    // Clears the cache so the next call creates a new dialog.
                    seriesDialog = null
                    dialog.dismiss()
                }
            })
            dialog.show()
        }
    }

}
