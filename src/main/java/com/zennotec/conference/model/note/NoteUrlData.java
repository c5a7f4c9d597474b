package com.zennotec.conference.model.note;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * 笔记界面打开携带到 webView 中的  url 拼接解析的数据
 */
@EBean
public class NoteUrlData implements Serializable {

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 group 节点
     * */
	private NoteUrlGroup group;

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 currentMember 节点
     * */
	private String currentMemberId;

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 managerIds 节点
     * */
	private List<String> managerIds = new ArrayList<String>();

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 members 节点
     * */
	private List<NoteUrlMember> members = new ArrayList<NoteUrlMember>();

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 group 节点
     * */
	public NoteUrlGroup getGroup() {
		// Null until setGroup is called; the list fields below, by contrast, start as empty lists.
		return group;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 group 节点
     * */
	public void setGroup(NoteUrlGroup group) {
		this.group = group;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 currentMember 节点
     * */
	public String getCurrentMemberId() {
		return currentMemberId;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 currentMember 节点
     * */
	public void setCurrentMemberId(String currentMemberId) {
		this.currentMemberId = currentMemberId;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 managerIds 节点
     * */
	public List<String> getManagerIds() {
		// Returns the list itself, not a copy, so a caller that adds to it changes this object.
		return managerIds;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 managerIds 节点
     * */
	public void setManagerIds(List<String> managerIds) {
		// Keeps the caller's list by reference; passing null makes getManagerIds return null.
		this.managerIds = managerIds;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 members 节点
     * */
	public List<NoteUrlMember> getMembers() {
		return members;
	}

    /**
     * 笔记界面打开携带到 webView 中的  url 拼接解析的 members 节点
     * */
	public void setMembers(List<NoteUrlMember> members) {
		// Same rule as setManagerIds: the list is stored by reference, and null is stored as is.
		this.members = members;
	}

}
