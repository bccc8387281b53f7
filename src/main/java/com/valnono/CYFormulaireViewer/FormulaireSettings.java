/*
 * Holds state shared through static fields: the current CYFormulaire, a tablet interface
 * reference, image and signature byte arrays, and display and action constants. setFormulaire
 * calls lockSave on any non-null form it stores, and ActivitySignature writes its JPEG bytes into
 * blobFile.
 */
package com.valnono.CYFormulaireViewer;

import com.valnono.cyformulaire.CYFormulaire;

public class FormulaireSettings {
	
	static CYFormulaire formulaire;
	public static FormulaireTabletInterface formulaireInterface;
	private static byte[] mImageBlob;
	public static final int CELL_HEIGT_IN_PIXEL  = 40;
	public static final int TEXT_SIZE  = 18;
	
    /**
     * Action codes numbered 0 to 3: generic, save, delete and send.
     */
    public static final int ACTION  				= 0;
    public static final int ACTION_SAVE  		= 1;
    public static final int ACTION_DELETE  	= 2;
    public static final int ACTION_SEND  		= 3;
    
    public static byte[] blobFile;
    public static byte[] blobSignature;
	public static boolean isSendFormulairePrepareToBeSent;
	
	public static CYFormulaire getFormulaire()  {		
		return (formulaire);
	}

	public static void setFormulaire(CYFormulaire formulaire2) {
		
		formulaire = formulaire2;
		// Passing null clears the stored form without calling lockSave.
		if (formulaire2 != null)
			formulaire.lockSave ();
	}

	public static byte[] getImageBlob() {
		return mImageBlob;
	}

	public static void setImageBlob(byte[] fblobimage) {
		FormulaireSettings.mImageBlob = fblobimage;
	}
}
