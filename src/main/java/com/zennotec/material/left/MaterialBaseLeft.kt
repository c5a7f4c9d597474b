/*
 * Base fragment for a left-hand tree of materials, built on a TreeNodeAdapter that renders three
 * kinds of rows. onCreateView builds the page binding, then the adapter with its delegates, then
 * calls the subclass's initView. The delegates draw series headers (SeriesCases data), catalogue
 * branches (null data) and material leaves (Material data), and pass clicks on to abstract hooks
 * that subclasses implement. Most node methods are thin wrappers over nodeAdapter, so they may
 * only be called once onCreateView has run. Loading dialogs and material closing go through the
 * hosting HomeActivity.
 */
package com.zennotec.material.left

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import app.core.handleAsync
import app.core.handleFail
import app.core.ui.fragment.mvp.BaseFragment
import app.core.ui.util.ToastUtil
import app.core.tree.adapter.TreeNodeAdapter
import app.core.tree.adapter.TreeNodeAdapter.ItemDelegate
import com.zennotec.yhy.ts.databinding.ItemMaterialCatalogueBinding
import com.zennotec.yhy.ts.databinding.ItemMaterialSeriesFatherBinding
import com.zennotec.yhy.ts.databinding.ItemMaterialTreeBinding
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.meet.SeriesCases
import com.zennotec.yhy.ts.R
import java.text.NumberFormat

/**
 * P is bound to a presenter typed on this fragment, so subclasses pair a concrete view binding
 * with a presenter for that same subclass.
 */
abstract class MaterialBaseLeft<PageviewBinding : ViewBinding, P : MaterialLeftBasePresenter<out MaterialBaseLeft<*, out P>>> : BaseFragment<P>() {

    lateinit var pageBinding: PageviewBinding

