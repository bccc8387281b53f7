package com.valnono.Vizu;

import com.valnono.cyformulaire.CYAvis;

/**
 * One notification as ActivityAvis shows it: "Courriel" or "Fax", its address, and whether it is
 * ticked. Every entry starts ticked; read-only ones have no checkbox and always go out.
 */
public class AvisDisplayInfo {
	public String type;
	public String param;
	public boolean isEditable;
	private boolean selected = true;

	public AvisDisplayInfo(CYAvis avis) {
		type = avis.getType().equals("email") ? "Courriel" : avis.getType().equals("fax") ? "Fax" : avis.getType();
		param = avis.getParam() == null ? "" : avis.getParam();
		isEditable = avis.isEditable();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
