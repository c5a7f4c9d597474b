/*
 * Holds one material group's index and label text, plus a read flag that starts as true and is the
 * only field that can change after construction.
 */
package com.zennotec.conference.model.material;

/**
 * 材料所属组别（1 原告，2 被告及第三人，3 其他）。read 为 false 时标签上显示未读标记。
 */
public class Ascription {

	private int index;
	private String content;
	private boolean read = true;

	public Ascription(int index, String content) {
		this.index = index;
		this.content = content;
	}

	public int getIndex() {
		return index;
	}

	public String getContent() {
		return content;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
