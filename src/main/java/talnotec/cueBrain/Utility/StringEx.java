/*
 * Offers string helpers in the style of Left, Right, Mid and Find that return an empty string or
 * char 0 for out-of-range positions instead of throwing, plus format wrappers that return "" when
 * String.format fails. Except IsEmpty and deleteSubstring, the helpers call methods on the string
 * directly, so a null string throws a NullPointerException.
 */
package talnotec.cueBrain.Utility;

import talnotec.buildConfig.BuildConfig;

import android.util.Log;

import java.util.Locale;

public class StringEx {
	
	private static final String TAG = "StringEx";

	public static String format(String format, Object... args) {
		String result = "";
		try {
			// need to use a fixed locale, or else decimal numbers come out as "1,234" (comma instead of decimal point) in Europe.
			result = String.format(Locale.US, format, args);
		} 
		catch ( Exception e ) {
			// On a bad format or arguments the error is logged when logging is on; in debug builds
			// calling notify on null then throws a NullPointerException, and release builds return
			// "".
			if ( BuildConfig.i_log ) {
				Log.e(TAG, String.format("format() failed: \"%s\"", format));
			}
			if ( BuildConfig.i_debug ) {
				Object dummy = null;
				dummy.notify();
			}
		}
		return result;
	}

	public static String formatLoc(String format, Object... args) {
		String result = "";
		try {
			// when formatting for display/dialogs/etc, use current locale to format parameters.
			result = String.format(null, format, args);
		} 
		catch ( Exception e ) {
			if ( BuildConfig.i_log ) {
				Log.e(TAG, String.format("formatLoc() failed: \"%s\"", format));
			}
			if ( BuildConfig.i_debug ) {
				Object dummy = null;
				dummy.notify();
			}
		}
		return result;
	}

	public static boolean IsEmpty(String simpleString) {
		boolean isEmpty = false;
		
		if ( simpleString == null || simpleString.length() == 0 ) {
			isEmpty = true;
		}
		
		return isEmpty;
	}
	
	public static char GetAt(String simpleString, int charPos) {
		// Out-of-range positions return char 0, e.g. GetAt("abc", 3) gives 0 and GetAt("abc", 2)
		// gives 'c'.
		char returnedchar = 0;
		
		if ( charPos >= 0 && charPos < simpleString.length() ) {
			returnedchar = simpleString.charAt(charPos);
		}
		
		return returnedchar;
	}
	
	public static String Left(String simpleString, int numChars) {
		String returnedString = "";
		
		// Zero or negative counts give ""; counts at or past the length give the whole string,
		// e.g. Left("hi", 5) is "hi" and Left("hello", 3) is "hel".
		if ( numChars > 0 ) {
			if ( numChars >= simpleString.length() ) {
				returnedString = new String(simpleString);
			}
			else {
				returnedString = simpleString.substring(0, numChars);
			}
		}
		
		return returnedString;
	}
	
	public static String Right(String simpleString, int numChars) {
		String returnedString = "";
		
		if ( numChars > 0 ) {
			if ( numChars >= simpleString.length() ) {
				returnedString = new String(simpleString);
			}
			else {
				// Takes the last numChars, e.g. Right("hello", 2) is substring(3, 5), "lo".
				returnedString = simpleString.substring(simpleString.length() - numChars, simpleString.length());
			}
		}
		
		return returnedString;
	}
	
	public static String Mid(String simpleString, int start) {
		String returnedString = "";
		
		if ( start >= 0 && start < simpleString.length() ) {
			returnedString = simpleString.substring(start);
		}
		
		return returnedString;
	}


	public static String Mid(String simpleString, int start, int numChars) {
		String returnedString = "";
		
		if ( numChars > 0 && start >= 0 && start < simpleString.length() ) {
			// A range running past the end is cut at the end, e.g. Mid("hello", 3, 5) gives "lo";
			// a start outside the string gives "".
			if ( start + numChars >= simpleString.length() ) {
				returnedString = simpleString.substring(start);
			}
			else {
				returnedString = simpleString.substring(start, start + numChars);
			}
		}
		
		return returnedString;
	}
	
	public static int Find(String simpleString, String criteria) {
		return simpleString.indexOf(criteria);
	}
	
	/**
	 * Creates a new string, deleting the given substring positions, but not including the end position.
	 * For example, to delete the first 3 chars of "hello", you would delete positions [0, 3)
	 * @param originalString
	 * @param startPos The position of the first char to delete, using 0 index (0 inclusive). Would also be referred to as start of subscript [] range.
	 * @param endPos The position of the following char that is not to be deleted, as if 0-indexed (end is not inclusive). Would also be referred to as end of subscript [] range.
	 * @return The new string (original string is not modified).
	 */
	public static String deleteSubstring(String originalString, int startPos, int endPos) {
		String newString = "";
		
		// A null string gives ""; bounds are clamped, e.g. deleteSubstring("hello", 1, 3) keeps
		// "h" and "lo" to give "hlo", and deleteSubstring("hello", 0, 99) gives "".
		if ( originalString != null ) {
			int length = originalString.length();
			if ( startPos < 0 ) {
				startPos = 0;
			}
			if ( endPos > length ) {
				endPos = length;
			}
			
			// An empty or inverted range after clamping returns the original string unchanged.
			if ( startPos >= endPos ) {
				newString = originalString;
			}
			else if ( startPos >= 0 && startPos < length ) {
				// There is a portion of the original string from [0, startPos) that needs to be part of the new string.
				if ( startPos > 0 ) {
					newString = originalString.substring(0, startPos);
				}
				
				// There is a portion of the original string after endPos, for the remainder of the string, that needs to be part of the new string.
				if ( endPos < originalString.length() ) {
					newString += originalString.substring(endPos);
				}
			}
			else {
				newString = originalString;
			}
		}
		
		return newString;
	}

	public static String readXmlTag(String lineRaw, String openTag) {
		String returnValue = null;
		
		// Returns the text between a tag pair when the trimmed line starts with openTag, else
		// null; the close tag is made by turning "<" into "</" and every copy of both tags is
		// removed, e.g. "  <name>Bob</name> " with "<name>" gives "Bob".
		String line = lineRaw.trim();
		String lefty = StringEx.Left(line, openTag.length());
		if ( lefty.contentEquals(openTag) ) {
			String closeTag = openTag.replace("<", "</");
			returnValue = new String(line).replace(openTag, "").replace(closeTag, "").trim();
		}

		return returnValue;
	}


}
