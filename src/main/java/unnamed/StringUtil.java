package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Static text helpers. Strings go to bytes and back through char/byte casts, so only 8-bit text
 * round-trips unchanged.
 */
public class StringUtil
{
	/** The lowercase and uppercase characters + digits, ASCII. */
	private static final int[] ALNUM_CHARS = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122 };
	
	private static final String toHex(int x) { return Integer.toHexString(x); }

	/**
	 * The string form keeps only the low 8 bits of each char before encoding.
	 */
	public static final String encodeBase64(String s) {
		return bytesToString(encodeBase64(toBytes(s)));
	}
	
	/**
	 * Each pass reads up to three input bytes and always emits four characters. One leftover byte
	 * ends as "xx==" and two leftover bytes end as "xxx=".
	 */
	public static final byte[] encodeBase64(byte[] data)
	{
		String B64ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		int dataLength = data.length;
		// This is only a capacity hint. It is never below the output length: 4 bytes give (1+1)*4
		// = 8, which equals the 8 output chars.
		int maxLength = ((dataLength / 3) + 1) * 4;
		// ensure we end on a 4-byte boundary (per the triplet-grouping of MIME-64)
		StringBuffer buffer = new StringBuffer(maxLength);
		for (int index = 0; index < dataLength; ++index)
		{
			int triplet = 0;
			// append the first 6 bits of the current byte
			triplet |= data[index] >> 2 & 0x3F;
			buffer.append(B64ALPHA.charAt(triplet));
			// append the last 2 bits of the current byte, as the most
			// significant bits of the next sequence in the triplet
			triplet = data[index] << 4 & 0x3F;
			++index;
			if (index < dataLength)
			{
				// Masking after the shift drops the sign bits that Java spreads from negative
				// bytes.
				triplet |= data[index] >> 4 & 0x0F;
			}
			buffer.append(B64ALPHA.charAt(triplet));
			// append the last 4 bits of the current byte, as the most
			// significant bits of the next sequence in the triplet
			if (index < dataLength)
			{
				triplet = data[index] << 2 & 0x3F;
				++index;
				if (index < dataLength)
				{
					triplet |= data[index] >> 6 & 0x03;
				}
				buffer.append(B64ALPHA.charAt(triplet));
			}
			// append a padding char if there is not enough data
			// for the 2nd or 3rd byte or the other portions of
			// a triplet
			else
			{
				// Stepping past the end here makes the last check below emit a second '='.
				++index;
				buffer.append('=');
			}
			// append the last 6 bits of the current byte
			if (index < dataLength)
			{
				buffer.append(B64ALPHA.charAt(data[index] & 0x3F));
			}
			// append a padding char if there is not enough data
			// for the 3rd byte or the other portions of a
			// triplet
			else
			{
				buffer.append('=');
			}
		}
		return toBytes(buffer.toString());
	}

	private static final byte[] toBytes(String string)
	{
		byte[] bytes = new byte[string.length()];
		for (int index = 0; index < bytes.length; ++index)
		{
			// Only the low 8 bits of each char are kept.
			bytes[index] = (byte) string.charAt(index);
		}
		return bytes;
	}

	private static final String bytesToString(byte[] bytes)
	{
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < bytes.length; ++index)
		{
			// A negative byte widens to a char in the 0xFF80-0xFFFF range, so only bytes below
			// 0x80 map back to the same char.
			buffer.append((char) bytes[index]);
		}
		return buffer.toString();
	}

	/**
	 * Only ASCII letters and digits pass unescaped. This is a linear scan over 62 entries.
	 */
	private static final boolean needsEscape(int ch) {
		boolean escape = true;
		for (int i = 0; i < ALNUM_CHARS.length; ++i) {
			if (ch == ALNUM_CHARS[i]) {
				escape = false;
				break;
			}
		}
		return escape;
	}
	
	/**
	 * Returns -1 for null or unparsable input, so a parsed "-1" cannot be told apart from a
	 * failure.
	 */
	public static final int parseIntSafe(String s) {
		int result = -1;
		try {
			result = Integer.parseInt(s);
		}
		catch (NumberFormatException nfe) { }
		return result;
	}
	
	/**
	 * Pieces are trimmed and empty pieces are kept: ("a,,b", ",", 1) gives ["a", "", "b"]. A
	 * trailing delimiter adds a final "", and an empty value gives [""]. delimLength is how far to
	 * skip past each match.
	 */
	public static String[] split(String value, String delim, int delimLength)
	{
		java.util.Vector vec = new java.util.Vector();
		int lmt = 0;
		int idx = 0;
		while (lmt <= value.length())
		{
			idx = value.indexOf(delim, lmt);
			if (idx < 0) idx = value.length();
			String start = value.substring(lmt, idx);
			lmt = idx + delimLength;
			vec.addElement(start.trim());
		}
		vec.trimToSize();
		String[] tags = new String[vec.size()];
		for (int x = 0; x < tags.length; x++)
		{
			tags[x] = (String) vec.elementAt(x);
		}
		vec = null;
		return tags;
	}
	
	/**
	 * Returns a URL-encoded version of the input <code>String</code>. Every UTF-8 byte of a
	 * character that is not an ASCII letter or digit is converted to "%xx" representation. The
	 * result can be used for HTTP GET parameter names and values.
	 * 
	 * @param s
	 *            The <code>String</code> to be encoded.
	 * @return A URL-encoded version of the input <code>String</code>.
	 */
	public static final String urlEncode(String s)
	{
		byte[] bytes;
		try { bytes = s.getBytes("UTF-8"); } catch (java.io.UnsupportedEncodingException e) { bytes = toBytes(s); }
		StringBuffer buffer = new StringBuffer(bytes.length);
		for (int index = 0; index < bytes.length; ++index)
		{
			char ich = (char) (bytes[index] & 0xFF);
			if (needsEscape(ich)) { buffer.append('%'); if (ich < 0x10) buffer.append('0'); buffer.append(toHex(ich)); }
			else { buffer.append(ich); }
		}
		return buffer.toString();
	}
	
	private static String[] toStringArray(java.util.Vector vec) {
		String[] strs = new String[vec.size()];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = (String) vec.elementAt(i);
		}
		return strs;
	}
	
	/**
	 * With a non-positive width the text comes back as one unwrapped line. Only the first line
	 * gets firstLineWidth; every later line, including those after a '\n', gets
	 * remainingLineWidths.
	 */
	public static String[] wrapText(String stringToWrap, Font f, int firstLineWidth, int remainingLineWidths) {
		String[] texts = null;
		if (firstLineWidth <= 0 || remainingLineWidths <= 0) {
			texts = new String[] { stringToWrap };
		} else {
			boolean hasNewlines = stringToWrap.indexOf('\n') != -1;
			int width = f.stringWidth(stringToWrap);
			if (width <= firstLineWidth && !hasNewlines) {
				texts = new String[] { stringToWrap };
			} else {
				java.util.Vector lines = new java.util.Vector();
				if (!hasNewlines) {
					wrapInto(stringToWrap, f, width, firstLineWidth, remainingLineWidths, lines);
				} else {
					char[] vals = stringToWrap.toCharArray();
					int startPos = 0;
					char appliedBreak = ' ';
					for (int i = 0; i < vals.length; i++) {
						char ch = vals[i];
						if (ch == '\n' || i == vals.length - 1) {
							appliedBreak = ch;
							String s = null;
							if (i == vals.length - 1 && ch != '\n') {
								s = new String(vals, startPos, i+1-startPos);
							} else {
								s = new String(vals, startPos, i-startPos);
							}
							int sWidth = f.stringWidth(s);
							if (sWidth <= firstLineWidth) { // the whole line fits
								lines.addElement(s);
							} else { // recurse and wrap further
								wrapInto(s, f, sWidth, firstLineWidth, remainingLineWidths, lines);
							}
							startPos = i+1;
							firstLineWidth = remainingLineWidths;
						}
					}
					// Text ending in '\n' gets a trailing empty line.
					if (appliedBreak == '\n') {
						lines.addElement(""); // last line is a linebreak
					}
				}
				texts = toStringArray(lines);
			}
		}
		return texts;
	}
	
	/**
	 * Breaks at the last space or tab that fit. A word wider than the line is cut mid-word
	 * instead.
	 */
	public static void wrapInto(String stringToWrap, Font f, int width, int firstLineWidth, int remainingLineWidths, java.util.Vector lines) {
		char[] vals = stringToWrap.toCharArray();
		int startPos = 0;
		
		int lastSpacePos = -1;
		int lastSpaceWidth = 0;
		int currentWidth = 0;
		
		for (int i = 0; i < vals.length; i++) {
			char ch = vals[i];
			currentWidth += f.charWidth(ch);
			if (ch == '\n') {
				String s = new String(vals, startPos, i-startPos);
				lines.addElement(s);
				lastSpacePos = -1;
				startPos = i+1;
				i = startPos;
				currentWidth = 0;
				// we're out of first-line-mode now
				firstLineWidth = remainingLineWidths;
			} else {
				// The i > 0 guard keeps an oversized first character from producing an empty
				// leading line.
				if (currentWidth >= firstLineWidth && i > 0) {
					if (lastSpacePos == -1) { // we're in the midst of a gigantic word, it seems
						// The overflowing character starts the next line, where its width is
						// counted.
						System.out.println("value=" + stringToWrap + ", i=" + i + ", startPos=" + startPos);
						String s = new String(vals, startPos, i-startPos);
						lines.addElement(s);
						startPos = i;
						currentWidth = f.charWidth(ch);
					} else {
						String s = new String(vals, startPos, lastSpacePos-startPos);
						lines.addElement(s);
						// Width measured after the break space carries over to the new line.
						currentWidth -= lastSpaceWidth;
						startPos = lastSpacePos + 1;
						lastSpacePos = -1;
					}
					// we're out of first-line-mode now
					firstLineWidth = remainingLineWidths;
				} else if (ch == ' ' || ch == '\t') {
					lastSpacePos = i;
					lastSpaceWidth = currentWidth;
				}
			}
		}
		// The remainder is always added, even when it is empty.
		String s = new String(vals, startPos, vals.length-startPos);
		lines.addElement(s);
	}
}
