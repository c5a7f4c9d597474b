/*
 * Loads and filters the material tree for a case panel and deletes materials, passing results to
 * the view. Tree nodes from MaterialApi arrive with raw JSON in their data field, which is
 * re-parsed into Material or SeriesCases objects before the view sees them. filterTreeNodes relies
 * on the view's parent lookup and check state to decide which nodes remain visible when several
 * cases are shown. Shared state comes from YhyApplication: meetData, participant and
 * reserveAjbList.
 */
package com.zennotec.material.left

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.app.base.mvp.presenter.BasePresenter
import com.app.base.net.ResponseObserver
import com.app.common.SearchTextUtil
import com.app.common.api.MaterialApi
import com.app.otherwise
import com.app.yes
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.meet.SeriesCases
import io.reactivex.disposables.Disposable

/**
 * The recursive type bound lets this presenter call view methods such as loadNodes, findParentNode
 * and isNodeChecked on a view that is tied back to this presenter type.
 */
abstract class MaterialLeftBasePresenter<V:MaterialBaseLeft<*,out MaterialLeftBasePresenter<out V>>> : BasePresenter<V>() {
    fun loadTreeFiles(ajbs: String, source: String) {
        // The !! throws before any request is made if no meeting data is loaded.
        val reserveId = YhyApplication.meetData!!.reserveId
        MaterialApi.getTreeFiles(reserveId, ajbs, source)
            .subscribe(object :
                ResponseObserver<JSONObject>() {
                override fun onNext(responseJson: JSONObject) {
                    super.onNext(responseJson)
                    // Only code 200 is success; a response without a code goes to the failure
                    // branch.
                    if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200
                    ) {
                        val data = responseJson.getJSONArray("data")
                        if (data.size > 0) {
                            val list = ArrayList<TreeNode<*>?>()
                            // The data array is serialized and parsed again, so each node's data
                            // is still raw JSON. The loop then turns every non-null data into a
                            // Material, whatever the node's type.
                            val treeNodes = JSON.parseArray(data.toJSONString(), TreeNode::class.java)
                            for (treeNode in treeNodes) {
                                if (treeNode.data == null) {
                                    list.add(treeNode)
                                } else {
                                    val material =
                                        JSON.parseObject(treeNode.data.toString(), Material::class.java)
                                    treeNode.data = material
                                    list.add(treeNode)
                                }
                            }
                            // The view is refreshed before the new nodes for this ajbs are loaded
                            // into it.
                            view.refreshList()
                            view.loadNodes(ajbs, list)
                        } else {
                            // A successful response with an empty array is reported as no data
                            // rather than as a load failure.
                            view.loadNodesFailed("暂无数据")
                        }
                    } else {
                        view.loadNodesFailed("数据加载失败")
                        val item = YhyApplication.meetData
                        if (item != null) {
                            (item.series == 1).yes {
                                view.showToast("数据加载失败")
                            }.otherwise {
                                view.showEmptyMessage("数据加载失败")
                            }
                        }
                    }
                }

                override fun onSubscribe(disposable: Disposable) {
                    super.onSubscribe(disposable)
                    // Loading is dismissed as soon as the subscription starts, not when a response
                    // arrives.
                    view.dismissLoading()
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    view.loadNodesFailed("数据加载失败")
                }

                override fun onComplete() {
                    super.onComplete()
                    // resetHome runs only on completion. After onError, RxJava does not call
                    // onComplete.
                    view.resetHome()
                }
            })
    }


    /**
     * 多案模式过滤数据,获取有效的列表
     */
    fun filterTreeNodes(materialJsonList: JSONArray): List<TreeNode<*>> {
        val list = ArrayList<TreeNode<*>>()
        // Nodes with null data are kept as they are. Type "1" nodes become Material. Any other
        // node is kept as SeriesCases only when it is a root (parentId "-1"); for example, a type
        // "2" node with parentId "5" is dropped.
        val treeNodes = JSON.parseArray(materialJsonList.toJSONString(), TreeNode::class.java)
        var hasSeries = false
        for (treeNode in treeNodes) {
            if (treeNode.data == null) {
                list.add(treeNode)
            } else if (treeNode.type == "1") {
                val material = JSON.parseObject(treeNode.data.toString(), Material::class.java)
                //处理证据名称
                material.name = SearchTextUtil.formatSearchText(material.name)
                // A material with a non-empty pdfurl is marked with suffix "doc".
                if (material.pdfurl.isNotEmpty()) {
                    material.suffix = "doc"
                }
                treeNode.data = material
                //添加所有证据
                list.add(treeNode)
            } else {
                if (treeNode.parentId == "-1") {
                    val series = JSON.parseObject(
                        treeNode.data.toString(), SeriesCases::class.java
                    )
                    treeNode.data = series
                    list.add(treeNode)
                    hasSeries = true
                }
            }
        }
        //多案情况下过滤数据
        if (hasSeries) {
            // This filtering runs only if at least one root series node was found. Otherwise the
            // list is returned unfiltered.
            val filtrateList = ArrayList<TreeNode<*>>()
            val unknownList = ArrayList<TreeNode<*>>()
            //正常归属案件
            val reserveAjbsList = YhyApplication.reserveAjbList
            val reserveAjbsStr = reserveAjbsList.map {
                it.ajbs
            }

            //1 过滤知道归属案件,正常显示
            //2 归属未知的案件 继续过滤 3
            for (treeNode in list) {
                //有效的案件 父节点直接展示
                if (treeNode.parentId == "-1") {
                    val element = treeNode.data as SeriesCases
                    // A root case is shown directly only when its ajbs is in the application's
                    // reserve list. Otherwise it goes through the parent check below like any
                    // other node.
                    if (reserveAjbsStr.contains(element.ajbs)) {
                        filtrateList.add(treeNode)
                        continue
                    }
                }
                //父节点存在并且显示，说明节点归属收主案件，直接显示，否则过滤
                //父节点不存在 且是证据，归属未知 过滤3
                val parentNode = view.findParentNode(treeNode)
                // A node without a parent is kept for the second pass only if it holds a Material;
                // any other parentless node is dropped. A node that has a parent is kept when the
                // view reports that parent as checked.
                if (parentNode == null) {
                    if (treeNode.data is Material) unknownList.add(treeNode)
                } else {
                    if (view.isNodeChecked(parentNode)) filtrateList.add(treeNode)
                }

            }
            //过滤3 归属未知案件的证据 如果案件没有展示则过滤证据否则展示
            unknownList.forEach {
                // An unknown material survives when a node already in filtrateList has itemId
                // equal to its parentId. Because filtrateList grows inside this loop, a material
                // can also match one added earlier in the same pass.
                val secondaryElement = filtrateList.firstOrNull { item ->
                    item.itemId == it.parentId
                }
                //父节点已展示则添加
                secondaryElement?.let { e ->
                    filtrateList.add(it)
                }
            }
            return filtrateList
        }
        return list
    }

    /**
     * 筛选证据
     *
     * @param material
     * @return ture 当前登录的用户，可以操作
     */
    fun isOwnMaterial(material: Material): Boolean {
        // The result is false when there is no meeting data or its status is not 1. Otherwise the
        // material's participantId must match the current participant's id.
        val meetItem = YhyApplication.meetData
        if (meetItem != null) {
            if (meetItem.status != 1) {
                return false
            }
            val participant = YhyApplication.participant
            return participant != null && participant.id == material.participantId
        }
        return false
    }

    /**
     * 删除证据
     */
    fun deleteMaterial(material: Material) {
        val jsonObject = JSONObject()
        jsonObject.put("ajbs", material.ajbh)
        // ids is a one-element array holding this material's fileId.
        jsonObject.put("ids", arrayOf<String>(material.fileId))
        jsonObject.put("messagesend", true)
        jsonObject.put("reserveId", material.reserveId)
        // The participantId header is added before the request and removed in onComplete or
        // onError.
        MaterialApi.addHeader("participantId", SearchTextUtil.encodeHeader(YhyApplication.participant!!.id))
        MaterialApi.deleteMaterials(jsonObject).subscribe(object :
            ResponseObserver<JSONObject>() {
            override fun onNext(responseJson: JSONObject) {
                super.onNext(responseJson)
                // A response without a code is treated as success and gives no feedback.
                if (responseJson.containsKey("code") && responseJson.getIntValue("code") != 200) {
                    view.showToast("证据删除失败")
                }
            }

            override fun onSubscribe(disposable: Disposable) {
                super.onSubscribe(disposable)
                view.dismissLoading()
            }

            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                view.showToast("证据删除失败")
                MaterialApi.removeHeader("participantId")
            }

            override fun onComplete() {
                super.onComplete()
                view.resetHome()
                MaterialApi.removeHeader("participantId")
            }
        })
    }

    /**
     * The node follows the root convention that filterTreeNodes checks: parentId "-1" and itemId
     * equal to the case's ajbs. Materials whose parentId is that ajbs can therefore attach to it.
     */
    fun createSeriesNode(seriesCase: SeriesCases): TreeNode<SeriesCases> {
        val node = TreeNode<SeriesCases>()
        node.data = seriesCase
        node.itemId = seriesCase.ajbs
        node.parentId = "-1"
        return node
    }
}
