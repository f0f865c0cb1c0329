/*
 * Builds fastest-time data file names from a key, quiz mode and user id, and parses uncommitted
 * names back into properties with a DataType telling which layout was found. New names are
 * "Fastest-" or "NotFastest-", then ampersand-joined key=value pairs, then ".dat" for uncommitted
 * or ".cdat" for committed data. Parsing also accepts two older layouts, one with brace-wrapped
 * ids and one with a bare key, and reads a trailing quiz-mode marker from both. Storing and
 * parsing the pairs is left to the Properties base class.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

public class IdentityDataFilenameProperties extends Properties
{
	/**
	 * Not is the default and is also set when a brace-style legacy name yields no ids.
	 */
	public static enum DataType
	{
		Not,
		FastestProgressGhost,
		NotFastestProgressGhost,
		FastestProgressGhostLegacy5xWithGuids, // For backward compatibility with 5.x
		FastestProgressGhostLegacy5xWithoutGuids, // For backward compatibility with 5.x		
	}

	private static final String FASTEST_TIMES_FILENAME_COMMITTED_SUFFIX = ".cdat";
	private static final String FASTEST_TIMES_FILENAME_PREFIX = "Fastest-";
	private static final String FASTEST_TIMES_FILENAME_SUFFIX = ".dat";
	private static final String NOT_FASTEST_TIMES_FILENAME_PREFIX = "NotFastest-";
	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;
	@SuppressWarnings("unused")
	private static final UnusedFull m_unusedFull = null;

	private DataType m_dataType;

	public IdentityDataFilenameProperties()
	{
		super();
		m_dataType = DataType.Not;
	}

	public int getUserId()
	{
		return getPropertyAsInt("user_id");
	}

	public void setUserId(int value)
	{
		setPropertyInt("user_id", value);
	}

	public int getQuizMode()
	{
		return getPropertyAsInt("quiz_mode");
	}

	private void setQuizMode(int value)
	{
		setPropertyInt("quiz_mode", value);
	}

	public String getKey()
	{
		return getProperty("key");
	}

	private void setKey(String value)
	{
		setProperty("key", value);
	}

	public String getLegacyGuids()
	{
		return getProperty("legacy_guids");
	}

	private void setLegacyGuids(String value)
	{
		setProperty("legacy_guids", value);
	}

	/**
	 * Returns an empty string for committed data that is not fastest. Otherwise, key "k",
	 * uncommitted, user 7, quiz mode 1 and fastest give "Fastest-key=k&quiz_mode=1&user_id=7.dat",
	 * while the same committed gives "Fastest-key=k&quiz_mode=1.cdat", because committed names
	 * leave out the user id.
	 */
	public static String getFastestTimesFilenameFromKeyString(String keyString, boolean committedToDb, int userId, int quizMode, boolean fastest)
	{
		String filename = "";

		// Return no filename if we definitely won't use it
		if( !committedToDb || fastest )
		{
			// Save attributes so that we can create the IdentityDataFilenameProperties from them later
			if( fastest )
			{
				filename = FASTEST_TIMES_FILENAME_PREFIX;
			}
			else
			{
				filename = NOT_FASTEST_TIMES_FILENAME_PREFIX;
			}

			filename += "key=" + keyString;

			// Only modes other than choose add a quiz_mode pair.
			if( ITeacher.QUIZ_MODE_CHOOSE != quizMode )
			{
				filename += StringEx.format("&quiz_mode=%d", quizMode);
			}

			if( false == committedToDb )
			{	
				if( 0 != userId )
				{
					filename += StringEx.format("&user_id=%d", userId);
				}
			}

			filename += committedToDb ? FASTEST_TIMES_FILENAME_COMMITTED_SUFFIX : FASTEST_TIMES_FILENAME_SUFFIX;
		}

		return filename;
	}

	/**
	 * Returns null for null, for names not ending in ".dat" (committed ".cdat" names included) and
	 * for names with neither prefix. For example "NotFastest-key=k&user_id=7.dat" is cut to
	 * "key=k&user_id=7" and handed to parseProperties with type NotFastestProgressGhost.
	 */
	public static IdentityDataFilenameProperties createFromUncommittedDataType(String filename)
	{
		IdentityDataFilenameProperties properties = null;

		if( null != filename )
		{
			if( filename.endsWith(FASTEST_TIMES_FILENAME_SUFFIX) )
			{
				DataType dataType = DataType.Not;

				String prefix = "";

				if( filename.startsWith(FASTEST_TIMES_FILENAME_PREFIX) )
				{
					prefix = FASTEST_TIMES_FILENAME_PREFIX;
					dataType = DataType.FastestProgressGhost;
				}
				else if( filename.startsWith(NOT_FASTEST_TIMES_FILENAME_PREFIX) )
				{
					prefix = NOT_FASTEST_TIMES_FILENAME_PREFIX;
					dataType = DataType.NotFastestProgressGhost;
				}

				if( prefix.length() > 0 )
				{
					int filenameLength = filename.length();
					int suffixLength = FASTEST_TIMES_FILENAME_SUFFIX.length();
					int prefixLength = prefix.length();
					
					String propertiesString = filename.substring(prefixLength, filenameLength-suffixLength);

					properties = new IdentityDataFilenameProperties();
					properties.m_dataType = dataType;

					// A leading brace, with or without a dash before it, marks the older layout
					// with ids and overrides the type taken from the prefix, even for NotFastest-
					// names.
					if( propertiesString.startsWith("{")
						||
						propertiesString.startsWith("-{")
					)
					{					
						properties.m_dataType = DataType.FastestProgressGhostLegacy5xWithGuids;
						properties.createFrom5xProgressGhostWithGuids(propertiesString);
					}
					// 5.x format without guids and without properties
					else if( !propertiesString.contains("=") )
					{
						properties.m_dataType = DataType.FastestProgressGhostLegacy5xWithoutGuids;
						properties.createFrom5xProgressGhostWithoutGuids(propertiesString);
					}
					else
					{
						properties.parseProperties(propertiesString);
					}
				}
			}
		}

		return properties;
	}

	/**
	 * Collects each brace-enclosed id in order, keeping a dash that directly precedes it, and
	 * joins them with commas; "{a}-{b}_6" gives choose mode and ids "{a},-{b}". At most 20 ids are
	 * read, and a closing brace found before the next opening one ends the scan.
	 */
	private void createFrom5xProgressGhostWithGuids(String propertiesString)
	{
		if( null != propertiesString )
		{
			String s = determineQuizModeFrom5xLegacy(propertiesString);

			String guids = "";

			int safetyCount = 20;
			int pos = 0;

			while( safetyCount > 0 )
			{
				--safetyCount;

				int openBrace = s.indexOf('{', pos);
				int closeBrace = s.indexOf('}', pos);

				if( (openBrace == -1) || (closeBrace == -1) || (openBrace >= closeBrace) )
				{
					break;
				}

				String guid = s.substring(openBrace, closeBrace+1);

				if( guids.length() > 0 )
				{
					guids += ",";
				}

				if( (openBrace > 0) && (s.charAt(openBrace-1) == '-') )
				{
					guid = "-" + guid;
				}

				guids += guid;

				pos = closeBrace+1;
			}


			// With no id found the type falls back to Not, though the caller still receives the
			// object.
			if( guids.length() == 0 )
			{
				m_dataType = DataType.Not;
			}
			else
			{
				setLegacyGuids(guids);
			}
		}
	}

	/**
	 * Reads a trailing underscore and one character: '6' means choose mode and any other character
	 * type mode, and both characters are cut off, so "abc_6" returns "abc". Without that marker
	 * the string comes back unchanged and no quiz mode is set.
	 */
	private String determineQuizModeFrom5xLegacy(String propertiesString)
	{
		String returnedString = propertiesString;

		// Determine quiz mode from a trailing "_N" and remove it
		if( null != propertiesString )
		{
			int propertiesStringLength = propertiesString.length();

			if( (propertiesStringLength >= 2) && (propertiesString.charAt(propertiesStringLength-2) == '_') )
			{
				int quizMode = ITeacher.QUIZ_MODE_TYPE;

				if( propertiesString.charAt(propertiesStringLength-1) == '6' )
				{
					quizMode = ITeacher.QUIZ_MODE_CHOOSE;
				}

				setQuizMode(quizMode);

				returnedString = propertiesString.substring(0, propertiesStringLength - 2);
			}
		}

		return returnedString;
	}

	/**
	 * Whatever remains after any quiz-mode marker is removed becomes the key.
	 */
	private void createFrom5xProgressGhostWithoutGuids(String propertiesString)
	{
		if( null != propertiesString )
		{
			setKey(determineQuizModeFrom5xLegacy(propertiesString));
		}
	}

	public DataType getDataType()
	{
		return m_dataType;
	}

	/**
	 * True only for the "Fastest-" prefix; "NotFastest-" names do not match because the check is
	 * on the start of the string.
	 */
	public static boolean isFastestFilename(String filename)
	{
		boolean fastest = false;

		if( (null != filename) && filename.startsWith(FASTEST_TIMES_FILENAME_PREFIX) )
		{
			fastest = true;
		}

		return fastest;
	}
}
