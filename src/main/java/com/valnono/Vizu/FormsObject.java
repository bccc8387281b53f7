package com.valnono.Vizu;

import android.graphics.Color;

import com.valnono.CYSync.CYRecord;

/**
 * One row of the forms list: a local draft (RecFormulaire) or a model (RecModele), with its text.
 */
public class FormsObject {
	int type;
	CYRecord record;
	int textColor = Color.BLACK;
	String text;

	public FormsObject(int type) {
		this.type = type;
	}

	public FormsObject(CYRecord record, int type, int textColor, String text) {
		this.record = record;
		this.type = type;
		this.textColor = textColor;
		this.text = text;
	}

	public CYRecord getRecord() {
		return record;
	}

	public void setRecord(CYRecord record) {
		this.record = record;
	}

	public int getTextColor() {
		return textColor;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
