/*
 * Drives the right-hand material panel: it searches materials across the selected series cases,
 * loads the case list, and loads one case's file tree, each through an ApiService observable whose
 * callbacks update the view. Empty search text takes the reload path: loadSeriesCases fetches the
 * list, then calls loadTreeFiles for the node the view reports as selected. Non-empty text goes
 * through buildParams and requestMaterials, and a successful response is turned into nodes by
 * buildTree. Request data comes from the view (filter type, selected series) and from
 * YhyApplication globals (meetData, accessToken, hearingId).
 */
package com.zennotec.material.right

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.core.Otherwise
import com.core.WithData
import com.core.base.mvp.presenter.BasePresenter
import com.core.base.net.ApiObserver
import com.core.otherwise
import com.core.util.SearchTextUtil
import com.core.util.api.ApiService
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.material.Material
import com.zennotec.moudle.material.TreeNode
import com.zennotec.moudle.meet.SeriesCases
import io.reactivex.disposables.Disposable

class MaterialRightPresenter : BasePresenter<MaterialRight>() {

    fun search(content: String) {

        // The active flag is set before the empty check, so clearing the text also switches search
        // mode off.
        view.setSearchActive(!TextUtils.isEmpty(content))
        if (TextUtils.isEmpty(content)) {
            // Empty text skips the search request entirely, drops selections and rebuilds the
            // panel from the case list.
            view.clearSelectedIds()

            loadSeriesCases()
            return
        }
        // Filter type 2 narrows the cases locally by ah or am and sends no text to the server;
        // other types send every selected case id and pass the text in the request. For example,
        // with type 2 and text "民", only cases whose ah or am contains "民" contribute their ajbs.
        val ajbhs =
            if (view.getFilterType() == 2) {
                /**
                 * 筛选类型为 2 时,只保留 ah 或 am 包含搜索内容的案件
                 */
                val searchResult = view.getSelectedSeries()
                    .filter { it.ah.contains(content) || it.am.contains(content) }
                    .map { it.ajbs }
                SearchTextUtil.join(searchResult)
            } else {
                SearchTextUtil.join(view.getSelectedSeries().map { it.ajbs })
            }
        // When no case ids remain, the empty state is shown and no request is made.
        if (ajbhs.isEmpty()) {
            view.showEmptyState("未查询到此数据")
            return
        }
        val params: HashMap<String, String>
        // Type 0 sends the text as filename and type 1 as uploader. Any other type sends neither,
        // because for type 2 the text has already narrowed the case ids.
        when (view.getFilterType()) {
            0 -> {
                params = buildParams(ajbhs, content)
            }
            1 -> {
                params = buildParams(ajbhs, uploader = content)
            }
            else -> {
                params = buildParams(ajbhs)
            }
        }
        requestMaterials(params)
    }

