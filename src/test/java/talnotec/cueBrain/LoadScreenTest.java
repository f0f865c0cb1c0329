/*
 * Drives the load screen under Robolectric by launching the app, following each intent it starts
 * into PickCueCardsToLoadActivity and beyond, and checking lists, menus, dialogs, preferences and
 * cache files. Every activity is created through build, which stores its ActivityController in
 * m_controllers, so open and follow can pause or destroy the starting activity as the platform
 * would. The app works on its own threads and posts results to the main looper, so no test asserts
 * right after an action. Tests call settle, waitFor or waitWithoutLooping, which advance the
 * looper in slices while real time passes. Rows and menu items are found by visible text, not
 * position.
 */
package talnotec.cueBrain;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CacheHeader;
import talnotec.cueBrain.Teacher.CacheHeaderReader;
import talnotec.cueBrain.Teacher.CreateAnonymousIdentityThread;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.PickLeaf;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainLite.R;

/**
 * The load screen's jobs, reached from the app's start with the back-end stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadScreenTest {

	/**
	 * Application context, set fresh in setUp; every files-dir, preference and string lookup goes
	 * through it.
	 */
	private Context m_app;

	/**
	 * Filled only by build, and read by open to pause the starting activity, so any activity
	 * handed to open or follow must have come from build; otherwise get returns null and the pause
	 * call throws.
	 */
	private final Map<Activity, ActivityController<?>> m_controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Started before any activity is built, because the first screen lists the web catalogue
		// as soon as it opens.
		BackEnd.start();
		// Process.myPid then reports this fixed value in every test.
		ShadowProcess.setPid(4321);
		m_app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// A static flag outlives each test in the same JVM, so it is put back to false after every
		// test.
		BuildConfig.i_faceunlocked = false;
	}

	@Test
	public void browseWebCatalogueAndLeaveAtTheRoot() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		assertEquals(asList("French", "Animals", "Colours", "Numbers", "Animaux"), names(pick));
		// iconOf compares drawable resource ids, so these check the leaf kind: folder, plain pack,
		// face-locked pack, locked pack.
		assertEquals(R.drawable.icon_folder_fr, iconOf(cell(pick, "French")));
		assertEquals(R.drawable.icon_cards, iconOf(cell(pick, "Animals")));
		assertEquals(R.drawable.icon_cards_facelocked, iconOf(cell(pick, "Colours")));
		assertEquals(R.drawable.icon_cards_locked, iconOf(cell(pick, "Numbers")));

		cell(pick, "French").performClick();
		// A folder's listing arrives from a background load, so the test waits for it; the title
		// then shows the path with a slash.
		waitFor(() -> names(pick).equals(asList("Food", "Greetings")));
		assertEquals("Web/French", pick.getTitle().toString());

		// One Back goes up a level and restores the root listing, where Animals again sits second
		// after the French folder.
		back(pick);
		assertEquals("Animals", names(pick).get(1));
		assertEquals("Web", pick.getTitle().toString());

		// at the root Back opens the menu: nothing loaded yet, so only Exit and Cancel
		back(pick);
		// menuTitles reads whichever dialog is latest, here the one Back opened at the root.
		assertEquals(asList("Exit Cue Brain", "Cancel"), menuTitles());
		choose("Exit Cue Brain");
		assertTrue(pick.isFinishing());
	}

	@Test
	public void tapWebPackLoadsItIntoTheReviewListFirstAndCachesIt() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		cell(pick, "Animals").performClick();
		// A tap on a plain web pack finishes the load screen and starts the review with the virgin
		// extra set.
		assertTrue(pick.isFinishing());
		Intent intent = shadowOf(pick).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("virgin", false));
		LearnEditActivity review = open(pick, intent, LearnEditActivity.class);
		// Cues load on a worker thread; a freshly loaded web pack is not editable in the review.
		waitFor(() -> review.getTeacher().getNumUniqueCues() == 5);
		assertFalse(review.getTeacher().canEdit());
		// The cache file and the stored load key share the pack's key, "en-fr-animals".
		assertTrue(new File(m_app.getFilesDir(), "en-fr-animals.cache").exists());
		assertEquals("en-fr-animals", prefs().getString("already_loaded_load_keys", ""));

		// Back from the review returns to the load screen, whose menu now offers Return to quiz
		back(review);
		// follow takes the intent the review started on Back and builds the load screen from it.
		PickCueCardsToLoadActivity again = follow(review, PickCueCardsToLoadActivity.class);
		back(again);
		// With a pack now loaded, the root menu puts Return to quiz before Exit and Cancel.
		assertEquals(asList("Return to quiz", "Exit Cue Brain", "Cancel"), menuTitles());
		choose("Return to quiz");
		QuizActivity quiz = follow(again, QuizActivity.class);
		waitFor(() -> teacherOf(quiz).getNumUniqueCues() == 5);
	}

	@Test
	public void loadExampleFromTheMenu() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		shadowOf(pick).clickMenuItem(R.id.BUT_LOAD_EXAMPLE);
		Intent intent = shadowOf(pick).getNextStartedActivity();
		// The example pack comes as a data URI naming its file, and its load key is that file's
		// base name.
		assertTrue(intent.getData().toString().endsWith("xk-en-example.cuebrain"));
		LearnEditActivity review = open(pick, intent, LearnEditActivity.class);
		waitFor(() -> review.getTeacher().getNumUniqueCues() > 10);
		assertEquals("xk-en-example", prefs().getString("already_loaded_load_keys", ""));
	}

	@Test
	public void cacheFolderBrowseCacheAndClearIt() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		// From web resets the listing to the web root before the folder is cached.
		shadowOf(pick).clickMenuItem(R.id.BUT_FROM_WEB);
		settle();
		shadowOf(pick).clickMenuItem(R.id.BUT_CACHE_THIS_FOLDER);
		waitFor(() -> m_app.getString(R.string.IDST_FOLDER_CACHED_SUCCESSFULLY).equals(ShadowToast.getTextOfLatestToast()));
		// Caching the root writes files only for the plain packs Animals and Animaux; the locked
		// Colours and Numbers get none.
		assertEquals(asList("en-fr-animals.cache", "fr-en-animaux.cache"), cacheFiles());

		cell(pick, "French").performClick();
		waitFor(() -> names(pick).contains("Food"));
		shadowOf(pick).clickMenuItem(R.id.BUT_CACHE_THIS_FOLDER);
		// Caching inside French adds Food and Greetings, so the total reaches four.
		waitFor(() -> cacheFiles().size() == 4);

		shadowOf(pick).clickMenuItem(R.id.BUT_FROM_CACHE);
		// The cache listing groups packs by their stored path, giving a French and a Web folder in
		// no asserted order, hence the size plus containsAll check.
		waitFor(() -> names(pick).size() == 2 && names(pick).containsAll(asList("French", "Web")));
		cell(pick, "French").performClick();
		waitFor(() -> names(pick).equals(asList("Food", "Greetings")));

		shadowOf(pick).clickMenuItem(R.id.BUT_CLEAR_CACHE);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Nothing is deleted until the confirmation's positive button is pressed.
		assertEquals(4, cacheFiles().size());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> cacheFiles().isEmpty());
	}

	@Test
	public void cacheFolderShowsOnlyItsOwnPacksAndReadingHeadersLeavesNoFileOpen() throws Exception {
		// Two headers whose paths share the prefix "French"; the listing must file Snacks under
		// Frenchy only.
		writeCacheHeader("en-fr-food.cache", "Food", "French");
		writeCacheHeader("en-fr-snacks.cache", "Snacks", "Frenchy");
		PickCueCardsToLoadActivity pick = openLoadScreen();
		shadowOf(pick).clickMenuItem(R.id.BUT_FROM_CACHE);
		waitFor(() -> names(pick).size() == 2 && names(pick).containsAll(asList("French", "Frenchy")));
		cell(pick, "French").performClick();
		waitFor(() -> names(pick).contains("Food"));
		assertEquals(asList("Food"), names(pick));

		File food = new File(m_app.getFilesDir(), "en-fr-food.cache");
		// Reading one header ten times, then counting descriptors in /proc/self/fd that link to
		// the same file, shows whether each read closes its stream; a leaking reader would leave
		// entries pointing at it.
		for (int i = 0; i < 10; i++) {
			assertEquals("Food", new CacheHeaderReader().readCacheHeader(new Filename(food.getPath())).getFriendlyName());
		}
		int open = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Descriptors can close between listFiles and readSymbolicLink; those throw and
				// are skipped.
				open += Files.readSymbolicLink(fd.toPath()).equals(food.getCanonicalFile().toPath()) ? 1 : 0;
			} catch (IOException gone) {
			}
		}
		assertEquals(0, open);
	}

	@Test
	public void aCancelledRunsLateDoneMessageDoesNotEndTheNextRun() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		shadowOf(pick).clickMenuItem(R.id.BUT_FROM_WEB);
		settle();
		// a slow disk: while the test holds these, the app's threads wait to write or list their files
		Object filesDir = ReflectionHelpers.getField(((ContextWrapper) m_app).getBaseContext(), "mFilesDirLock");
		Object cacheDir = ReflectionHelpers.getField(((ContextWrapper) m_app).getBaseContext(), "mCacheDirLock");

		// caching: the first run ends (its done message still queued), the user cancels its dialog and starts again
		shadowOf(pick).clickMenuItem(R.id.BUT_CACHE_THIS_FOLDER);
		// The progress dialog of the first run is kept so it can be cancelled after its worker has
		// finished.
		Dialog working = ShadowDialog.getLatestDialog();
		// Waiting without running the looper leaves the first run's done message queued but not
		// handled.
		waitWithoutLooping(() -> cacheFiles().size() == 2);
		working.cancel();
		// The toast count taken here lets the next block prove the late done message showed no
		// success toast.
		int toasts = ShadowToast.shownToastCount();
		synchronized (filesDir) {
			// The second run starts and then blocks on the files lock, while idle hands the first
			// run's queued message to the main thread; the new dialog must stay up and no toast
			// appear.
			shadowOf(pick).clickMenuItem(R.id.BUT_CACHE_THIS_FOLDER);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(toasts, ShadowToast.shownToastCount());
		}
		// Once the lock is released the second run completes and closes its own dialog.
		waitFor(() -> m_app.getString(R.string.IDST_FOLDER_CACHED_SUCCESSFULLY).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// clearing: the same, the first run waits until the second one is asked for
		shadowOf(pick).clickMenuItem(R.id.BUT_CLEAR_CACHE);
		// With the cache lock held, the first clear blocks, its dialog is cancelled and a second
		// clear is confirmed before either can finish.
		synchronized (cacheDir) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(pick).clickMenuItem(R.id.BUT_CLEAR_CACHE);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Both runs finish deleting after release; their done messages are left queued.
		waitWithoutLooping(() -> cacheFiles().isEmpty());
		// Idling under the lock again handles those messages while the current dialog must still
		// show, so a finished run's message did not close it.
		synchronized (cacheDir) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void webUnreachableFallsBackToTheBundledListingAndOffersTheExample() throws Exception {
		// Saved so the finally block can put the property back.
		String port = System.getProperty("http.proxyPort");
		// Binding to port 0 picks a free port, and closing the socket leaves it refusing
		// connections, so requests through the proxy fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		try {
			PickCueCardsToLoadActivity pick = openLoadScreen();
			shadowOf(pick).clickMenuItem(R.id.BUT_FROM_WEB);
			// Even with the web unreachable the root shows the same five entries, so the root list
			// does not depend on the server.
			waitFor(() -> names(pick).equals(asList("French", "Animals", "Colours", "Numbers", "Animaux")));

			cell(pick, "French").performClick();
			// Opening a folder does need the server; the error dialog can take long to appear,
			// hence the 30-second limit.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30);
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(shadowOf(error).getMessage().toString().endsWith(m_app.getString(R.string.IDST_TRY_EXAMPLE_QUESTION)));
			// Accepting the dialog's offer starts the review with the example pack.
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			Intent intent = shadowOf(pick).getNextStartedActivity();
			LearnEditActivity review = open(pick, intent, LearnEditActivity.class);
			waitFor(() -> review.getTeacher().getNumUniqueCues() > 10);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void longPressLoadInvertLoadMoreLeaderboardAndHistory() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		cell(pick, "Animals").performLongClick();
		// Without an active identity the long-press menu has no History entry; it appears once
		// active_user_id is set below.
		assertEquals(asList("Load cue cards", "Invert", "Leaderboard"), menuTitles());
		choose("Invert");
		settle();
		// Invert is a checkable toggle; after choosing it the latest dialog still holds the item,
		// now checked.
		assertTrue(menuItem("Invert").isChecked());
		choose("Load cue cards");
		Intent intent = shadowOf(pick).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("loadInverted", false));
		LearnEditActivity review = open(pick, intent, LearnEditActivity.class);
		waitFor(() -> review.getTeacher().getNumUniqueCues() == 5);
		// An inverted load is recorded with a leading minus sign on its key.
		assertEquals("-en-fr-animals", prefs().getString("already_loaded_load_keys", ""));

		back(review);
		PickCueCardsToLoadActivity again = follow(review, PickCueCardsToLoadActivity.class);
		// a pack already loaded (in either direction) is not offered for Load more; another one is
		cell(again, "Animals").performLongClick();
		// Animals is loaded, inverted, so Load more is withheld for it, while Animaux still offers
		// it.
		assertFalse(menuTitles().contains("Load more"));
		cell(again, "Animaux").performLongClick();
		choose("Load more");
		LearnEditActivity mixed = follow(again, LearnEditActivity.class);
		waitFor(() -> mixed.getTeacher().getNumUniqueCues() == 9);
		// Load more adds Animaux to what is loaded, giving 9 unique cues, and appends its key
		// after a comma.
		assertEquals("-en-fr-animals,fr-en-animaux", prefs().getString("already_loaded_load_keys", ""));

		back(mixed);
		PickCueCardsToLoadActivity third = follow(mixed, PickCueCardsToLoadActivity.class);
		cell(third, "Animals").performLongClick();
		choose("Leaderboard");
		Intent board = shadowOf(third).getNextStartedActivity();
		assertEquals(LeaderboardActivity.class.getName(), board.getComponent().getClassName());
		assertEquals("en-fr-animals", board.getStringExtra("loadKey"));
		assertEquals("Animals", board.getStringExtra("loadKeyFriendlyName"));

		// Setting an active identity is what makes History appear in the next long-press menu.
		prefs().edit().putInt("active_user_id", createIdentity()).commit();
		cell(third, "Animals").performLongClick();
		choose("History");
		Intent history = shadowOf(third).getNextStartedActivity();
		assertEquals(QuizHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("en-fr-animals", history.getStringExtra("loadKey"));
		// Built directly rather than through open, so the load screen is neither paused nor
		// destroyed.
		assertTrue(build(QuizHistoryActivity.class, history).getTitle().toString().contains("Animals"));
	}

	@Test
	public void litePackOpensThePreviewAndFromFileAsksToPurchase() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		cell(pick, "Numbers").performClick();
		// A locked pack leaves the load screen open and starts a preview instead.
		assertFalse(pick.isFinishing());
		LitePreviewActivity preview = follow(pick, LitePreviewActivity.class);
		assertEquals("Full version only", preview.getTitle().toString());
		assertNotNull(preview.findViewById(R.id.VIEW_TOP_STATIC).findViewById(R.id.BUT_PURCHASE));
		// The preview finishes by itself, which can take up to 20 seconds.
		waitFor(() -> preview.isFinishing(), 20);
		// follow does not handle returns, so the preview is torn down and the load screen resumed
		// by hand.
		m_controllers.get(preview).pause().stop().destroy();
		m_controllers.get(pick).resume();

		shadowOf(pick).clickMenuItem(R.id.BUT_FROM_FILE);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// In the Lite build, loading from a file shows a dialog with the same title as the
		// preview.
		assertEquals("Full version only", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void faceLockedPackOpensTheLikePageAndTheNextDiscoveryUnlocksIt() throws Exception {
		PickCueCardsToLoadActivity pick = openLoadScreen();
		cell(pick, "Colours").performClick();
		Intent browser = shadowOf(pick).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String likeUrl = browser.getData().toString();
		assertTrue(likeUrl, likeUrl.startsWith("http://www.app-server.example/cue-brain-cards/_db/facebook_like.php?"));
		// Tapping a face-locked pack creates and stores an identity before starting the browser.
		assertTrue(prefs().getInt("active_user_id", 0) != 0);
		assertFalse(pick.isFinishing());

		// the user's browser follows the page's Like link, then the user comes back
		m_controllers.get(pick).pause();
		assertTrue(httpGet(likeUrl + "&like=1").contains("id=\"liked\""));
		m_controllers.get(pick).resume();
		settle();

		// the next web discovery (opening a web folder) asks the back end and unlocks the pack
		cell(pick, "French").performClick();
		waitFor(() -> names(pick).contains("Food"));
		back(pick);
		// The Colours leaf changes type to CueCards once the back end reports the like.
		waitFor(() -> leaf(pick, "Colours").GetType() == PickLeaf.Type.CueCards);
		cell(pick, "Colours").performClick();
		LearnEditActivity review = follow(pick, LearnEditActivity.class);
		waitFor(() -> review.getTeacher().getNumUniqueCues() == 5);
	}

	@Test
	public void packCellsShowTheActiveIdentitysStatsAndAStudiedPackOpensTheQuiz() throws Exception {
		int userId = createIdentity();
		prefs().edit().putInt("active_user_id", userId).commit();
		// Two finished quizzes for the same pack, 20000 ms with 1 mistake and 30000 ms with none,
		// give a tally of two.
		addLeaderboardEntry(userId, "en-fr-animals", 20000, 1);
		addLeaderboardEntry(userId, "en-fr-animals", 30000, 0);

		PickCueCardsToLoadActivity pick = openLoadScreen();
		waitFor(() -> "#1".equals(text(cell(pick, "Animals"), R.id.STATIC_RANK)));
		assertEquals("x2", text(cell(pick, "Animals"), R.id.STATIC_HISTORY_TALLY));
		assertTrue(leaf(pick, "Animals").getMostRecentAccuracyAgeColor() != 0);
		// Animaux has no entries, so its numeric stats are hidden.
		assertEquals(View.GONE, cell(pick, "Animaux").findViewById(R.id.VIEW_NUMERIC_STATS).getVisibility());

		// a pack with stats is no longer new: it opens straight in the quiz
		cell(pick, "Animals").performClick();
		// A pack with history opens the quiz instead of the review.
		QuizActivity quiz = follow(pick, QuizActivity.class);
		waitFor(() -> teacherOf(quiz).getNumUniqueCues() == 5);
	}

	@Test
	public void returningToTheLoadScreenRestoresTheTappedRowBelowTheHeader() throws Exception {
		// A short screen means the list scrolls, so which row comes back at the top is a real
		// check.
		RuntimeEnvironment.setQualifiers("w320dp-h240dp");
		PickCueCardsToLoadActivity pick = openLoadScreen();
		// a user who taps is in touch mode
		((android.app.Instrumentation) ReflectionHelpers.getField(pick, "mInstrumentation")).setInTouchMode(true);
		cell(pick, "Animals").performClick();
		LearnEditActivity review = follow(pick, LearnEditActivity.class);
		waitFor(() -> review.getTeacher().getNumUniqueCues() == 5);
		back(review);
		PickCueCardsToLoadActivity again = follow(review, PickCueCardsToLoadActivity.class);
		ListView list = again.findViewById(R.id.LIST_PICK_LEAF);
		// The first visible row must be the tapped pack, not the header above it.
		assertEquals("Animals", ((PickLeaf) list.getItemAtPosition(list.getFirstVisiblePosition())).GetName());
	}

	// ---------------------------------------------------------------------------------------------------------

	/** The launcher (Lite, nothing loaded) forwards to the load screen, which lists the web root. */
	private PickCueCardsToLoadActivity openLoadScreen() throws Exception {
		// In the Lite build with nothing loaded, the launch intent's QuizActivity finishes at once
		// and starts the load screen.
		Intent launch = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
		QuizActivity quiz = build(QuizActivity.class, launch);
		assertTrue(quiz.isFinishing());
		PickCueCardsToLoadActivity pick = build(PickCueCardsToLoadActivity.class, shadowOf(quiz).getNextStartedActivity());
		return pick;
	}

	/** Opens the activity that from started, pausing from (and ending it if it finished) as Android does. */
	private <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		return open(from, shadowOf(from).getNextStartedActivity(), cls);
	}

	/**
	 * Asserting the component first ensures the test is following the intent it expects.
	 */
	private <T extends Activity> T open(Activity from, Intent intent, Class<T> cls) throws Exception {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<?> controller = m_controllers.get(from);
		controller.pause();
		// Only a finishing activity is stopped and destroyed; one that stays open is just paused,
		// as under the platform.
		if (from.isFinishing()) {
			controller.stop().destroy();
		}
		return build(cls, intent);
	}

	private <T extends Activity> T build(Class<T> cls, Intent intent) throws Exception {
		// setup runs the activity through create, start and resume, and the controller is kept for
		// later pause or destroy calls.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		m_controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/**
	 * Five slices of 100 ms looper time, each followed by 20 ms of real time so worker threads can
	 * post results.
	 */
	private static void settle() throws Exception {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		waitFor(condition, 10);
	}

	/**
	 * The deadline is checked before each step, so a condition never met fails with an
	 * AssertionError rather than hanging.
	 */
	private static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			// Each pass runs 100 ms of looper time and sleeps 50 ms, so the default ten seconds
			// allows about 200 checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** Waits for the app's threads without running the main loop, then lets the done message be posted. */
	private static void waitWithoutLooping(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	private static void back(Activity activity) throws Exception {
		// The key event goes straight to onKeyDown, so the activity's own Back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Walks the whole adapter, including rows off screen, and skips any item that is not a
	 * PickLeaf.
	 */
	private static List<String> names(PickCueCardsToLoadActivity pick) {
		ListAdapter adapter = ((ListView) pick.findViewById(R.id.LIST_PICK_LEAF)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof PickLeaf) {
				names.add(((PickLeaf) adapter.getItem(i)).GetName());
			}
		}
		return names;
	}

	/**
	 * Returns null when no leaf has the name.
	 */
	private static PickLeaf leaf(PickCueCardsToLoadActivity pick, String name) {
		ListAdapter adapter = ((ListView) pick.findViewById(R.id.LIST_PICK_LEAF)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof PickLeaf && ((PickLeaf) adapter.getItem(i)).GetName().equals(name)) {
				return (PickLeaf) adapter.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Searches only laid-out child views, so a row scrolled off screen is not found and the call
	 * fails.
	 */
	private static PickLeafCell cell(PickCueCardsToLoadActivity pick, String name) {
		ListView list = pick.findViewById(R.id.LIST_PICK_LEAF);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof PickLeafCell && name.equals(text(child, R.id.STATIC_LEAF_NAME))) {
				return (PickLeafCell) child;
			}
		}
		throw new AssertionError("no cell " + name);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int iconOf(View cell) {
		// The shadow records which resource the drawable was loaded from.
		return shadowOf(((ImageView) cell.findViewById(R.id.ICON_LEAF)).getDrawable()).getCreatedFromResId();
	}

	/** The visible items of the context menu on screen. */
	private static List<String> menuTitles() {
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	/**
	 * The context menu's adapter items are the MenuItems themselves, so the match can be cast and
	 * its checked state read.
	 */
	private static MenuItem menuItem(String title) {
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				return (MenuItem) items.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static void choose(String title) throws Exception {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks by the item's position, taken from the same visible list menuTitles builds.
		items.performItemClick(null, menuTitles().indexOf(title), 0);
		settle();
	}

	private static ITeacher teacherOf(QuizActivity quiz) {
		// Read by reflection, as the quiz gives no accessor for it.
		return ReflectionHelpers.getField(quiz, "m_teacher");
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_app);
	}

	private List<String> cacheFiles() {
		List<String> names = new ArrayList<String>();
		for (String name : m_app.fileList()) {
			if (name.endsWith(".cache")) {
				names.add(name);
			}
		}
		// Sorted so tests can compare against a fixed list whatever order fileList returns.
		java.util.Collections.sort(names);
		return names;
	}

	/** A cache file as far as the listing reads it: its header. */
	private void writeCacheHeader(String file, String name, String path) throws Exception {
		CacheHeader header = new CacheHeader();
		header.setFriendlyName(name);
		header.setFriendlyPath(new Filename(path));
		// Only the header is written, with nothing after it, which is enough for the listing to
		// show the pack.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(m_app.getFilesDir(), file)))) {
			header.writeTo(out);
		}
	}

	/** The app's own anonymous identity (user_edit.php on the stand-in, <id>.identity in the files). */
	private int createIdentity() {
		CreateAnonymousIdentityThread thread = new CreateAnonymousIdentityThread(m_app, null, 0);
		// run is called on the test thread, not start, so the identity exists when the id is read.
		thread.run();
		return thread.getAnonymousUserId();
	}

	/** Stands in for a quiz this identity finished earlier (choose mode, 5 cards). */
	private static void addLeaderboardEntry(int userId, String loadKey, int timeMs, int mistakes) throws Exception {
		// The session id is built from the time, so the entries for 20000 and 30000 ms get
		// distinct sessions, "s20000" and "s30000".
		httpGet("http://www.cuecards.example/cue-brain-cards/_db/leaderboard_entry_add.php?user_id=" + userId
				+ "&leaderboard_load_key=" + loadKey + "&leaderboard_quiz_mode=0&leaderboard_entry_num_unique_cues=5"
				+ "&leaderboard_entry_num_mistakes=" + mistakes + "&leaderboard_entry_elapsed_time_ms=" + timeMs
				+ "&leaderboard_entry_session_uuid=s" + timeMs);
	}

	private static String httpGet(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The whole reply body is read and decoded as UTF-8; try-with-resources closes the stream.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
