package com.valnono.cyformulaire;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CYNoeudHeure extends CYNoeudReponseTexte implements Serializable{
	static final long serialVersionUID = -598316979805197810L;
	
	CYNoeudHeure(CYQuestion q, CYNoeudVisible parent) {
		
		super(q, parent);
		className = "Heure";
	}
	
	public boolean setValue(Object o) {
		
		// Non-empty text is parsed and then reformatted as "HH:mm", so "9h5" is stored as "09:05".
		// calendarValue() parses texte, so the new text sits there only while it is parsed.
		if (o instanceof String) {
			String ancien = texte;
			texte = (String)o;
			if (texte.length() > 0)
				o = calendarValue();
			texte = ancien;
		} else if (o instanceof Date) {
			Date d = (Date)o;
			Calendar cal;
			cal = Calendar.getInstance();
			cal.setTime(d);
			o = cal;
		} 
		if (o instanceof Calendar) {
			SimpleDateFormat df = new SimpleDateFormat ("HH:mm");
			o = df.format(((Calendar)o).getTime());
		}
		
		return super.setValue(o);
		
	}
	
	public Date dateValue(){
		return calendarValue().getTime();
	}

	public Calendar calendarValue() {

		int hour=0, minute =0;
		if (texte.length() > 0) {
			String s = texte.replace("h", ":");
			s = s.replace("H", ":");
			int sep = s.indexOf(":");
			// With no separator the digits are split in half: "0930" gives 09:30, and "930" splits
			// at 1, giving 9:30.
			if (sep < 0) {
				sep = s.length()/2;
			}
			s = s.replace(":", "");

			try {
				hour = Integer.parseInt(s.substring(0, sep));
				minute = Integer.parseInt(s.substring(sep, s.length()));				
			} catch (NumberFormatException nfe){ // texte mal forme ou dans un etat temporaire
				minute = 0;				
			}
		}
		Date date = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The date comes from today. Seconds and milliseconds are zeroed so equal times compare
		// equal.
		cal.set(Calendar.AM_PM,Calendar.AM);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);		
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND,0);
		return cal;
	}

}
