/*
 * Contract with a single callback, updateQuestionHeader, that takes no arguments.
 */
package com.valnono.CYFormulaireViewer;

public interface FormulaireInterface {
	void updateQuestionHeader(  ); 
}
