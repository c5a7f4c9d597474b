/*
 * Hosts a searchable tree list of meeting materials: the presenter loads tree files and hands the
 * nodes back through updateNodes, which re-runs the current search and either shows the list or an
 * empty-state message. Taps are forwarded to the host activity's material fragment. A long press
 * on the user's own material asks for confirmation before the presenter deletes it. Socket
 * messages delivered through EventBus are filtered by type and passed to the presenter, which
 * updates the list.
 */
package com.zennotec.material.left.single

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import common.base.PageStateError
import common.base.PageStateOk
import common.base.PageStateRenderer
import common.base.utils.SearchTextUtil
import common.base.utils.dialog.ConfirmDialog
import common.base.logic.material.single.MaterialSinglePresenter
import com.zennotec.yhy.ts.databinding.FragmentSingleMaterialLeftBinding
import com.zennotec.yhy.ts.databinding.RightSeriesSearchBinding
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.material.left.MaterialBaseLeft
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.socket.ContentSocket
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MaterialSingleLeft :
    MaterialBaseLeft<FragmentSingleMaterialLeftBinding, MaterialSinglePresenter>() {

    /**
     * Needs YhyApplication.meetData to be set first, because the !! throws when it is null.
     */
    fun loadMaterials() {
        presenter.loadTreeFiles(YhyApplication.meetData!!.ajbs, "1")
    }

    override fun createBinding(
        inflater: LayoutInflater,
        rootView: ViewGroup?
    ): FragmentSingleMaterialLeftBinding {
        return FragmentSingleMaterialLeftBinding.inflate(inflater, rootView, false)
    }

    override fun initView() {
        pageBinding.apply {
            meterialLeftUpload.adapter = nodeAdapter
            meterialLeftUpload.layoutManager = LinearLayoutManager(requireContext())
            leftSearch.searchEdit.hint = "根据材料名称或上传人搜索"
            // Every edit, including the clear button emptying the field, re-runs refreshSearch.
            leftSearch.searchEdit.addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(s: Editable?) {
                    refreshSearch()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            })
            // The listener's result is whatever hideKeyboard returns.
            leftSearch.searchEdit.setOnEditorActionListener { _, _, _ ->
                refreshSearch()
                hideKeyboard()
            }
            leftSearch.searchEditClear.setOnClickListener(SearchClearListener(leftSearch))
            presenter.loadTreeFiles(YhyApplication.meetData!!.ajbs, "1")
        }
    }

    /**
     * Clearing the text fires afterTextChanged, so the list refreshes and the clear button hides
     * without a separate call.
     */
    class SearchClearListener(val searchBinding: RightSeriesSearchBinding):View.OnClickListener{
        override fun onClick(v: View?) {
            searchBinding.searchEdit.text.clear()
        }
    }

    /**
     * Reapplies the typed keyword to the loaded nodes, toggles the clear button and switches
     * between the list and the empty-state message.
     */
    fun refreshSearch() {
        val keyWord = pageBinding.leftSearch.searchEdit.text.toString()
        val indexOfKey = indexOfKey(keyWord)
        pageBinding.leftSearch.searchEdit.apply {
            if (keyWord.isBlank()) {
                pageBinding.leftSearch.searchEditClear.isVisible = false
            } else {
                pageBinding.leftSearch.searchEditClear.isVisible = true
            }
            // Keeps the cursor at the end of the text after each refresh.
            setSelection(keyWord.length)
        }
        // A result of 0 from indexOfKey counts as no match. The message depends on the keyword: a
        // blank keyword means there is no data at all, while a non-blank one means nothing
        // matched.
        val resultState = if (indexOfKey == 0) {
            showEmptyMessage(if (keyWord.isBlank()) "暂无数据" else "未查询到此数据")
            PageStateError(Unit)
        } else {
            PageStateOk
        }
        // refreshList is handed over as the callback, and it hides the empty-state layout.
        PageStateRenderer.render(resultState) { refreshList() }
    }

    override fun onMaterialClicked(material: Material) {
        (activity as HomeActivity).materialFragment?.chooseMaterial(material)
    }

    override fun refreshList() {
        pageBinding.loadsingleErr.noneDataLay.isVisible = false
    }

    override fun updateNodes(parentId: String?, orgNodes: List<TreeNode<*>>?) {
        // Nodes directly under the given parent are shown as top-level nodes
        orgNodes?.filter { it.parentId == parentId }?.forEach { it.parentId = "-1" }
        // Example: with parentId "A", a node whose parent is "A" becomes "-1", and a node under
        // "B" keeps "B". When orgNodes is null the filter is skipped, but replaceNodes still
        // receives null.
        replaceNodes(orgNodes)
        // Runs the search again so the current keyword also applies to the new nodes.
        refreshSearch()
    }

    override fun showMessage(msg: String) {
        showEmptyMessage(msg)
    }

    override fun showEmptyMessage(alertMsg:String) {
        pageBinding.loadsingleErr.noneDataLay.isVisible = true
        pageBinding.loadsingleErr.noneDataText.text = alertMsg
    }

    override fun onMaterialLongClicked(material: Material): Boolean {
        // Only the user's own materials get a dialog, and even then only when the activity has a
        // confirmDialog. The return value reports whether the material was the user's own.
        val isOwnMaterial = presenter.isOwnMaterial(material)
        if (isOwnMaterial) {
            (activity as HomeActivity).confirmDialog?.apply {
                // The listener is attached before show(), and the text and style are set
                // afterwards.
                setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm(dialog: ConfirmDialog, context: Context) {
                        dialog.dismiss()
                        presenter.deleteMaterial(material)
                    }
                })
                show()
                setStyle(0)
                setConfirmText("确定")
                setCancelText("取消")
                setMessage("是否确定删除该证据")
            }
        }
        return isOwnMaterial
    }

    override fun createPresenter(): MaterialSinglePresenter {
        return MaterialSinglePresenter()
    }

    /**
     * Both subscribers receive every ContentSocket on the main thread, and each acts only on its
     * own type string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun newMaterial(content: ContentSocket) {
        if ((content.type as String) == "NEW_TREE_FILE_UPLOAD") {
            presenter.newTreeFileUpload(content)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun delMaterial(content: ContentSocket) {
        if ((content.type as String) == "DELETE_FILE_UPLOAD") {
            presenter.deleteFileUpload(content)
        }
    }

    override fun openMaterial(material: Material) {
        (activity as HomeActivity).materialFragment?.deleteFile(material.fileId)
    }

    /**
     * An offset of 0 puts the item at the top edge. The cast relies on the LinearLayoutManager set
     * in initView.
     */
    override fun scrollToPosition(index: Int) {
        (pageBinding.meterialLeftUpload.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(index, 0)
    }

    fun hideKeyboard(): Boolean {
       return SearchTextUtil.hideSoftInput( pageBinding.leftSearch.searchEdit)
    }
}
