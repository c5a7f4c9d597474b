/*
 * Shows an expandable list where each group is a series case and its children are that case's
 * materials, with a keyword search box and a popup for choosing the filter field. onCreateView
 * binds the views and asks the presenter for all cases, and the presenter's results come back
 * through updateGroups, updateGroupsAndMaterials, setMaterialsAndExpand and the label/list
 * toggles. The filterEnabled flag picks between two modes: with it on, the text box filters as you
 * type and groups expand at once. With it off, opening a group first asks the presenter to load
 * its materials.
 */
package com.zennotec.material.right.series

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.PopupWindow
import android.widget.TextView

import com.bumptech.glide.Glide
import c.h.f.SearchTextUtil
import c.h.g.f.c.BaseFragment
import c.h.g.j.ToastUtil
import c.h.l.b.SeriesRightAdapter
import c.h.l.e.a.MaterialSeriesPresenter
import com.zennotec.yhy.ts.databinding.MaterialSeriesBinding
import com.zennotec.yhy.ts.databinding.PopSeriesFilterListBinding

import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.meet.SeriesCases
import com.zennotec.yhy.ts.R

class MaterialSeriesRight : BaseFragment<MaterialSeriesPresenter>() {

    /**
     * Null until onCreateView inflates the layout, so every view access goes through a safe call.
     */
    var pageBinding: MaterialSeriesBinding? = null
        private set
    lateinit var seriesRightAdapter: SeriesRightAdapter
        private set
    lateinit var rightSeriesCase: ArrayList<SeriesCases>
    /**
     * When true, typing filters live, refreshList re-runs the search and a clicked group expands
     * without a presenter load.
     */
    var filterEnabled = false

    /**
     * Holds one of the TYPE_ constants; the default 0 is TYPE_EVIDENCE_NAME.
     */
    var filterType = 0

