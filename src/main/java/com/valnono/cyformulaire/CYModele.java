/*
 * Describes a form template: an id, names in French, English and Spanish, a signature flag, the
 * root CYQuestionBloc, avis entries, and print settings. Three constructors fill different subsets
 * of fields, and any field a constructor skips keeps its Java default. So avis is null after the
 * dispatch-only constructor, and isDispatchOnly is false after the other two. Question lookup by
 * code is delegated to the root bloc.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.List;

public final class CYModele implements Serializable {
	static final long serialVersionUID = -4733178324121996151L;
	int idModele;
	String nomFr;
	String nomAn;
	String nomEs;
	List<CYAvis> avis;
	boolean signature;
	CYQuestionBloc blocRacine;
	/**
	 * Null until setPrintArray is called; no constructor sets it.
	 */
	List<?> printArray;
	boolean isDispatchOnly;
	/**
	 * Only the constructor taking printWithOthers and isPrintTemplate sets these two flags; the
	 * others leave them false.
	 */
	boolean toujoursImprimable = false;
	boolean printTemplate = false;
    


    public CYModele(final int idModele, final String nomFr, final String nomAn, final String nomEs, final boolean
    		signature, final CYQuestionBloc bloc, final List<CYAvis> avisArray) {
		super();
		this.idModele = idModele;
		this.nomFr = nomFr;
		this.nomAn = nomAn;
		this.nomEs = nomEs;
		this.signature = signature;
		this.avis = avisArray;
		blocRacine = bloc;
    }

    /**
     * printWithOthers sets toujoursImprimable and isPrintTemplate sets printTemplate.
     */
    public CYModele(final int idModele, final String nomFr, final String nomAn, final String nomEs, final boolean
    		signature, final CYQuestionBloc bloc, final List<CYAvis> avisArray,
            final boolean printWithOthers, final boolean isPrintTemplate) {
		super();
		this.idModele = idModele;
		this.nomFr = nomFr;
		this.nomAn = nomAn;
		this.nomEs = nomEs;
		this.signature = signature;
		this.avis = avisArray;
		blocRacine = bloc;
        toujoursImprimable = printWithOthers;
        printTemplate = isPrintTemplate;
		
    }
	

    
    public void setPrintArray(List<?> printArray) {
		this.printArray = printArray;
	}
	public List<?> getPrintArray() {
		return printArray;
	}
	public int getIdModele() {
		return idModele;
	}
	public boolean isToujoursImprimable() {
		return toujoursImprimable;
	}
	public boolean isPrintTemplate() {
		return printTemplate;
	}
	public boolean isSignature() {
		return signature;
	}
	public String getNomFr() {
		return nomFr;
	}
	public String getNomAn() {
		return nomAn;
	}
	/**
	 * Falls back to the English name when no Spanish name was given.
	 */
	public String getNomEs() {
		return (nomEs != null ? nomEs : nomAn);
	}
    public List<CYAvis> getAvis() {
		return avis;
	}
    public boolean isDispatchOnly() {
		return isDispatchOnly;
	}
    public CYModele(final int idModele, final String nomFr, final String nomAn, final String nomEs, final boolean
    		signature, 
    		final CYQuestionBloc bloc, final boolean isDispatchOnly) {
		super();
		this.idModele = idModele;
		this.nomFr = nomFr;
		this.nomAn = nomAn;
		this.nomEs = nomEs;
		this.signature = signature;
		this.isDispatchOnly = isDispatchOnly;
		blocRacine = bloc;
    }
    public CYQuestionBloc getBlocRacine()    {
    	return blocRacine;
        }
    

    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<CYModele ");
		sb.append("idModele=");
		sb.append(idModele);
		sb.append(" nomFr=\"").append(nomFr).append("\"");
		sb.append(" nomAn=\"").append(nomAn).append("\"");
		sb.append(" >\r\n");
		// Requires a non-null root bloc; a null bloc passed to a constructor makes this throw.
		sb.append(blocRacine.toString());
		sb.append("</CYModele>\r\n");
		return sb.toString() ;
	}
    
    public CYQuestion getQuestionFromCode(final String code) {
		return blocRacine.getQuestionFromCode(code);
	}



}
