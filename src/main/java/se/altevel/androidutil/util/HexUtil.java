package se.altevel.androidutil.util;

public class HexUtil {
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
	
	private HexUtil() {}
	
	/**
	 * Only a lowercase "0x" prefix is stripped. The digit count after it must be even. Example:
	 * "0x1F0A" gives {0x1F, 0x0A}.
	 */
	public static byte[] hexStringToBytes(String s) {
		int startIdx = 0;

		// If the string starts with 0x cut that part of the string
		if (s.startsWith("0x")) {
			startIdx = 2;
		}

		// Get the length of the string
		int len = s.length() - startIdx;

		// Create a byte array with half the size of the string
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	    	// Parse the string two characters at a time and create a byte.
	    	// The first digit should be the 4 leftmost bits and the second
	    	// digit should be the 4 rightmost bits.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i + startIdx), 16) << 4)
	                             + Character.digit(s.charAt(i + startIdx + 1), 16));
	    }
	    return data;
	}
	
    public static String bytesToHexString(byte[] data)
    {
        return bytesToHexString(data, true);
    }

    /**
     * Returns null, not "", for a null or empty array. Example: {0x0A, (byte) 0xFF} gives
     * "0x0AFF".
     */
    public static String bytesToHexString(byte[] data, boolean prefixHex) {
    	String hexString = null;

    	if (FileUtil.hasData(data)) {
	        // First result the bytes to hex string and save this in a temp char
	        // array.
	        char[] hexChars = new char[data.length * 2];

	        for (int j = 0; j < data.length; j++)
	        {
	            // Masking stops sign extension. Without it, (byte) 0xFF becomes -1, and -1 >>> 4
	            // is far outside the 16-entry table.
	            int b = data[j] & 0xFF;

	            hexChars[j * 2] = hexDigits[b >>> 4];
	            hexChars[(j * 2) + 1] = hexDigits[b & 0x0F];
	        }

			hexString = (prefixHex ? "0x" : "") + new String(hexChars);
		}
    	
        return hexString;
    }

	public static String byteToHexString(byte data) {
        // First result the bytes to hex string and save this in a temp char
        // array.
        char[] hexChars = new char[2];

        int b = data & 0xFF;
        hexChars[0] = hexDigits[b >>> 4];
        hexChars[1] = hexDigits[b & 0x0F];

		// Always prefixed with "0x", unlike bytesToHexString(data, false).
		return "0x" + new String(hexChars);
	}

}
