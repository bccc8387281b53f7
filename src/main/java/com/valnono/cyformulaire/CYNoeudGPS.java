/*
 * Stores a GPS fix as one text of the form "lat=..;lon=..;prec=..;ts=..;alt=..". setValue builds
 * that text from a Location, and location() parses it back by skipping each fixed prefix.
 * Timestamps use a UTC text format, and min and max come from the question scaled down by 10000.
 * isAnswerValid compares the minimum against the stored accuracy.
 */
package com.valnono.cyformulaire;

import android.location.Location;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CYNoeudGPS extends CYNoeudReponseTexte implements Serializable{

	static final long serialVersionUID = 1852016690717129211L;

	CYNoeudGPS(CYQuestion q, CYNoeudVisible parent) {		
		super(q, parent);
		className = "GPS";
	}
	
	/**
	 * Splits the text on ';' and skips each prefix by its length: 4 for "lat=", "lon=" and "alt=",
	 * 5 for "prec=" and 3 for "ts=". Any parse failure returns null, and fewer than five tokens
	 * returns a Location with default values.
	 */
	public Location location() {	
		if (texte != null && texte.length() > 0) {
			Location location = new Location("GPS");

			String[] tokens = texte.split(";");

			if (tokens.length > 4) {
				try {
					location.setLatitude(Double.parseDouble(tokens[0].substring(4)));
					location.setLongitude(Double.parseDouble(tokens[1].substring(4)));
					location.setAccuracy(Float.parseFloat(tokens[2].substring(5)));
					location.setTime(utcLongFromDate(tokens[3].substring(3)));
					location.setAltitude(Float.parseFloat(tokens[4].substring(4)));
				}
				catch (Exception e) {return null;}
			}

			return location; 
		} 
		return null;
	}	
	
	public void setLocation(Location location) {

	}
	
	/**
	 * Unparsable text prints a stack trace and returns 0.
	 */
	public static long utcLongFromDate(String s) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		long utc = 0;

		try {
			utc = simpleDateFormat.parse(s).getTime();
		} catch (ParseException e) { 
			e.printStackTrace();
		}
		return utc;
	}

	public static String utcStringFromDate(long time) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return simpleDateFormat.format(new Date(time));
	}

	/**
	 * Uses the device's default time zone and adds no UTC suffix.
	 */
	public static String localStringFromDate(long time) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);          

		return simpleDateFormat.format(new Date(time));
	}
	
	public boolean setValue(Object o) {
	
		if (o instanceof Location) {
			Location loc =  (Location)o;

			StringBuffer sb = new StringBuffer();
			sb.append("lat=" + loc.getLatitude() + ";");
			sb.append("lon=" + loc.getLongitude() + ";");
			sb.append("prec=" + loc.getAccuracy() + ";");
			sb.append("ts=" + utcStringFromDate(loc.getTime()) + ";");
			sb.append("alt=" + loc.getAltitude());
			o = sb.toString();
		} 
		
		// A null value is treated as empty text.
		if (o == null) o = new String("");
		
		// Returns true only when the text switches between empty and non-empty; other changes only
		// call setNeedSave, and identical text does nothing.
		boolean hadText = texte.length() > 0;
		if (! texte.equals(o.toString()) ) {
			texte = o.toString();
			if (hadText != (texte.length() > 0) ) {
				formulaireModifie(null);
				setModifie();
	    			return true;
			} else {
			formulaire.setNeedSave();
			}
		}
		return false;
	}
	
	/**
	 * For example, a question max of 25000 becomes 2.5.
	 */
	public double max() {
		CYQuestionGPS q = (CYQuestionGPS)question;
		return q.max / 10000.0;
	}
	
	public double min() {
		CYQuestionGPS q = (CYQuestionGPS)question;
		return q.min / 10000.0;
	}
	
	/**
	 * An unanswered node counts as valid. Otherwise it is invalid only when min is positive and
	 * below the accuracy, so min 0.5 with accuracy 3.0 is invalid, while min 0 turns the check
	 * off.
	 */
	public boolean isAnswerValid() {
		if (!isAnswered()) return true;
		double min = min();
		double prec = location().getAccuracy();
			
		return ! (min > 0 && min <  prec);
	}

	
	public String toString() {
		
		return new StringBuffer("<CYNoeudGPS ")
		.append(super.toString())
		.append(" texte=\"")
		.append(answerAsString())
		.append(" location=\"")
		.append(answerAsString())
		.append("\" ></CYNoeudGPS>\r\n").toString();
	}

}
