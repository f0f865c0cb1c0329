/*
 * Turns each UTF-16 char into four lowercase hex digits and back, e.g. "Aé" encodes to "004100e9".
 * decode reads whole four-digit groups, stops at the first group that fails to parse, and ignores
 * a trailing group shorter than four digits.
 */
package talnotec.cueBrain.Utility;

public class UnicodeUrlEncoder {
    public static String encode(String unicodeString) {
    	String encodedString = "";
    	if ( unicodeString != null ) {
    		int length = unicodeString.length();
    		for (int i = 0; i < length; ++i) {
    			int character = unicodeString.charAt(i);
    			encodedString += StringEx.format("%04x", character);
    		}
    	}
		return encodedString;
    }
    
    public static String decode(String encodedString) {
    	String decodedString = "";
    	if ( encodedString != null ) {
    		int length = encodedString.length();
    		int startPos = 0;
    		while ( startPos < length - 3 ) {
    			int stopPos = startPos + 4;
    			int point = 0;
    			try {
    				point = Integer.parseInt(encodedString.substring(startPos, stopPos), 16);
    				decodedString += (char)point;
    			}
    			catch ( Exception e ) {
    				break;
    			}
    			startPos  += 4;
    		}
    	}
		return decodedString;
    }

}