    /**
     * Set in initNodeAdapter during onCreateView; any wrapper below used before that throws
     * because the property is uninitialized.
     */
    lateinit var nodeAdapter: TreeNodeAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        pageBinding = createBinding(inflater, container)
        // The adapter is built before initView so subclass setup can already reach nodeAdapter and
        // the wrapper methods.
        initNodeAdapter()
        initView()
        return pageBinding.root
    }

    abstract fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): PageviewBinding

    abstract fun initView()

    /**
     * Casts the host without a check, so it throws if the fragment is detached or hosted by
     * another activity; the same holds for showHomeLoading.
     */
    fun dismissLoading() = (activity as HomeActivity).dismissLoadingDialog()

    fun showHomeLoading() = (activity as HomeActivity).showLoading()

    open fun onSeriesSelected(data: TreeNode<*>) {}

    inline fun showToast(msg: String) {
        ToastUtil.showToast(activity, msg)
    }

    fun showAlert(msg: String) {
        ToastUtil.showAlert(activity, msg)
    }

    /**
     * Despite the getter shape, this asks HomeActivity to finish its material activity as a side
     * effect, then returns the same activity, or null when detached.
     */
    fun getHomeActivity(): FragmentActivity? {
        val activity = activity
        if (activity != null) {
            (activity as HomeActivity).finishMaterialActivity()
        }
        return activity
    }

    abstract fun openMaterial(material: Material)

    inline fun getSelectedKeys(): Set<String> {
        return nodeAdapter.getSelectedKeys()
    }

    fun refreshList() {
        nodeAdapter.refreshList()
    }

    abstract fun loadNodes(key: String, nodes: List<TreeNode<*>>)

    abstract fun loadData()

    abstract fun onMaterialClicked(material: Material)

    abstract fun onMaterialLongClicked(material: Material):Boolean

    abstract fun showEmptyMessage(alertMsg: String)

    abstract fun showMessage(msg: String)

    inline fun getCurrentKey(): String {
        return nodeAdapter.getCurrentKey()
    }

    inline fun getNodes(): List<TreeNode<*>> {
        return nodeAdapter.getNodes()
    }

    fun replaceNodes(newNodes: List<TreeNode<*>>) {
        nodeAdapter.replaceAll(newNodes)
    }

    fun addNodes(key: String, nodes: List<TreeNode<*>>) {
        nodeAdapter.addAll(key, nodes)
    }

    fun indexOfKey(key: String): Int =nodeAdapter.indexOfKey(key)

    fun getNodePosition(treeNode: TreeNode<*>): Int {
        return nodeAdapter.getPosition(treeNode)
    }


    fun isNodeChecked(treeNode: TreeNode<*>): Boolean {
          return nodeAdapter.isChecked(treeNode)
    }

    fun initNodeAdapter() {
        nodeAdapter = TreeNodeAdapter(requireActivity())

        // Each delegate matches a different kind of node data (SeriesCases, null, Material)
        // through its isForData.
        nodeAdapter.addDelegate(SeriesDelegate())
        nodeAdapter.addDelegate(BranchDelegate())
        nodeAdapter.addDelegate(MaterialDelegate())

    }


    abstract fun scrollToPosition(index: Int)

    /**
     * 查找父结点数据
     */
    fun findParentNode(treeNode: TreeNode<*>): TreeNode<*> {
        return nodeAdapter.parentOf(treeNode)
    }


    /**
     * Both blocks are handed to the handleAsync and handleFail helpers, keyed on the node's
     * isExpand flag; the second block sets expansion with the series flag and scrolls only when
     * childCount reports zero.
     */
    fun expandOrCollapseGroup(treeNode: TreeNode<*>, isSeries: Boolean) {
        treeNode.isExpand.handleAsync {
            nodeAdapter.indexOf(treeNode)
        }.handleFail {
            nodeAdapter.setExpanded(treeNode, isSeries)
            if (nodeAdapter.childCount(treeNode) == 0) {

                scrollToPosition(nodeAdapter.childPosition(treeNode))
            }

        }
    }


    //目录节点的item，点击时展开或收起
    inner class BranchDelegate :
        ItemDelegate<ItemMaterialCatalogueBinding>() {
        /**
         * A node with no payload counts as a catalogue folder.
         */
        override fun isForData(data: TreeNode<*>): Boolean =
            data.getData() == null

        override fun onItemClick(context: Context, data: TreeNode<*>) {
            // The non-null assertion throws if meetItem is null here, while getIndentLevel
            // tolerates a null meetItem.
            val isSeries = YhyApplication.meetItem!!.series == 1
            expandOrCollapseGroup(data, isSeries)
        }

        override fun convert(
            dataBinding: ItemMaterialCatalogueBinding,
            data: TreeNode<*>,
            context: Context
        ) {
            // The label gets one space_hz string per indent level, so level 2 puts two copies in
            // front of the node name.
            var indentLevel = getIndentLevel(data)
            var targetString = ""
            for (i in 0 until indentLevel) {
                val hz = resources.getString(R.string.space_hz)
                targetString += hz
            }

            dataBinding.content.setText(targetString + data.getName())
            data.isExpand.handleAsync {
                Glide.with(context)
                    .load(R.mipmap.material_filter_down)
                    .into(dataBinding.arrowIcon)
            }.handleFail {
                Glide.with(context)
                    .load(R.mipmap.icon_material_normal)
                    .into(dataBinding.arrowIcon)
            }

        }

        /**
         * With series equal to 1, the level is childCount minus one, floored at zero: a count of 3
         * gives 2 and a count of 0 gives 0. Otherwise, and when meetItem or series is null, the
         * raw count is used: 3 gives 3.
         */
        fun getIndentLevel(data: TreeNode<*>): Int {
            val series = YhyApplication.meetItem?.series
            if (series != null) {
                if (series == 1) {
                    val level = nodeAdapter.childCount(data) - 1
                    return if (level >= 0) level else 0
                } else {
                    return nodeAdapter.childCount(data)
                }
            } else {
                return nodeAdapter.childCount(data);
            }
        }


        override fun inflateBinding(context: Context): ItemMaterialCatalogueBinding =
            ItemMaterialCatalogueBinding.inflate(LayoutInflater.from(context))

    }

    //绑定每一个section切换的列表空间
    inner class SeriesDelegate : ItemDelegate<ItemMaterialSeriesFatherBinding>() {
        override fun isForData(data: TreeNode<*>): Boolean =
            data.getData() is SeriesCases

        override fun onItemClick(context: Context, data: TreeNode<*>) {
            onSeriesSelected(data)
        }

        override fun convert(
            dataBinding: ItemMaterialSeriesFatherBinding,
            data: TreeNode<*>,
            context: Context
        ) {
            // The cast is safe because isForData admits only SeriesCases payloads.
            val seriesCases = data.getData() as SeriesCases

            dataBinding.seriesName.setText(seriesCases.am)
            dataBinding.seriesContent.setText(seriesCases.ah)
            // Expanded headers show expandIcon, the down arrow and a blue name; collapsed ones
            // hide expandIcon and use a black name. The content text is gray in both states.
            if (data.isExpand) {
                dataBinding.expandIcon.visibility = View.VISIBLE
                Glide.with(context)
                    .load(R.mipmap.material_filter_down)
                    .into(dataBinding.arrowIcon)
                dataBinding.seriesName.setTextColor(context.resources.getColor(R.color.blue, null))
                dataBinding.seriesContent.setTextColor(
                    context.resources.getColor(
                        R.color.item_out_time_gray,
                        null
                    )
                )
            } else {
                dataBinding.expandIcon.visibility = View.GONE
                Glide.with(context)
                    .load(R.mipmap.icon_material_normal)
                    .into(dataBinding.arrowIcon)
                dataBinding.seriesName.setTextColor(context.resources.getColor(R.color.black, null))
                dataBinding.seriesContent.setTextColor(
                    context.resources.getColor(
                        R.color.item_out_time_gray,
                        null
                    )
                )

            }
        }

        override fun inflateBinding(context: Context): ItemMaterialSeriesFatherBinding =
            ItemMaterialSeriesFatherBinding.inflate(LayoutInflater.from(context))

    }

    //卷宗
    inner class MaterialDelegate :
        ItemDelegate<ItemMaterialTreeBinding>() {
        override fun isForData(data: TreeNode<*>): Boolean =
            data.getData() is Material

        /**
         * Click and long click both cast the payload to Material, which isForData guarantees; the
         * long-click result comes from the subclass.
         */
        override fun onItemClick(context: Context, data: TreeNode<*>) {
            onMaterialClicked(data.getData() as Material)
        }

        override fun onItemLongClick(context: Context, data: TreeNode<*>):Boolean =
            onMaterialLongClicked(data.getData() as Material)

        override fun convert(
            dataBinding: ItemMaterialTreeBinding,
            data: TreeNode<*>,
            context: Context
        ) {

            val material = data.getData() as Material
            dataBinding.fileIcon.setBackgroundResource(iconForSuffix(material.getSuffix()))

            // The page count is hidden for every material row.
            dataBinding.pageCount.visibility = View.GONE


            // The certify icon depends only on the current user's certification, not on the
            // material, so every row shows or hides it together.
            val isCertification = YhyApplication.user.isCertified

            if (isCertification) {
                dataBinding.certifyPic.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so row layout matches for
                // certified and uncertified users.
                dataBinding.certifyPic.visibility = View.INVISIBLE
            }
            dataBinding.orderText.setText(formatOrder(data.order) + "-" + material.getName())
            // disprove is compared as a string, so only the exact value "1" shows the tag.
            if (material.disprove.equals("1")) {
                dataBinding.disproveTag.visibility = View.VISIBLE;
            } else {
                dataBinding.disproveTag.visibility = View.GONE;
            }
            // The listener is set on every bind, yet it opens the material only while the icon is
            // visible, that is, for certified users.
            dataBinding.certifyPic.setOnClickListener {
                if (dataBinding.certifyPic.visibility == View.VISIBLE) {
                    openMaterial(material)
                }
            }
        }


        /**
         * Pads the order to a fixed width of four digits with no grouping: 7 becomes "0007" and
         * 123 becomes "0123".
         */
        fun formatOrder(order: Int): String {
            val numberFormat = NumberFormat.getInstance()
            numberFormat.setGroupingUsed(false)
            // Setting the maximum to 0 and then the minimum to 4 makes NumberFormat raise the
            // maximum to 4, so values above 9999 keep only their last four digits, e.g. 12345
            // becomes "2345".
            numberFormat.setMaximumIntegerDigits(0)
            numberFormat.setMinimumIntegerDigits(4)
            return numberFormat.format(order.toLong())
        }

        override fun inflateBinding(context: Context): ItemMaterialTreeBinding =
            ItemMaterialTreeBinding.inflate(LayoutInflater.from(context))

    }
}
