/*
 * Holds one answer entry, keyed by question id and repetition number, in the arrays that answer
 * nodes load from and insert into. An entry carries either a plain answer object or a map of named
 * settings, which the typed getters read with caller-supplied defaults.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class CYNoeudDelegate implements Serializable{
	
	static final long serialVersionUID = -7286428429635285480L;
	
	public int fidQuestion;
	
	public int noRepetition;
	
	public Object reponse;
	
	public Timestamp tsModifie;
	
	public HashMap map;
		
	public CYNoeudDelegate(int fid, int noRep, Object reponse) {
		fidQuestion = fid;
		noRepetition = noRep;
		this.reponse = reponse;
		this.map = null;
	}
	
	/**
	 * This constructor leaves reponse null, so an entry built from a map carries settings only.
	 */
	public CYNoeudDelegate(int fid, int noRep, HashMap m) {
		fidQuestion = fid;
		noRepetition = noRep;
		map = m;
	}
	
	public void setReponse( Object reponse) {
		this.reponse = reponse;
	}
	
	/**
	 * Returns true only when the stored integer is exactly 1; the default is mapped to 1 or 0, so
	 * a missing key returns d.
	 */
	boolean boolValueForKey(String name,  boolean d) {

		return (intValueForKey(name, d?1:0) == 1);
	}
	

	/**
	 * A key that is present is cast to String; a null map or a missing key returns d.
	 */
	public String stringValueforKey(String name, String d) {
		if (map != null && map.containsKey(name)) {
			return (String) map.get(name);
		} else {
			return d;
		}
	}


	int intValueForKey(String name, int d) {
		if (map != null && map.containsKey(name)) {
			return (Integer) map.get(name);
		} else {
			return d;
		}
	}
	

	public List<Object> stringListForKey(String key, List<Object> d) {
		if (map != null && map.containsKey(key)) {
			return (List<Object>) map.get(key);
		} else {
			return d;
		}
	}
}