    /**
     * Unused filters are still sent, as empty strings, while ascription and source are always the
     * fixed values "1,2" and "2".
     */
    fun buildParams(
        ajbhs: String,
        filename: String = "",
        uploader: String = ""
    ): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["ajbsSet"] = ajbhs
        params["filename"] = filename
        params["uploader"] = uploader
        params["ascription"] = "1,2"
        params["source"] = "2"
        return params
    }

    /**
     * Only a response whose code is 200 reaches buildTree, with its "data" object; any other code
     * shows the search-failed empty state.
     */
    fun requestMaterials(params: HashMap<String, String>) {

        ApiService.searchMaterials(
            params
        ).subscribe(object : ApiObserver<JSONObject>() {
            override fun onComplete() {
                super.onComplete()

                view.hideLoading()

            }

            // The status bar is restored when the request starts and the loading is hidden on
            // completion, so each request should pair these two calls.
            override fun onSubscribe(d: Disposable?) {
                super.onSubscribe(d)
                view.restoreStatusBar()
            }

            override fun onSuccess(responseJson: JSONObject) {
                super.onSuccess(responseJson)

                if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200) {
                    val data = responseJson.getJSONObject("data")
                    // data may be null here; buildTree handles that case by clearing the tree and
                    // showing the empty state.
                    buildTree(data)
                } else {
                    view.showEmptyState("搜索数据失败")
                }


            }
        })
    }

    /**
     * 加载案件列表
     */
    fun loadSeriesCases() {

        // The non-null assertions on meetData and accessToken throw NullPointerException if these
        // globals are unset when the list is loaded.
        val reserveId =
            YhyApplication.meetData!!.reserveId
        val accessToken =
            YhyApplication.accessToken!!
        val hearingId =
            YhyApplication.hearingId
        ApiService.querySeriesCases(
            true, reserveId,
            accessToken,
            hearingId,
            "2"
        )
            .subscribe(object : ApiObserver<JSONObject>() {


                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                    view.restoreStatusBar()
                }

                override fun onError(e: Throwable?) {
                    super.onError(e)
                    view.showEmptyState("数据加载失败,网络错误")
                }

                override fun onComplete() {
                    super.onComplete()
                    view.hideLoading()
                }

                override fun onSuccess(responseJson: JSONObject) {
                    super.onSuccess(responseJson)

                    if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200) {
                        val dataJsonArray = responseJson.getJSONArray("data")
                        val series = JSON.parseArray(
                            dataJsonArray.toJSONString(),
                            SeriesCases::class.java
                        )
                        // An empty list stops here, so no tree request is made.
                        if (series.size == 0) {
                            view.showEmptyState("暂无数据")
                            return
                        }
                        // The list is shown and filled before the selected node is looked up, so
                        // the lookup sees the new series.
                        view.showList()
                        view.updateSeriesList(series)

                        // Files load only for the node the view reports as selected; null means no
                        // tree request is made.
                        val selectedId = view.findSelectedNodeId()
                        if (selectedId != null)
                            loadTreeFiles(selectedId)
                    } else
                        view.showEmptyState("数据加载失败")
                }
            })
    }

    /**
     * Fetches one case's directory tree by ajbs. On error, an empty array or a non-200 code,
     * series 1 only shows a toast; other values replace the panel with the empty state. If
     * meetData is null, nothing is shown at all because run is skipped.
     */
    fun loadTreeFiles(ajbs: String) {
        val reserveId =
            YhyApplication.meetData!!.reserveId

        ApiService.queryTreeFiles(
            reserveId,
            ajbs,
            "2"
        )
            .subscribe(object : ApiObserver<JSONObject>() {


                override fun onError(e: Throwable?) {
                    super.onError(e)

                    YhyApplication.meetData?.run {
                        // series 为 1 时只提示,否则显示空状态
                        val result = if (series == 1) {
                            view.showToast("数据加载失败")
                            WithData(Unit)
                        } else {
                            Otherwise
                        }
                        result.otherwise {
                            view.showEmptyState("数据加载失败")
                        }
                    }
                }

                override fun onComplete() {
                    super.onComplete()
                    view.hideLoading()

                }

                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                    view.restoreStatusBar()
                }


                override fun onSuccess(responseJson: JSONObject) {
                    super.onSuccess(responseJson)

                    if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200) {
                        val dataJsonArray = responseJson.getJSONArray("data")
                        // A successful but empty array goes to the toast-or-empty-state choice
                        // below instead of adding nodes.
                        if (dataJsonArray.size > 0) {
                            val nodes = ArrayList<TreeNode<*>>()
                            JSON.parseArray(
                                dataJsonArray.toJSONString(),
                                TreeNode::class.java
                            ).forEach { node ->
                                if (node.data == null) {
                                    nodes.add(node)
                                } else {
                                    node.data =
                                        JSON.parseObject(
                                            node.data.toString(),
                                            Material::class.java
                                        )
                                    nodes.add(node)
                                }
                            }

                            // The nodes are attached under the case identified by ajbs.
                            view.addNodeData(ajbs, nodeList = nodes)
                        } else {
                            // Same series check as in onError, here with the "no data" message.
                            YhyApplication.meetData?.run {
                                val result = if (series == 1) {
                                    view.showToast("暂无数据")
                                    WithData(Unit)
                                } else {
                                    Otherwise
                                }
                                result.otherwise {
                                    view.showEmptyState("暂无数据")
                                }
                            }
                        }
                    } else {
                        // Same series check for a response that is not code 200.
                        YhyApplication.meetData?.run {
                            val result = if (series == 1) {
                                view.showToast("数据加载失败")
                                WithData(Unit)
                            } else {
                                Otherwise
                            }
                            result.otherwise {
                                view.showEmptyState("数据加载失败")
                            }
                        }
                    }
                }

            })
    }

    /**
     * Each key of materialJson is treated as a case ajbs whose value is an array of directory
     * nodes. A key that matches a selected case first adds that case's own node as a parent, then
     * that case's nodes follow. Only the first key's nodes are expanded: with keys A then B, A and
     * its files have expand true and B's have false.
     */
    fun buildTree(materialJson: JSONObject?) {
        val data = ArrayList<TreeNode<*>>()
        if (materialJson != null) {
            val cases = view.getSelectedSeries()
            materialJson.keys.forEachIndexed { index, id ->
                val caseEntity = cases.find { id == it.ajbs }
                /**
                 * 树结构：
                 *  1.所有案件为父节点
                 *  2.案卷目录为所在案件的子节点
                 */
                caseEntity?.let {
                    val node = view.createSeriesNode(it)
                    node.expand = index == 0
                    data.add(node)
                }
                // Files are appended even when no selected case matches the key; in that case no
                // parent case node is added.
                JSON.parseArray(
                    materialJson.getJSONArray(id).toJSONString(),
                    TreeNode::class.java
                ).forEach { node ->
                    // 顶层目录挂到所在案件节点下
                    if (node.parentId == "-1")
                        // Top-level entries, marked by parentId "-1", are re-parented to the case
                        // id so they nest under the case node added above.
                        node.parentId = id
                    node.expand = index == 0
                    // Same Material conversion as in loadTreeFiles.
                    if (node.data == null)
                        data.add(node)
                    else {
                        node.data =
                            JSON.parseObject(
                                node.data.toString(),
                                Material::class.java
                            )
                        data.add(node)
                    }
                }
            }
            // The full node list is handed to updateNodes and then to addNodeData with a null key.
            view.updateNodes(data)
            view.addNodeData(null, data)
        } else {
            // A null response still passes an empty list to addNodeData before the empty state is
            // shown.
            view.addNodeData(null, data)
            view.showEmptyState("未查询到此数据")
        }


    }


}
