package com.valnono.CYSync;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the packed time, date, string and four-char formats used by the readPalm/writePalm
 * methods, plus string splitting, joining and debug dumps.
 */
public class CYUtil {
	/**
	 * Reads until end of stream or until 500000 bytes are held, whichever comes first; anything
	 * beyond that stays unread in the stream. The result is trimmed to the count actually read.
	 */
	public static byte[] readBytesFromStream(InputStream is) throws IOException {
		byte[] bytes = new byte[500000];
		int read = 0, startByte = 0;
		while (startByte < bytes.length && (read = is.read(bytes, startByte, bytes.length - startByte)) != -1) {
			startByte += read;
		}
		byte result[] = new byte[startByte];
		System.arraycopy(bytes, 0, result, 0, result.length);
		return result;
	}

	static public byte[] readBytesFromStream(int len, InputStream is) throws IOException {
		byte[] buffer = new byte[len];
		readBytesFromStream(buffer, is);
		return buffer;
	}

	public static void readBytesFromStream(byte[] buffer, InputStream is) throws IOException {
		int read = 0;
		int nbBytesRead = 0;
		// A single read may return fewer bytes than asked, so loop until the buffer is full.
		while (nbBytesRead < buffer.length) {
			read = is.read(buffer, nbBytesRead, buffer.length - nbBytesRead);
			if (read != -1) {
				nbBytesRead += read;
			} else {
				// Ending short throws instead of returning, so callers never get a half-filled
				// buffer.
				throw new EOFException("EOF reading a byte[" + buffer.length + "], " + nbBytesRead + " bytes read.");
			}
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, null and non-null are not, otherwise obj1.equals
	 * decides.
	 */
	public static boolean areEqual(Object obj1, Object obj2) {
		if (obj1 == null && obj2 != null) return false;

		return obj1 == null || obj1.equals(obj2);
	}

	public static boolean areDifferent(Object obj1, Object obj2) {
		if (obj1 == null && obj2 != null) return true;

		return obj1 != null && !obj1.equals(obj2);
	}

	/**
	 * -1 means no time and maps to null. Otherwise the high byte is the hour and the low byte the
	 * minute, so 0x0E1E gives 14:30.
	 */
	public static Time timeWithPalmTime(int palmTime) {
		if (palmTime != -1) {
			Time appTime;

			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			// The date fields only anchor the instant in the default time zone; hour and minute
			// are what palmTimeWithTime reads back.
			calendar.set(2000, 1, 1, (palmTime & 0xff00) >> 8, (palmTime & 0x00ff), 0);

			appTime = new Time(calendar.getTime().getTime());
			return appTime;
		} else {
			return null;
		}
	}

	public static int palmTimeWithTime(Time appTime) {
		if (appTime != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(appTime);
			// Inverse of timeWithPalmTime: 14:30 packs to (14 << 8) | 30 = 3614 (0x0E1E).
			return (calendar.get(Calendar.HOUR_OF_DAY) << 8) | calendar.get(Calendar.MINUTE);
		} else {
			return -1;
		}
	}

	public static Time readPalmTime(InputStream is) throws IOException {
		return timeWithPalmTime(CYPackUtil.readInt16(is));
	}

	public static void writePalmTime(OutputStream os, Time palmTime) throws IOException {
		CYPackUtil.writeInt16Value(os, palmTimeWithTime(palmTime));
	}

	public static Date readPalmDate(InputStream is) throws IOException {
		int palmDate = CYPackUtil.readInt16(is);
		// -1 marks no date and reads as null; decoded, it would give month 15, so it cannot
		// collide with a real date.
		if (palmDate != -1) {
			// Only the low 16 bits are masked, so the result is the same whether the value arrives
			// sign-extended or not: 0xC06F (49263) decodes to 2000-03-15.
			int year = 1904;
			year += (palmDate & 0xfe00) >>> 9; // High 7 bits: number of years since 1904
			int month = (palmDate & 0x01e0) >>> 5; // Next 4 bits: month
			int day = palmDate & 0x001f;           // Low 5 bits: day
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(year, month - 1, day);
			return new Date(calendar.getTime().getTime());
		} else {
			return null;
		}
	}

	/**
	 * Packs the layout readPalmDate decodes. 2000-03-15 gives 96, then (96 << 4) | 3 = 1539, then
	 * (1539 << 5) | 15 = 49263. Only years 1904 to 2031 fit the 7-bit field. Null writes -1.
	 */
	public static void writePalmDate(OutputStream os, Date date) throws IOException {
		int palmDate;
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			palmDate = calendar.get(Calendar.YEAR) - 1904;
			palmDate <<= 4; // Next 4 bits: month
			palmDate |= calendar.get(Calendar.MONTH) + 1;
			palmDate <<= 5; // Low 5 bits: day
			palmDate |= calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			palmDate = -1;
		}
		CYPackUtil.writeInt16Value(os, palmDate);
	}

	public static String readPalmString(InputStream is) throws IOException {
		int i;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Stops at the NUL terminator or at end of stream, where read() returns -1. The NUL is
		// consumed but not returned.
		while ((i = is.read()) > 0) {
			baos.write(i);
		}
		String str = new String(baos.toByteArray(), "ISO-8859-1");
		return str;

	}

	public static String readPalmString(InputStream is, int len) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;
		while ((i = is.read()) > 0) {
			baos.write(i);
		}

		// The field occupies exactly len bytes, so the padding after the text and its NUL is
		// skipped. With len 32 holding "abc", 32 - 3 - 1 = 28 bytes are skipped.
		readBytesFromStream(len - baos.size() - 1, is);
		String str = new String(baos.toByteArray(), "ISO-8859-1");
		return str;
	}

