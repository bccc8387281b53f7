/*
 * Base class for answer nodes whose value is a raw byte array; subclasses set className and give
 * the mimeType. setValue stores the bytes but treats only a switch between empty and non-empty as
 * a form change that updates counts and propagates upward. Any other replacement only marks the
 * form as needing a save. These nodes have no children, so child numbering always returns 0.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public abstract class CYNoeudData extends CYNoeudVisible implements Serializable {
	
	static final long serialVersionUID = -3469040053134601704L;
				
	String className = ""; // pour toString voir sous-classes
	
	/**
	 * Records whether the data was non-empty at the last setValue; it is compared against new data
	 * to detect a switch.
	 */
	boolean len = false;
	byte[] data = new byte[0];
	
	CYNoeudData(CYQuestion q, CYNoeudVisible parent) {
		super(q, parent);
		loadPreRempli();
	}

	
	public abstract String mimeType();
	
	/**
	 * For example, the first non-empty image turns len from false to true, notifies the tree and
	 * returns true; replacing it with another non-empty image only calls setNeedSave and returns
	 * false. Non-byte[] values are ignored.
	 */
	public  boolean setValue(Object o) {
		if (o instanceof byte[]) {			
			data = (byte[])o;
			boolean hasData = data.length > 0;
	    		if (len != hasData) {
	    			len = hasData;
	    			formulaireModifie(null);
	    			setModifie();
    				return true;
    			} else {
			formulaire.setNeedSave();
	    			return false;
			}
		}
		return false;
	}

	
	/**
	 * Integer values have no effect on byte-data nodes.
	 */
	public void setIntValue(int v) {
		
	}
	
	public int getMemoryUse() {
		return data.length;
	}
	
	public byte[] answerAsData() {
		return data;
	}
	
	/**
	 * For a subclass with className "Dessin" and 2048 bytes, this gives "Dessin 2048 bytes"; empty
	 * data gives "".
	 */
	public String answerAsString() {
		return data.length > 0?(className+" " + data.length+" bytes"):"";
	}
	
	public String toString() {
		
		return new StringBuffer().append("<CYNoeud"+className+" ")
		.append(super.toString())
		 
		.append(" dataLength=")
		.append(data.length)
 
		.append(" ></CYNoeud"+className+">\r\n").toString();
	}
	
	public int noNoeudOfChildren(CYNoeudVisible child) {
		return 0;
	}
	
	public int noQuestionOfChildren(CYNoeudVisible child) {
		return 0;
	}
}
