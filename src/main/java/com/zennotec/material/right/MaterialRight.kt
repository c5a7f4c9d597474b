/*
 * Shows a meeting's materials as an expandable tree in a RecyclerView, with a search box and, for
 * meetings whose series is 1, a filter popup. onCreateView inflates the binding, init wires the
 * adapter, delegates and listeners, and loadPageData then asks the presenter for data. Public
 * methods such as addNodeData, updateSeriesList and updateNodes push node lists into the
 * NodeAdapter. Three inner delegates render rows and handle clicks, chosen by the type of each
 * node's data. State shared across these paths is selectedSeries, searchActive, filterType and the
 * adapter's selectedIds.
 */
package com.zennotec.material.right

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.zennotec.None
import com.zennotec.Some
import com.zennotec.ifPresent
import com.zennotec.base.mvp.view.BaseFragment
import com.zennotec.base.util.ToastUtil
import com.zennotec.common.SearchTextUtil
import com.zennotec.common.dialog.LoadingDialog
import com.zennotec.tree.adapter.NodeAdapter
import com.zennotec.yhy.ts.R
import com.zennotec.yhy.ts.databinding.FragmentMaterialChRightBinding
import com.zennotec.yhy.ts.databinding.ItemMaterialCatalogueBinding
import com.zennotec.yhy.ts.databinding.ItemMaterialSeriesFatherBinding
import com.zennotec.yhy.ts.databinding.ItemMaterialTreeBinding
import com.zennotec.yhy.ts.databinding.PopSeriesFilterListBinding

import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.meet.SeriesCases

class MaterialRight : BaseFragment<MaterialRightPresenter>() {

    /**
     * lateinit: set in onCreateView, so any method that touches it before that throws.
     */
    private lateinit var pageBinding: FragmentMaterialChRightBinding
    /**
     * Created in init(); onDestroyView and every public accessor depend on init having run.
     */
    private lateinit var nodeAdapter: NodeAdapter
    private var loadingDialog: LoadingDialog? = null

    /**
     * Holds the series cases last passed to updateSeriesList; findSelectedNodeId matches selected
     * ids against their ajbs values.
     */
    private val selectedSeries = mutableSetOf<SeriesCases>()

    /**
     * Set through setSearchActive and by the text watcher when series is 2; reFresh and
     * SeriesNodeDelegate read it.
     */
    private var searchActive = false

