/*
 * Serializable holder for a group node's id and name, set and read through plain accessors; both
 * stay null until set.
 */
package com.zennotec.conference.model.note;

import java.io.Serializable;

/**
 * 笔记界面打开携带到 webView 中的 url 拼接解析的 group 节点
 */
public class NoteUrlGroup implements Serializable {

	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
