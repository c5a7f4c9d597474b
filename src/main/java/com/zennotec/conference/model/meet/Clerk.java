/*
 * Serializable holder of five string fields describing a jury entry: id, mark, name, reserve id
 * and title. Every accessor stores or returns the value unchanged, with no validation, so any
 * field stays null until its setter runs.
 */
package com.zennotec.conference.model.meet;

import java.io.Serializable;

public class Clerk implements Serializable{

	private String juryId;

	private String juryMark;

	private String juryName;

	private String juryReserveId;

	private String juryTitle;

	public String getJuryId() {
		return juryId;
	}

	public void setJuryId(String juryId) {
		this.juryId = juryId;
	}

	public String getJuryMark() {
		return juryMark;
	}

	public void setJuryMark(String juryMark) {
		this.juryMark = juryMark;
	}

	public String getJuryName() {
		return juryName;
	}

	public void setJuryName(String juryName) {
		this.juryName = juryName;
	}

	public String getJuryReserveId() {
		return juryReserveId;
	}

	public void setJuryReserveId(String juryReserveId) {
		this.juryReserveId = juryReserveId;
	}

	public String getJuryTitle() {
		return juryTitle;
	}

	public void setJuryTitle(String juryTitle) {
		this.juryTitle = juryTitle;
	}


}
