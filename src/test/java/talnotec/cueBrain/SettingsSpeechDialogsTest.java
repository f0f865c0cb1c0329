/*
 * Robolectric tests that drive the app from its launcher into the quiz, settings, voice catalogue,
 * speech-language and speech-data screens, checking what each screen shows and what it writes to
 * the default shared preferences. Each test enters through startQuiz, which marks this process as
 * already forwarded so that the launcher lands on QuizActivity. The test then builds each next
 * screen from the intent the last one started, using follow or nextForResult. The
 * ReadyTextToSpeech shadow makes every engine the app binds report ready, and lets a test claim
 * that an utterance is still running. Main-looper idling, plus the real sleeps in waitFor, gives
 * the app's background threads time to post their results before anything is asserted.
 */
package talnotec.cueBrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Licensing.LicenseCheckerMaster;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.Speecher;
import talnotec.cueBrainLite.R;

import com.nornetra.classic.catalog.Catalog;
import com.nornetra.classic.catalog.Voice;
import com.nornetra.classic.catalog.VoiceThread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers ReadyTextToSpeech for every test in the class, so every TextToSpeech the app
 * constructs gets onInit(SUCCESS) while it is being constructed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSpeechDialogsTest.ReadyTextToSpeech.class)
public class SettingsSpeechDialogsTest {

	/**
	 * The host's speech engine reports itself ready as it is bound. (Robolectric's own one never calls onInit, and
	 * its SystemClock.sleep does not wait, so the discovery thread would never see the engine ready.)
	 */
	@Implements(TextToSpeech.class)
	public static class ReadyTextToSpeech extends ShadowTextToSpeech {
		/**
		 * The real TextToSpeech behind this shadow; initTts reads the listener the app passed to
		 * its constructor from it by reflection.
		 */
		@RealObject
		private TextToSpeech m_real;

		/**
		 * Calls the app's listener synchronously inside initTts, so the app sees SUCCESS before
		 * the constructor returns; with no listener set, the cast yields null and the call throws
		 * NullPointerException.
		 */
		@Implementation
		protected int initTts() {
			((TextToSpeech.OnInitListener)ReflectionHelpers.getField(m_real, "mInitListener")).onInit(TextToSpeech.SUCCESS);
			// Returns SUCCESS itself instead of running the shadow's default initialisation.
			return TextToSpeech.SUCCESS;
		}

		/** Whether the engine is still speaking an utterance (an engine never is here unless a test says so). */
		boolean m_speaking;

		/**
		 * Reports m_speaking, so code that checks isSpeaking, such as Speecher.end, sees a running
		 * utterance only when a test sets the field.
		 */
		@Implementation
		protected boolean isSpeaking() {
			return m_speaking;
		}
	}

	/**
	 * One process id, used both as the shadowed pid and as the stored last_skip_pid; the two
	 * matching is what lets startQuiz skip the Lite forward.
	 */
	private static final int PID = 4321;

