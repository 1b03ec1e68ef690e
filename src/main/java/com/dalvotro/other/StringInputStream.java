/*
 * Serves a String as a byte stream: ALL yields each char's high byte then low byte, STRIP only the
 * low byte, ASCII the result of CharUtil.toAscii. The available count of bytes left gates read,
 * while index and charOffset track the position.
 */
package com.dalvotro.other;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class StringInputStream extends InputStream implements Serializable {
	public static enum Mode {
		/** * read all 16 bits */
		ALL,

		/** * just read the lower 8 bits */
		STRIP,

		/** * Convert all character to byte using
		  Ascii encoding */
		ASCII};
	
	protected final String string;
	protected final Mode mode;
	protected int index;
	protected int charOffset; // For high-byte / low-byte stream
	
	protected int available;

	public StringInputStream(String string, Mode mode) {
		this.string = string;
		this.mode = mode;
		available = string.length();
		// ALL gives two bytes per char, so "ab" starts with 4 available.
		if(mode == Mode.ALL) available <<= 1;
	}

	@Override
	public int read() throws IOException {
		int r = -1;
		if (available != 0) {
			available--;
			char c = string.charAt(index);
			
			switch(mode) {
				case ALL:
					if(charOffset == 0) {
						charOffset = 1;
						r = (c & 0xff00) >> 8;
					} else {
						charOffset = 0;
						// Index advances only after the low byte, so each char is read twice.
						index++;
						r = c & 0xff;
					}	break;
				case STRIP:
					index++;
					r = c & 0xff;
					break;
				case ASCII:
					index++;
					r = CharUtil.toAscii(c);
					break;
			}
			
		}
		return r;
	}

	@Override
	public int available() throws IOException {
		return available;
	}

}
