/*
 * Contract with a single callback, refreshDisplay, that takes no arguments and returns nothing.
 */
package com.valnono.CYFormulaireViewer;

public interface FormulaireTabletInterface {
	void refreshDisplay();
}