    override fun createPresenter(): MaterialSeriesPresenter = MaterialSeriesPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding must exist before setupViews and loadAllCases, since both read it.
        pageBinding = MaterialSeriesBinding.inflate(inflater, container, false)
        setupViews()
        loadAllCases()
        return pageBinding?.root
    }

    fun setupViews() {
        pageBinding?.rightSeriesSearch?.searchEdit?.hint = "根据关键字进行搜索"
        // Throws if YhyApplication.meetItem is null, so a meet item must be set before this
        // fragment creates its views. The adapter gets that item's reservePattern.
        val userId = YhyApplication.meetItem!!.reservePattern
        seriesRightAdapter = SeriesRightAdapter(activity, userId)
        seriesRightAdapter.setMaterialListener(createMaterialListener())
        pageBinding?.seriesList?.setAdapter(seriesRightAdapter)
        pageBinding?.seriesList?.setOnGroupClickListener(createGroupClickListener())
        pageBinding?.rightSeriesSearch?.searchEdit?.setOnEditorActionListener(createEditorActionListener())
        pageBinding?.rightSeriesSearch?.searchEdit?.addTextChangedListener(createTextWatcher())
        pageBinding?.rightSeriesSearch?.searchEditClear?.setOnClickListener {
            pageBinding?.rightSeriesSearch?.searchEdit?.text?.clear()
        }
        // Tapping the filter bar turns the icon to the down arrow, shows the dim mask and opens
        // the popup. The popup's dismiss listener undoes the icon and mask.
        pageBinding?.filterLayout?.setOnClickListener {
            isSearchTextEmpty()
            pageBinding?.filterIcon?.let { imageView ->
                Glide.with(context)
                    .load(R.mipmap.material_filter_down)
                    .into(imageView)
            }
            pageBinding?.filterMask?.visibility = View.VISIBLE
            showFilterPopup()
        }
    }

    fun createGroupClickListener(): ExpandableListView.OnGroupClickListener {
        // Returning true in every branch consumes the click, so the list never expands or
        // collapses a group on its own. All expansion goes through this code.
        return ExpandableListView.OnGroupClickListener { parent, _, groupPosition, _ ->
            if (parent.isGroupExpanded(groupPosition)) {
                // Collapsing the open group also forgets which case is selected.
                selectedAjbs = null
                parent.collapseGroup(groupPosition)
                return@OnGroupClickListener true
            }
            selectedAjbs = seriesRightAdapter.getGroup(groupPosition)?.ajbs
            // Only one group stays open at a time: all others close before the clicked one opens
            // or loads.
            collapseAllGroups()
            if (filterEnabled) {
                expandAndScrollToGroup(groupPosition)
            } else {
                // With filtering off, the group is not expanded here; setMaterialsAndExpand later
                // opens the group whose index the presenter reports.
                presenter.loadMaterials(seriesRightAdapter.getGroup(groupPosition).ajbs)
            }
            true
        }
    }

    fun createEditorActionListener(): TextView.OnEditorActionListener {
        // Any editor action, not just the search key, runs the search and is consumed.
        return TextView.OnEditorActionListener { _: TextView?, _: Int, _ ->
            performSearch()
            true
        }
    }

    fun createTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                pageBinding?.let {
                    // The clear button shows only while the box has text.
                    it.rightSeriesSearch?.searchEditClear?.visibility = if (TextUtils.isEmpty(
                            it.rightSeriesSearch?.searchEdit!!.text.toString()
                        )
                    ) View.GONE else View.VISIBLE
                }
                if (filterEnabled) {
                    // With filtering on, the cursor is moved to the end and the presenter filters
                    // on every edit with the trimmed text.
                    pageBinding?.rightSeriesSearch?.searchEdit?.let { it.setSelection(it.text.length) }
                    val searchKey = pageBinding?.rightSeriesSearch?.searchEdit?.text.toString().trim()
                    presenter.filter(searchKey)
                }
            }
        }
    }

    /**
     * The case key of the group last opened by a click, or null after that group is collapsed.
     */
    var selectedAjbs: String? = null

    /**
     * Returns null when the view is gone, so callers can tell a skipped search from one sent to
     * the presenter.
     */
    fun performSearch(): Unit? {
        val editText = pageBinding?.rightSeriesSearch?.searchEdit ?: return null
        presenter.search(editText.text.toString().trim())
        return Unit
    }

    fun loadAllCases() {
        presenter.loadAllCases()
    }

    /**
     * Reloads in the current mode: a search in filter mode, otherwise the full case list.
     */
    fun refreshList() {
        if (filterEnabled) {
            performSearch()
        } else {
            loadAllCases()
        }
    }

    fun expandAndScrollToGroup(groupPosition: Int) {
        // Expands with animation, then scrolls so the group header sits at the top of the list.
        pageBinding?.seriesList?.expandGroup(groupPosition, true)
        pageBinding?.seriesList?.setSelectionFromTop(groupPosition, 0)
    }

    fun collapseAllGroups() {
        // Needs the binding and the list's adapter to be set, or the non-null assertion throws.
        // For example, a group count of 3 collapses groups 0, 1 and 2.
        val count = pageBinding?.seriesList?.expandableListAdapter!!.groupCount
        (0 until count).forEach { i -> pageBinding?.seriesList?.collapseGroup(i) }
    }

    fun exitToHome() {
        (activity as HomeActivity).hideLoading()
    }

    fun isSearchTextEmpty(): Boolean {
        return SearchTextUtil.isEmpty(pageBinding?.rightSeriesSearch?.searchEdit!!)
    }

    /**
     * Clears the adapter and swaps the list for the empty-state panel. A null message keeps
     * whatever text the panel already shows.
     */
    fun showLabelHideList(message: String? = null) {
        seriesRightAdapter.clear()
        pageBinding?.emptyState?.emptyContainer?.visibility = View.VISIBLE
        message?.let { pageBinding?.emptyState?.emptyText?.text = it }
        pageBinding?.seriesList?.visibility = View.GONE
    }

    /**
     * Reverses showLabelHideList, but it does not restore adapter data.
     */
    fun hideLabelShowList() {
        pageBinding?.emptyState?.emptyContainer?.visibility = View.GONE
        pageBinding?.seriesList?.visibility = View.VISIBLE
    }

    /**
     * Delete and select are passed to the material fragment held by HomeActivity. If that fragment
     * is null, nothing happens.
     */
    fun createMaterialListener(): SeriesRightAdapter.MaterialItemListener {
        return object : SeriesRightAdapter.MaterialItemListener {
            override fun onPreview(material: Material) {
            }

            override fun onDelete(material: Material) {
                val fragment = (activity as HomeActivity).getMaterialFragment()
                fragment?.deleteFile(material.fileId)
            }

            override fun onSelect(material: Material) {
                val fragment = (activity as HomeActivity).getMaterialFragment()
                fragment?.chooseMaterial(material)
            }
        }
    }

    /**
     * First resets all three rows to black text on the item background, then highlights only the
     * row matching filterType and sets the field label. A filterType outside the three constants
     * leaves every row plain and the label unchanged.
     */
    fun applyFilterColors(popDataBinding: PopSeriesFilterListBinding) {
        // Returns early if the fragment is detached and has no context.
        val context = context ?: return
        popDataBinding.evidenceNameText.setTextColor(context.resources.getColor(R.color.black))
        popDataBinding.evidenceItem.setBackgroundResource(R.color.meet_item_bg)
        popDataBinding.caseNameText.setTextColor(context.resources.getColor(R.color.black))
        popDataBinding.caseItem.setBackgroundResource(R.color.meet_item_bg)
        popDataBinding.uploaderText.setTextColor(context.resources.getColor(R.color.black))
        popDataBinding.uploaderLay.setBackgroundResource(R.color.meet_item_bg)
        when (filterType) {
            TYPE_EVIDENCE_NAME -> {
                popDataBinding.evidenceNameText.setTextColor(context.resources.getColor(R.color.white))
                popDataBinding.evidenceItem.setBackgroundResource(R.color.blue)
                pageBinding?.labelText?.text = "证据名称"
            }

            TYPE_UPLOADER -> {
                popDataBinding.uploaderText.setTextColor(context.resources.getColor(R.color.white))
                popDataBinding.uploaderLay.setBackgroundResource(R.color.blue)
                // The uploader label puts a spacing string resource between its characters.
                val spaces = resources.getString(R.string.spaces)
                pageBinding?.labelText?.text = "上${spaces}传${spaces}人"
            }

            TYPE_CASE_NAME -> {
                popDataBinding.caseNameText.setTextColor(context.resources.getColor(R.color.white))
                popDataBinding.caseItem.setBackgroundResource(R.color.blue)
                pageBinding?.labelText?.text = "案名案号"
            }
        }
    }

    fun updateGroupsAndMaterials(
        seriesCase: ArrayList<SeriesCases>,
        materials: ArrayList<ArrayList<Material>>
    ) {
        // The material lists are expected to line up with the cases by index.
        seriesRightAdapter.updateData(seriesCase, materials)
    }

    /**
     * Builds one empty material list per case so the adapter's child lists match the groups. For
     * example, 3 cases give 3 empty lists.
     */
    fun updateGroups(seriesCase: ArrayList<SeriesCases>) {
        val materials = ArrayList<ArrayList<Material>>()
        (0 until seriesCase.size).mapTo(materials) { ArrayList() }
        seriesRightAdapter.updateData(seriesCase, materials)
    }

    fun setMaterialsAndExpand(materials: ArrayList<Material>) {
        // The group comes from the presenter rather than a parameter, so the presenter must
        // already hold the index of the group being loaded.
        val groupPosition: Int = presenter.getGroupIndex()
        seriesRightAdapter.setMaterials(groupPosition, materials)
        expandAndScrollToGroup(groupPosition)
    }

    fun showFilterPopup() {
        // A new popup and binding are built each time the filter bar is tapped.
        val popupWindow = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val popDataBinding = PopSeriesFilterListBinding.inflate(layoutInflater)
        // The uploader row is hidden, so only the evidence-name and case-name choices can be
        // picked here.
        popDataBinding.uploaderLay.visibility = View.GONE
        popupWindow.contentView = popDataBinding.root
        // Focusable and outside-touchable with a background drawable let a tap outside the popup
        // dismiss it, which also fires the dismiss listener.
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isOutsideTouchable = true
        popupWindow.isTouchable = true
        popupWindow.setOnDismissListener {
            pageBinding?.filterMask?.visibility = View.GONE
            pageBinding?.filterIcon?.let {
                Glide.with(context)
                    .load(R.mipmap.material_filter_up)
                    .into(it)
            }
        }
        // Each row sets the filter type, restyles the rows and label, then closes the popup.
        popDataBinding.evidenceItem.setOnClickListener {
            filterType = TYPE_EVIDENCE_NAME
            applyFilterColors(popDataBinding)
            popupWindow.dismiss()
        }
        popDataBinding.uploaderLay.setOnClickListener {
            filterType = TYPE_UPLOADER
            applyFilterColors(popDataBinding)
            popupWindow.dismiss()
        }
        popDataBinding.caseItem.setOnClickListener {
            filterType = TYPE_CASE_NAME
            applyFilterColors(popDataBinding)
            popupWindow.dismiss()
        }
        // Highlights the current filterType before the popup is shown.
        applyFilterColors(popDataBinding)
        popupWindow.showAsDropDown(pageBinding?.filterAnchor)
    }

    fun showProgress() {
        (activity as HomeActivity).setProgressVisible()
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    /**
     * Filter field choices stored in filterType and matched in applyFilterColors.
     */
    companion object {
        private const val TYPE_EVIDENCE_NAME = 0
        private const val TYPE_UPLOADER = 1
        private const val TYPE_CASE_NAME = 2
    }
}
