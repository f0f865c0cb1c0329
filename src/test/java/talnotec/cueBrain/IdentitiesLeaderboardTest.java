/*
 * Drives the app end to end under Robolectric. Each test starts from the launcher and walks
 * through activities with open and back, which move each controller through its lifecycle. settle
 * waits for background threads by advancing the main looper's clock and sleeping between checks.
 * Other devices are simulated by plain HTTP requests to the back end's scripts, sent through the
 * proxy BackEnd sets, with the same hashed passwords and parameters the app uses.
 */
package talnotec.cueBrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.IdentityDataFilenameProperties;
import talnotec.cueBrain.Teacher.ProgressGhost;
import talnotec.cueBrain.Teacher.ProgressGhostFileUploaderThread;
import talnotec.cueBrain.Utility.FlingyActivity;
import talnotec.cueBrain.Utility.Md5Encryptor;
import talnotec.cueBrain.Utility.UnicodeUrlEncoder;
import talnotec.cueBrainLite.R;

/**
 * Identities, leaderboard and quiz history, each job from the app's start against the
 * back-end stand-in. The stand-in keeps its users and entries for the whole run, so names are unique
 * per test and checks look at the rows a test made.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentitiesLeaderboardTest {

	/**
	 * Base of the back end's script URLs. get appends a script name and query, and the request
	 * reaches the local server through the proxy settings.
	 */
	private static final String DB = "http://www.cuecards.example/cue-brain-cards/_db/";
	/**
	 * Cue to answer for each card of the Animals pack; playQuiz reads the cue shown and clicks the
	 * answer button with the mapped text. Its five cards match the five unique cues that other
	 * devices report.
	 */
	private static final Map<String, String> ANIMALS = Map.of("dog", "chien", "cat", "chat", "horse", "cheval", "bird", "oiseau", "fish", "poisson");
	/**
	 * The same for the Animaux pack, whose cues run the other way.
	 */
	private static final Map<String, String> ANIMAUX = Map.of("chien", "dog", "chat", "cat", "vache", "cow", "mouton", "sheep");
	/**
	 * Each started activity's controller, so open and back can move it through its lifecycle.
	 * Entries are never removed, and each test instance starts with an empty map.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> m_controllers = new HashMap<>();
	/**
	 * The quiz that played last, kept so a test can return to it after leaving its leaderboard.
	 */
	private QuizActivity m_quiz;
	/**
	 * Appended to every user name so names stay unique on the back end. Example: a nanoTime ending
	 * in 123456789 keeps 23456789, which is "dyrdh" in base 36.
	 */
	private final String m_unique = Long.toString(System.nanoTime() % 100000000L, 36);

	@Before
	public void setUp() throws Exception {
		BackEnd.start();
		// frames follow the clock (idleFor), as on a device; the results smileys animate forever
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void createIdentity() throws Exception {
		PickCueCardsToLoadActivity load = startApp();
		LeaderboardActivity board = (LeaderboardActivity) longPressMenu(load, "Animals", "Leaderboard");
		// Opening the leaderboard made the anonymous identity, and the server's id for it is
		// stored as active_user_id; 0 is the default when there is none.
		int anonymousId = prefs().getInt("active_user_id", 0);
		assertTrue(anonymousId > 0);
		assertEquals(View.VISIBLE, board.findViewById(R.id.VIEW_NO_IDENTITY).getVisibility());

		board.findViewById(R.id.BUT_IDENTITIES).performClick();
		Activity identities = open(board);
		// only the anonymous identity: the editor opens on it
		EditIdentityActivity edit = (EditIdentityActivity) open(identities);
		Button save = edit.findViewById(R.id.BUT_SAVE);
		assertTrue(text(edit, R.id.STATIC_NAME).endsWith("\n" + edit.getString(R.string.IDST_NOTE_IDENTITY_NAME_CANNOT_BE_CHANGED_LATER)));
		// The status bar reports the first missing item in order: name, then password, then
		// matching passwords. Save stays disabled until the status is empty.
		assertStatus(edit, R.string.IDST_PLEASE_ENTER_A_NAME);
		assertFalse(save.isEnabled());
		String name = "Ann" + m_unique;
		fill(edit, name, null, null);
		assertStatus(edit, R.string.IDST_PLEASE_ENTER_A_PASSWORD);
		fill(edit, null, "tulip", "tulips");
		assertStatus(edit, R.string.IDST_PASSWORDS_DO_NOT_MATCH);
		assertFalse(save.isEnabled());
		fill(edit, null, null, "tulip");
		type(edit, R.id.EDIT_EMAIL, "ann@example.org");
		assertEquals("", text(edit, R.id.STATIC_STATUSBAR));
		assertTrue(save.isEnabled());
		save(edit);
		assertEquals(edit.getString(R.string.IDST_NEW_IDENTITY_CREATED_SUCCESSFULLY), ShadowToast.getTextOfLatestToast());
		// the server gave the anonymous user the name, so the id stays
		assertEquals(anonymousId, prefs().getInt("active_user_id", 0));
		// The identity is kept in a private file named after its user id.
		assertTrue(edit.getFileStreamPath(anonymousId + ".identity").exists());
		back(edit, board);
		// The board refreshes its views on resume, so settle waits for that instead of asserting
		// at once.
		settle(() -> board.findViewById(R.id.VIEW_NO_IDENTITY).getVisibility() == View.GONE);

		// the same name again, from the identities list's Create
		shadowOf(board).clickMenuItem(R.id.BUT_IDENTITIES);
		identities = open(board);
		shadowOf(identities).clickMenuItem(R.id.BUT_CREATE);
		EditIdentityActivity again = (EditIdentityActivity) open(identities);
		fill(again, name, "rose", "rose");
		save(again);
		// A name that is already taken is refused by the server and shown in a dialog, and the
		// editor stays open for another try.
		assertEquals(again.getString(R.string.IDST_USER_NAME_ALREADY_EXISTS), dialogMessage());
		assertFalse(again.isFinishing());
	}

	@Test
	public void signInEditPickAndDeleteIdentities() throws Exception {
		String bob = "Bob" + m_unique;
		int bobId = otherDeviceCreatesUser(bob);
		PickCueCardsToLoadActivity load = startApp();
		LeaderboardActivity board = (LeaderboardActivity) longPressMenu(load, "Animals", "Leaderboard");
		int anonymousId = prefs().getInt("active_user_id", 0);

		// sign in to the identity made on the other device, from the editor of this one's anonymous identity
		board.findViewById(R.id.BUT_IDENTITIES).performClick();
		// Two steps: the board opens the identities list, which opens the editor on the only
		// identity, the anonymous one.
		EditIdentityActivity signIn = (EditIdentityActivity) open(open(board));
		signIn(signIn, bob);
		assertEquals(signIn.getString(R.string.IDST_SIGNED_IN_TO_IDENTITY_SUCCESSFULLY), ShadowToast.getTextOfLatestToast());
		assertEquals(bobId, prefs().getInt("active_user_id", 0));
		// Signing in replaces the unnamed identity: its file is gone, and the signed-in user's
		// file takes its place.
		assertFalse(signIn.getFileStreamPath(anonymousId + ".identity").exists());
		assertTrue(signIn.getFileStreamPath(bobId + ".identity").exists());
		back(signIn, board);

		// edit it: the current password is checked
		shadowOf(board).clickMenuItem(R.id.BUT_IDENTITIES);
		IdentitiesActivity identities = (IdentitiesActivity) open(board);
		settle(() -> row(identities, bob) != null);
		EditIdentityActivity edit = (EditIdentityActivity) longPressMenu(identities, bob, identities.getString(R.string.IDST_MENUITEM_EDIT));
		assertEquals(edit.getString(R.string.IDST_MENUTITLE_EDIT_IDENTITY), text(edit, R.id.STATIC_TITLE));
		assertTrue(text(edit, R.id.STATIC_NAME).endsWith("\n" + edit.getString(R.string.IDST_NOTE_IDENTITY_NAME_CANNOT_BE_CHANGED)));
		type(edit, R.id.EDIT_CURRENT_PASSWORD, "wrong");
		save(edit);
		assertEquals(edit.getString(R.string.IDST_INCORRECT_PASSWORD), dialogMessage());
		// Dismissed so that the next save's settle waits for a new dialog, rather than returning
		// at once because this one is still showing.
		ShadowDialog.getLatestDialog().dismiss();
		type(edit, R.id.EDIT_CURRENT_PASSWORD, "pw");
		fill(edit, null, "pw2", "pw2");
		save(edit);
		assertEquals(edit.getString(R.string.IDST_IDENTITY_SAVED_SUCCESSFULLY), ShadowToast.getTextOfLatestToast());
		back(edit, identities);

		// a second identity, then pick the first as the active one
		String cat = "Cat" + m_unique;
		shadowOf(identities).clickMenuItem(R.id.BUT_CREATE);
		EditIdentityActivity create = (EditIdentityActivity) open(identities);
		fill(create, cat, "meow", "meow");
		save(create);
		int catId = prefs().getInt("active_user_id", 0);
		assertTrue(catId != bobId && catId > 0);
		back(create, identities);
		settle(() -> row(identities, cat) != null && row(identities, bob) != null);
		// Adding commas around the stored list lets each id match only as a whole entry: ",12,34,"
		// contains ",12," and ",34,". The two lookaheads allow either order.
		assertTrue(("," + prefs().getString("all_user_ids", "") + ",").matches("(?=.*," + bobId + ",)(?=.*," + catId + ",).*"));
		row(identities, bob).performClick();
		assertEquals(bobId, prefs().getInt("active_user_id", 0));
		settle(() -> identities.isFinishing());
		back(identities, board);

		// delete the other one, here only
		shadowOf(board).clickMenuItem(R.id.BUT_IDENTITIES);
		IdentitiesActivity list = (IdentitiesActivity) open(board);
		settle(() -> row(list, cat) != null);
		// Delete asks for confirmation, and its message says the identity stays in the server's
		// database, so only this phone forgets it.
		longPressMenu(list, cat, list.getString(R.string.IDST_MENUITEM_DELETE));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogMessage().contains(list.getString(R.string.IDST_MESSAGE_NOTE_THAT_IDENTITY_REMAINS_IN_DATABASE3)));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> !confirm.isShowing());
		assertEquals(list.getString(R.string.IDST_IDENTITY_DELETED_SUCCESSFULLY), ShadowToast.getTextOfLatestToast());
		assertFalse(list.getFileStreamPath(catId + ".identity").exists());
		settle(() -> row(list, cat) == null);
		assertNotNull(row(list, bob));
		assertEquals(bobId, prefs().getInt("active_user_id", 0));
	}

	@Test
	public void leaderboardUploadsRanksLocatesAndFilters() throws Exception {
		// other devices: a faster player in Berlin and a slower one who shares no location
		String eve = "Eve" + m_unique;
		String zed = "Zed" + m_unique;
		// Berlin's coordinates ride along as extra query parameters; the session took 1500 ms with
		// one mistake in five unique cues.
		otherDeviceUploadsSession(otherDeviceCreatesUser(eve), eve, "en-fr-animals", "Animals", 1500, 1, "&leaderboard_entry_latitude=52.520000&leaderboard_entry_longitude=13.405000");
		// Fifteen minutes, no mistakes and no location: the slowest entry, and one the 100 km
		// filter cannot place.
		otherDeviceUploadsSession(otherDeviceCreatesUser(zed), zed, "en-fr-animals", "Animals", 900000, 0, "");
		// this phone is in Paris
		Application app = RuntimeEnvironment.getApplication();
		// The permission, plus an enabled GPS provider that has a last known fix, lets the app
		// read the Paris position without waiting.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

		// nothing of this phone's on the board yet: the anonymous identity is made, and the board invites
		prefs().edit().putString("compete_radius", "compete_radius_myself_only").commit();
		PickCueCardsToLoadActivity load = startApp();
		LeaderboardActivity empty = (LeaderboardActivity) longPressMenu(load, "Animals", "Leaderboard");
		settle(() -> !text(empty, R.id.STATIC_STATUS).equals(empty.getString(R.string.IDST_LOADING)));
		assertEquals(empty.getString(R.string.IDST_LEADERBOARD_EMPTY_HERES_YOUR_CHANCE_TO_BE_FAMOUS), text(empty, R.id.STATIC_STATUS));
		// Written as size + 1 == 1: the table has no rows at all, not even a header.
		assertEquals(1, tableRows(empty).size() + 1);
		assertTrue(prefs().getInt("active_user_id", 0) > 0);
		empty.findViewById(R.id.BUT_CLOSE).performClick();
		assertTrue(empty.isFinishing());
		back(empty, load);

		// a finished quiz: its session is uploaded, ranked among the others fastest first and highlighted
		prefs().edit().putString("compete_radius", "compete_radius_global").commit();
		LeaderboardActivity board = playQuiz(load, "Animals", ANIMALS);
		// Each entry that has a location is followed by a row holding only the place name. A row
		// starting with Paris right after the own row shows that the upload carried this phone's
		// fix.
		settle(() -> tableRows(board).contains("Berlin, Germany") && tableRows(board).get(ownRow(board) + 1).startsWith("Paris"));
		List<String> rows = tableRows(board);
		int own = ownRow(board);
		// The own row holds a rank, the anonymous name, a time under ten seconds, and 100% because
		// every answer was right.
		assertTrue(rows.get(own), rows.get(own).matches("\\d+\\|Anonymous\\|00:0\\d\\|100%"));
		int eveRow = rows.indexOf(rows.stream().filter(r -> r.contains(eve)).findFirst().get());
		int zedRow = rows.indexOf(rows.stream().filter(r -> r.contains(zed)).findFirst().get());
		// Entries rank by time: 1500 ms beats the quiz played here, which beats 900000 ms.
		assertTrue(eveRow < own && own < zedRow);
		// 1500 ms shows as 00:01, in whole seconds, and one mistake over five unique cues shows as
		// 80%.
		assertTrue(rows.get(eveRow), rows.get(eveRow).endsWith("|" + eve + "|00:01|80%"));
		assertEquals("Berlin, Germany", rows.get(eveRow + 1));
		// The own entry's place row comes from the phone's fix. The file check after it uses a
		// lookahead to reject any name with -key= ending in .dat, the uncommitted form, and
		// requires the pack's committed .cdat file; .cdat cannot match \.dat because its dot is
		// followed by c.
		assertEquals("Paris, Île-de-France, France", rows.get(own + 1));
		// the session went up: only the committed copy of it is left
		assertTrue(String.join(",", board.fileList()).matches("(?!.*-key=[^,]*\\.dat\\b).*Fastest-key=en-fr-animals\\.cdat.*"));

		// compete radius: within 100 km of Paris, then myself only
		prefs().edit().putString("compete_radius", "compete_radius_in_km_100").commit();
		shadowOf(board).clickMenuItem(R.id.BUT_REFRESH);
		// Berlin lies outside 100 km of Paris and the slow entry has no location, so both drop
		// out.
		settle(() -> tableRows(board).size() > 1 && !tableRows(board).toString().contains(eve));
		rows = tableRows(board);
		assertFalse(rows.toString().contains(eve) || rows.toString().contains(zed));
		assertTrue(rows.get(ownRow(board)).contains("|Anonymous|"));
		prefs().edit().putString("compete_radius", "compete_radius_myself_only").commit();
		shadowOf(board).clickMenuItem(R.id.BUT_REFRESH);
		// Only the own entry remains: the header, the own row and its Paris row make three.
		settle(() -> tableRows(board).size() == 3 && ownRow(board) == 1);
		assertEquals(1, ownRow(board));
		assertEquals(3, tableRows(board).size());

		// the back end out of reach: the can't-connect message and Retry, which works once it is back
		String port = System.getProperty("http.proxyPort");
		// Binds a free port and closes it at once, so requests that use that port as the proxy are
		// refused.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		try {
			shadowOf(board).clickMenuItem(R.id.BUT_REFRESH);
			settle(() -> board.findViewById(R.id.BUT_RETRY).getVisibility() == View.VISIBLE);
			assertEquals(CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(board), text(board, R.id.STATIC_STATUS));
			assertEquals(0, tableRows(board).size());
		} finally {
			// Restored in finally, so Retry below and any later request reach the server again.
			System.setProperty("http.proxyPort", port);
		}
		// Retry repeats the same load with the proxy working again, and hides itself on success.
		board.findViewById(R.id.BUT_RETRY).performClick();
		settle(() -> tableRows(board).size() == 3);
		assertEquals(View.GONE, board.findViewById(R.id.BUT_RETRY).getVisibility());
		assertEquals(1, ownRow(board));
	}

	@Test
	public void aRefusedUploadKeepsTheSessionToPostLater() throws Exception {
		// an identity the back end doesn't know: the upload is refused with access denied
		Application app = RuntimeEnvironment.getApplication();
		Identity identity = new Identity(app);
		identity.setUserId(987654);
		assertTrue(identity.writeToFile());
		String file = IdentityDataFilenameProperties.getFastestTimesFilenameFromKeyString("en-fr-animals", false, 987654, 0, true);
		new ProgressGhost().storePrivately(file, app);
		ProgressGhostFileUploaderThread upload = new ProgressGhostFileUploaderThread(app, file,
				IdentityDataFilenameProperties.createFromUncommittedDataType(file), false, null, 0);
		// run() is called directly, so the upload happens on the test thread and is done when the
		// call returns.
		upload.run();
		assertTrue(app.getFileStreamPath(file).exists());
		assertEquals("error_access_denied", upload.getErrorException().getMessage());
	}

	@Test
	public void quizHistoryForOnePackAllPacksAndAnotherIdentity() throws Exception {
		String hal = "Hal" + m_unique;
		int halId = otherDeviceCreatesUser(hal);
		// Other users' sessions in both packs, and a third user's in Animaux only, so the
		// histories below can show that they hold only this phone's sessions.
		otherDeviceUploadsSession(halId, hal, "en-fr-animals", "Animals", 61000, 0, "");
		otherDeviceUploadsSession(halId, hal, "fr-en-animaux", "Animaux", 62000, 0, "");
		String ned = "Ned" + m_unique;
		otherDeviceUploadsSession(otherDeviceCreatesUser(ned), ned, "fr-en-animaux", "Animaux", 63000, 0, "");

		// two quizzes on this phone: Animals, then Animaux
		PickCueCardsToLoadActivity load = startApp();
		LeaderboardActivity animals = playQuiz(load, "Animals", ANIMALS);
		animals.onBackPressed();
		back(animals, m_quiz);
		shadowOf(m_quiz).clickMenuItem(R.id.BUT_LOAD);
		PickCueCardsToLoadActivity loadAgain = (PickCueCardsToLoadActivity) open(m_quiz);
		settle(() -> row(loadAgain, "Animaux") != null);
		LeaderboardActivity animaux = playQuiz(loadAgain, "Animaux", ANIMAUX);

		shadowOf(animaux).clickMenuItem(R.id.BUT_QUIZ_HISTORY);
		QuizHistoryActivity history = (QuizHistoryActivity) open(animaux);
		settle(() -> tableRows(history).size() > 1);
		assertEquals(history.getString(R.string.IDST_USER_NAME_ANONYMOUS) + " - Animaux", history.getTitle().toString());
		// assertHistory checks the exact row count, so the other users' Animaux sessions must be
		// absent.
		assertHistory(history, "Animaux");
		shadowOf(history).clickMenuItem(R.id.BUT_SHOW_ALL);
		QuizHistoryActivity all = (QuizHistoryActivity) open(history);
		settle(() -> tableRows(all).size() > 2);
		assertEquals(all.getString(R.string.IDST_USER_NAME_ANONYMOUS), all.getTitle().toString());
		// Show all lists both packs newest first, so Animaux, played second, comes before Animals.
		assertHistory(all, "Animaux", "Animals");

		// name this phone's identity, then sign in to the other device's one too
		String ivy = "Ivy" + m_unique;
		shadowOf(all).clickMenuItem(R.id.BUT_IDENTITIES);
		// History opens the identities list, which opens the editor on the unnamed active
		// identity. Saving a name keeps its id, and with it its sessions.
		EditIdentityActivity name = (EditIdentityActivity) open(open(all));
		fill(name, ivy, "ivy", "ivy");
		save(name);
		back(name, animaux);
		shadowOf(animaux).clickMenuItem(R.id.BUT_IDENTITIES);
		IdentitiesActivity identities = (IdentitiesActivity) open(animaux);
		shadowOf(identities).clickMenuItem(R.id.BUT_CREATE);
		EditIdentityActivity signIn = (EditIdentityActivity) open(identities);
		signIn(signIn, hal);
		assertEquals(halId, prefs().getInt("active_user_id", 0));
		back(signIn, identities);
		settle(() -> row(identities, ivy) != null && row(identities, hal) != null);

		// the history of the identity that is not the active one
		QuizHistoryActivity ivys = (QuizHistoryActivity) longPressMenu(identities, ivy, "History");
		settle(() -> tableRows(ivys).size() > 2);
		assertEquals(ivy, ivys.getTitle().toString());
		assertHistory(ivys, "Animaux", "Animals");

		// back on the leaderboard, competing only with this phone's identities
		ivys.onBackPressed();
		back(ivys, identities);
		identities.onBackPressed();
		back(identities, animaux);
		settle(() -> tableRows(animaux).toString().contains(ned));
		// This filter keeps only the identities stored on this phone, the named one and the
		// signed-in one. With the header that makes three rows in all, so neither entry has a
		// place row.
		prefs().edit().putString("compete_radius", "compete_radius_identities_on_this_phone_only").commit();
		shadowOf(animaux).clickMenuItem(R.id.BUT_REFRESH);
		settle(() -> tableRows(animaux).size() == 3);
		List<String> rows = tableRows(animaux);
		// The phone's own Animaux time, under ten seconds, ranks above the 62000 ms session.
		assertTrue(rows.toString(), rows.get(1).contains("|" + ivy + "|") && rows.get(2).contains("|" + hal + "|"));
	}

	private PickCueCardsToLoadActivity startApp() throws Exception {
		ShadowProcess.setPid(4321);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<QuizActivity> c = Robolectric.buildActivity(QuizActivity.class, launch).setup();
		m_controllers.put(c.get(), c);
		// The launched quiz finishes when it forwards to the load screen, and open then builds
		// that screen.
		settle(() -> c.get().isFinishing());
		PickCueCardsToLoadActivity load = (PickCueCardsToLoadActivity) open(c.get());
		settle(() -> row(load, "Animals") != null);
		return load;
	}

	/** The activity {@code from} started comes up; {@code from} pauses and stops (and goes if finishing). */
	private Activity open(Activity from) throws Exception {
		// peek leaves the intent in place and get then takes it, so the next open sees only later
		// starts.
		settle(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		ActivityController<? extends Activity> fromController = m_controllers.get(from);
		// Lifecycle order as on a device: the old activity pauses, setup creates and resumes the
		// new one, then the old one stops and, if it is finishing, is destroyed.
		fromController.pause();
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
		m_controllers.put(c.get(), c);
		fromController.stop();
		if (from.isFinishing()) {
			fromController.destroy();
		}
		// Always ten rounds, about one second of looper time, so work the new activity started has
		// time to run.
		settle(() -> false, 10);
		return c.get();
	}

	/** A finished activity goes and the one below it comes back. */
	private void back(Activity finished, Activity under) throws Exception {
		// The finished activity pauses first, then the one under it restarts and resumes, and only
		// then is the finished one stopped and destroyed, which is the platform's order when going
		// back.
		ActivityController<? extends Activity> c = m_controllers.get(finished);
		c.pause();
		m_controllers.get(under).restart().resume();
		c.stop().destroy();
		settle(() -> false, 10);
	}

	/** Long-presses the list row showing {@code label} and picks {@code item} from its context menu. */
	private Activity longPressMenu(Activity activity, String label, String item) throws Exception {
		View row = row(activity, label);
		// performLongClick returns true only if a listener handled the press, so a row without a
		// context menu fails here.
		assertTrue(row.performLongClick());
		// The context menu shows as an AlertDialog, so its items are found and clicked by their
		// text through the dialog's ListView.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				// Items that act in place, such as Delete, return the same activity, and the
				// caller then reads the dialog they showed.
				return shadowOf(activity).peekNextStartedActivity() != null ? open(activity) : activity;
			}
		}
		throw new AssertionError("no " + item + " in the menu");
	}

	/** The visible row of the activity's list that shows the label. */
	private static View row(Activity activity, String label) {
		// A ListView's children are only the rows on screen, so callers settle until the row
		// exists. A label matches only a whole text of the row.
		ListView list = activity.findViewById(R.id.LIST_PICK_LEAF);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(label)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Loads a pack from the load screen, swipes from its review to the quiz and answers every card; the leaderboard follows. */
	private LeaderboardActivity playQuiz(PickCueCardsToLoadActivity load, String pack, Map<String, String> answers) throws Exception {
		row(load, pack).performClick();
		Activity activity = open(load);
		// A pack can open on its review screen first. A fast leftward fling, from x 300 to x 20,
		// moves on to the quiz, and the review finishes.
		if (activity instanceof LearnEditActivity) {
			MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
			MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 200, 0);
			((FlingyActivity) activity).onFling(down, up, -3000, 0);
			Activity learn = activity;
			settle(() -> learn.isFinishing());
			activity = open(learn);
		}
		QuizActivity quiz = (QuizActivity) activity;
		m_quiz = quiz;
		int[] buttons = { R.id.BUTTON_CHOOSE_ANSWER_1, R.id.BUTTON_CHOOSE_ANSWER_2, R.id.BUTTON_CHOOSE_ANSWER_3,
				R.id.BUTTON_CHOOSE_ANSWER_4, R.id.BUTTON_CHOOSE_ANSWER_5, R.id.BUTTON_CHOOSE_ANSWER_6 };
		// Allows at most two tries per card, and stops as soon as the quiz starts the leaderboard.
		for (int n = 0; n < 2 * answers.size() && shadowOf(quiz).peekNextStartedActivity() == null; n++) {
			String answer = answers.get(text(quiz, R.id.EDIT_CUE));
			for (int id : buttons) {
				Button button = quiz.findViewById(id);
				// Only buttons that are shown count, so a hidden button with matching text is
				// never clicked.
				if (button.isShown() && button.getText().toString().equals(answer)) {
					button.performClick();
					break;
				}
			}
			settle(() -> shadowOf(quiz).peekNextStartedActivity() != null, 8);
		}
		LeaderboardActivity board = (LeaderboardActivity) open(quiz);
		settle(() -> tableRows(board).size() > 1);
		return board;
	}

	/** The history lists these packs' sessions, newest first, each with its time and accuracy. */
	private static void assertHistory(Activity history, String... packs) {
		List<String> rows = tableRows(history);
		// Row 0 is the header, so packs.length sessions make packs.length + 1 rows, and row i + 1
		// must name pack i.
		assertEquals(rows.toString(), packs.length + 1, rows.size());
		for (int i = 0; i < packs.length; i++) {
			assertTrue(rows.toString(), rows.get(i + 1).matches(".*\\|" + packs[i] + "\\|00:0\\d\\|100%"));
		}
	}

	/** The row of the leaderboard table highlighted as the user's own session, or -1. */
	private static int ownRow(Activity activity) {
		ViewGroup table = activity.findViewById(R.id.TABLE_LEADERBOARD);
		for (int i = 0; i < table.getChildCount(); i++) {
			android.graphics.drawable.Drawable background = table.getChildAt(i).getBackground();
			// A row counts only if its background is exactly that colour and it has more than one
			// text, which leaves out the single-text place rows.
			if (background instanceof android.graphics.drawable.ColorDrawable && texts(table.getChildAt(i)).size() > 1
					&& ((android.graphics.drawable.ColorDrawable) background).getColor() == 0xffffa500) {
				return i;
			}
		}
		return -1;
	}

	/** The rows of the leaderboard or history table, each as its texts joined by "|". */
	private static List<String> tableRows(Activity activity) {
		ViewGroup table = activity.findViewById(R.id.TABLE_LEADERBOARD);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			rows.add(String.join("|", texts(table.getChildAt(i))));
		}
		return rows;
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		// Any TextView, Button included, adds its text; children then follow depth-first, so the
		// order follows the layout.
		if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Types into the identity form's name, new and confirm password fields (null: leave). */
	private static void fill(Activity edit, String name, String password, String confirm) {
		int[] ids = { R.id.EDIT_NAME, R.id.EDIT_NEW_PASSWORD, R.id.EDIT_CONFIRM_PASSWORD };
		String[] texts = { name, password, confirm };
		for (int i = 0; i < ids.length; i++) {
			if (texts[i] != null) {
				type(edit, ids[i], texts[i]);
			}
		}
	}

	private static void signIn(Activity edit, String name) throws Exception {
		type(edit, R.id.EDIT_NAME, name);
		// The sign-in button switches the editor to signing in before the current password is
		// typed; "pw" is the password otherDeviceCreatesUser sets.
		edit.findViewById(R.id.BUT_SIGN_IN).performClick();
		type(edit, R.id.EDIT_CURRENT_PASSWORD, "pw");
		save(edit);
	}

	/** Save, then the editor closes or shows an error. */
	private static void save(Activity edit) throws Exception {
		edit.findViewById(R.id.BUT_SAVE).performClick();
		settle(() -> edit.isFinishing() || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
	}

	private static void assertStatus(Activity activity, int stringId) {
		assertEquals(activity.getString(stringId), text(activity, R.id.STATIC_STATUSBAR));
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Lets the app's threads answer and its handlers run until the condition holds (bounded). */
	private static void settle(BooleanSupplier done) throws InterruptedException {
		// 150 rounds: at most 15 s of looper time and about 6 s of real sleep.
		settle(done, 150);
	}

	private static void settle(BooleanSupplier done, int rounds) throws InterruptedException {
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			// Each round advances the main looper's clock by 100 ms, running due messages and
			// frames. It then sleeps 40 ms of real time so background threads can post their
			// results. Running out of rounds is silent, and the caller's asserts then fail.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(40);
		}
	}

	/** Another device creates a named user (password "pw") as the app's Create does; returns its id. */
	private static int otherDeviceCreatesUser(String name) throws Exception {
		// The app sends MD5 hex hashes rather than plain passwords, so the same hash fills all
		// three password parameters.
		String hash = Md5Encryptor.encryptString("pw");
		String reply = get("user_edit.php?user_name=" + UnicodeUrlEncoder.encode(name) + "&user_new_password=" + hash
				+ "&user_confirm_password=" + hash + "&user_encrypted_password=" + hash);
		// (?s) lets .* cross line breaks, so the digits after user_id= are kept wherever they
		// appear. A reply without them is left whole, and parseInt throws.
		return Integer.parseInt(reply.replaceAll("(?s).*user_id=(\\d+).*", "$1"));
	}

	/** Another device uploads a finished session as the app's progress-ghost uploader does. */
	private static void otherDeviceUploadsSession(int userId, String name, String loadKey, String friendly, int ms, int mistakes,
			String location) throws Exception {
		// The ghost has two samples, (0,0) and (ms,100), and a random session uuid keeps every
		// upload distinct. The location text is appended as given.
		String reply = get("leaderboard_entry_add.php?user_id=" + userId + "&user_name=" + UnicodeUrlEncoder.encode(name)
				+ "&user_password=" + Md5Encryptor.encryptString("pw") + "&leaderboard_load_key=" + loadKey
				+ "&leaderboard_quiz_mode=0&progress_ghost_samples=(0,0),(" + ms + ",100)&leaderboard_entry_session_uuid="
				+ java.util.UUID.randomUUID() + "&leaderboard_entry_friendly_load_key=" + UnicodeUrlEncoder.encode(friendly)
				+ "&leaderboard_entry_num_mistakes=" + mistakes + "&leaderboard_entry_num_unique_cues=5"
				+ "&leaderboard_entry_elapsed_time_ms=" + ms + location);
		assertTrue(reply, reply.startsWith("success"));
	}

	private static String get(String script) throws Exception {
		// HttpURLConnection follows the http.proxyHost and http.proxyPort that BackEnd set, so the
		// request reaches the local server.
		HttpURLConnection connection = (HttpURLConnection) new URL(DB + script).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
