/*
 * Envelope for an outgoing socket message, holding the recipients, a random number, a message id,
 * and a ContentSocket with the type and data.
 */
package com.zennotec.conference.model;

import com.zennotec.basic.socket.ContentSocket;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * 发送的 socket 消息外壳：{toAccounts, msgRandom, msgId, content}
 */
@EBean
public class SocketBaseData {

	/**
	 * Starts as an empty list, so recipients can be added without calling the setter.
	 */
	private List<String> toAccounts = new ArrayList<String>();

	private int msgRandom;

	private String msgId;

	/**
	 * Stays null until setContent is called.
	 */
	private ContentSocket content;

	public List<String> getToAccounts() {
		return toAccounts;
	}

	public void setToAccounts(List<String> toAccounts) {
		this.toAccounts = toAccounts;
	}

	public int getMsgRandom() {
		return msgRandom;
	}

	public void setMsgRandom(int msgRandom) {
		this.msgRandom = msgRandom;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public ContentSocket getContent() {
		return content;
	}

	public void setContent(ContentSocket content) {
		this.content = content;
	}
}
