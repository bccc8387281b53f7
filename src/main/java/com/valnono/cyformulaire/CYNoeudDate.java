/*
 * Stores a date answer as "yyyy-MM-dd" text through the text-answer parent. setValue converts a
 * Date or Calendar to that text before passing it on, and calendarValue parses the text back into
 * a Calendar.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CYNoeudDate extends CYNoeudReponseTexte implements Serializable{
	static final long serialVersionUID = -4800046688424004599L;

	CYNoeudDate(CYQuestion q, CYNoeudVisible parent) {		
		super(q, parent);
		className = "Date";
	}
	// ----------------------- Methods --------------------------
	public boolean setValue(Object o) {		
		// A Date is first turned into a Calendar, so a single formatting branch handles both
		// types.
		if (o instanceof Date) {
			Date d = (Date)o;
			Calendar cal;
			cal = Calendar.getInstance();
			cal.setTime(d);
			o = cal;
		} 
		if (o instanceof Calendar) {
			SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd");
			o = df.format(((Calendar)o).getTime());
		}
		
		// Strings and other objects reach the text parent unchanged.
		return super.setValue(o);
		
	}
	
	public Date dateValue(){
		return calendarValue().getTime();
	}

	public Calendar calendarValue() {		
		Calendar cal = Calendar.getInstance();
		
		// Only text of exactly 10 characters is parsed, by fixed positions: year from 0–4, month
		// from 5–7 and day from 8–10. The month is lowered by one because Calendar months start at
		// 0, and the time of day comes from now.
		if (texte.length() == 10) {			
			int y = Integer.parseInt(texte.substring(0, 4));
			int m = Integer.parseInt(texte.substring(5, 7));
			int d = Integer.parseInt(texte.substring(8, 10));
						
			cal.setTime(new Date());
			cal.set(Calendar.YEAR,y);
			cal.set(Calendar.MONTH,m-1);
			cal.set(Calendar.DATE, d);
			
		} else {
			// Any other length, including empty text, gives January 1 of the current year at the
			// current time.
			Date date = new Date();	
			cal.setTime(date);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
		return cal;
	}
}
