/*
 * Holds a serializable record made of a type string, a parameter string and an editable flag, each
 * read and replaced through plain getters and setters.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public final class CYAvis implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized instances be read back as long as the fields stay
	 * compatible.
	 */
	static final long serialVersionUID = -4754116650821629760L;
	String type;
	String param;
	boolean isEditable;
	public CYAvis(String type, String param, boolean isEditable) {
		super();
		this.type = type;
		this.param = param;
		this.isEditable = isEditable;
	}
	
	public String getType() {
		return type;
	}

	public String getParam() {
		return param;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setType(String type) {
		this.type = type;
	}



}
