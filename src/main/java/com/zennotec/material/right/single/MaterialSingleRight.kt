/*
 * Fragment that shows a searchable list of materials. onCreateView inflates the binding, then
 * initViews wires the search field, clear button, keyboard action and item listener, and asks the
 * presenter for the first load. Each edit of the search text goes through updateSearchState, which
 * sends the current text to the presenter. uploadViews fills the list and toggles the empty state.
 * Item clicks and deletes are passed to the host HomeActivity's materialFragment. onDestroyView
 * detaches the listener and drops the binding.
 */
package com.zennotec.material.right.single

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.util.SearchTextUtil
import app.core.ui.mvp.fragment.BaseFragment
import app.core.presenter.material.single.MaterialSingleRightPresenter
import com.zennotec.yhy.ts.databinding.MaterialSingleRightBinding
import com.zennotec.HomeActivity
import com.zennotec.material.adapter.MaterialSingleAdapter
import com.zennotec.moudle.material.Material

/**
 * 单份材料页面
 */
class MaterialSingleRight :
    BaseFragment<MaterialSingleRightPresenter>() {
    /**
     * Non-null only between onCreateView and onDestroyView, so most view access uses safe calls
     * and does nothing once the view is gone.
     */
    var pageBinding: MaterialSingleRightBinding? = null

    private val adapter = MaterialSingleAdapter()

    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        // Only the after-change callback is used, so typing, pasting and the clear button all end
        // up in updateSearchState.
        override fun afterTextChanged(s: Editable?) {
            updateSearchState()
        }
    }

    /**
     * The clear button is visible only while there is text. The cursor is moved to the end, and
     * the text is passed to presenter.search even when it is empty, such as after clearing.
     */
    fun updateSearchState() {
        pageBinding?.run {
            if (TextUtils.isEmpty(rightSearch.searchEdit.text.toString())) {
                rightSearch.searchEditClear.visibility = View.GONE
            } else {
                rightSearch.searchEditClear.visibility = View.VISIBLE
            }
            rightSearch.searchEdit.setSelection(rightSearch.searchEdit.text.length)
            presenter.search(rightSearch.searchEdit.text.toString())
        }
    }

    override fun createPresenter(): MaterialSingleRightPresenter {
        return MaterialSingleRightPresenter()
    }

    fun navigateBack() {
        (activity as HomeActivity).hideLoading()
    }

    /**
     * Its result is returned as the "handled" flag of the editor action listener set in initViews.
     * It needs the view to exist, because of the non-null assertion.
     */
    fun searchMaterials(): Boolean {
        return SearchTextUtil.handleEditorAction(pageBinding?.rightSearch?.searchEdit!!)
    }

    /**
     * Each handler casts the activity, so this fragment must be hosted by HomeActivity. When
     * materialFragment is null, the call is skipped. Certify clicks are ignored.
     */
    private val itemListener = object : MaterialSingleAdapter.ItemActionListener {
        override fun onItemClick(material: Material) {
            (activity as HomeActivity).materialFragment?.chooseMaterial(material)
        }

        override fun onDelete(material: Material) {
            (activity as HomeActivity).materialFragment?.deleteFile(material.fileId)
        }

        override fun onCertifyClick(material: Material) {
        }
    }

    /**
     * Must run after the binding is inflated, because every step reads pageBinding.
     */
    private fun initViews() {
        pageBinding?.rightSearch?.searchEdit?.hint = "根据材料名称或上传人搜索"
        pageBinding?.rightSearch?.searchEdit?.addTextChangedListener(searchWatcher)
        pageBinding?.rightSearch?.searchEditClear?.setOnClickListener {
            pageBinding?.rightSearch?.searchEdit?.text?.clear()
        }

        pageBinding?.rightSearch?.searchEdit?.setOnEditorActionListener { _, _, _ ->
            searchMaterials()
        }

        adapter.setListener(itemListener)
        pageBinding?.materialList?.layoutManager = LinearLayoutManager(context)
        pageBinding?.materialList?.setAdapter(adapter)
        pageBinding?.materialList?.setHasFixedSize(true)

        // Triggers the first load as soon as the view is built.
        presenter.loadMaterials()
    }

    fun reload() {
        presenter.loadMaterials()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        pageBinding = MaterialSingleRightBinding.inflate(inflater, container, false)
        initViews()
        return pageBinding?.root
    }

    fun showLoadingDialog() {
        (activity as HomeActivity).translucentStatusBar()
    }

    /**
     * For example, an empty list with content "no results" shows the empty layout with that text,
     * while any non-empty list hides it and blanks the text. The adapter always gets the list, so
     * an empty list also clears the old rows.
     */
    fun uploadViews(materials: ArrayList<Material>, content: String) {
        if (materials.size == 0) {
            pageBinding?.emptyState?.emptyLayout?.visibility = View.VISIBLE
            pageBinding?.emptyState?.emptyText?.text = content
        } else {
            pageBinding?.emptyState?.emptyLayout?.visibility = View.GONE
            pageBinding?.emptyState?.emptyText?.text = ""
        }
        adapter.setItems(materials)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is a field and outlives the view, so its listener is detached and the
        // binding dropped when the view goes away.
        adapter.setListener(null)
        pageBinding = null
    }

    companion object {
        /**
         * Held on the class, so it is shared by every instance and survives view recreation.
         */
        var cachedMaterials: ArrayList<Material> = ArrayList()
    }
}
