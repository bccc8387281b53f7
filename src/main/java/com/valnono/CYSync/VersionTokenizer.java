package com.valnono.CYSync;

/**
 * Walks the dot-separated parts of a version string. Each part is a leading number and the
 * suffix after it: "2.10b" gives 2 with "" and then 10 with "b".
 */
public class VersionTokenizer {
	private final String versionString;
	private int position;
	private int number;
	private String suffix;

	public VersionTokenizer(String versionString) {
		this.versionString = versionString;
	}

	public int getNumber() {
		return number;
	}

	public String getSuffix() {
		return suffix;
	}

	public boolean MoveNext() {
		if (position >= versionString.length())
			return false;
		int end = versionString.indexOf('.', position);
		if (end < 0)
			end = versionString.length();
		String part = versionString.substring(position, end);
		position = end + 1;
		int digits = 0;
		while (digits < part.length() && Character.isDigit(part.charAt(digits)))
			digits++;
		number = digits > 0 ? Integer.parseInt(part.substring(0, digits)) : 0;
		suffix = part.substring(digits);
		return true;
	}
}
