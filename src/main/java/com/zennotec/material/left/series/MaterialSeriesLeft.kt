/*
 * A list fragment shows material series as an expandable tree, with a keyword search bar and a
 * popup that picks one of three filter types. User actions call presenter methods, and the
 * presenter reports back through the overridden callbacks. loadNodes merges fetched nodes,
 * refreshList and showEmptyMessage swap the list and the empty view, and scrollToPosition moves
 * the list. Server pushes arrive as ContentSocket events on the main thread. Each subscriber
 * forwards only its own event type. The filterType field links the popup rows, the highlight in
 * applyFilterStyle and the filter title on the page.
 */
package com.zennotec.material.left.series

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import app.common.None
import app.common.Some
import app.common.otherwise
import app.common.widget.SearchTextUtil
import app.common.widget.dialog.ConfirmDialog
import app.common.presenter.material.series.MaterialSeriesLeftPresenter
import com.zennotec.yhy.ts.databinding.MaterialSeriesLeftBinding
import com.zennotec.yhy.ts.databinding.PopSeriesFilterListBinding

import com.zennotec.HomeActivity
import com.zennotec.material.left.MaterialBaseLeft
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.meet.SeriesCases
import com.zennotec.moudle.socket.ContentSocket
import com.zennotec.yhy.ts.R

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MaterialSeriesLeft : MaterialBaseLeft<MaterialSeriesLeftBinding, MaterialSeriesLeftPresenter>() {

    /**
     * Chooses keyword search over root loading in search(). In onSeriesSelected it makes a click
     * toggle the node instead of fetching its files.
     */
    var searchMode = false

    /**
     * Values 0, 1 and 2 select evidence name, uploader and case name. Any other value leaves every
     * popup row unhighlighted and the title unchanged.
     */
    var filterType: Int = 0

    val selectedCases: MutableSet<SeriesCases> = mutableSetOf()
    val selectedIds = mutableListOf<String>()

    /**
     * 验证搜索输入框是否有效。
     *
     * @return 是否有效
     */
    fun isSearchInputValid() =
        SearchTextUtil.isValid(pageBinding?.leftSeriesSearch?.searchEdit!!)

    /**
     * 按关键词执行搜索。
     *
     * 使用搜索栏中去除首尾空白后的关键词触发搜索。
     *
     */
    fun searchByKeyword() {
        // Surrounding whitespace is trimmed, so "  abc " searches "abc". A blank field sends an
        // empty keyword.
        presenter.search(pageBinding.leftSeriesSearch.searchEdit.text.toString().trim())
    }

    /**
     * 加载根节点页面。
     *
     */
    fun loadRootPage() {
        presenter.loadRootPage("1")
    }

    /**
     * 根据当前模式执行搜索。
     *
     * 若为关键词搜索则按关键词，否则加载根节点。
     *
     */
    fun search() {
        if (searchMode) searchByKeyword() else loadRootPage()
    }

    /**
     * 根据输入内容显示或隐藏清除按钮。
     *
     */
    fun refreshPage() {
        pageBinding.leftSeriesSearch.run {
            (if (searchEdit.text.toString().isBlank()) {
                searchEditClear.visibility = View.GONE
                Some(Unit)
            } else {
                None
            }).otherwise {
                searchEditClear.visibility = View.VISIBLE
            }
        }
    }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        MaterialSeriesLeftBinding.inflate(inflater, container, false)

    /**
     * 显示筛选弹窗的PopupWindow。
     *
     * 选择某项后更新筛选类型及样式并关闭弹窗。
     *
     */
    fun showFilterPopup() {
        // A new popup and binding are built on every call, spanning the full width under the
        // filter bar.
        val popWindow = PopupWindow(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val popDataBinding = PopSeriesFilterListBinding.inflate(layoutInflater)
        popWindow.run {
            contentView = popDataBinding.root
            isFocusable = true
            // The background drawable together with outside touch and focus lets a tap outside the
            // popup close it. Closing it fires the dismiss listener.
            setBackgroundDrawable(BitmapDrawable())
            isOutsideTouchable = true
            isTouchable = true
            // Reverses what the filter button set up before opening: it hides the fade overlay and
            // restores the up arrow. Every row click ends here too, through dismiss().
            setOnDismissListener {
                pageBinding?.fadeback?.visibility = View.GONE
                pageBinding?.filterArrow?.let {
                    Glide.with(context).load(R.mipmap.material_filter_up).into(it)
                }
            }
        }

        // Each row stores its filter type, restyles the rows and title, and then closes the popup.
        popDataBinding.evidenceNameLayout.setOnClickListener {
            filterType = 0
            applyFilterStyle(popDataBinding)
            popWindow.dismiss()
        }

        popDataBinding.uploaderLayout.setOnClickListener {
            filterType = 1
            applyFilterStyle(popDataBinding)
            popWindow.dismiss()
        }

        popDataBinding.caseNameLayout.setOnClickListener {
            filterType = 2
            applyFilterStyle(popDataBinding)
            popWindow.dismiss()
        }
        // Styles the rows before showing them, so the current filterType is already highlighted
        // when the popup opens.
        applyFilterStyle(popDataBinding)

        popWindow.showAsDropDown(pageBinding?.filterBar)
    }

    /**
     * 刷新筛选按钮样式及页面提示。
     *
     * @param popDataBinding 筛选弹窗内容绑定
     */
    fun applyFilterStyle(popDataBinding: PopSeriesFilterListBinding) {
        // If the fragment has no context, the method returns and nothing is restyled.
        val ctxt = context ?: return
        // All three rows are reset to black on the item background first. The when block then
        // highlights only the selected one in white on blue.
        popDataBinding.evidenceNameText.setTextColor(ctxt.resources.getColor(R.color.black))
        popDataBinding.evidenceNameLayout.setBackgroundResource(R.color.meet_item_bg)
        popDataBinding.caseNameText.setTextColor(ctxt.resources.getColor(R.color.black))
        popDataBinding.caseNameLayout.setBackgroundResource(R.color.meet_item_bg)
        popDataBinding.uploaderText.setTextColor(ctxt.resources.getColor(R.color.black))
        popDataBinding.uploaderLayout.setBackgroundResource(R.color.meet_item_bg)

        when (filterType) {
            0 -> {
                popDataBinding.evidenceNameText.setTextColor(ctxt.resources.getColor(R.color.white))
                popDataBinding.evidenceNameLayout.setBackgroundResource(R.color.blue)
                pageBinding?.filterTitle?.text = "证据名称"
            }
            1 -> {
                popDataBinding.uploaderText.setTextColor(ctxt.resources.getColor(R.color.white))
                popDataBinding.uploaderLayout.setBackgroundResource(R.color.blue)
                // The spaces string resource is put between the three characters of the uploader
                // title.
                val spaces = resources.getString(R.string.spaces)
                pageBinding?.filterTitle?.text = "上${spaces}传${spaces}人"
            }
            2 -> {
                popDataBinding.caseNameText.setTextColor(ctxt.resources.getColor(R.color.white))
                popDataBinding.caseNameLayout.setBackgroundResource(R.color.blue)
                pageBinding?.filterTitle?.text = "案名案号"
            }
        }
    }

    /**
     * 初始化列表、搜索栏及筛选按钮，并加载根节点。
     *
     */
    override fun initView() {
        // The list is driven by nodeAdapter from the base class, laid out vertically.
        pageBinding.meterialSeriesUpload.run {
            adapter = nodeAdapter
            layoutManager = LinearLayoutManager(requireContext())
        }

        pageBinding.leftSeriesSearch.run {
            searchEdit.run {
                hint = "根据关键字进行搜索"
                // Any editor action starts a keyword search and returns true, which consumes the
                // event.
                setOnEditorActionListener { v, actionId, event ->
                    searchByKeyword()
                    true
                }

                // Only afterTextChanged acts; it updates the clear button for each edit.
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        refreshPage()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                })
            }

            searchEditClear.setOnClickListener {
                // Clears the field and then searches at once with an empty keyword.
                searchEdit.text.clear()
                searchByKeyword()
            }
        }

        // The down arrow and the fade overlay are shown before the popup opens. The popup's
        // dismiss listener undoes both.
        pageBinding.filterButton.setOnClickListener {
            isSearchInputValid()
            Glide.with(context).load(R.mipmap.material_filter_down).into(pageBinding.filterArrow)
            pageBinding.fadeback.visibility = View.VISIBLE
            showFilterPopup()
        }

        // The first load happens when the view is set up, with the same "1" argument that
        // loadRootPage uses.
        presenter.loadRootPage("1")
    }

    /**
     * 接收到 ContentSocket 消息后的处理。
     *
     * 若类型为 DELETE_FILE_UPLOAD，则执行删除逻辑。
     *
     * @param socket 推送的文件信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun delMaterial(socket: ContentSocket) {
        // Both subscribers receive every ContentSocket event. Only the delete-upload type is
        // forwarded from here.
        if (socket.type == "DELETE_FILE_UPLOAD") {
            presenter.handleDelete(socket)
        }
    }

    /**
     * 点击节点：子节点已存在、处于搜索模式或节点已展开时切换展开状态，否则加载该节点下的文件。
     *
     * @param data 被点击的节点
     */
    override fun onSeriesSelected(data: TreeNode<*>) {
        (if (nodeAdapter.hasChildren(data) || searchMode || data.isExpand()) {
            // A node toggles if it already has children in the adapter, if search mode is on, or
            // if it is expanded. A collapsed node without loaded children instead fetches its
            // files by itemId, with "1" as the second argument.
            expandOrCollapseGroup(data, true)
            Some(Unit)
        } else {
            None
        }).otherwise {
            presenter.loadTreeFiles(data.itemId, "1")
        }
    }

    override fun showMessage(msg: String) {
        showToast(msg)
    }

    override fun openMaterial(meetFile: Material) {
        (activity as HomeActivity).materialFragment?.deleteFile(meetFile.fileId)
    }

    /**
     * 显示提示信息并隐藏列表。
     *
     * @param alertMsg 提示信息
     */
    override fun showEmptyMessage(alertMsg: String) {
        // This is the reverse of refreshList: the empty view appears and the list is hidden.
        pageBinding.emptyLayout.container.visibility = View.VISIBLE
        pageBinding.meterialSeriesUpload.visibility = View.GONE
        pageBinding.emptyLayout.message.text = alertMsg
    }

    /**
     * 加载树节点列表并合并父节点。
     *
     * 将返回结果追加到节点列表，并在找到匹配父节点时执行相应逻辑。
     *
     * @param parentId 父节点 ID
     * @param treeNodes 树材料文件列表
     */
    override fun loadNodes(parentId: String, treeNodes: List<TreeNode<*>>) {
        // Fetched nodes are attached under parentId by the base class's addNodes.
        addNodes(
            parentId,
            treeNodes
        )

        // Goes on only when the parent is a top-level node, meaning its parentId is "-1" and its
        // itemId matches. For nested parents nothing more happens.
        nodes.firstOrNull { it.parentId == "-1" && it.itemId == parentId }?.let { t ->
            getNodePosition(t)
        }
    }

    override fun refreshList() {
        pageBinding.emptyLayout.container.visibility = View.GONE
        pageBinding.meterialSeriesUpload.visibility = View.VISIBLE
    }

    /**
     * 接收到 ContentSocket 消息后的处理。
     *
     * 若类型为 NEW_TREE_FILE_UPLOAD，则执行新增逻辑。
     *
     * @param socket 推送的材料信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun newMaterial(socket: ContentSocket) {
        if (socket.type == "NEW_TREE_FILE_UPLOAD") {
            presenter.handleNew(socket)
        }
    }

    override fun onMaterialClicked(material: Material) {
        (activity as HomeActivity).materialFragment?.chooseMaterial(material)
    }

    /**
     * 将列表滚动到指定位置。
     *
     * @param index 目标位置
     */
    override fun scrollToPosition(index: Int) {
        // The cast depends on the LinearLayoutManager set in initView. An offset of 0 places the
        // item at the top edge.
        val layoutManager = pageBinding.meterialSeriesUpload.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(index, 0)
    }

    /**
     * 长按材料项时的处理。
     *
     * 通过 Presenter 判断是否为本人的材料，
     * 并在确认后执行删除操作。
     *
     * @param material 长按的材料
     * @return 是否消费该事件（true 表示已处理）
     */
    override fun onMaterialLongClicked(material: Material): Boolean {
        // For someone else's material no dialog opens and false is returned, so the long click is
        // not consumed.
        val ownMaterial = presenter.isOwnMaterial(material)
        if (ownMaterial) {
            (activity as HomeActivity).confirmDialog?.run {
                // The listener is attached before show(); the icon, button texts and message are
                // set after it.
                setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm(dialog: ConfirmDialog, context: Context) {
                        // The dialog closes before the presenter is asked to delete the material.
                        dialog.dismiss()
                        presenter.deleteMaterial(material)
                    }
                })
                show()
                setIconType(0)
                setPositiveText("确定")
                setNegativeText("取消")
                setMessage("是否确定删除该证据")
            }
        }
        return ownMaterial
    }

    override fun createPresenter() = MaterialSeriesLeftPresenter()
}