	/**
	 * The application's default preferences, the same store the activities read, so a value
	 * committed here is what the next screen sees; Robolectric gives each test a fresh one.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Polls at most 100 times, each round advancing the paused main looper by 100 ms of fake time
	 * and sleeping 50 ms of real time so worker threads can post; that caps a wait near 5 s real
	 * and 10 s looper time, after which the final assertTrue fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The launcher, once the Lite start has already forwarded to the load screen in this process. */
	private static ActivityController<QuizActivity> startQuiz() throws Exception {
		BackEnd.start();
		// Both values must be set before buildActivity, because the launcher compares the stored
		// pid with the current one while it is created.
		ShadowProcess.setPid(PID);
		prefs().edit().putInt("last_skip_pid", PID).commit();
		Context app = RuntimeEnvironment.getApplication();
		// The manifest's launch intent is used for its action and category; buildActivity always
		// constructs QuizActivity, whatever component the intent names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class, launch).setup();
		// Runs the tasks posted during setup, such as dialogs or delayed loads, before the caller
		// looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * getNextStartedActivity consumes the intent, so a second call sees the next one started; if
	 * nothing was started, next is null and the lookup of its component throws
	 * NullPointerException.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static CueBrainPreferenceActivity openSettings(Activity from) {
		// Goes through the options menu as a user would, then builds the preference screen from
		// the intent that the menu started.
		shadowOf(from).clickMenuItem(R.id.BUT_OPTIONS);
		return follow(from, CueBrainPreferenceActivity.class);
	}

	/** Quiz, create a set, and its speech languages: no language is on offer. */
	private static SpeechLanguageActivity openSpeechLanguageOfANewSet() throws Exception {
		QuizActivity quiz = startQuiz().get();
		shadowOf(quiz).clickMenuItem(R.id.BUT_CREATE);
		LearnEditActivity edit = follow(quiz, LearnEditActivity.class);
		// The edit screen's menu starts SpeechLanguageActivity, and that screen then requests the
		// engine's data check, which the tests pick up with nextForResult.
		shadowOf(edit).clickMenuItem(R.id.BUT_SPEECH_LANGUAGE);
		return follow(edit, SpeechLanguageActivity.class);
	}

	/** Taps a settings entry as the list shows it. */
	private static void tap(CueBrainPreferenceActivity settings, String key) {
		// Finds the preference's row in the list adapter by identity and clicks that row, so the
		// list's item-click path runs as it would on a device; if the key is not listed, this
		// throws an AssertionError carrying the key.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** The next activity started for the given request, once the app has started it. */
	private static Intent nextForResult(Activity activity, int requestCode) throws InterruptedException {
		// The one-element array lets the lambda keep the match. Each poll drains the
		// started-for-result queue, so intents with other request codes are dropped and later
		// calls will not see them.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult next;
			while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (next.requestCode == requestCode) {
					found[0] = next.intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String latestDialogTitle() {
		// Reads only the last alert dialog; tests that may see the web-message nagger's dialog as
		// well use dialogTitled instead.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The dialog shown with this title, null if none (the web-message nagger may show one too). */
	private static AlertDialog dialogTitled(String title) {
		// Walks every dialog shown since the last reset, oldest first, and returns the first
		// AlertDialog whose title matches; String.valueOf turns a missing title into text, so an
		// untitled dialog is skipped instead of throwing.
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if ((dialog instanceof AlertDialog) && title.equals(String.valueOf(shadowOf((AlertDialog)dialog).getTitle()))) {
				return (AlertDialog)dialog;
			}
		}
		return null;
	}

	@Test
	public void settingsHoldEveryKeyTheAppReadsAndChangeTheQuiz() throws Exception {
		ActivityController<QuizActivity> quizController = startQuiz();
		QuizActivity quiz = quizController.get();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.ROW_CHOOSE_ANSWER).getVisibility());
		// Lite shows the ad
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.VIEW_ADMOB).getVisibility());

		CueBrainPreferenceActivity settings = openSettings(quiz);
		// Each key the app reads must have a preference, otherwise findPreference returns null and
		// the failure message names the missing key.
		String[] keys = { "quiz_type", "compete_radius", "versus", "skin", "reward_with_grooves", "punish_with_sound",
				"play_results_sounds", "reward_with_vibration", "punish_with_vibration", "speak", "speech_character",
				"speak_native", "speak_custom_cues", "share_my_location", "get_speech_voices" };
		for (String key : keys) {
			assertNotNull(key, settings.findPreference(key));
		}
		ListPreference quizType = (ListPreference)settings.findPreference("quiz_type");
		// Entry 1 of the quiz-type list is the type-in mode, which is why setValue("1") below
		// switches the quiz to typed answers.
		assertEquals(settings.getString(R.string.IDST_ARRAY_QUIZ_TYPE_TYPE), quizType.getEntries()[1]);
		ListPreference radius = (ListPreference)settings.findPreference("compete_radius");
		// Looks up the index of the myself-only value once, then checks that the stored value and
		// its shown label both sit at that index.
		assertEquals("compete_radius_myself_only", radius.getEntryValues()[radius.findIndexOfValue("compete_radius_myself_only")]);
		assertEquals(settings.getString(R.string.IDST_ARRAY_COMPETE_RADIUS_MYSELF_ONLY),
				radius.getEntries()[radius.findIndexOfValue("compete_radius_myself_only")]);

		// type mode
		quizType.setValue("1");
		// The quiz reads the settings again on resume, so pause then resume plays the part of
		// coming back from the settings screen.
		quizController.pause().resume();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.ROW_TYPE_ANSWER).getVisibility());
		assertEquals(View.GONE, quiz.findViewById(R.id.ROW_CHOOSE_ANSWER).getVisibility());

		// no skin: the quiz reloads itself, plainly
		((CheckBoxPreference)settings.findPreference("skin")).setChecked(false);
		// With skin off, resume finishes the quiz and starts a new QuizActivity; the rebuilt one
		// must not finish too, which shows the reload happens once rather than looping.
		quizController.pause().resume();
		assertTrue(quiz.isFinishing());
		QuizActivity plain = follow(quiz, QuizActivity.class);
		assertFalse(plain.isFinishing());
	}

	@Test
	public void voiceCatalogueFromSettingsListsVoicesByLanguagePlaysAndBuys() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Gives every sample a 300 ms duration with no preparation delay, and keeps every player
		// created, so the test can count plays and read each player's state.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		CueBrainPreferenceActivity settings = openSettings(startQuiz().get());
		tap(settings, "get_speech_voices");
		Catalog catalog = follow(settings, Catalog.class);
		// Lets the catalogue fill its gallery and its voice list from posted work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// the gallery starts on US English, with its flag, and lists its two voices in one row
		assertEquals("US English", ((TextView)catalog.findViewById(R.id.TextLanguageName)).getText().toString());
		Gallery gallery = (Gallery)catalog.findViewById(R.id.Gallery01);
		assertEquals(R.drawable.svox_us_english,
				shadowOf(((ImageView)gallery.getSelectedView()).getDrawable()).getCreatedFromResId());
		ListView list = (ListView)catalog.findViewById(R.id.CatalogListView);
		// One list row holds a language's voices side by side: child 0 is Alice, child 1 shows the
		// second voice, and child 2 is hidden because there is no third.
		assertEquals(1, list.getAdapter().getCount());
		ViewGroup row = (ViewGroup)list.getChildAt(0);
		View alice = row.getChildAt(0);
		assertEquals("Alice", ((TextView)alice.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
		assertEquals(View.GONE, row.getChildAt(2).getVisibility());

		// Listen plays the voice's sample to its end
		alice.findViewById(R.id.play).performClick();
		ImageView speecher = (ImageView)alice.findViewById(R.id.ImageView01);
		// Playback is finished only when the single player reaches END and the speaker picture has
		// gone back to its idle drawable.
		waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END
				&& shadowOf(speecher.getDrawable()).getCreatedFromResId() == R.drawable.speecher_female_idle);
		assertEquals(R.raw.svox_intro_eng_usa_fem, shadowOf(players.get(0)).getSourceResId());
		// and plays it again when tapped after its end
		alice.findViewById(R.id.play).performClick();
		// Tapping again after the end creates a second player instead of restarting the first, so
		// the listener's list grows to two.
		waitFor(() -> players.size() == 2 && shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END);

		// Buy opens the voice pack's market page
		Button buy = (Button)alice.findViewById(R.id.Button02);
		assertEquals(catalog.getString(R.string.IDST_MENUITEM_PURCHASE), buy.getText().toString());
		buy.performClick();
		Intent market = shadowOf(catalog).getNextStartedActivity();
		// The market address names the voice pack's package and carries a referrer parameter,
		// whose value is not checked.
		assertTrue(market.getDataString().startsWith("market://details?id=com.nornetra.classic.langpack.eng_usa_fem&referrer="));
	}

	@Test
	public void speechLanguagesOfACustomSetComeFromTheSpeechEngine() throws Exception {
		// the engine has a French voice (registered with a variant: Robolectric's engine answers an exact match
		// without one as LANG_COUNTRY_VAR_AVAILABLE, where engines answer LANG_COUNTRY_AVAILABLE)
		ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "fem"));
		QuizActivity quiz = startQuiz().get();
		shadowOf(quiz).clickMenuItem(R.id.BUT_CREATE);
		// The edit screen is built from the intent by hand, rather than through follow, so its
		// controller stays at hand for the pause below.
		Intent create = shadowOf(quiz).getNextStartedActivity();
		ActivityController<LearnEditActivity> editController = Robolectric.buildActivity(LearnEditActivity.class, create).setup();
		LearnEditActivity edit = editController.get();
		edit.findViewById(R.id.BUT_ADD_TO_END).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView cells = (ListView)edit.findViewById(R.id.LIST_LEARN_EDIT);
		// The row just added is the list's last child.
		View cell = cells.getChildAt(cells.getChildCount() - 1);
		((EditText)cell.findViewById(R.id.EDIT_CUE)).setText("chat");
		((EditText)cell.findViewById(R.id.EDIT_ANSWER)).setText("cat");
		shadowOf(edit).clickMenuItem(R.id.BUT_SPEECH_LANGUAGE);
		// The edit screen is paused, as when another activity comes to the front, and speak is
		// turned off, so the later assertion shows that choosing a language turns speech back on.
		editController.pause();
		prefs().edit().putBoolean("speak", false).commit();

		SpeechLanguageActivity speech = follow(edit, SpeechLanguageActivity.class);
		Spinner cue = (Spinner)speech.findViewById(R.id.IDST_CUE_SPINNER);
		Spinner answer = (Spinner)speech.findViewById(R.id.IDST_ANSWER_SPINNER);
		// The spinners fill from a query of the engine that is not made on the test thread, so the
		// test polls until all three entries are present.
		waitFor(() -> cue.getCount() == 3);
		// current language, disabled, and the one the engine offers
		assertEquals("fr_FR", cue.getAdapter().getItem(2).toString());
		assertEquals(3, answer.getCount());

		// Selecting the engine's French entry writes both speak and speak_custom_cues as true.
		cue.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean("speak", false));
		assertTrue(prefs().getBoolean("speak_custom_cues", false));
	}

	@Test
	public void withNoSpeechLanguageTheDataCheckOffersToDisableSpeech() throws Exception {
		SpeechLanguageActivity speech = openSpeechLanguageOfANewSet();

		// the engine's data check
		Intent check = nextForResult(speech, 107);
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(speech).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);

		// install, or disable speech
		Intent offer = nextForResult(speech, 108);
		// The offer is built directly into InstallSpeechDataActivity. Its result code, set by the
		// button tapped, is handed back to the speech screen as that screen's activity result,
		// which is what makes the choice take effect.
		InstallSpeechDataActivity install = Robolectric.buildActivity(InstallSpeechDataActivity.class, offer).setup().get();
		Button disable = (Button)install.findViewById(R.id.buttonRight);
		assertEquals(install.getString(R.string.IDST_MENUITEM_DISABLE_SPEECH), disable.getText().toString());
		disable.performClick();
		assertTrue(install.isFinishing());
		shadowOf(speech).receiveResult(offer, shadowOf(install).getResultCode(), null);
		// speak is read with a default of true, so false proves that it was written; the speech
		// screen closes as well.
		assertFalse(prefs().getBoolean("speak", true));
		assertTrue(speech.isFinishing());
	}

	@Test
	public void theSpeechDataCheckReportsDataOkOrSendsToTheEnginesInstaller() throws Exception {
		SpeechLanguageActivity speech = openSpeechLanguageOfANewSet();
		// A PASS result shows a speech-data dialog carrying the installed message, found by title
		// because another dialog may be showing.
		shadowOf(speech).receiveResult(nextForResult(speech, 107), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals(speech.getString(R.string.IDST_SPEECH_DATA_OK_INSTALLED),
				shadowOf(dialogTitled(speech.getString(R.string.IDST_TITLE_SPEECH_DATA))).getMessage().toString());

		// A second speech screen is opened in the same test, and a fresh data check is answered
		// with FAIL this time.
		speech = openSpeechLanguageOfANewSet();
		shadowOf(speech).receiveResult(nextForResult(speech, 107), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		Intent offer = nextForResult(speech, 108);
		InstallSpeechDataActivity install = Robolectric.buildActivity(InstallSpeechDataActivity.class, offer).setup().get();
		// The left button's result makes the speech screen start the engine's own data installer,
		// leaving speak on and the screen open.
		install.findViewById(R.id.buttonLeft).performClick();
		shadowOf(speech).receiveResult(offer, shadowOf(install).getResultCode(), null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(speech).getNextStartedActivity().getAction());
		assertTrue(prefs().getBoolean("speak", true));
		assertFalse(speech.isFinishing());
	}

	@Test
	public void romajiSpeaksWhatItDoesNotMapAndEndingMidUtteranceShutsTheEngineDownWhenItIsDone() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		// The Speecher creates its engine in its constructor, so the last shadow instance is that
		// engine.
		Speecher speecher = new Speecher(RuntimeEnvironment.getApplication(), null, false);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// a bound engine reports ready once it is constructed
		speecher.onInit(TextToSpeech.SUCCESS);
		CueLine line = new CueLine();
		line.SetCue("sushi desu 2");
		line.setCueLanguage("ja");
		speecher.speak(line, CueLine.CueElement.elementCue, false);
		// The words it maps come out converted, and 2, which has no mapping, is spoken unchanged.
		assertEquals("\u3059\u3057 \u3067\u3059 2", shadowOf(tts).getLastSpokenText());

		((ReadyTextToSpeech)shadowOf(tts)).m_speaking = true;
		// With the engine marked as speaking, end only defers the shutdown: the engine is still up
		// right after end, and shuts down once the looper runs the posted work.
		speecher.end();
		assertFalse(shadowOf(tts).isShutdown());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void aboutAndReleaseNotesShowOnceAfterAnUpgrade() throws Exception {
		// A cached card file and a last-run version of 6.03 make this start count as an upgrade
		// from an older Lite.
		File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "en-fr-animals.cache");
		assertTrue(cached.createNewFile());
		prefs().edit().putFloat("app_version_last_run", 6.03f).commit();
		QuizActivity quiz = startQuiz().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The about dialog's title is the Lite app name followed by the running version, and it
		// shows on this first start.
		String about = quiz.getString(R.string.IDST_LONG_APP_NAME_LITE) + " 6.04.001";
		assertNotNull(dialogTitled(about));
		// a Lite upgrade from 6.03003 or older also clears the card cache
		waitFor(() -> !cached.exists());
		// Forgets the dialogs shown so far and starts again; the version stored by the first start
		// now matches, so no about dialog appears.
		ShadowDialog.reset();
		startQuiz();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNull(dialogTitled(about));
	}

	@Test
	public void purchaseReviewAndFeedbackOpenTheirPages() throws Exception {
		QuizActivity quiz = startQuiz().get();
		shadowOf(quiz).clickMenuItem(R.id.BUT_PURCHASE);
		// Purchase opens the market page of the full app's package, not the Lite one.
		assertEquals("market://details?id=talnotec.cueBrain", shadowOf(quiz).getNextStartedActivity().getDataString());

		shadowOf(quiz).clickMenuItem(R.id.BUT_EMAIL_FEEDBACK);
		// The intent started wraps the send intent in EXTRA_INTENT; the mail's subject is the
		// feedback title followed by the version.
		Intent mail = shadowOf(quiz).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(quiz.getString(R.string.IDST_EMAIL_FEEDBACK_TITLE) + " 6.04.001", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void liteNaggerShowsTheFirstUnseenWebMessageOnceThenTheReviewPrompt() throws Exception {
		// Sets the splash count that the nagger reads, so this start shows the web message.
		prefs().edit().putInt("num_times_splash_shown", 11).commit();
		ActivityController<QuizActivity> first = startQuiz();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the message for this version and language, as a purchase offer, and nothing else (beside the splash)
		assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
		assertEquals("More card packs", latestDialogTitle());
		// Its positive button opens the full app's market page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=talnotec.cueBrain", shadowOf(first.get()).getNextStartedActivity().getDataString());
		// The first quiz is paused and the dialog record cleared, so that the dialog of the second
		// start is the latest one.
		first.pause();
		ShadowAlertDialog.reset();

		// seen: next time only the review prompt, once
		ActivityController<QuizActivity> second = startQuiz();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(String.format(second.get().getString(R.string.IDST_MENUTITLE_ENJOY_XAPPNAME), "Cue Brain"), latestDialogTitle());
		// Showing the prompt asking the user to rate the app records asked_for_review, so it is
		// asked only once; its positive button opens the Lite app's own market page.
		assertTrue(prefs().getBoolean("asked_for_review", false));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=talnotec.cueBrainLite", shadowOf(second.get()).getNextStartedActivity().getDataString());
		second.pause();
	}

	@Test
	public void aRefusedLicenceRevertsToLiteAndOffersThePurchase() throws Exception {
		// Acts as the full build for this test; the finally block puts Lite back, because the
		// field is static and outlives the test.
		BuildConfig.i_lite = false;
		try {
			QuizActivity quiz = startQuiz().get();
			assertEquals(View.GONE, quiz.findViewById(R.id.VIEW_ADMOB).getVisibility());
			// the launcher skips the check in this build, by its package name
			assertFalse(prefs().contains("l"));
			assertFalse(BuildConfig.i_lite);

			// Runs the licence check by hand, with the quiz as its listener. After the looper
			// runs, a refusal turns i_lite back on, stores l as false, shows the failure dialog
			// whose message ends in a code line, and brings back the ad.
			LicenseCheckerMaster checker = new LicenseCheckerMaster(quiz);
			checker.setResultListener(quiz);
			checker.runCheck();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(BuildConfig.i_lite);
			assertFalse(prefs().getBoolean("l", true));
			AlertDialog purchase = dialogTitled(quiz.getString(R.string.IDST_LICENSE_CHECK_FAILED));
			assertEquals(quiz.getString(R.string.IDST_LICENSE_CHECK_FAILED_REVERTING) + "\nG-1000",
					shadowOf(purchase).getMessage().toString());
			assertEquals(View.VISIBLE, quiz.findViewById(R.id.VIEW_ADMOB).getVisibility());
		} finally {
			BuildConfig.i_lite = true;
		}
	}

	@Test
	public void anUpgradeFromANewerLiteShowsTheNotesButKeepsTheCache() throws Exception {
		File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "en-fr-animals.cache");
		assertTrue(cached.createNewFile());
		// A last-run version of 6.04 is older than 6.04001 but newer than the 6.03003 limit for
		// clearing, so the notes show and the cache stays; the start then stores its own version.
		prefs().edit().putFloat("app_version_last_run", 6.04f).commit();
		QuizActivity quiz = startQuiz().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotNull(dialogTitled(quiz.getString(R.string.IDST_LONG_APP_NAME_LITE) + " 6.04.001"));
		assertTrue(cached.exists());
		assertEquals(6.04001f, prefs().getFloat("app_version_last_run", 0), 0.000001f);
	}

	@Test
	public void aVoiceWithNoSampleEndsWithoutPlaying() {
		Context app = RuntimeEnvironment.getApplication();
		// This voice has no sample among the app's resources. run() is called directly on the test
		// thread, not started as a thread, and it must finish without storing an error.
		Voice voice = new Voice(app, "xx-XX-male", "Xavier", "xx", "xxx", "XXX", "X", "male", "adult", "xxx_xxx_male");
		VoiceThread thread = new VoiceThread(app, new Handler(Looper.getMainLooper()), voice, 100, 101);
		thread.run();
		assertNull(thread.getErrorException());
	}

	@Test
	public void anInstalledVoiceIsActivatedInItsPackAndOtherLanguagesListTheirOwnVoices() throws Exception {
		// Registers the voice pack's package as installed, so the catalogue shows that voice as
		// ready instead of offering the purchase.
		PackageInfo pack = new PackageInfo();
		pack.packageName = "com.nornetra.classic.langpack.eng_usa_fem";
		pack.applicationInfo = new ApplicationInfo();
		pack.applicationInfo.packageName = pack.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);

		CueBrainPreferenceActivity settings = openSettings(startQuiz().get());
		tap(settings, "get_speech_voices");
		Catalog catalog = follow(settings, Catalog.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = (ListView)catalog.findViewById(R.id.CatalogListView);
		ViewGroup row = (ViewGroup)list.getChildAt(0);
		Button alice = (Button)row.getChildAt(0).findViewById(R.id.Button02);
		Button bob = (Button)row.getChildAt(1).findViewById(R.id.Button02);
		assertEquals(catalog.getString(R.string.IDST_READY_PROMPT), alice.getText().toString());
		assertEquals(catalog.getString(R.string.IDST_MENUITEM_PURCHASE), bob.getText().toString());
		alice.performClick();
		// Tapping a ready voice starts the pack's own preview activity instead of the market page.
		assertEquals(pack.packageName + ".SvoxPreview", shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());

		// the next flag in the gallery: UK English and its one voice
		Gallery gallery = (Gallery)catalog.findViewById(R.id.Gallery01);
		// Moving the selection one position back brings up the UK English flag, whose single voice
		// leaves the row's second slot hidden.
		gallery.setSelection(gallery.getSelectedItemPosition() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("UK English", ((TextView)catalog.findViewById(R.id.TextLanguageName)).getText().toString());
		row = (ViewGroup)list.getChildAt(0);
		assertEquals("Claire", ((TextView)row.getChildAt(0).findViewById(R.id.TextView01)).getText().toString());
		assertEquals(View.GONE, row.getChildAt(1).getVisibility());
	}
}
