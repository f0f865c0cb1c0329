/*
 * Robolectric tests that drive the quiz screen the way a user does: launch the app, load the
 * Example pack or a web pack, swipe from the review list into the quiz, then tap, type, swipe and
 * open menus. The tests then check the screen, the sound pool, the vibrator, toasts, stored files
 * and back-end replies. Because the app's loaders, ghost retrieval and sound player run on their
 * own threads, every step is followed by settle() or waitFor(). These advance the paused main
 * looper in 100 ms steps while also giving real time to those threads. A second group of tests
 * calls Teacher, MistakeArchive, FastestProgressGhostProvider and FlingyActivity directly to pin
 * down the answer-checking, requeue, timing and results rules that the screen-level tests depend
 * on.
 */
package talnotec.cueBrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import talnotec.cueBrain.Teacher.CueStreamProperties;
import talnotec.cueBrain.Teacher.FastestProgressGhostProvider;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.LoaderThread;
import talnotec.cueBrain.Teacher.MistakeArchive;
import talnotec.cueBrain.Teacher.SoundGrooveFamilyCollection;
import talnotec.cueBrain.Teacher.Teacher;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.FlingyActivity;
import talnotec.cueBrainLite.R;

/** The quiz screen, reached from the app's start with cards loaded as the load screen loads them. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * The six answer buttons of choose mode. choice() and the counting loop scan them in this
	 * order and skip any that are not shown.
	 */
	private static final int[] BUTTONS = { R.id.BUTTON_CHOOSE_ANSWER_1, R.id.BUTTON_CHOOSE_ANSWER_2, R.id.BUTTON_CHOOSE_ANSWER_3,
			R.id.BUTTON_CHOOSE_ANSWER_4, R.id.BUTTON_CHOOSE_ANSWER_5, R.id.BUTTON_CHOOSE_ANSWER_6 };

	/**
	 * The default preferences are the ones the app reads, so writing "quiz_type" or "versus" here
	 * before a launch changes how the quiz starts.
	 */
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_prefs = PreferenceManager.getDefaultSharedPreferences(m_app);

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so db() requests and the app's uploads in any test get replies;
		// the process id is then fixed so every test runs under the same pid.
		BackEnd.start();
		ShadowProcess.setPid(4321);
		// frames follow the clock as on a device, so the leaderboard's endless smiley animations don't spin idle()
		ShadowChoreographer.setPaused(true);
		// the phone's music volume is up (SoundPlayer plays nothing at volume 0)
		((AudioManager) m_app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
	}

	// ---- jobs, each from the app's start -------------------------------------------------------------

	@Test
	public void chooseModeCountsRightTapsAndPunishesWrongOnes() throws Exception {
		// Every quiz test starts from the Example pack, whose 14 cards give the counts asserted
		// below.
		QuizActivity quiz = quizOnExample().get();
		// Counts how many of the six buttons are visible and how many of them carry this cue's
		// answer, looked up from the raw Example file.
		int shown = 0, right = 0;
		for (int id : BUTTONS) {
			Button b = quiz.findViewById(id);
			shown += b.isShown() ? 1 : 0;
			right += b.getText().toString().equals(answerOf(quiz)) ? 1 : 0;
		}
		// Choose mode shows exactly one right answer among six shown buttons.
		assertEquals(6, shown);
		assertEquals(1, right);

		// Each tap() waits 600 ms of looper time, so the screen's 500 ms double-tap guard never
		// swallows the next tap.
		for (int i = 0; i < 3; i++) {
			tap(choice(quiz, true));
		}
		assertEquals("3", text(quiz, R.id.TEXT_CUES_ANSWERED));
		// 14 cards minus 3 answered right leaves 11.
		assertEquals("11", text(quiz, R.id.TEXT_CUES_LEFT));
		assertTrue(text(quiz, R.id.TEXT_TIME).matches("\\d\\d:\\d\\d"));
		assertTrue(((ProgressBar) quiz.findViewById(R.id.PROGRESS_BAR)).getProgress() > 0);
		// A right answer vibrates for 30 ms; the wrong answer below is checked for at least 200
		// ms.
		assertEquals(30, shadowOf((Vibrator) quiz.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// the third right answer in a row plays the groove, queued through the groover's player thread
		assertTrue(waitFor(() -> playedAny(quiz, null)));

		// The cue and the right button are captured before the wrong tap, so the test can check
		// afterwards that the same card stays up and that this button flashes a hint.
		String cue = text(quiz, R.id.EDIT_CUE);
		Button correct = choice(quiz, true);
		tap(choice(quiz, false));
		assertEquals(cue, text(quiz, R.id.EDIT_CUE));
		// A wrong answer puts the card back with extra copies: 11 left plus 2 gives 13. The
		// Teacher test expresses the same rule through REPEAT_WRONG_COUNT.
		assertEquals("13", text(quiz, R.id.TEXT_CUES_LEFT));
		assertNotNull(quiz.findViewById(R.id.ROW_CHOOSE_ANSWER).getAnimation());
		assertEquals(View.VISIBLE, ShadowToast.getLatestToast().getView().findViewById(R.id.STATIC_BODY).getVisibility());
		assertTrue(shadowOf((Vibrator) quiz.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() >= 200);
		assertTrue(waitFor(() -> playedAny(quiz, new int[] { R.raw.lick_wrong1, R.raw.lick_wrong2, R.raw.lick_wrong3 })));
		// The hint flash is transient, so the button background is sampled every 100 ms for 2
		// seconds and it is enough that answer_hint_0 appears once.
		boolean flashed = false;
		for (int i = 0; i < 20; i++) {
			settle(1);
			flashed |= shadowOf(correct.getBackground()).getCreatedFromResId() == R.drawable.answer_hint_0;
		}
		assertTrue(flashed);
		// The mistake is persisted, so a fresh archive restored from the application context sees
		// the missed cue first.
		MistakeArchive archive = new MistakeArchive();
		assertTrue(archive.restoreState(m_app));
		assertEquals(cue, archive.getMistake(0).GetCue());
	}

	@Test
	public void wrongAnswerPlaysItsLickInThePoolThatHoldsTheLoadedSounds() throws Exception {
		// Three right answers in a row make the groover create its SoundPool and play; only then
		// does a pool exist for the test to capture.
		QuizActivity quiz = quizOnExample().get();
		for (int i = 0; i < 3; i++) {
			tap(choice(quiz, true));
		}
		assertTrue(waitFor(() -> playedAny(quiz, null)));
		// The pool is reached through the private fields m_soundGroover, m_soundPlayer and
		// m_soundPool. Renaming any of these fields breaks this test and playedAny().
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(quiz, "m_soundGroover"), "m_soundPlayer"), "m_soundPool");
		tap(choice(quiz, false));
		// not in a new pool that is still loading it when it is played
		assertTrue(waitFor(() -> Arrays.stream(new int[] { R.raw.lick_wrong1, R.raw.lick_wrong2, R.raw.lick_wrong3 }).anyMatch(shadowOf(pool)::wasResourcePlayed)));
	}

	@Test
	public void aStoredGrooveCollectionStillPicksALiveSubset() throws Exception {
		// One sound in family 'a' means any live subset that keeps the family must return exactly
		// that sound as its first entry.
		SoundGrooveFamilyCollection collection = new SoundGrooveFamilyCollection();
		collection.add('a', R.raw.s01_01_bdrum);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(collection);
		}
		// Java serialization round trip; the copy read back must still produce a usable subset.
		collection = (SoundGrooveFamilyCollection) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(R.raw.s01_01_bdrum, collection.cloneLiveRandomSubset().getFamily('a').get(0));
	}

	@Test
	public void typeModeChecksTypedAnswersAndIgnoresBlankOnes() throws Exception {
		// "1" selects type mode; the other tests leave the preference unset or use mode 0, which
		// is choose mode in rulesTeacher().
		m_prefs.edit().putString("quiz_type", "1").commit();
		QuizActivity quiz = quizOnExample().get();
		assertTrue(quiz.findViewById(R.id.ROW_TYPE_ANSWER).isShown());
		assertFalse(quiz.findViewById(R.id.ROW_CHOOSE_ANSWER).isShown());

		String cue = text(quiz, R.id.EDIT_CUE);
		// The answer is sent in upper case with a trailing "!", so the test shows that type mode
		// ignores case and trailing punctuation: 14 becomes 13 and a new cue appears.
		type(quiz, answerOf(quiz).toUpperCase(Locale.ROOT) + "!");
		assertEquals("13", text(quiz, R.id.TEXT_CUES_LEFT));
		assertNotEquals(cue, text(quiz, R.id.EDIT_CUE));

		// Whitespace only changes nothing: no count change and no toast.
		type(quiz, "  ");
		assertEquals("13", text(quiz, R.id.TEXT_CUES_LEFT));
		assertEquals(0, ShadowToast.shownToastCount());

		String answer = answerOf(quiz);
		// The answer is read before the wrong entry, because the toast must show the answer of the
		// card that was missed; 13 plus 2 requeued copies gives 15.
		type(quiz, "zzz");
		assertEquals("15", text(quiz, R.id.TEXT_CUES_LEFT));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(answer, ((TextView) toast.findViewById(R.id.STATIC_BODY)).getText().toString());
		assertEquals(View.VISIBLE, toast.findViewById(R.id.STATIC_TITLE).getVisibility());
	}

	@Test
	public void restartIgnoreHearTheCueAndSwipeToTheReviewList() throws Exception {
		// The web pack is spoken in French, so the shadow TTS must report French as available for
		// the cue to be spoken on click.
		ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
		ActivityController<QuizActivity> controller = quizOnWebPack("Animaux");
		QuizActivity quiz = controller.get();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).clearLastSpokenText();
		quiz.findViewById(R.id.EDIT_CUE).performClick();
		assertEquals(text(quiz, R.id.EDIT_CUE), shadowOf(tts).getLastSpokenText());

		// The Animaux pack starts with 4 cues; ignoring the current one leaves 3 and adds 30
		// seconds, so the clock reads 00:3x.
		shadowOf(quiz).clickMenuItem(R.id.BUT_IGNORE);
		settle(2);
		assertEquals("3", text(quiz, R.id.TEXT_CUES_LEFT));
		assertTrue(text(quiz, R.id.TEXT_TIME).startsWith("00:3"));

		// Restart puts every card back and zeroes the answered count, ending at 4 left and 0
		// answered.
		shadowOf(quiz).clickMenuItem(R.id.BUT_RESTART);
		settle(2);
		assertEquals("4", text(quiz, R.id.TEXT_CUES_LEFT));
		assertEquals("0", text(quiz, R.id.TEXT_CUES_ANSWERED));

		// swipe() moves the finger from right to left, which the started intent reports as "Left".
		swipe(quiz.findViewById(R.id.VIEW_GESTURE_HINT));
		settle(2);
		assertEquals("Left", shadowOf(quiz).peekNextStartedActivity().getStringExtra("flungDirection"));
		LearnEditActivity review = next(controller, LearnEditActivity.class).get();
		// the review list slides in the way the finger went
		assertNotNull(((ViewGroup) review.findViewById(R.id.LIST_LEARN_EDIT)).getLayoutAnimation());
	}

	@Test
	public void aSwipeFromRightToLeftCallsTheRightToLeftHandler() throws Exception {
		StringBuilder calls = new StringBuilder();
		// An anonymous FlingyActivity that only records which swipe handler ran; no activity
		// lifecycle is needed, because registerWithFlingyTouchListener works on any view.
		FlingyActivity screen = new FlingyActivity() {
			@Override protected boolean onRightToLeftSwipe() { calls.append("right-to-left "); return true; }
			@Override protected boolean onLeftToRightSwipe() { calls.append("left-to-right "); return true; }
		};
		View view = new View(m_app);
		screen.registerWithFlingyTouchListener(view);
		swipe(view); // the finger goes from x 400 to x 100
		assertEquals("right-to-left ", calls.toString());
	}

	@Test
	public void versusRacesTheFastestOtherSessionForThePack() throws Exception {
		// another user's faster session for the Example pack, sent as the app sends one
		String reply = db("user_edit.php", "user_name=" + hex("Rumba") + "&user_new_password=abc&user_confirm_password=abc&user_encrypted_password=abc");
		// The reply is expected to contain "user_id=" followed by the new id. Names go as hex()
		// strings, and the entry is sent with the same password "abc".
		String userId = reply.split("user_id=")[1].trim();
		// The ghost samples are (time ms, progress) pairs: 50 at 500 ms and 100 at 1000 ms. The
		// entry uses the Example pack's key and mode 0 with 14 cues, and its coordinates are what
		// the screen later shows as "Paris, France".
		assertTrue(db("leaderboard_entry_add.php", "user_id=" + userId + "&user_password=abc&leaderboard_load_key=xk-en-example"
				+ "&leaderboard_quiz_mode=0&progress_ghost_samples=(0,0),(500,50),(1000,100)&leaderboard_entry_session_uuid=" + UUID.randomUUID()
				+ "&leaderboard_entry_friendly_load_key=" + hex("Example") + "&leaderboard_entry_num_mistakes=0&leaderboard_entry_num_unique_cues=14"
				+ "&leaderboard_entry_elapsed_time_ms=1000&leaderboard_entry_latitude=48.856600&leaderboard_entry_longitude=2.352200").startsWith("success"));
		// With "versus" on, the quiz looks up the fastest other session and shows its user and
		// place once the retrieval finishes, so the next check waits for it.
		m_prefs.edit().putBoolean("versus", true).commit();

		QuizActivity quiz = quizOnExample().get();
		assertTrue(waitFor(() -> quiz.findViewById(R.id.TEXT_VERSUS).isShown()));
		assertEquals("vs. Rumba - Paris, France", text(quiz, R.id.TEXT_VERSUS));
		// The ghost's clock runs from the start of the quiz; after this tap's 600 ms plus one more
		// second, it is past its last sample at 1000 ms and reports 100.
		tap(choice(quiz, true));
		settle(10);
		// one second in, the ghost has finished and runs ahead of the user
		assertEquals(100, ((ProgressBar) quiz.findViewById(R.id.FASTEST_GHOST_PROGRESS_BAR)).getProgress());
	}

	@Test
	public void finishedQuizIsStoredUploadedAndShownWithResults() throws Exception {
		// The controller is kept so next() can move from the quiz to the leaderboard it starts.
		ActivityController<QuizActivity> controller = quizOnExample();
		QuizActivity quiz = controller.get();
		// Fourteen right answers with no mistake finish the Example pack. The last one starts the
		// results screen rather than showing another cue.
		for (int i = 0; i < 14; i++) {
			tap(choice(quiz, true));
		}
		// Peeking leaves the intent queued, so next() can still take it and build the leaderboard
		// from it.
		Intent results = shadowOf(quiz).peekNextStartedActivity();
		assertEquals(LeaderboardActivity.class.getName(), results.getComponent().getClassName());
		assertEquals(14, results.getIntExtra("resultsNumUniqueCues", 0));
		assertEquals(0, results.getIntExtra("resultsNumMistakes", -1));
		// Each tap adds 600 ms of looper time, so 14 taps lie well past 1000 ms.
		assertTrue(results.getLongExtra("resultsTimeInMs", 0) >= 1000);
		assertEquals("xk-en-example", results.getStringExtra("loadKey"));
		String session = results.getStringExtra("progressSessionUuid");
		// Fastest- or NotFastest-, by the sessions already in the back end
		assertTrue(Arrays.toString(quiz.fileList()).contains("Fastest-key=xk-en-example.dat"));

		// The leaderboard uploads the session. The stored file's extension changes from .dat to
		// .cdat when that is done, and the back end can then return the entry by its session UUID.
		LeaderboardActivity board = next(controller, LeaderboardActivity.class).get();
		assertEquals("100%", text(board, R.id.STATIC_ACCURACY_BIG));
		assertTrue(board.findViewById(R.id.VIEW_TIME_RESULTS).isShown());
		// uploaded: the file is marked committed and the back end has the session
		assertTrue(waitFor(() -> Arrays.toString(board.fileList()).contains("Fastest-key=xk-en-example.cdat")));
		assertTrue(db("leaderboard_entry_get.php", "leaderboard_load_key=xk-en-example&leaderboard_quiz_mode=0&want_session_uuid=" + session).startsWith("success"));
	}

	@Test
	public void leavingAndComingBackRestoresTheQuizTheGrooveAndTheMistakes() throws Exception {
		// A wrong tap first, then three right ones, so both a mistake and a three-in-a-row groove
		// state exist before the activity is destroyed.
		ActivityController<QuizActivity> controller = quizOnExample();
		QuizActivity quiz = controller.get();
		String missed = text(quiz, R.id.EDIT_CUE);
		tap(choice(quiz, false));
		for (int i = 0; i < 3; i++) {
			tap(choice(quiz, true));
		}
		String cue = text(quiz, R.id.EDIT_CUE), left = text(quiz, R.id.TEXT_CUES_LEFT), time = text(quiz, R.id.TEXT_TIME);
		// The full pause-stop-destroy sequence and two seconds of settling let the quiz save its
		// state before a new launch reads it back.
		controller.pause().stop().destroy();
		settle(20);

		// A plain app launch must come back to the same cue, count and clock, with no passage
		// through the load screen.
		QuizActivity again = launch().get();
		settle(3);
		assertEquals(cue, text(again, R.id.EDIT_CUE));
		assertEquals(left, text(again, R.id.TEXT_CUES_LEFT));
		assertTrue(text(again, R.id.TEXT_TIME).compareTo(time) >= 0);   // the clock goes on from where it was
		// the groove goes on where it was: a fresh groover plays nothing on the first right answers
		tap(choice(again, true));
		assertTrue(waitFor(() -> playedAny(again, null)));
		// The first cue is missed again only after it comes up; right answers are tapped until a
		// different cue shows, so the wrong tap below adds a second, different mistake.
		while (text(again, R.id.EDIT_CUE).equals(missed)) {
			tap(choice(again, true));
		}
		tap(choice(again, false));
		// One mistake from before the restart plus one after gives 2, which shows the archive
		// survived the restart.
		MistakeArchive archive = new MistakeArchive();
		archive.restoreState(m_app);
		assertEquals(2, archive.getCount());
	}

	@Test
	public void widgetShowsARecentMistakeAndOpensTheQuiz() throws Exception {
		// no mistake yet: the layout's own text, the app's name
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(m_app));
		// A widget made before any mistake shows the layout's text, the app name, with the cue
		// line hidden.
		View empty = widgets.getViewFor(widgets.createWidget(MistakeArchiveWidgetProvider.class, R.layout.mistake_archive_widget));
		assertEquals(m_app.getString(R.string.IDST_APP_NAME), ((TextView) empty.findViewById(R.id.STATIC_ANSWER)).getText().toString());
		assertEquals(View.GONE, empty.findViewById(R.id.STATIC_CUE).getVisibility());

		ActivityController<QuizActivity> controller = quizOnExample();
		String cue = text(controller.get(), R.id.EDIT_CUE), answer = answerOf(controller.get());
		// One wrong tap gives the archive a mistake, and destroying the quiz lets a new widget
		// read it.
		tap(choice(controller.get(), false));
		controller.pause().stop().destroy();

		// The widget is recreated, so it renders from the archive as it stands now.
		View widget = widgets.getViewFor(widgets.createWidget(MistakeArchiveWidgetProvider.class, R.layout.mistake_archive_widget));
		assertEquals(cue, ((TextView) widget.findViewById(R.id.STATIC_CUE)).getText().toString());
		assertEquals(answer, ((TextView) widget.findViewById(R.id.STATIC_ANSWER)).getText().toString());

		// Clicking the cue must start the quiz; the quiz built from that intent shows the same cue
		// after settling.
		widget.findViewById(R.id.STATIC_CUE).performClick();
		Intent intent = shadowOf(m_app).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), intent.getComponent().getClassName());
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		settle(3);
		assertEquals(cue, text(quiz, R.id.EDIT_CUE));
	}

	@Test
	public void splashShowsOncePerProcessAndCountsForTheReviewPrompt() throws Exception {
		quizOnExample();
		// The last shown dialog that contains VIEW_SPLASH is taken as the splash. If none matched,
		// splash stays null and the next line fails.
		Dialog splash = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			splash = shown.findViewById(R.id.VIEW_SPLASH) != null ? shown : splash;
		}
		assertTrue(splash.isShowing());
		assertEquals(1, m_prefs.getInt("num_times_splash_shown", 0));
		// Three seconds of looper time are enough for the splash to close on its own.
		settle(30);
		assertFalse(splash.isShowing());

		// A second launch in the same test run does not show the splash again, so the count stays
		// at 1.
		launch();
		assertEquals(1, m_prefs.getInt("num_times_splash_shown", 0));
	}

	// ---- rules the jobs rest on ------------------------------------------------------------------

	@Test
	public void chooseModeNeedsFourCuesTypeModeDoesNot() throws Exception {
		ActivityController<QuizActivity> controller = quizOnExample();
		// The create menu opens an empty LearnEditActivity; the quiz is only paused and stopped,
		// so it can be restarted later with the new pack.
		shadowOf(controller.get()).clickMenuItem(R.id.BUT_CREATE);
		settle(3);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		controller.pause().stop();
		ActivityController<LearnEditActivity> edit = Robolectric.buildActivity(LearnEditActivity.class, intent).setup();
		settle(3);
		edit.get().findViewById(R.id.BUT_ADD_TO_END).performClick();
		settle(3);
		// Three cards, one fewer than the four that choose mode needs.
		String[][] cards = { { "one", "uno" }, { "two", "dos" }, { "three", "tres" } };
		for (int row = 0; row < cards.length; row++) {
			ViewGroup list = edit.get().findViewById(R.id.LIST_LEARN_EDIT);
			View cell = list.getChildAt(list.getChildCount() - 1);
			EditText cueEdit = cell.findViewById(R.id.EDIT_CUE), answerEdit = cell.findViewById(R.id.EDIT_ANSWER);
			cueEdit.setText(cards[row][0]);
			cueEdit.onEditorAction(EditorInfo.IME_NULL);
			answerEdit.setText(cards[row][1]);
			// Every answer but the last is confirmed with the editor action; the loop always edits
			// the list's last child and expects it to be the next card's row.
			if (row < cards.length - 1) {
				answerEdit.onEditorAction(EditorInfo.IME_NULL);
			}
			settle(3);
		}
		// Back leaves the editor; the quiz is then restarted and resumed as Android would do, and
		// it must show the too-few-cues message instead of the buttons.
		edit.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.pause().stop().destroy();
		// restart().resume() brings the stopped quiz back to the front, as Android does when the
		// editor in front of it finishes.
		controller.restart().resume();
		settle(3);
		QuizActivity quiz = controller.get();
		assertTrue(text(quiz, R.id.STATIC_MESSAGE).contains("at least 4"));
		assertTrue(quiz.findViewById(R.id.BUT_EDIT).isShown());
		assertFalse(quiz.findViewById(R.id.VIEW_SOME_CUES).isShown());

		// Switching to type mode and pausing and resuming makes the same three-card pack
		// quizzable, since type mode has no minimum.
		m_prefs.edit().putString("quiz_type", "1").commit();
		controller.pause().resume();
		settle(3);
		assertFalse(quiz.findViewById(R.id.VIEW_MESSAGE_CENTER).isShown());
		assertTrue(quiz.findViewById(R.id.ROW_TYPE_ANSWER).isShown());
	}

	@Test
	public void teacherAnswerCheckIsExactInChooseModeAndFuzzyInTypeMode() throws Exception {
		Teacher teacher = rulesTeacher(0);
		String answer = answerOf(teacher);
		// In choose mode any change counts as wrong, including case: next() returns the right
		// answer for a wrong input and null for a right one.
		assertEquals(answer, teacher.next(answer.toUpperCase(Locale.ROOT) + "x"));
		assertEquals(answer, teacher.next(answer.toUpperCase(Locale.ROOT)));
		assertNull(teacher.next(answer + "."));                // a trailing fringe character is forgiven

		// Type mode ignores surrounding blanks, case and punctuation, but not missing letters: the
		// answer without its first character is wrong.
		teacher = rulesTeacher(1);
		int left = teacher.getNumCuesLeft();
		assertNull(teacher.next(" "));                          // blank: nothing happens
		assertEquals(left, teacher.getNumCuesLeft());
		answer = answerOf(teacher);
		assertNull(teacher.next("  " + answer.toUpperCase(Locale.ROOT) + "?! "));
		assertEquals(left - 1, teacher.getNumCuesLeft());
		answer = answerOf(teacher);
		// The missing first letter makes the input wrong, so next() hands back the full answer.
		assertEquals(answer, teacher.next(answer.substring(1)));
	}

	@Test
	public void wrongAnswerRequeuesTheCardAndIgnoreCostsThirtySecondsPerCopy() throws Exception {
		Teacher teacher = rulesTeacher(0);
		String cue = teacher.getCueLine().GetCue();
		teacher.next("zzz");
		// The first wrong answer leaves the card on top with REPEAT_WRONG_COUNT extra copies in
		// the queue.
		assertEquals(14 + Teacher.REPEAT_WRONG_COUNT, teacher.getNumCuesLeft());
		assertEquals(cue, teacher.getCueLine().GetCue());
		MistakeArchive archive = new MistakeArchive();
		assertTrue(archive.restoreState(m_app));
		assertEquals(cue, archive.getMistake(0).GetCue());

		// Ignore removes the card and every requeued copy, charging 30000 ms per copy: with 3
		// copies, 90000 ms is added and 16 goes down to 13.
		long before = teacher.getProgressTimeMs();
		teacher.ignore();                                       // all three copies go, 30 s each
		assertEquals(13, teacher.getNumCuesLeft());
		assertEquals(before + 90000, teacher.getProgressTimeMs());
		assertNotEquals(cue, teacher.getCueLine().GetCue());
		// Ignoring a card also removes it from the mistake archive.
		archive.restoreState(m_app);
		assertEquals(0, archive.getCount());
	}

	@Test
	public void resultsCompareWithTheFastestRunAndCountMistakes() throws Exception {
		Teacher teacher = rulesTeacher(0);
		teacher.next("zzz");
		// 100 ms of clock per answer. The first finished run has nothing to compare with, so it is
		// FirstTime, with 1 mistake over 14 unique cues and accuracy below 1.
		ITeacher.Results first = runToTheEnd(teacher, 100);
		assertEquals(ITeacher.Results.What.FirstTime, first.getWhat());
		assertEquals(1, first.getNumMistakes());
		assertEquals(14, first.getNumUniqueCues());
		assertTrue(first.getAccuracy() < 1.0f);

		teacher.restart();
		// restart() keeps the first run as the fastest. At 200 ms per card the run is Slow, and
		// the margin is the plain difference of the two times.
		ITeacher.Results slower = runToTheEnd(teacher, 200);
		assertEquals(ITeacher.Results.What.Slow, slower.getWhat());
		assertEquals(first.getTimeMs(), slower.getFastestOtherTimeMs());
		// For example, 14 cards at 200 ms give 2800 ms; subtracting the first run's time gives
		// getByHowManyMilliseconds().
		assertEquals(slower.getTimeMs() - first.getTimeMs(), slower.getByHowManyMilliseconds());

		teacher.restart();
		ITeacher.Results faster = runToTheEnd(teacher, 10);
		assertEquals(ITeacher.Results.What.Beat, faster.getWhat());
		assertEquals(0, faster.getNumMistakes());
	}

	@Test
	public void anotherUserDoesNotRaceThePreviousUsersFastestRun() throws Exception {
		Teacher teacher = rulesTeacher(0);
		// The fastest run is kept per identity, so Bob's first run after Ann's is FirstTime, not
		// Slow.
		teacher.setActiveIdentity(1, "Ann");
		runToTheEnd(teacher, 100);
		teacher.setActiveIdentity(2, "Bob");
		teacher.restart();
		assertEquals(ITeacher.Results.What.FirstTime, runToTheEnd(teacher, 200).getWhat());
	}

	@Test
	public void aCancelledGhostRetrievalLeavesTheNewOneRunning() throws Exception {
		FastestProgressGhostProvider provider = new FastestProgressGhostProvider(m_app);
		// Only the first argument differs between the two setParams calls; the rest are fixed
		// values.
		provider.setParams("a", false, 0, 0, "", "", false);
		provider.retrieve();
		// Waits up to 5 seconds of real time until the first retrieval has posted its completion
		// to the main looper.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		// the params change before the first retrieval's completion is handled
		provider.setParams("b", false, 0, 0, "", "", false);
		provider.retrieve();
		// Runs only the first retrieval's completion. Because the params changed, it must not end
		// the second retrieval, which is still running.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(provider.isRetrieving());
		provider.cancel();
	}

	// ---- helpers -----------------------------------------------------------------------------------

	/** Lets the app's threads answer and its handlers and animations run, as the main loop would. */
	private static void settle(int tenthsOfASecond) throws InterruptedException {
		// Each step moves the looper clock 100 ms and runs what is due, then sleeps 20 ms of real
		// time so background threads can post their replies.
		for (int i = 0; i < tenthsOfASecond; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/**
	 * Checks up to 100 times, about 7 seconds of real time and 10 seconds of looper time, and
	 * returns the last check's result instead of throwing.
	 */
	private static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			settle(1);
			Thread.sleep(50);
		}
		return condition.call();
	}

	/**
	 * The launcher intent starts QuizActivity as the app's entry point; half a second of settling
	 * lets it redirect or restore.
	 */
	private ActivityController<QuizActivity> launch() throws Exception {
		Intent intent = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
		ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class, intent).setup();
		settle(5);
		return controller;
	}

	/** The activity that {@code from} started, as Android starts it; {@code from} is paused (and ended when finishing). */
	private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) throws Exception {
		// Settles first, so the activity started by a delayed handler or a loader callback is
		// already in the queue.
		settle(5);
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Only a finishing activity is destroyed; one that stays in the back stack is just
		// stopped, so its controller can still be resumed later.
		if (from.get().isFinishing()) {
			from.pause().stop().destroy();
		} else {
			from.pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle(10);
		return controller;
	}

	/** App start, the load screen's menu "Load example", its review list, a swipe to the quiz. */
	private ActivityController<QuizActivity> quizOnExample() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = next(launch(), PickCueCardsToLoadActivity.class);
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_LOAD_EXAMPLE);
		return reviewThenQuiz(next(pick, LearnEditActivity.class));
	}

	/** App start, a tap on a pack of the stand-in's web folder, its review list, a swipe to the quiz. */
	private ActivityController<QuizActivity> quizOnWebPack(String name) throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = next(launch(), PickCueCardsToLoadActivity.class);
		// Clicks every PickLeafCell whose own text or any descendant's text equals the name
		// exactly.
		ViewGroup list = pick.get().findViewById(R.id.LIST_PICK_LEAF);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof PickLeafCell && shows(list.getChildAt(i), name)) {
				list.getChildAt(i).performClick();
			}
		}
		return reviewThenQuiz(next(pick, LearnEditActivity.class));
	}

	private static ActivityController<QuizActivity> reviewThenQuiz(ActivityController<LearnEditActivity> review) throws Exception {
		// the cards arrive from the loader thread
		assertTrue(waitFor(() -> review.get().findViewById(R.id.VIEW_GESTURE_HINT).isShown()));
		swipe(review.get().findViewById(R.id.VIEW_GESTURE_HINT));
		return next(review, QuizActivity.class);
	}

	/**
	 * Recursive search: a view matches if it is a TextView with exactly this text or if any child,
	 * at any depth, matches.
	 */
	private static boolean shows(View v, String text) {
		boolean shows = v instanceof TextView && ((TextView) v).getText().toString().equals(text);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			shows |= shows(((ViewGroup) v).getChildAt(i), text);
		}
		return shows;
	}

	/**
	 * A 300 px horizontal move from x 400 to x 100 at y 300, over 60 ms in three steps, which
	 * FlingyActivity treats as a right-to-left swipe.
	 */
	private static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/** Taps a button and waits out the screen's 500 ms double-tap guard. */
	private static void tap(View v) throws InterruptedException {
		v.performClick();
		settle(6);
	}

	/** Types into the answer field and presses Enter. */
	private static void type(Activity quiz, String answer) throws InterruptedException {
		EditText edit = quiz.findViewById(R.id.EDIT_ANSWER);
		edit.setText(answer);
		edit.onEditorAction(EditorInfo.IME_NULL);
		settle(3);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the raw Example file as UTF-8 and maps cue to answer at the first '='. Lines with no
	 * '=' or a leading '=' are skipped, and a repeated cue keeps its last answer.
	 */
	private static Map<String, String> exampleCards() throws Exception {
		Map<String, String> cards = new HashMap<String, String>();
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.example);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			if (line.indexOf('=') > 0) {
				cards.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		return cards;
	}

	private static String answerOf(Activity quiz) throws Exception {
		return exampleCards().get(text(quiz, R.id.EDIT_CUE));
	}

	private static String answerOf(Teacher teacher) throws Exception {
		return exampleCards().get(teacher.getCueLine().GetCue());
	}

	/**
	 * Returns the first shown button whose text matches the answer (for right) or does not match
	 * it (for wrong), and fails the test if none fits.
	 */
	private static Button choice(Activity quiz, boolean right) throws Exception {
		String answer = answerOf(quiz);
		for (int id : BUTTONS) {
			Button b = quiz.findViewById(id);
			if (b.isShown() && b.getText().toString().equals(answer) == right) {
				return b;
			}
		}
		throw new AssertionError("no " + right + " choice");
	}

	/** Whether the quiz's groover sound player has played one of the sounds (or any it loaded, for null). */
	private static boolean playedAny(QuizActivity quiz, int[] sounds) {
		Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(quiz, "m_soundGroover"), "m_soundPlayer");
		SoundPool pool = ReflectionHelpers.getField(player, "m_soundPool");
		Map<Integer, Integer> loaded = ReflectionHelpers.getField(player, "m_loadedSounds");
		// No pool means the groover has not set up its player yet, so nothing can have been
		// played.
		if (pool == null) {
			return false;
		}
		// With null, every resource in the loaded-sounds map is checked, so any played groove
		// sound counts.
		for (int sound : sounds != null ? sounds : loaded.keySet().stream().mapToInt(Integer::intValue).toArray()) {
			if (shadowOf(pool).wasResourcePlayed(sound)) {
				return true;
			}
		}
		return false;
	}

	/** A request to the back end as the app sends one (through the proxy); returns the reply. */
	private static String db(String script, String query) throws Exception {
		// The script name and query are appended as given, so callers must pass values already in
		// the form the back end reads, such as hex() names.
		URL url = new URL("http://www.cuecards.example/cue-brain-cards/_db/" + script + "?" + query);
		try (InputStream in = ((HttpURLConnection) url.openConnection()).getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Each UTF-16 char becomes four lowercase hex digits: "Rumba" becomes 00520075006d00620061.
	 */
	private static String hex(String s) {
		return s.chars().mapToObj(c -> String.format("%04x", c)).collect(java.util.stream.Collectors.joining());
	}

	/** A teacher with the Example cards loaded as LoadRequest loads them, under a key of its own. */
	private Teacher rulesTeacher(int quizMode) {
		// The resource is given the filename "rules.cuebrain", so its load key differs from the
		// Example pack's key.
		Filename file = new Filename();
		file.SetResourceFilename(R.raw.example, "rules.cuebrain");
		LoaderThread loader = new LoaderThread(m_app, null, 0, file, new CueStreamProperties());
		// run() is called on the test thread, so the lines are loaded before addLines reads them,
		// with no thread to wait for.
		loader.run();
		Teacher teacher = new Teacher(m_app);
		teacher.setActiveQuizMode(quizMode);
		teacher.addLines(loader.getLoadedLines(), loader.getLoadFilename(), loader.getLoadKey(), loader.getProperties());
		return teacher;
	}

	/**
	 * Answers every card right until the teacher is done, advancing the system clock before each
	 * answer, so the run lasts about msPerCard times the number of answers.
	 */
	private static ITeacher.Results runToTheEnd(Teacher teacher, long msPerCard) throws Exception {
		while (!teacher.isDone()) {
			// The clock is moved before the answer, so even the first card takes msPerCard and
			// runs at 10, 100 and 200 ms per card keep their order.
			ShadowSystemClock.advanceBy(Duration.ofMillis(msPerCard));
			assertNull(teacher.next(answerOf(teacher)));
		}
		return teacher.getResults();
	}
}
