package com.valnono.CYSync;

import java.util.Comparator;

/**
 * Comparator to compare version strings in a metamorphic way.
 * 
 */
public class VersionComparator implements Comparator {
	/**
	 * Holds no state, so one lazily created instance is shared. Creation is synchronized.
	 */
	private static VersionComparator _instance = null;

	/**
	 * Insure that a single instance is available for the application.
	 * 
	 * @return The shared instance.
	 */
	public static synchronized VersionComparator sharedInstance() {
		if (_instance == null) {
			_instance = new VersionComparator();
		}
		return _instance;
	}

	/**
	 * Check whether to version strings are the same.
	 * 
	 * @param o1
	 * @param o2
	 * @return Whether the version strings are the same.
	 */
	public boolean equals(Object o1, Object o2) {
		// This is an overload, not an override of Comparator.equals(Object).
		return compare(o1, o2) == 0L;
	}

	/**
	 * Compare two version strings.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		// Arguments are compared through toString(); a null argument throws NullPointerException.
		String v1 = o1.toString();
		String v2 = o2.toString();

		VersionTokenizer tokenizer1 = new VersionTokenizer(v1);
		VersionTokenizer tokenizer2 = new VersionTokenizer(v2);

		while (tokenizer1.MoveNext()) {
			if (!tokenizer2.MoveNext()) {
				// v1 has some trailing parts after identical content , v1>v2
				// ==> is like ==> if v1 head is <> 0 or 0 with suffix return
				// 1
				do {
					int i1 = tokenizer1.getNumber();
					String part1Literal =  tokenizer1.getSuffix();

					// Trailing parts of 0 with no suffix do not count, so a longer version equals
					// a shorter one when only such parts follow.
					if ((i1 ==  0) && (part1Literal.length() == 0)) {
						continue;
					}
					return 1;
				} while (tokenizer1.MoveNext());
				return 0;
			}

			int value1 = tokenizer1.getNumber();
			String part1Literal =  tokenizer1.getSuffix();

			int value2 = tokenizer2.getNumber();
			String part2Literal = tokenizer2.getSuffix();

			if (value1 < value2) return -1;
			if (value1 > value2) return 1;

			// At equal numbers, a bare number ranks above the same number with a suffix. Two
			// suffixes compare with String.compareTo, which is case-sensitive.
			boolean isNumber1 = (part1Literal.length() == 0);
			boolean isNumber2 = (part2Literal.length()== 0);

			// number is higher than literals
			if (isNumber1 && isNumber2) continue;
			if (isNumber1) return 1;
			if (isNumber2) return -1;

			int literalCompare = part1Literal.compareTo(part2Literal);
			if (literalCompare != 0) return literalCompare;
		}

		if (tokenizer2.MoveNext()) {
			// v2 has some trailing parts after identical content , v1<v2
			do {
				int i2 =  tokenizer2.getNumber();
				String part2Literal = tokenizer2.getSuffix();
				// Mirrors the v1 case: any trailing non-zero or suffixed part makes v2 greater.
				if ((i2 != 0) || (part2Literal.length() != 0)) {
					return -1;
				}
			} while (tokenizer2.MoveNext());
			return 0;
		}

		// both v1 and v2 are exhausted at the same number of parts in the
		// tokenizer ( count(.)=cont(.) )--> same version
		return 0;
	}
}
