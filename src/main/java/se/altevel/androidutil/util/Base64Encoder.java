package se.altevel.androidutil.util;

import java.io.ByteArrayOutputStream;

public final class Base64Encoder {
	
	private static final char [] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	private Base64Encoder() {
	
	}
	
	/**
	 * Encode the String into a sequence of bytes using the platform's
	 *  default charset, and then encode into a sequence of characters.
	 */
	public static String encode(String string) {
		return encode(string.getBytes());
	}

	/**
	 * Encode a sequence of bytes as a string.
	 */
	public static String encode(byte[] data) {
		return encode(data, 0, data.length, null).toString();
	}

	/**
	 * Encode with padding. Insert CR LF
	 *  every 60 characters. Works with a subset of the input array
	 *  and appends to a pre-existing StringBuffer, creating it
	 *  if required.
	 */
	public static StringBuffer encode(byte[] data, int off, int len, StringBuffer buf) {
		// Starts with capacity 1.5 × input. Output is 4/3 of the input plus line breaks, so the
		// buffer can still grow.
		if ( buf==null ) buf = new StringBuffer(data.length*3/2);
		
		// The loop encodes whole 3-byte groups while at least 3 bytes remain. For len 7 it encodes
		// groups at off and off+3 and leaves 1 byte for padding.
		int lastGroupOffset = len-3;
		int count = 0;
		int i = off;
		for ( ; i <= off+lastGroupOffset; i += 3) {
			int triplet = ( (data[i]&0xff)<<16 ) | ( (data[i+1]&0xff)<<8 ) | (data[i+2]&0xff);

			buf.append(ALPHABET[(triplet >> 18)  & 0x3f]);
			buf.append(ALPHABET[(triplet >> 12) & 0x3f]);
			buf.append(ALPHABET[(triplet >> 6) & 0x3f]);
			buf.append(ALPHABET[triplet & 0x3f]);

			//CR LF every 15x 4 characters
			if (++count >14 ) {
				buf.append("\r\n");
				count=0;
			}
		}

		//Pad characters out
		if ( i == off+len-2 ) {
			int triplet = ((data[i]&0xff)<<16) | ((data[i+1]&0xff)<<8);
			buf.append(ALPHABET[(triplet >> 18) & 0x3f]);
			buf.append(ALPHABET[(triplet >> 12) & 0x3f]);
			buf.append(ALPHABET[(triplet >> 6) & 0x3f]);
			buf.append("=");
		}
		else if ( i == off+len-1 ) {
			int triplet = ((data[i]&0xff)<<16);
			buf.append(ALPHABET[(triplet >> 18) & 0x3f]);
			buf.append(ALPHABET[(triplet >> 12) & 0x3f]);
			buf.append("==");
		}
		return buf;
	}
	
	private static int charToValue(char c) {
		int value;
		if ( c >= 'A' && c <= 'Z' ) {
			value = c-'A';
		} else if ( c >= 'a' && c <= 'z' ) {
			value = c-'a'+26;
		} else if ( c >= '0' && c <= '9' ) {
			value = c-'0'+26+26;
		} else {
			switch (c) {
				case '=':
					// '=' counts as 0 so a padded group still decodes. decode() stops right after
					// it.
					value = 0;
					break;
				case '+':
					value = 62;
					break;
				case '/':
					value = 63;
					break;
				default:
					throw new RuntimeException("unexpected code: " + c);
			}
		}
		return value;
	}

	/**
	 * Decode the string whose characters represent a BASE64 encoded
	 * byte array.
	 * <p>
	 * @param	string The BASE64 encoded character string.
	 * <p>
	 * @return The decoded byte array.
	 *
	 */
	public static byte[] decode(String string) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		int i = 0;
		int len = string.length();
		
		while (true) {
			while ( i<len && string.charAt(i)<=' ' ) i++;
			if ( i == len ) break;
			int tri =	(charToValue(string.charAt(i)) << 18) +
			(charToValue(string.charAt(i+1)) << 12) +
			(charToValue(string.charAt(i+2)) << 6) +
			(charToValue(string.charAt(i+3)));
			bas.write((tri >> 16) & 255);
			// '=' in the third place means the group held one byte; in the fourth place, two
			// bytes.
			if (string.charAt(i+2) == '=') break;
			bas.write((tri >> 8) & 255);
			if (string.charAt(i+3) == '=') break;
			bas.write(tri & 255);
			i += 4;
		}
		return bas.toByteArray();
	}

}
