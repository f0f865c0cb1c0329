package talnotec.buildConfig;

public class BuildConfig {
	
	// true if this build is designed to write test streams to SD card
	public static final boolean i_debugWriteTestStreams = false;
	
	// folder where test streams are written
	public static final String DEBUG_TEST_STREAM_PATH = "sdcard/";
	 
	// filename where a stream is serialized out for testing
	public static final String DEBUG_TEST_SERIALIZE_FILENAME = DEBUG_TEST_STREAM_PATH + "CueBrain-Test-Serialize.dat";
	
	// true if this build is meant for internal testing
	public static boolean i_debug = false;
	
	// true if this build is meant for distribution to testers
	public static boolean i_beta = false;
	
	// true to enable logging to logcat
	public static boolean i_log = i_debug;
	
	// true to make wrong answer give rewards (for debugging some issues)
	public static boolean i_debugRewardForWrongAnswers = false;
	
	// false for paid build, true for free build
	public static boolean i_lite = true;
	
	public static boolean i_faceunlocked = false;
	
	// string code added to string resource names for market differentiation
	// for Google market, this is the empty string
	// "U" for Ubinuri
	// "T" for Toshiba and LG
	// "P" for Pdassi
	// "O" for Orange
	// "A" for Amazon
	// "I" for Apple
	// "W" for Windows
	// "X" for Big Windows (desktop, not metro)
	public final static String MARKET_STRING_CODE_GOOGLE = "";
	public final static String MARKET_STRING_CODE_UBINURI = "U";
	public final static String MARKET_STRING_CODE_TOSHIBA_LG = "T";
	public final static String MARKET_STRING_CODE_PDASSI = "P";
	public final static String MARKET_STRING_CODE_ORANGE = "O";
	public final static String MARKET_STRING_CODE_AMAZON = "A";
	public final static String MARKET_STRING_CODE_APPLE = "I";
	public final static String MARKET_STRING_CODE_WINDOWS = "W";
	public final static String MARKET_STRING_CODE_BIG_WINDOWS = "X";
	public static final String m_marketStringCode = MARKET_STRING_CODE_GOOGLE;

	// to make sure ads don't show for Orange build
	public static final MarketType m_marketType = MarketType.Google;

	public enum MarketType {
		Google,		// do not change order
		Ubinuri,
		ToshibaLg,
		Pdassi,
		Orange,
		Amazon,
		Apple,
		Windows,
		BigWindows,
		Unknown;
	};
	
	public static boolean shouldEnableAds() {
		return (i_lite && m_marketType != MarketType.Orange);
	}
	
	// it's not available as part of some non-Google store builds
	public static boolean isSvoxAvailableInMarket() {
		boolean ok = (m_marketType == MarketType.Google);
		return ok;
	}
	
}