	public static void writePalmString(OutputStream os, String s)
			throws IOException {
		byte[] b = s.getBytes("ISO-8859-1");
		os.write(b);
		os.write(0);
	}

	public static void writePalmString(OutputStream os, String s, int len)
			throws IOException {
		byte[] b = s.getBytes("ISO-8859-1");
		os.write(b);
		os.write(0);
		// Zero padding brings the field to exactly len bytes. The encoded string must be at most
		// len - 1 bytes; otherwise the array size is negative and NegativeArraySizeException is
		// thrown after the text and NUL are already written.
		byte[] filler = new byte[len - b.length - 1];
		os.write(filler);
	}

	public static String readChar4(InputStream is) throws IOException {
		byte[] result = readBytesFromStream(4, is);
		String resultAsString = new String(result, "ISO-8859-1");
		return resultAsString;
	}

	public static void writeChar4(OutputStream os, String str) throws IOException {
		if (str.length() != 4) {
			throw new IllegalArgumentException("CYUtil writeChar4String with a string <> 4 bytes!");
		}
		os.write(str.getBytes("ISO-8859-1"));
	}

	/**
	 * Join a list of objects (using toString) using separator
	 *
	 * @param list
	 * @param separator
	 * @return The joined list of objects as String
	 */
	public static String joinListWithSeparator(List list, String separator) {
		StringBuffer joinedObjects = new StringBuffer();

		Iterator iterator = list.iterator();

		// The first element gets no leading separator; an empty list gives "".
		if (iterator.hasNext()) {
			joinedObjects.append(iterator.next());
		}

		while (iterator.hasNext()) {
			joinedObjects.append(separator);
			joinedObjects.append(iterator.next());
		}
		return joinedObjects.toString();
	}

	/**
	 * Split a string into a list of tokens using separator.
	 *
	 * @param stringToSplit
	 * @param separator
	 * @return The List containing the tokens
	 */
	public static List splitStringUsingSeparator(String stringToSplit, String separator) {
		int lastIndex;
		int indexOfSeparator;
		int separatorLength = separator.length();
		List tokens = new ArrayList();

		// Search for the first occurrence of the string separator
		lastIndex = 0;
		indexOfSeparator = stringToSplit.indexOf(separator, lastIndex);
		// Consecutive or trailing separators yield empty tokens, and the tail is always added, so
		// the list is never empty. "a,,b," split on "," gives ["a", "", "b", ""].
		while (indexOfSeparator > -1) {
			// Put the characters preceding the separator into the results
			// string array
			tokens.add(stringToSplit.substring(lastIndex, indexOfSeparator));
			// Prepare the next search
			lastIndex = indexOfSeparator + separatorLength;
			indexOfSeparator = stringToSplit.indexOf(separator, lastIndex);
		}

		// Add the rest of the string to the tokens list
		tokens.add(stringToSplit.substring(lastIndex));
		return tokens;
	}

	public static String hexPrint(byte[] b) {
		return hexPrint(b, b.length);
	}

	public static String hexPrint(byte[] b, int maxlen) {
		int i, j;
		String h;
		int len = b.length;
		// maxlen is clamped to the array length; zero or negative prints nothing.
		if (maxlen > len) maxlen = len;

		StringBuffer buf = new StringBuffer();

		for (i=0; i<maxlen; i+=10) {
			// Print hex digits

			for (j=0; i+j<maxlen && j < 10; j++) {
				// Prefixing "00" and keeping the last two chars zero-pads to two hex digits, so
				// 0x0a prints "0a".
				h = "00" + Integer.toHexString(b[i+j] & 0xff);
				buf.append(h.substring(h.length() - 2, h.length())).append(" ");
			}
			// Pads a short last row by three spaces per missing byte so the character column stays
			// aligned.
			for (; j<10; j++) {
				buf.append("   ");
			}
			buf.append("     ");

			// Print readable characters (up to 10)

			for (j=0; i+j<maxlen && j < 10; j++) {
				char c = (char) (b[i+j] & 0xff);

				if (c == '\r') {
					buf.append("\\r");
				} else if (c == '\n') {
					buf.append("\\n");
				} else if (c == '\b') {
					buf.append("\\b");
				} else if (c == '\t') {
					buf.append("\\t");
				} else if (c < ' ') {
					// Control characters print in caret notation: 0x01 ^ 0x40 = 0x41, shown as ^A.
					buf.append('^').append((char)(c ^ 0x40));
				} else if (c > '~') {
					buf.append("\\x").append(Integer.toHexString(c));
				} else {
					buf.append(c);
				}
			}
			buf.append("\n");
		}

		return buf.toString();
	}


	/**
	 * Word wrap a string.
	 *
	 * This method wraps a string at a desired line length, breaking lines at spaces where possible. Spaces at
	 * the end of lines are discarded.
	 *
	 * @param text
	 * 			The string to word wrap.
	 * @param lineWidth
	 * 			The line width at which to wrap.
	 * @return An array of split lines which can be concatenated (with line separator) to create the wrapped
	 * 			text.
	 */
	public static String[] wordWrap(String text, int lineWidth) {
		if (text == null) {
			return new String[0];
		}

		// A word of more than lineWidth non-space chars is kept whole rather than broken;
		// otherwise up to lineWidth chars ending at whitespace or end of text. Width 10 turns
		// "the quick brown fox" into "the quick" and "brown fox".
		Pattern pattern = Pattern.compile("(\\S\\S{" + lineWidth + ",}|.{1," + lineWidth + "})(\\s+|$)");
		List strings = new LinkedList();
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			String group = matcher.group();
			// Trailing whitespace consumed by the match is stripped from each line.
			group = group.replaceAll("[ \r\n\t]+$", "");
			strings.add(group);
		}
		String[] lines = (String[]) strings.toArray(new String[strings.size()]);
		return lines;
	}
}