    /**
     * Takes the values 0, 1 or 2, one for each row of the filter popup; updateFilterPopup
     * highlights the matching row and sets the bar label.
     */
    private var filterType = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        pageBinding = FragmentMaterialChRightBinding.inflate(inflater, container, false)
        // init uses pageBinding, so inflation must come first; the adapter is attached before
        // loadPageData asks the presenter for content.
        init()
        loadPageData()
        return pageBinding.root
    }

    override fun onDestroyView() {
        // Empties the adapter's selection before the view is released.
        nodeAdapter.selectedIds.clear()
        super.onDestroyView()
    }

    override fun createPresenter(): MaterialRightPresenter = MaterialRightPresenter()

    /**
     * When id names a node already in the adapter, the list is added as its children, that node is
     * expanded, and the method returns. Otherwise the list replaces every node. For example, with
     * id null and roots "a" and "b", both ids are first marked selected.
     */
    fun addNodeData(id: String?, nodeList: List<TreeNode<*>>) {
        if (id != null) {
            val parent = nodeAdapter.findNode(id)
            if (parent != null) {
                nodeAdapter.addChildren(parent, nodeList)
                nodeAdapter.expand(parent)
                return
            }
        }

        // Nodes with parentId "-1" are roots, the same marker that createSeriesNode uses.
        nodeList.filter { it.parentId == "-1" }.forEach {
            nodeAdapter.selectedIds.add(it.itemId)
        }
        nodeAdapter.replaceNodes(nodeList)

        // A non-empty list shows the list and yields Some. An empty list yields None, and the
        // ifPresent block holds the "no data" message.
        when (nodeList.size > 0) {
            true -> {
                showList()
                Some(Unit)
            }
            false -> None
        }.ifPresent {
            showEmptyState("未查询到此数据")
        }
    }

    fun clearSelectedIds() {
        nodeAdapter.selectedIds.clear()
    }

    /**
     * The message text is replaced only when keyword is non-null; otherwise the layout's current
     * text stays. The list is hidden while the empty view shows.
     */
    private fun showEmptyState(keyword: String?) {
        pageBinding.emptyView.apply {
            emptyLay?.visibility = View.VISIBLE
            keyword?.let { emptyText?.text = it }
        }
        pageBinding.materialRightUpload?.visibility = View.GONE
    }

    private fun showList() {
        pageBinding?.emptyView?.emptyLay?.visibility = View.GONE
        pageBinding?.materialRightUpload?.visibility = View.VISIBLE
    }

    /**
     * Dismisses only while the fragment is attached to an activity.
     */
    fun dismissLoadingDialog() {
        if (activity != null) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * The cast fails if the fragment is detached or hosted by an activity other than HomeActivity.
     */
    fun hideLoading() {
        (activity as HomeActivity).hideLoading()
    }

    /**
     * An expanded node yields Some of its position and a collapsed one yields None. The ifPresent
     * block calls expand(node, series) and, for a depth-0 node, scrolls that node to the top of
     * the list with offset 0.
     */
    fun expandOrCollapseGroup(node: TreeNode<*>, series: Boolean) {
        when (node.isExpand) {
            true -> Some(nodeAdapter.getPosition(node))
            false -> None
        }.ifPresent {
            nodeAdapter.expand(node, series)
            if (nodeAdapter.getDepth(node) == 0) {
                (pageBinding.materialRightUpload.layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(nodeAdapter.indexOfNode(node), 0)
            }
        }
    }

    /**
     * Returns null when nothing is selected. Otherwise it returns the first selected id, in the
     * set's iteration order, that equals some series ajbs. For example, selected {x, s2} with
     * series ajbs [s1, s2] gives s2. It also returns null when no id matches.
     */
    fun findSelectedNodeId(): String? {
        if (nodeAdapter.selectedIds.size == 0) return null
        val seriesIds = selectedSeries.map { it.ajbs }
        return nodeAdapter.selectedIds.firstOrNull(seriesIds::contains)
    }

    fun getFilterType() = filterType

    fun getNodeAdapter() = nodeAdapter

    fun getPageBinding() = pageBinding

    fun getSelectedSeries() = selectedSeries

    fun getSearchActive() = searchActive

    /**
     * Does nothing when there is no current meet item. For series 1 it clears the meeting info and
     * yields Some; otherwise None. The ifPresent block loads the tree for the meeting's ajbs.
     */
    fun loadPageData() {
        YhyApplication.getMeetItem()?.also { meet ->
            when (meet.series == 1) {
                true -> {
                    presenter.clearMeetInfo()
                    Some(Unit)
                }
                false -> None
            }.ifPresent {
                presenter.loadTreeFiles(meet.ajbs)
            }
        }
    }

    /**
     * Returns true exactly when a meet item exists, which the editor-action listener uses as its
     * result. For series 1 the trimmed text goes to the presenter's search; the ifPresent block
     * filters the adapter locally with the same trimmed text.
     */
    fun loadSearchData(): Boolean {
        return YhyApplication.getMeetItem()?.also { meet ->
            when (meet.series == 1) {
                true -> {
                    presenter.search(pageBinding.seriesSearch.searchEdit.text.toString().trim())
                    Some(Unit)
                }
                false -> None
            }.ifPresent {
                nodeAdapter.filterNodes(pageBinding.seriesSearch.searchEdit.text.toString().trim())
            }
        } != null
    }

    fun reFresh() {
        when (searchActive) {
            // loadSearchData runs while Some is being built, so it is called every time
            // searchActive is true; the ifPresent block holds loadPageData.
            true -> Some(loadSearchData())
            false -> None
        }.ifPresent {
            loadPageData()
        }
    }

    /**
     * Unlike addNodeData, this passes the list straight to setNodes and leaves selectedIds and the
     * empty view untouched.
     */
    fun updateNodes(sources: List<TreeNode<*>>) {
        nodeAdapter.setNodes(sources)
    }

    fun setFilterType(type: Int) {
        filterType = type
    }

    fun setSearchActive(active: Boolean) {
        searchActive = active
    }

    fun checkSearchEdit() = SearchTextUtil.verifyEmpty(pageBinding.seriesSearch.searchEdit)

    fun restoreStatusBar() {
        (activity as HomeActivity).restoreStatusBar()
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    /**
     * Each delegate claims rows by the type of node data: SeriesCases, Material, or null. A node
     * whose data is any other type matches none of the three.
     */
    private fun init() {
        nodeAdapter = NodeAdapter(requireActivity())
        nodeAdapter.addDelegate(SeriesNodeDelegate())
        nodeAdapter.addDelegate(MaterialDelegate())
        nodeAdapter.addDelegate(NodeDelegate())
        pageBinding.materialRightUpload.adapter = nodeAdapter
        pageBinding.materialRightUpload.layoutManager = LinearLayoutManager(requireActivity())
        // Reruns the search on any editor action, using the boolean from loadSearchData as the
        // handled flag.
        pageBinding.seriesSearch.searchEdit.setOnEditorActionListener { _, actionId, event ->
            loadSearchData()
        }
        pageBinding.seriesSearch.searchEdit.addTextChangedListener(textChange())
        // Empties the field first, so the search that follows runs on empty text.
        pageBinding.seriesSearch.searchEditClear.setOnClickListener {
            pageBinding.seriesSearch.searchEdit.text.clear()
            loadSearchData()
        }
        // For series 1 the filter bar is shown, and tapping it switches the icon to the down
        // arrow, shows the fade overlay and opens the popup. The ifPresent block hides the bar and
        // sets the material-name hint.
        YhyApplication.getMeetItem()?.also { meet ->
            when (meet.series == 1) {
                true -> {
                    pageBinding.seriesSearch.searchEdit.hint = "根据关键字进行搜索"
                    pageBinding.filterLay.visibility = View.VISIBLE
                    pageBinding.filterLay.setOnClickListener {
                        checkSearchEdit()
                        Glide.with(context).load(R.mipmap.material_filter_down)
                            .into(pageBinding.filterIcon)
                        pageBinding.fadeback.visibility = View.VISIBLE
                        showFilterPopup()
                    }
                    Some(Unit)
                }
                false -> None
            }.ifPresent {
                pageBinding.filterLay.visibility = View.GONE
                pageBinding.seriesSearch.searchEdit.hint = "根据材料名称搜索"
            }
        }
    }

    private fun showFilterPopup() {
        // Full width, with height wrapping its content; each call inflates a fresh popup view.
        val pw = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val popDataBinding = PopSeriesFilterListBinding.inflate(layoutInflater)
        // The uploader row is hidden, so only the evidence (0) and case (2) rows are visible to
        // tap here.
        popDataBinding.uploaderLay.visibility = View.GONE
        pw.contentView = popDataBinding.root
        pw.isFocusable = true
        // A non-null background together with outside-touchable lets a tap outside close the
        // popup, which fires the dismiss listener.
        pw.setBackgroundDrawable(BitmapDrawable())
        pw.isOutsideTouchable = true
        pw.isTouchable = true
        // Reverses what the filter-bar click did: hides the overlay and restores the up-arrow
        // icon.
        pw.setOnDismissListener {
            pageBinding?.fadeback?.visibility = View.GONE
            pageBinding?.filterIcon?.let {
                Glide.with(context).load(R.mipmap.material_filter_up).into(it)
            }
        }
        // Each row stores its filter type, refreshes the highlight and label, then closes the
        // popup.
        popDataBinding.evidenceLay.setOnClickListener {
            setFilterType(0)
            updateFilterPopup(popDataBinding)
            pw.dismiss()
        }
        popDataBinding.uploaderLay.setOnClickListener {
            setFilterType(1)
            updateFilterPopup(popDataBinding)
            pw.dismiss()
        }
        popDataBinding.caseLay.setOnClickListener {
            setFilterType(2)
            updateFilterPopup(popDataBinding)
            pw.dismiss()
        }
        // Highlights the current filterType before the popup first appears.
        updateFilterPopup(popDataBinding)
        pw.showAsDropDown(pageBinding?.filterBar)
    }

    /**
     * Does nothing once context is null, after detach. It first resets all three rows to black
     * text on the item background, then highlights only the row for filterType. Any value other
     * than 0, 1 or 2 leaves every row reset and the label unchanged.
     */
    private fun updateFilterPopup(popDataBinding: PopSeriesFilterListBinding) {
        context?.let {
            popDataBinding.evidenceText.setTextColor(it.resources.getColor(R.color.black, null))
            popDataBinding.evidenceLay.setBackgroundResource(R.color.meet_item_bg)
            popDataBinding.caseText.setTextColor(it.resources.getColor(R.color.black, null))
            popDataBinding.caseLay.setBackgroundResource(R.color.meet_item_bg)
            popDataBinding.uploaderText.setTextColor(it.resources.getColor(R.color.black, null))
            popDataBinding.uploaderLay.setBackgroundResource(R.color.meet_item_bg)

            when (filterType) {
                0 -> {
                    popDataBinding.evidenceText.setTextColor(it.resources.getColor(R.color.white))
                    popDataBinding.evidenceLay.setBackgroundResource(R.color.blue)
                    pageBinding?.filterText?.text = "证据名称"
                }
                1 -> {
                    popDataBinding.uploaderText.setTextColor(it.resources.getColor(R.color.white))
                    popDataBinding.uploaderLay.setBackgroundResource(R.color.blue)
                    // The spacing string goes between the label's characters.
                    val spaces = resources.getString(R.string.spaces)
                    pageBinding?.filterText?.text = "上${spaces}传${spaces}人"
                }
                2 -> {
                    popDataBinding.caseText.setTextColor(it.resources.getColor(R.color.white))
                    popDataBinding.caseLay.setBackgroundResource(R.color.blue)
                    pageBinding?.filterText?.text = "案名案号"
                }
            }
        }
    }

    private fun textChange(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Reads from the field itself rather than from s; both hold the same edited text.
                val keyword = pageBinding.seriesSearch.searchEdit.text.toString()
                // Blank text hides the clear button and yields Some; the ifPresent block shows it.
                when (keyword.isBlank()) {
                    true -> {
                        pageBinding.seriesSearch.searchEditClear.visibility = View.GONE
                        Some(Unit)
                    }
                    false -> None
                }.ifPresent {
                    pageBinding.seriesSearch.searchEditClear.visibility = View.VISIBLE
                }
                YhyApplication.getMeetItem()?.also { meet ->
                    when (meet.series == 2) {
                        true -> {
                            searchActive = keyword.isNotBlank()
                            when (nodeAdapter.filterNodes(keyword) > 0) {
                                true -> {
                                    showList()
                                    Some(Unit)
                                }
                                false -> None
                            }.ifPresent {
                                showEmptyState("未查询到此数据")
                            }
                            Some(Unit)
                        }
                        false -> None
                    }
                }
            }
        }
    }

    /**
     * Builds a root-level node keyed by the case's ajbs, so later loadTreeFiles(itemId) calls and
     * findSelectedNodeId work with that same id.
     */
    private fun createSeriesNode(seriesCase: SeriesCases): TreeNode<SeriesCases> {
        val node = TreeNode<SeriesCases>()
        node.data = seriesCase
        node.itemId = seriesCase.ajbs
        node.parentId = "-1"
        return node
    }

    /**
     * Replaces both selectedSeries and every adapter node with one root per case; selectedIds is
     * left as it was.
     */
    fun updateSeriesList(seriesCase: List<SeriesCases>) {
        selectedSeries.clear()
        selectedSeries.addAll(seriesCase)
        nodeAdapter.replaceNodes(seriesCase.map(::createSeriesNode))
    }

    /**
     * Renders and toggles nodes whose data is null. A click requires a current meet item, because
     * the !! throws without one.
     */
    inner class NodeDelegate : NodeAdapter.BaseDelegate<ItemMaterialCatalogueBinding>() {
        override fun isForViewType(data: TreeNode<*>): Boolean {
            return data.data == null
        }

        override fun itemClick(
            context: Context,
            data: TreeNode<*>,
        ) {
            YhyApplication.getMeetItem()!!.also { meet ->
                expandOrCollapseGroup(data, meet.series == 1)
            }
        }

        // Series meetings indent one level less.
        private fun getIndentLevel(data: TreeNode<*>): Int {
            val meet = YhyApplication.getMeetItem()
            return if (meet != null && meet.series == 1) {
                // Clamps at zero. For example, depth 0 gives -1, which becomes 0, and depth 2
                // gives 1.
                var level = nodeAdapter.getDepth(data) - 1
                if (level < 0) {
                    level = 0
                }
                level
            } else {
                nodeAdapter.getDepth(data)
            }
        }

        override fun convert(
            viewBinding: ItemMaterialCatalogueBinding,
            data: TreeNode<*>,
            context: Context,
        ) {
            // Prefixes the name with one space_hz string per indent level; level 2 gives two
            // copies.
            val indentLevel = getIndentLevel(data)
            val indentSpaces = buildString {
                repeat(indentLevel) {
                    append(resources.getString(R.string.space_hz))
                }
            }
            viewBinding.content.text = "${indentSpaces}${data.name}"

            // An expanded node loads the down arrow inside the Some branch; the ifPresent block
            // loads the normal icon.
            when (data.isExpand) {
                true -> Some(
                    Glide.with(context).load(R.mipmap.material_filter_down)
                        .into(viewBinding.catalogueIcon)
                )
                false -> None
            }.ifPresent {
                Glide.with(context).load(R.mipmap.icon_material_normal)
                    .into(viewBinding.catalogueIcon)
            }
        }

        override fun createBinding(context: Context): ItemMaterialCatalogueBinding {
            return ItemMaterialCatalogueBinding.inflate(LayoutInflater.from(context))
        }
    }

    /**
     * Rows for SeriesCases data, the roots built by createSeriesNode.
     */
    inner class SeriesNodeDelegate : NodeAdapter.BaseDelegate<ItemMaterialSeriesFatherBinding>() {
        override fun isForViewType(data: TreeNode<*>): Boolean {
            return data.data is SeriesCases
        }

        override fun itemClick(
            context: Context,
            data: TreeNode<*>,
        ) {
            // If the node is selected or a search is active, the click toggles it and yields Some.
            // Otherwise None, and the ifPresent block asks the presenter for that series' tree by
            // its itemId (its ajbs).
            when (nodeAdapter.isSelected(data) || searchActive) {
                true -> {
                    YhyApplication.getMeetItem()!!.also { meet ->
                        expandOrCollapseGroup(data, meet.series == 1)
                    }
                    Some(Unit)
                }
                false -> None
            }.ifPresent {
                presenter.loadTreeFiles(data.itemId)
            }
        }

        override fun createBinding(context: Context): ItemMaterialSeriesFatherBinding {
            return ItemMaterialSeriesFatherBinding.inflate(LayoutInflater.from(context))
        }

        override fun convert(
            viewBinding: ItemMaterialSeriesFatherBinding,
            data: TreeNode<*>,
            context: Context,
        ) {
            val seriesCases = data.data as SeriesCases
            viewBinding.seriesName.text = seriesCases.am
            viewBinding.seriesContent.text = seriesCases.ah

            // Expanded rows show the expand view, the down arrow and a blue name; collapsed rows
            // hide it and show a black name. The content line stays gray in both states.
            if (data.isExpand) {
                viewBinding.expandView.visibility = View.VISIBLE
                Glide.with(context)
                    .load(R.mipmap.material_filter_down).into(viewBinding.seriesIcon)
                viewBinding.seriesName.setTextColor(
                    context.resources.getColor(R.color.blue, null)
                )
                viewBinding.seriesContent.setTextColor(
                    context.resources.getColor(R.color.item_out_time_gray, null)
                )
            } else {
                viewBinding.expandView.visibility = View.GONE
                Glide.with(context)
                    .load(R.mipmap.icon_material_normal).into(viewBinding.seriesIcon)
                viewBinding.seriesName.setTextColor(
                    context.resources.getColor(R.color.black, null)
                )
                viewBinding.seriesContent.setTextColor(
                    context.resources.getColor(R.color.item_out_time_gray, null)
                )
            }
        }
    }

    /**
     * Leaf rows for Material data; a click hands the material to HomeActivity's material fragment
     * when that call returns one.
     */
    inner class MaterialDelegate : NodeAdapter.BaseDelegate<ItemMaterialTreeBinding>() {
        override fun isForViewType(data: TreeNode<*>): Boolean {
            return data.data is Material
        }

        override fun itemClick(
            context: Context,
            data: TreeNode<*>,
        ) {
            val material = data.data as Material
            val materialFragment = (activity as HomeActivity).getMaterialFragment()
            materialFragment?.chooseMaterial(material)
        }

        override fun createBinding(context: Context): ItemMaterialTreeBinding {
            return ItemMaterialTreeBinding.inflate(LayoutInflater.from(context))
        }

        override fun convert(
            childBinding: ItemMaterialTreeBinding,
            data: TreeNode<*>,
            context: Context,
        ) {
            val material = data.data as Material

            // The disprove mark is always hidden and the page count always shown. INVISIBLE,
            // unlike GONE, keeps the certify picture's space in the layout.
            childBinding.disprove.visibility = View.GONE
            childBinding.pageCount.visibility = View.VISIBLE
            if (YhyApplication.getUser().isCertified()) {
                childBinding.certifyPic.visibility = View.VISIBLE
            } else {
                childBinding.certifyPic.visibility = View.INVISIBLE
            }
            // The icon resource is chosen from the material's file suffix through getIconRes.
            childBinding.fileIcon.setBackgroundResource(getIconRes(material.getSuffix()))
            childBinding.materialName.text = material.name
            childBinding.pageCount.text = data.page
        }
    }
}
