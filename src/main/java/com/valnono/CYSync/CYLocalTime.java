/*
 * Holds a time of day as hour, minute and second, and converts it to and from a count of seconds
 * and "HH:MM:SS" text.
 */
package com.valnono.CYSync;

public class CYLocalTime {
	private int _hour;
	private int _minute;
	private int _second;

	/**
	 * 3725 seconds gives 1, 2, 5; hours do not wrap, so 90000 gives hour 25.
	 */
	public CYLocalTime(int secondes) {
		this._hour = secondes/3600;
		this._minute = (secondes%3600)/60;
		this._second = (secondes%60);
	}

	public CYLocalTime(int hour, int minute, int second) {
		this._hour = hour;
		this._minute = minute;
		this._second = second;
	}

	public int toSeconds() {
		return _hour*3600 +_minute*60 +_second;
	}

	public int getHour() {
		return _hour;
	}

	public int getMinute() {
		return _minute;
	}

	public int getSecond() {
		return _second;
	}

/**
 * Each part is zero-padded to two digits, e.g. 9:05:00 becomes "09:05:00".
 */
public String toString() {
	StringBuilder buffer = new StringBuilder();
	if  (_hour < 10) buffer.append("0");
    buffer.append(_hour) ;
    buffer.append(":");
    if  (_minute < 10) buffer.append("0");
    buffer.append(_minute) ;
    buffer.append(":");
    if  (_second < 10) buffer.append("0");
    buffer.append(_second) ;
    return buffer.toString();
	}

/**
 * Only the length is checked: separator characters are not checked, values are not range-checked,
 * and non-digits make parseInt throw.
 */
public static CYLocalTime valueOf(String str) {
	if (str.length() != 8) {
	    throw new RuntimeException("CYLocalTime.parse receive an invalid string: "+str);		
		}
	
	int hour,minute,second;
	hour = Integer.parseInt(str.substring(0,2));
	minute = Integer.parseInt(str.substring(3,5));
	second = Integer.parseInt(str.substring(6,8));
    return new CYLocalTime(hour,minute,second);
	}
}
