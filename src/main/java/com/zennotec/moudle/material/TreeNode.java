/*
 * Defines a generic tree-node record whose parent link is only the parentId string, holding an
 * item id, name, type, order, page text and a payload of type T. No child list exists, so callers
 * rebuild a tree by matching parentId to itemId. Defaults are parent "-1", type "0", order 0,
 * empty name and page, and a null payload.
 */
package com.zennotec.moudle.material;

public class TreeNode<T> {
    /**
     * item的文件夹id
     */
    public String itemId;

    /**
     * 是否展开
     */
    public boolean isExpand = false;


    /**
     * 是否搜索
     */
    public boolean isSearchNode = false;

    /**
     * 类型，默认是 "0"
     */
    public String type = "0";


    /**
     * 文件夹名称
     */
    public String name = "";


    /**
     * 父节点id
     */
    public String parentId = "-1";

    /**
     * 排序
     */
    public Integer order = 0;


    /**
     * 文件夹内容
     */
    public String page = "";

    /**
     * The payload starts as null and is never checked, so callers must null-check getData() before
     * use.
     */
    public T data = null;

    public T getData() {
        return data;
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    /**
     * The order is a boxed Integer, so setOrder(null) is accepted and later unboxing, such as in a
     * numeric comparison, throws NullPointerException.
     */
    public Integer getOrder() {
        return order;
    }

    public String getPage() {
        return page;
    }

    public String getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public boolean isSearchNode() {
        return isSearchNode;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setPage(String page) {
        this.page = page;
    }

    /**
     * Any id is accepted, including the node's own itemId, and nothing here detects cycles.
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSearchNode(boolean searchNode) {
        isSearchNode = searchNode;
    }

    public void setType(String type) {
        this.type = type;
    }
}
