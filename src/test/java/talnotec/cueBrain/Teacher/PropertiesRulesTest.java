/*
 * Robolectric tests for the rules in the Teacher property classes. They cover identity validation
 * and its error messages, and how identity and leaderboard queries are encoded for posting and for
 * storing. They also cover how leaderboard entries are formatted for display, and the colours for
 * accuracy and age. Each test builds its object on the application context and checks the result
 * through the getters or cloneForPosting().getProperties(), with no network involved.
 */
package talnotec.cueBrain.Teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.Teacher.IdentityProperties.Doing;
import talnotec.cueBrain.Utility.Md5Encryptor;
import talnotec.cueBrainLite.R;

/** Rules the identity, leaderboard and quiz history screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesRulesTest {

	/**
	 * The application context, against which the expected string ids are resolved.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Test
	public void identityValidationDependsOnWhatIsBeingDone() {
		IdentityProperties p = new IdentityProperties(m_context);
		// A name made only of spaces counts as empty, and which missing-field message comes back
		// depends on the Doing value.
		p.setUserName("   ");
		assertEquals(R.string.IDST_PLEASE_ENTER_A_NAME, p.validateProperties(Doing.CreatingNew));
		assertEquals(R.string.IDST_PLEASE_ENTER_YOUR_NAME, p.validateProperties(Doing.SigningInToExisting));
		// the name is locked when editing: only the current password counts
		assertEquals(R.string.IDST_PLEASE_ENTER_CURRENT_PASSWORD, p.validateProperties(Doing.EditingExisting));
		p.setUserName(" Ann ");
		// Names are trimmed when they are set.
		assertEquals("Ann", p.getUserName());
		assertEquals(R.string.IDST_PLEASE_ENTER_A_PASSWORD, p.validateProperties(Doing.CreatingNew));
		p.setUserNewPassword("tulip");
		assertEquals(R.string.IDST_PASSWORDS_DO_NOT_MATCH, p.validateProperties(Doing.CreatingNew));
		// The confirmation is compared after trimming, so " tulip " matches tulip, and 0 means the
		// properties are valid.
		p.setUserConfirmPassword(" tulip ");
		assertEquals(0, p.validateProperties(Doing.CreatingNew));
		// Signing in still needs the current password, even when the new pair is valid.
		assertEquals(R.string.IDST_PLEASE_ENTER_CURRENT_PASSWORD, p.validateProperties(Doing.SigningInToExisting));
		p.setUserCurrentPassword("old");
		assertEquals(0, p.validateProperties(Doing.SigningInToExisting));
		// When editing, an empty new password skips the match check, so a mismatched confirmation
		// then passes.
		p.setUserConfirmPassword("other");
		assertEquals(R.string.IDST_PASSWORDS_DO_NOT_MATCH, p.validateProperties(Doing.EditingExisting));
		p.setUserNewPassword("");
		assertEquals(0, p.validateProperties(Doing.EditingExisting));
	}

	@Test
	public void databaseErrorsBecomeMessagesByWhatIsBeingDone() {
		IdentityProperties p = new IdentityProperties(m_context);
		String taken = m_context.getString(R.string.IDST_USER_NAME_ALREADY_EXISTS);
		// error_access_denied means the name is taken when creating an identity, but a wrong
		// password when signing in; a null exception gives a null message.
		assertEquals(taken, p.interpretDatabaseException(new Exception("error_already_exists"), Doing.EditingExisting));
		assertEquals(taken, p.interpretDatabaseException(new Exception("error_access_denied"), Doing.CreatingNew));
		assertEquals(m_context.getString(R.string.IDST_INCORRECT_PASSWORD),
				p.interpretDatabaseException(new Exception("error_access_denied"), Doing.SigningInToExisting));
		assertEquals(m_context.getString(R.string.IDST_UNABLE_TO_SAVE_IDENTITY),
				p.interpretDatabaseException(new Exception("error_unable_to_save"), Doing.CreatingNew));
		assertEquals(CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(m_context),
				p.interpretDatabaseException(new Exception("error_cant_connect_to_db"), Doing.CreatingNew));
		assertNull(p.interpretDatabaseException(null, Doing.CreatingNew));
	}

	@Test
	public void identityIsPostedEncodedAndStoredWithoutTypedPasswords() {
		IdentityProperties p = new IdentityProperties(m_context);
		p.setUserName("Bob");
		p.setUserCurrentPassword(" old ");
		p.setUserNewPassword("new ");
		p.setUserConfirmPassword("new");
		p.setUserEmail(" bob+x@example.org ");
		// Posting works on a clone, so the trimming and hashing leave the original's plain name
		// untouched.
		Map<String, String> posted = p.cloneForPosting().getProperties();
		// The name is posted as hex, four digits per character: three characters give twelve
		// digits.
		assertEquals("0042006f0062", posted.get("user_name"));
		// Current and new passwords are hashed for posting after they are trimmed.
		assertEquals(Md5Encryptor.encryptString("old"), posted.get("user_current_password"));
		assertEquals(Md5Encryptor.encryptString("new"), posted.get("user_new_password"));
		// the new password, as typed, wins the stored hash
		assertEquals(Md5Encryptor.encryptString("new "), posted.get("user_encrypted_password"));
		assertEquals("bob+x@example.org", posted.get("user_email"));
		assertEquals("Bob", p.getUserName());
		// The stored map drops all three typed password fields and keeps only the hash.
		Map<String, String> stored = p.getPropertiesForStoring();
		assertFalse(stored.containsKey("user_current_password") || stored.containsKey("user_new_password")
				|| stored.containsKey("user_confirm_password"));
		assertEquals(Md5Encryptor.encryptString("new "), stored.get("user_encrypted_password"));
	}

	@Test
	public void mandatoryFieldsAreMarkedOnTheirFirstLine() {
		// makeMandatory adds or removes " *" on the first line only; adding it twice does not
		// double it, and the lines that follow are left as they are.
		assertEquals("Name *", IdentityProperties.makeMandatory("Name", true));
		assertEquals("Name", IdentityProperties.makeMandatory("Name *", false));
		assertEquals("Name *", IdentityProperties.makeMandatory("Name *", true));
		assertEquals("Name *\nCannot be changed later.", IdentityProperties.makeMandatory("Name\nCannot be changed later.", true));
		assertEquals("E-mail\nPrivate.", IdentityProperties.makeMandatory("E-mail\nPrivate.", false));
	}

	@Test
	public void competeRadiusBecomesTheQueryFilters() {
		LeaderboardEntryGetProperties p = new LeaderboardEntryGetProperties(m_context);
		// Myself-only posts the given user id, phone-only posts the id list, and global posts
		// neither; each call resets all three filters.
		p.setCompeteRadius("compete_radius_myself_only", 7, "3,7", true);
		assertFilters(p, "0", "7", "");
		// each call replaces the filters of the one before
		p.setCompeteRadius("compete_radius_identities_on_this_phone_only", 7, "3,7", true);
		assertFilters(p, "0", "0", "3,7");
		p.setCompeteRadius("compete_radius_global", 7, "3,7", true);
		assertFilters(p, "0", "0", "");
		// a radius needs a shared, known position
		p.setCompeteRadius("compete_radius_in_km_100", 7, "", true);
		assertFilters(p, "0", "0", "");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location berlin = new Location(LocationManager.GPS_PROVIDER);
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.405);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
		p.setCompeteRadius("compete_radius_in_km_100", 7, "", false);
		assertFilters(p, "0", "0", "");
		// A radius suffix that is not a number leaves the radius at 0.
		p.setCompeteRadius("compete_radius_in_km_abc", 7, "", true);
		assertFilters(p, "0", "0", "");
		p.setCompeteRadius("compete_radius_in_km_100", 7, "", true);
		// 100 km, with sharing on and a known position, posts radius 100 and the position with six
		// decimals, for example 52.52 as 52.520000.
		assertFilters(p, "100", "0", "");
		Map<String, String> posted = p.cloneForPosting().getProperties();
		assertEquals("52.520000", posted.get("current_latitude"));
		assertEquals("13.405000", posted.get("current_longitude"));
		// the card list's rank board gets the same filters under its own keys
		p.setUserStatsCompeteRadius("compete_radius_myself_only", 9, "", true);
		// The user-stats rank board has its own keys: setting it to id 9 leaves the leaderboard
		// filters from the call before as they were.
		assertEquals("9", p.cloneForPosting().getProperties().get("user_stats_rank_leaderboard_want_only_user_id"));
		assertFilters(p, "100", "0", "");
	}

	/**
	 * A missing multiple-ids key reads as empty, so an absent list and an empty list both pass.
	 */
	private static void assertFilters(LeaderboardEntryGetProperties p, String radiusKm, String onlyUserId, String userIds) {
		Map<String, String> posted = p.cloneForPosting().getProperties();
		assertEquals(radiusKm, posted.get("want_within_radius_km"));
		assertEquals(onlyUserId, posted.get("want_only_user_id"));
		assertEquals(userIds, posted.getOrDefault("want_only_multiple_user_ids", ""));
	}

	@Test
	public void leaderboardEntriesAreReadForDisplay() {
		LeaderboardEntryProperties e = new LeaderboardEntryProperties(m_context);
		// Entries come as key=value pairs joined by &, and parsing again overwrites only the keys
		// given.
		e.parseProperties("leaderboard_entry_id=12&encoded_user_name=0045007600650021&leaderboard_entry_rank=3"
				+ "&leaderboard_entry_elapsed_time_ms=75999&leaderboard_entry_num_mistakes=1&leaderboard_entry_num_unique_cues=3"
				+ "&encoded_leaderboard_entry_friendly_load_key=0021004100&leaderboard_load_key=-en-fr-animals");
		assertEquals(12, e.getLeaderboardEntryId());
		assertEquals("Eve!", e.getUserName());
		assertEquals("!A", e.getFriendlyLoadKey());
		assertEquals("3", e.getRankFriendly());
		// 75999 ms shows as 01:15, minutes and whole seconds, with the 999 ms dropped.
		assertEquals("01:15", e.getElapsedTimeFriendly());
		// One mistake over three unique cues leaves 2/3 correct, shown as 66%: truncated, not
		// rounded.
		assertEquals("66%", e.getAccuracyPercentageFriendly());
		assertEquals("fr-en", e.getLanguageStringFromLoadKey());
		// With no market code the entry counts as Google; A gives Amazon, and any other code gives
		// Unknown.
		assertEquals(BuildConfig.MarketType.Google, e.getAppMarketType());
		e.parseProperties("leaderboard_entry_rank=0&leaderboard_entry_elapsed_time_ms=0&leaderboard_entry_num_unique_cues=0"
				+ "&leaderboard_entry_app_market_code=A&leaderboard_load_key=test");
		// A rank of 0 and an accuracy over no cues both show as ?, a zero time shows as empty, and
		// a key without languages gives ?.
		assertEquals("?", e.getRankFriendly());
		assertEquals("", e.getElapsedTimeFriendly());
		assertEquals("?", e.getAccuracyPercentageFriendly());
		assertEquals("?", e.getLanguageStringFromLoadKey());
		assertEquals(BuildConfig.MarketType.Amazon, e.getAppMarketType());
		e.parseProperties("leaderboard_entry_app_market_code=Q");
		assertEquals(BuildConfig.MarketType.Unknown, e.getAppMarketType());
	}

	@Test
	public void loadKeyLanguagesWithAnUnderscoreAtTheirEndAreUnknown() {
		LeaderboardEntryProperties e = new LeaderboardEntryProperties(m_context);
		e.parseProperties("leaderboard_load_key=e_-fr-animals");
		// A language that ends in an underscore makes the whole pair unknown, while an underscore
		// inside one, as in pt_BR, is kept.
		assertEquals("?", e.getLanguageStringFromLoadKey());
		e.parseProperties("leaderboard_load_key=en-ptbr_-animals");
		assertEquals("?", e.getLanguageStringFromLoadKey());
		e.parseProperties("leaderboard_load_key=en-pt_BR-animals");
		assertEquals("en-pt_BR", e.getLanguageStringFromLoadKey());
	}

	@Test
	public void accuracyAndAgeColours() {
		// No mistakes out of 10 gives green; 10 or more gives red, so a count above the total is
		// held at red.
		assertEquals(Color.GREEN, AccuracyAgeUtility.calculateColor(0, 10));
		assertEquals(Color.RED, AccuracyAgeUtility.calculateColor(10, 10));
		assertEquals(Color.RED, AccuracyAgeUtility.calculateColor(12, 10));
		// 90% is 0.53 on the scale (accuracy to the 6th power): between orange and yellow
		assertEquals(Color.argb(255, 255, 218, 0), AccuracyAgeUtility.calculateColor(1, 10));
		// brightness: full today, a quarter from 21 days on
		assertEquals(Color.GREEN, AccuracyAgeUtility.calculateAccuracyAgeColor(0, Color.GREEN));
		// The asserted brightness values fit a straight fall from 255 on day 0 to 63 on day 21: 10
		// days give 255 − 192 × 10/21 ≈ 163.6, shown as 163. From day 21 on, the value stays at
		// 63.
		assertEquals(Color.argb(255, 0, 63, 0), AccuracyAgeUtility.calculateAccuracyAgeColor(21, Color.GREEN));
		assertEquals(Color.argb(255, 0, 63, 0), AccuracyAgeUtility.calculateAccuracyAgeColor(400, Color.GREEN));
		assertEquals(Color.argb(255, 0, 163, 0), AccuracyAgeUtility.calculateAccuracyAgeColor(10, Color.GREEN));
		// The Ex form takes the factor directly: −0.5 is held at the floor of 63, and 3 is held at
		// full brightness.
		assertEquals(Color.argb(255, 63, 0, 0), AccuracyAgeUtility.calculateAccuracyAgeColorEx(-0.5f, Color.RED));
		assertEquals(Color.RED, AccuracyAgeUtility.calculateAccuracyAgeColorEx(3f, Color.RED));
		// on the leaderboard the server's youngness gives the brightness
		LeaderboardEntryProperties e = new LeaderboardEntryProperties(m_context);
		// Youngness 0.5 on a perfect score gives green at 63 + 192 × 0.5 = 159.
		e.parseProperties("leaderboard_entry_num_mistakes=0&leaderboard_entry_num_unique_cues=4&leaderboard_entry_youngness_based_on_expiry=0.500000");
		assertEquals(Color.argb(255, 0, 159, 0), e.getAccuracyExpiryAgeColor());
	}
}
