/*
 * Serializable holder for one participant's id, name, title and signatureOrder, each a string set
 * and read through plain accessors. All four stay null until a setter fills them.
 */
package com.zennotec.conference.model.note;

import java.io.Serializable;

/**
 * 笔记界面打开携带到 webView 中的 url 拼接解析的 members 节点中的一个参会人
 */
public class NoteUrlMember implements Serializable {

	private String id;

	private String name;

	private String title;

	/**
	 * Kept as text, not a number.
	 */
	private String signatureOrder;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSignatureOrder() {
		return signatureOrder;
	}

	public void setSignatureOrder(String signatureOrder) {
		this.signatureOrder = signatureOrder;
	}
}
