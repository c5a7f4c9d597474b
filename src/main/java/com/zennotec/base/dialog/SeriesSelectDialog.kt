/*
 * Shows the cases from YhyApplication.getSeriesCases() as inflated rows, lets the user tick them
 * one by one or all at once, and filters the rows with a search box. Selection is stored on each
 * shared SeriesCases.isSelected flag, so rows rebuilt by populateItems read their ticks back from
 * the data. Typing runs filterSeries, which rebuilds the rows, and updateSelectAllState then
 * recomputes the select-all box from the rows now shown. The close and confirm buttons only call
 * the listener. onCreate must run before the other methods, because binding stays null until then
 * and several of them use binding!!.
 */
package com.zennotec.base.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get

import app.common.utils.screen.ScreenSizeUtil
import app.common.ui.view.binding.DialogSeriesSelectBinding
import app.common.ui.view.binding.ItemSeriesSelectBinding

import com.zennotec.application.YhyApplication
import com.zennotec.moudle.meet.SeriesCases
import com.zennotec.yhy.ts.R

class SeriesSelectDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    var binding: DialogSeriesSelectBinding? = null
        private set

    /**
     * The watcher is added after the initial setText(""), so only later edits, including the clear
     * button, run filterSeries.
     */
    private val searchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // 不需要在这里做任何事情
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // 不需要在这里做任何事情
        }

        override fun afterTextChanged(s: Editable?) {
            filterSeries()
        }
    }

    /**
     * The clear icon is checked against the untrimmed text, but matching uses the trimmed input.
     * Whitespace-only input therefore shows the clear icon and still lists every case. Matching is
     * a case-sensitive substring test on am or ah: input " 12 " becomes "12" and keeps any case
     * whose ah contains "12".
     */
    fun filterSeries() {
        binding?.let {
            //右侧模糊查询visible/gone
            if (TextUtils.isEmpty(it.searchLay.searchEdit.text.toString())) {
                it.searchLay.searchEditClear.visibility = View.GONE
            } else {
                it.searchLay.searchEditClear.visibility = View.VISIBLE
            }
            //搜索框光标始终保持在末尾
            it.searchLay.searchEdit.setSelection(it.searchLay.searchEdit.text.length)
            val input = it.searchLay.searchEdit.text.toString().trim()
            if (TextUtils.isEmpty(input)) {
                showList()
                // 如果输入为空，显示所有系列
                populateItems(YhyApplication.getSeriesCases())
            } else {
                // 否则，过滤出匹配的系列
                val filterList = YhyApplication.getSeriesCases().filter { series ->
                    series.am.contains(input) || series.ah.contains(input)
                }
                // With no match, populateItems still runs with an empty list. That removes every
                // row and leaves select-all unchecked.
                if (filterList.size == 0) {
                    showMessage("未查询到此数据")
                } else {
                    showList()
                }
                populateItems(filterList)
            }
        }
    }

    var listener: SeriesDialogListener? = null
        private set

    interface SeriesDialogListener {
        fun onConfirm(dialog: Dialog)
        fun onClose(dialog: Dialog)
    }

    fun setSeriesDialogListener(listener: SeriesDialogListener) {
        this.listener = listener
    }

    /**
     * This runs from a row's CheckBox listener and copies the state onto the shared SeriesCases,
     * so the tick survives a rebuild. Setting buttonView to the value it already holds does not
     * fire the listener again.
     */
    fun onSeriesChecked(
        series: SeriesCases,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        buttonView.isChecked = isChecked
        series.isSelected = isChecked
        updateSelectAllState()
    }

    //无搜索结果
    fun showMessage(message: String) {
        // While no rows are shown, toggleSelectAll cannot be reached from the layout click.
        binding?.selectAllLayout?.isClickable = false //让图标不可点击
        binding?.seriesScroll?.visibility = View.GONE
        binding?.emptyLayout?.visibility = View.VISIBLE
        binding?.emptyText?.text = message
    }

    //正常显示数据
    fun showList() {
        binding?.selectAllLayout?.isClickable = true
        binding?.seriesScroll?.visibility = View.VISIBLE
        binding?.emptyLayout?.visibility = View.GONE
    }

    /**
     * This runs after super.show() and sizes the window to 90% by 60% of the screen. For example,
     * 1080x1920 gives 972x1152.
     */
    fun adjustWindowSize() {
        val screenWidth = ScreenSizeUtil.getScreenSize(context).x
        val screenHeight = ScreenSizeUtil.getScreenSize(context).y

        val params = window!!.attributes
        window!!.decorView.setPadding(0, 0, 0, 0)
        params.width = (screenWidth * 0.9).toInt() // 设置宽度为屏幕的 90%
        params.height = (screenHeight * 0.60).toInt() // 设置高度为屏幕的 60%
        window!!.attributes = params
    }

    /**
     * The box is set to the opposite of the stored flag. Its change listener then updates the data
     * through onSeriesChecked.
     */
    fun toggleSelection(itemView: ConstraintLayout, series: SeriesCases) {
        val checkBox = itemView.findViewById<CheckBox>(R.id.caseSelectedState)
        checkBox.isChecked = !series.isSelected // 更新 CheckBox 的选中状态
    }

    /**
     * This reads the visible rows' CheckBoxes, not the data. If every row in a filtered subset is
     * ticked, select-all is checked even when hidden cases are not. No change listener is attached
     * to selectAllCheck in this class, so setting it starts nothing.
     */
    fun updateSelectAllState() {
        var allSelected = true
        val totalItems = binding!!.seriesLayout.childCount
        if (totalItems == 0) {
            allSelected = false //空列表全选状态为false
        }
        for (i in 0 until totalItems) {
            val itemView = binding?.seriesLayout?.let { it[i] } as ConstraintLayout
            val checkBox = itemView.findViewById<CheckBox>(R.id.caseSelectedState)
            if (!checkBox.isChecked) {
                allSelected = false
                break
            }
        }
        binding?.selectAllCheck?.isChecked = allSelected
    }

    fun populateItems(series: List<SeriesCases>) {
        // Old rows are removed first, so repeated calls do not stack duplicates. Each row's
        // listeners capture that row's own SeriesCases.
        binding?.seriesLayout?.removeAllViews()
        for (serie in series) {
            val itemBinding = ItemSeriesSelectBinding.inflate(layoutInflater)
            itemBinding.ajbs.text = serie.ajbs
            itemBinding.jflxmc.text = serie.jflxmc
            itemBinding.ah.text = serie.ah
            itemBinding.am.text = serie.am

            // 设置整个 itemView 的点击事件
            itemBinding.root.setOnClickListener {
                toggleSelection(itemView = it as ConstraintLayout, series = serie)
            }

            // 设置 CheckBox 的选中状态及勾选事件
            itemBinding.caseSelectedState.isChecked = serie.isSelected
            // The initial state is set above, before this listener is attached, so filling the row
            // does not call onSeriesChecked.
            itemBinding.caseSelectedState.setOnCheckedChangeListener { buttonView, isChecked ->
                onSeriesChecked(series = serie, buttonView = buttonView, isChecked = isChecked)
            }

            //最后一个隐藏虚线
            if (series.indexOf(serie) == series.size - 1) {
                itemBinding.line.visibility = View.GONE
            } else {
                itemBinding.line.visibility = View.VISIBLE
            }
            //分局审理和法庭非庭审，不展示类型
            if (YhyApplication.getMeetItem()!!.reservePattern != 3 && YhyApplication.getCourtConfig().getNonTrialFlag() != "1") {
                //展示类型
                itemBinding.jflxmc.visibility = View.VISIBLE
            } else {
                //隐藏类型
                itemBinding.jflxmc.visibility = View.GONE
            }
            binding?.seriesLayout?.addView(itemBinding.root)
        }
        // A rebuilt list may be fully ticked, so select-all is recomputed after the rows are
        // added.
        updateSelectAllState()
    }

    /**
     * Only the rows currently shown are changed; filtered-out cases keep their flags. Their
     * CheckBoxes are not flipped directly: filterSeries rebuilds the rows from the updated flags.
     */
    fun toggleSelectAll() {
        binding?.let {
            val isSelectAllChecked = !it.selectAllCheck.isChecked
            binding?.selectAllCheck?.isChecked = isSelectAllChecked
            val totalItems = binding!!.seriesLayout.childCount
            for (i in 0 until totalItems) {
                val itemView = binding?.seriesLayout?.let { it[i] }
                val ajbs = (itemView as ConstraintLayout).findViewById<TextView>(R.id.ajbs)
                setCaseSelected(ajbs.text.toString(), isSelectAllChecked)
            }
            //针对模糊搜索数据的全选
            filterSeries()
        }
    }

    /**
     * The case is matched by its ajbs text. If several cases share an ajbs, only the first is
     * changed. If none matches, nothing happens.
     */
    fun setCaseSelected(ajbs: String, isChecked: Boolean) {
        // 在这里更新对应的数据结构，将 isChecked 的状态应用到实际数据中
        val series = YhyApplication.getSeriesCases().find { it.ajbs == ajbs }
        series?.isSelected = isChecked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the listeners and populateItems below use it.
        binding = DialogSeriesSelectBinding.inflate(layoutInflater)
        binding!!.let {
            it.searchLay.searchEditClear.setOnClickListener {
                binding!!.searchLay.searchEdit.text.clear()
            }
            it.searchLay.searchEdit.setText("")
            it.searchLay.searchEdit.addTextChangedListener(searchTextWatcher)
            it.searchLay.searchEdit.hint = "请根据案名或案号进行搜索"
            setContentView(it.root)
            setCancelable(false)
            // populateItems runs after setContentView, so the rows go into the layout the dialog
            // shows.
            populateItems(YhyApplication.getSeriesCases())

            it.closeIcon?.setOnClickListener {
                listener?.onClose(this@SeriesSelectDialog)
            }
            it.confirmBtn?.setOnClickListener {
                listener?.onConfirm(this@SeriesSelectDialog)
            }
            it.selectAllLayout?.setOnClickListener {
                toggleSelectAll()
            }
        }
    }

    override fun show() {
        super.show()
        // The window size is applied after super.show() rather than in onCreate.
        adjustWindowSize()
    }
}
