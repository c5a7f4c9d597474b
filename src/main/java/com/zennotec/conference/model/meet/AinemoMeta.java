/*
 * Serializable holder for an Ainemo number and password pair; the accessors store and return the
 * strings as given, with no checks or conversion.
 */
package com.zennotec.conference.model.meet;

import java.io.Serializable;

public class AinemoMeta implements Serializable{

	private String AinemoNumber;

	private String AinemoPassword;

	public String getAinemoNumber() {
		return AinemoNumber;
	}

	public void setAinemoNumber(String ainemoNumber) {
		AinemoNumber = ainemoNumber;
	}

	public String getAinemoPassword() {
		return AinemoPassword;
	}

	public void setAinemoPassword(String ainemoPassword) {
		AinemoPassword = ainemoPassword;
	}

}
