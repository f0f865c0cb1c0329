/*
 * Robolectric tests start the app from its launch intent and then walk through the load screen,
 * the card list/editor, the quiz, flagging, saving and the Lite preview, checking what each screen
 * shows and which activity it starts next. The helpers `launch`, `next` and `back` imitate the
 * activity stack: each started intent is read from the shadow, the old activity is paused and the
 * new one is built and idled. `settleUntil` polls the main looper with short real sleeps so that
 * background loading can finish. Screens share the card set through the stored teacher state and
 * the default shared preferences, and `restoredState` reads that state back the way a fresh screen
 * would.
 */
package talnotec.cueBrain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import org.openintents.distribution.DialogHostingActivity;

import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.Teacher;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainLite.R;

/** Review and edit card sets, flag a card, save to a file (behind the Lite gate), Lite preview: from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LearnEditTest {

	// ---- jobs ----

	@Test
	public void reviewExamplePackSpeaksShowsHintSwipesToQuizAndBackGoesToLoadScreen() throws Exception {
		// Makes the shadow speech engine report English as available; the test later expects a
		// tapped answer to be spoken.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_LOAD_EXAMPLE);
		ActivityController<LearnEditActivity> review = next(pick, LearnEditActivity.class);
		LearnEditActivity r = review.get();
		// Loading runs in the background, so the title and hint checks only hold once the example
		// pack's 14 unique cues are in the teacher.
		settleUntil(() -> r.getTeacher().getNumUniqueCues() == 14);
		// The load screen finishes itself when it hands over to the card list.
		assertTrue(pick.get().isFinishing());
		assertEquals(r.getString(R.string.IDST_MENUITEM_VIEW), text(r, R.id.STATIC_TITLE));
		assertShown(r, R.id.VIEW_GESTURE_HINT, true);
		assertTrue(text(r, R.id.STATIC_GESTURE_HINT_VERBOSE).contains(r.getString(R.string.IDST_GESTURE_HINT_VERBOSE1)));

		// the speech engine reports ready and the rows become tappable: tapping the answer speaks it
		settleUntil(() -> field(r, 0, R.id.EDIT_ANSWER).isClickable());
		// Row 0's answer in the example pack is expected to be "hello", and that is what the click
		// speaks.
		field(r, 0, R.id.EDIT_ANSWER).performClick();
		assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// A leftward drag on the hint area opens the quiz, and the list finishes itself.
		swipe(r.findViewById(R.id.VIEW_GESTURE_HINT));
		ActivityController<QuizActivity> quiz = next(review, QuizActivity.class);
		assertTrue(r.isFinishing());
		// The quiz loads its cue asynchronously, so the test waits for a non-empty cue field.
		settleUntil(() -> shownCue(quiz).length() > 0);

		// back to the list from the quiz: no first-time hint now; Back goes to the load screen
		swipe(quiz.get().findViewById(R.id.VIEW_GESTURE_HINT));
		// The same swipe on the quiz's hint view leads back to the card list.
		ActivityController<LearnEditActivity> again = next(quiz, LearnEditActivity.class);
		settleUntil(() -> again.get().getTeacher().getNumUniqueCues() == 14);
		assertShown(again.get(), R.id.STATIC_GESTURE_HINT_VERBOSE, false);
		pressBack(again.get());
		assertTrue(again.get().isFinishing());
		// `next` asserts that the activity started by Back is the load screen.
		next(again, PickCueCardsToLoadActivity.class);
	}

	/**
	 * Creating from the load screen opens the editor in edit mode on an empty set, and Back then
	 * goes on to the quiz.
	 */
	@Test
	public void createSetFromLoadScreenEditItAndBackGoesToQuizWithIt() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_CREATE);
		ActivityController<LearnEditActivity> editor = next(pick, LearnEditActivity.class);
		LearnEditActivity ed = editor.get();
		assertEquals(ed.getString(R.string.IDST_MENUITEM_EDIT), text(ed, R.id.STATIC_TITLE));
		// With no rows yet, the editor shows its empty-set placeholder.
		assertShown(ed, R.id.VIEW_NO_CUES_EDIT, true);

		// Adds an empty row 0 for the typing that follows.
		ed.findViewById(R.id.BUT_ADD_TO_END).performClick();
		typeAndEnter(field(ed, 0, R.id.EDIT_CUE), "one");
		// Enter in a non-empty cue moves focus to the same row's answer.
		assertTrue(field(ed, 0, R.id.EDIT_ANSWER).hasFocus());
		typeAndEnter(field(ed, 0, R.id.EDIT_ANSWER), "uno");
		// Enter in an answer moves focus to the next row's cue, and it creates that row when none
		// exists.
		assertTrue(field(ed, 1, R.id.EDIT_CUE).hasFocus());
		typeAndEnter(field(ed, 1, R.id.EDIT_CUE), "two");
		typeAndEnter(field(ed, 1, R.id.EDIT_ANSWER), "uno");
		// The trailing "=" is the empty row 2 that the last Enter in row 1's answer created.
		assertEquals("[one=uno, two=uno, =]", cues(ed.getTeacher()));
		// The status bar names the answer that two cards share, in quotes, and then gives the Lite
		// save-disabled line.
		assertEquals(ed.getString(R.string.IDST_DUPLICATE_CUE_CARD_ENTRIES_FOUND) + ": \"uno\".\n"
				+ ed.getString(R.string.IDST_SAVE_DISABLED_BECAUSE_YOU_DIDNT_PAY), text(ed, R.id.STATIC_STATUSBAR));

		// the new row (2) is current: insert a row before it, delete that one again, add one to the end
		shadowOf(ed).clickMenuItem(R.id.BUT_INSERT_BEFORE);
		// The inserted row takes index 2 and becomes current, and the earlier empty row moves to
		// index 3.
		typeAndEnter(field(ed, 2, R.id.EDIT_CUE), "zero");
		assertEquals("[one=uno, two=uno, zero=, =]", cues(ed.getTeacher()));
		// Delete removes the current row ("zero"). Row 1's answer then becomes "dos", so no
		// duplicate is left.
		shadowOf(ed).clickMenuItem(R.id.BUT_DELETE);
		typeAndEnter(field(ed, 1, R.id.EDIT_ANSWER), "dos");
		shadowOf(ed).clickMenuItem(R.id.BUT_ADD_TO_END);
		assertEquals("[one=uno, two=dos, =, =]", cues(ed.getTeacher()));
		// With no duplicates left, only the save-disabled line remains.
		assertEquals(ed.getString(R.string.IDST_SAVE_DISABLED_BECAUSE_YOU_DIDNT_PAY), text(ed, R.id.STATIC_STATUSBAR));

		// Back: the set (without its empty rows) is kept in the saved state and the quiz opens with it
		pressBack(ed);
		ActivityController<QuizActivity> quiz = next(editor, QuizActivity.class);
		assertTrue(ed.isFinishing());
		// The empty rows shown before Back are not in the stored set.
		assertEquals("[one=uno, two=dos]", cues(restoredState()));
		settleUntil(() -> shownCue(quiz).length() > 0);
		// Either cue may come first, so the test accepts both; the assertion message is the cue
		// actually shown.
		assertTrue(shownCue(quiz), shownCue(quiz).matches("one|two"));
	}

	/**
	 * Editor screens opened from the quiz only finish on Back, and the quiz underneath keeps the
	 * set they leave in the stored state.
	 */
	@Test
	public void createFromQuizThenEditFromQuizAndComeBack() throws Exception {
		ActivityController<QuizActivity> quiz = startAtQuiz();
		shadowOf(quiz.get()).clickMenuItem(R.id.BUT_CREATE);
		ActivityController<LearnEditActivity> editor = next(quiz, LearnEditActivity.class);
		// The quiz stays alive under the editor, so `back` can bring it to the front again.
		assertFalse(quiz.get().isFinishing());
		fillEditor(editor.get(), "red", "rot", "blue", "blau", "green", "grun", "black", "schwarz");
		pressBack(editor.get());
		// Opened from the quiz, the editor's Back starts nothing and only finishes.
		assertNull(shadowOf(editor.get()).getNextStartedActivity());
		back(editor, quiz);

		shadowOf(quiz.get()).clickMenuItem(R.id.BUT_EDIT);
		ActivityController<LearnEditActivity> edit = next(quiz, LearnEditActivity.class);
		LearnEditActivity ed = edit.get();
		// Edit opens the quiz's current set with the cards in the order they were typed.
		assertEquals("[red=rot, blue=blau, green=grun, black=schwarz]", cues(ed.getTeacher()));
		EditText answer = field(ed, 2, R.id.EDIT_ANSWER);
		answer.requestFocus();
		// The text is set without Enter; Back alone is enough to keep the change, as the restored
		// state shows.
		answer.setText("grün");
		pressBack(ed);
		back(edit, quiz);
		assertEquals("[red=rot, blue=blau, green=grün, black=schwarz]", cues(restoredState()));
		assertFalse(quiz.get().isFinishing());
	}

	@Test
	public void flagCardFromQuizSendsMailWithPackAndCue() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_LOAD_EXAMPLE);
		ActivityController<LearnEditActivity> review = next(pick, LearnEditActivity.class);
		settleUntil(() -> review.get().getTeacher().getNumUniqueCues() == 14);
		// The load key is recorded here because the flag mail body must quote it.
		String loadKey = review.get().getTeacher().getLoadKeyString();
		swipe(review.get().findViewById(R.id.VIEW_GESTURE_HINT));
		ActivityController<QuizActivity> quiz = next(review, QuizActivity.class);
		settleUntil(() -> shownCue(quiz).length() > 0);

		shadowOf(quiz.get()).clickMenuItem(R.id.BUT_FLAG);
		Intent flagIntent = shadowOf(quiz.get()).getNextStartedActivity();
		// During setup the flag activity starts a chooser and finishes at once.
		FlagCueCardActivity flag = Robolectric.buildActivity(FlagCueCardActivity.class, flagIntent).setup().get();
		assertTrue(flag.isFinishing());
		Intent chooser = shadowOf(flag).getNextStartedActivity();
		assertEquals(flag.getString(R.string.IDST_MENUTITLE_FLAG), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual mail intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
		assertEquals(flag.getString(R.string.IDST_FLAG_SUPPORT_EMAIL_ADDRESS), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("FLAG_CUE_CARD - " + flag.getString(R.string.IDST_FLAG_EMAIL_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body has two lines: the set's load key and the cue the quiz was showing.
		assertEquals("Cue card set: " + loadKey + "\nCue card: " + shownCue(quiz) + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Saving is gated in Lite, so the test drives the Save As code directly and then reopens the
	 * written file.
	 */
	@Test
	public void saveAsBehindTheLiteGateWritesFileThatTheLoaderReadsBack() throws Exception {
		LearnEditActivity ed = createFromLoadScreen().get();
		fillEditor(ed, "cat", "chat", "dog", "chien");

		// Lite: Save As is shown but disabled, Save (untitled set) is hidden, and the status bar says why
		Menu menu = preparedMenu(ed);
		assertTrue(menu.findItem(R.id.BUT_SAVE_AS).isVisible());
		assertFalse(menu.findItem(R.id.BUT_SAVE_AS).isEnabled());
		assertFalse(menu.findItem(R.id.BUT_SAVE).isVisible());
		assertEquals(ed.getString(R.string.IDST_SAVE_DISABLED_BECAUSE_YOU_DIDNT_PAY), text(ed, R.id.STATIC_STATUSBAR));

		// behind the gate: the Save As code itself asks the file dialog for a name and writes the set there
		new TeacherStoreRestoreSave(ed, ed.getTeacher()).startSaveAsActivity(ed);
		// An untitled set suggests "/sdcard/Untitled.cuebrain". The typed name ends in ".txt",
		// which becomes ".cuebrain", so the file is written as animals.cuebrain.
		saveInFileDialog(ed, "/sdcard/Untitled.cuebrain", new File(ed.getFilesDir(), "animals.txt"));
		File saved = new File(ed.getFilesDir(), "animals.cuebrain");
		assertEquals(ed.getString(R.string.IDST_CUES_SAVED_SUCCESSFULLY), ShadowToast.getTextOfLatestToast());
		// After a successful save the set takes the file's name and is no longer untitled.
		assertFalse(ed.getTeacher().isUntitled());

		// the app's loader reads the file back (as a card file opened from storage)
		Intent open = new Intent(RuntimeEnvironment.getApplication(), LearnEditActivity.class);
		// The URI is parsed from a plain path with no scheme, the same way the file would be given
		// as a card file opened from storage.
		open.setData(Uri.parse(saved.getPath()));
		LearnEditActivity view = Robolectric.buildActivity(LearnEditActivity.class, open).setup().get();
		// Loading from the file is asynchronous, so the test waits both for cues and for the load
		// request to stop.
		settleUntil(() -> view.getTeacher().getNumUniqueCues() > 0 && !view.getLoadRequest().isLoading());
		assertEquals("[cat=chat, dog=chien]", cues(view.getTeacher()));
	}

	@Test
	public void litePreviewOfLockedPackScrollsUntilLastRowIsShownThenCloses() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		View list = pick.get().findViewById(R.id.LIST_PICK_LEAF);
		settleUntil(() -> leafRow(list, "Numbers") != null);
		leafRow(list, "Numbers").performClick(); // version="6.05": locked in Lite
		// Records the open time so that the autoscroll checks below are timed from the moment the
		// preview started.
		long opened = SystemClock.uptimeMillis();
		LitePreviewActivity p = next(pick, LitePreviewActivity.class).get();
		assertFalse(pick.get().isFinishing());
		settleUntil(() -> p.getTeacher().getNumUniqueCues() == 5 && !p.getLoadRequest().isLoading());
		assertEquals(p.getString(R.string.IDST_FULL_VERSION_ONLY_TITLE), p.getTitle().toString());
		assertShown(p, R.id.VIEW_TOP_STATIC, true);
		// A last visible position of 4 means rows 0 to 4, all five cards, are on screen.
		assertEquals(4, p.getListView().getLastVisiblePosition());

		// all 5 rows fit: the first autoscroll tick (after 3 s) finds the last row shown and closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 2900 - SystemClock.uptimeMillis()));
		assertFalse(p.isFinishing());
		// Another 200 ms reaches 3.1 s after opening, which is past the first tick, so the preview
		// closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(p.isFinishing());
	}

	@Test
	public void litePreviewWithAutoscrollTurnedOffStays() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		View list = pick.get().findViewById(R.id.LIST_PICK_LEAF);
		settleUntil(() -> leafRow(list, "Numbers") != null);
		leafRow(list, "Numbers").performClick();
		LitePreviewActivity p = next(pick, LitePreviewActivity.class).get();
		// Turns autoscroll off for this preview; 5 s is past the 3 s tick that would otherwise
		// close it.
		p.getListView().setLitePreviewAutoscroll(false, p);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(p.isFinishing());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void editRulesEnterClearEmptyRowsAndDelayedStore() throws Exception {
		// Checks the editor's smaller rules: Enter, empty rows, the delayed store, Clear, and Back
		// with an empty set.
		ActivityController<LearnEditActivity> editor = createFromLoadScreen();
		LearnEditActivity ed = editor.get();
		Menu menu = preparedMenu(ed);
		assertFalse(menu.findItem(R.id.BUT_INSERT_BEFORE).isVisible()); // no current row
		assertFalse(menu.findItem(R.id.BUT_CLEAR).isVisible()); // nothing to clear

		ed.findViewById(R.id.BUT_ADD_TO_END).performClick();
		typeAndEnter(field(ed, 0, R.id.EDIT_CUE), ""); // Enter in an empty cue stays put
		assertTrue(field(ed, 0, R.id.EDIT_CUE).hasFocus());
		// Leading, trailing and repeated spaces are collapsed, so "  a   b " is stored as "a b".
		typeAndEnter(field(ed, 0, R.id.EDIT_CUE), "  a   b ");
		typeAndEnter(field(ed, 0, R.id.EDIT_ANSWER), "c");
		// Enter in row 0's answer created an empty row 1 and made it current. Inserting before it
		// adds a second empty row, so rows 1 and 2 are both empty.
		shadowOf(ed).clickMenuItem(R.id.BUT_INSERT_BEFORE); // before the new row 1: rows 1 and 2 are empty
		assertEquals("[a b=c, =, =]", cues(ed.getTeacher()));
		// Row 1 is already empty, so Enter moves focus to it without adding a row: the count stays
		// 3 and row 1 is current.
		typeAndEnter(field(ed, 0, R.id.EDIT_ANSWER), "c"); // Enter reuses the empty next row
		assertEquals(3, ed.getTeacher().getNumUniqueCues());
		assertEquals(1, ed.m_adapter.getCurrentItemIndex());

		// edits are stored after 5 s idle; opening the menu drops the empty rows
		assertFalse(new File(ed.getFilesDir(), "cue-brain-teacher-state.dat").exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The delayed store writes the set as it is, empty rows included.
		assertEquals("[a b=c, =, =]", cues(restoredState()));
		// Preparing the menu has side effects: it removes empty rows from the teacher and clears
		// the current row.
		menu = preparedMenu(ed);
		assertEquals("[a b=c]", cues(ed.getTeacher()));
		assertEquals(-1, ed.m_adapter.getCurrentItemIndex()); // the current row (1) went with them
		assertTrue(menu.findItem(R.id.BUT_CLEAR).isVisible());

		// Clear (Lite: no "save changes first?") empties the set and the stored state
		PreferenceManager.getDefaultSharedPreferences(ed).edit().putString("already_loaded_load_keys", "x").commit();
		shadowOf(ed).clickMenuItem(R.id.BUT_CLEAR);
		// In Lite, Clear starts no "save changes first?" activity.
		assertNull(shadowOf(ed).getNextStartedActivity());
		assertEquals(0, ed.getTeacher().getNumUniqueCues());
		assertEquals(0, restoredState().getNumUniqueCues());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(ed).getString("already_loaded_load_keys", null));
		// The placeholder's visibility is updated on the main looper, so the test idles before
		// checking it.
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(ed, R.id.VIEW_NO_CUES_EDIT, true);

		// Back with an empty set only closes the editor, even when it was asked to go on to the quiz
		pressBack(ed);
		assertTrue(ed.isFinishing());
		// With an empty set, Back starts neither the quiz nor any other activity.
		assertNull(shadowOf(ed).getNextStartedActivity());
	}

	/**
	 * Checks the save rules on an untitled set: the empty-set refusal, extension handling and the
	 * file's line format.
	 */
	@Test
	public void savedFileFormatAndSaveRules() throws Exception {
		LearnEditActivity ed = createFromLoadScreen().get();
		ITeacher teacher = ed.getTeacher();
		TeacherStoreRestoreSave save = new TeacherStoreRestoreSave(ed, teacher);

		// nothing to save: an error dialog, no file
		File empty = new File(ed.getFilesDir(), "empty.cuebrain");
		// `save` returns false for an empty set and shows an alert instead of writing.
		assertFalse(save.save(new Filename(empty.getPath())));
		assertFalse(empty.exists());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		fillEditor(ed, "hola", "hello", "adi=<os>", "bye", "uno", "one");
		// Drops the empty row left by `fillEditor`'s last Enter, so only three cards are saved.
		preparedMenu(ed); // the menu drops the empty last row
		teacher.setCueAnswerLanguageThroughout("es", "en");
		// Only card 1 gets French answers, so the file must switch the answer tag to fr and then
		// back to en.
		teacher.getUniqueCueByIndex(1).setAnswerLanguage("fr");

		// an upper-case extension is kept; any other one becomes .cuebrain
		File upper = new File(ed.getFilesDir(), "set.CUEBRAIN");
		// 102 is the request code this helper uses for the Save As file dialog; a RESULT_OK intent
		// with a file URI triggers the write.
		assertTrue(save.onSaveActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upper))));
		assertTrue(upper.exists());
		// A cancelled dialog result writes nothing and returns false.
		assertFalse(save.onSaveActivityResult(102, Activity.RESULT_CANCELED, null));
		File other = new File(ed.getFilesDir(), "set.txt");
		assertTrue(save.onSaveActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other))));
		// "set.txt" is not created, because its extension is replaced and the file is written as
		// set.cuebrain.
		assertFalse(other.exists());
		File saved = new File(ed.getFilesDir(), "set.cuebrain");
		// `GetExtension` looks only at the last path segment, so "my.sets" is not an extension.
		assertEquals("", new Filename("/sdcard/my.sets/notes").GetExtension()); // a dot in a folder is no extension

		// one line per card; language tags only where the language changes
		// (the separator and tag characters never get into a card)
		assertEquals("<cueLanguage>es</cueLanguage>\n<answerLanguage>en</answerLanguage>\nhola=hello\n"
				+ "<answerLanguage>fr</answerLanguage>\nadios=bye\n<answerLanguage>en</answerLanguage>\nuno=one\n",
				new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

		// a titled set saves again in place: "Save changes first?" offers Save and answers OK at once
		teacher.setAnswerWhileEditing(1, "goodbye");
		// The change is stored before the dialog activity is built, and the save that follows
		// writes it into the file.
		save.storeState();
		SaveEditChangesFirstActivity ask = Robolectric.buildActivity(SaveEditChangesFirstActivity.class).setup().get();
		// For a titled set the left button reads Save rather than Save As.
		assertEquals(ask.getString(R.string.IDST_MENUITEM_SAVE), ((Button) ask.findViewById(R.id.buttonLeft)).getText());
		ask.findViewById(R.id.buttonLeft).performClick();
		assertTrue(ask.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		// The save goes in place to set.cuebrain, the file last saved, with no file dialog.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("adios=goodbye\n"));
	}

	@Test
	public void saveChangesFirstOffersSaveAsDiscardAndCancelForAnUntitledSet() throws Exception {
		LearnEditActivity ed = createFromLoadScreen().get();
		fillEditor(ed, "sun", "sol");
		new TeacherStoreRestoreSave(ed, ed.getTeacher()).storeState();

		SaveEditChangesFirstActivity ask = Robolectric.buildActivity(SaveEditChangesFirstActivity.class).setup().get();
		// For an untitled set the dialog's title asks the question and the left button offers Save
		// As.
		assertEquals(ask.getString(R.string.IDST_SAVE_CHANGES_FIRST_QUESTION), text(ask, R.id.alertTitle));
		assertEquals(ask.getString(R.string.IDST_MENUITEM_SAVE_AS), ((Button) ask.findViewById(R.id.buttonLeft)).getText());
		ask.findViewById(R.id.buttonLeft).performClick(); // untitled: the file dialog first
		// Save As waits for the file dialog's result, so the activity stays open until then.
		assertFalse(ask.isFinishing());
		// The suggestion is again "/sdcard/Untitled.cuebrain", and the chosen name already has the
		// .cuebrain extension.
		saveInFileDialog(ask, "/sdcard/Untitled.cuebrain", new File(ask.getFilesDir(), "sun.cuebrain"));
		assertTrue(ask.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		assertTrue(new File(ask.getFilesDir(), "sun.cuebrain").exists());

		SaveEditChangesFirstActivity discard = Robolectric.buildActivity(SaveEditChangesFirstActivity.class).setup().get();
		discard.findViewById(R.id.buttonRight).performClick();
		// The right button discards: RESULT_OK without saving, so the caller goes on.
		assertEquals(Activity.RESULT_OK, shadowOf(discard).getResultCode());
		SaveEditChangesFirstActivity cancel = Robolectric.buildActivity(SaveEditChangesFirstActivity.class).setup().get();
		cancel.findViewById(R.id.buttonBottom).performClick();
		// The bottom button cancels and returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		SaveEditChangesFirstActivity dialogCancelled = Robolectric.buildActivity(SaveEditChangesFirstActivity.class).setup().get();
		dialogCancelled.findViewById(R.id.buttonLeft).performClick();
		// Cancelling the file dialog cancels the whole question: the activity finishes with
		// RESULT_CANCELED.
		shadowOf(dialogCancelled).receiveResult(shadowOf(dialogCancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(dialogCancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialogCancelled).getResultCode());

		// its answer as the editor gets it (a full build asks before clear 105, create 106 and load 103)
		ed.onActivityResult(105, Activity.RESULT_CANCELED, null);
		// A cancelled answer to clear (105) leaves the set as it is.
		assertTrue(cues(ed.getTeacher()).startsWith("[sun=sol"));
		ed.onActivityResult(105, Activity.RESULT_OK, null);
		// An OK answer to clear empties the set.
		assertEquals(0, ed.getTeacher().getNumUniqueCues());
		ed.onActivityResult(103, Activity.RESULT_CANCELED, null);
		// A cancelled answer to load (103) keeps the editor open.
		assertFalse(ed.isFinishing());
		ed.onActivityResult(103, Activity.RESULT_OK, null);
		assertTrue(ed.isFinishing());
		// An OK answer to load finishes the editor and opens the load screen.
		assertEquals(PickCueCardsToLoadActivity.class.getName(),
				shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void flagWithoutCurrentCardAsksForTheCueAndVirginHintCountsDistinctPacks() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		// Leaves exactly one show of the verbose first-time hint.
		PreferenceManager.getDefaultSharedPreferences(pick.get()).edit().putInt("virgin_hint_shows_remaining", 1).commit();
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_LOAD_EXAMPLE);
		ActivityController<LearnEditActivity> review = next(pick, LearnEditActivity.class);
		LearnEditActivity r = review.get();
		settleUntil(() -> r.getTeacher().getNumUniqueCues() == 14);
		assertShown(r, R.id.STATIC_GESTURE_HINT_VERBOSE, true); // the last show left
		// Pausing and resuming on the same pack shows the hint again without using another show.
		review.pause().resume();
		assertShown(r, R.id.STATIC_GESTURE_HINT_VERBOSE, true); // same pack again: still shown, costs nothing

		Menu menu = preparedMenu(r);
		assertTrue(menu.findItem(R.id.BUT_FLAG).isVisible());
		// In the review list, Flag is offered but Edit is hidden.
		assertFalse(menu.findItem(R.id.BUT_EDIT).isVisible());
		shadowOf(r).clickMenuItem(R.id.BUT_FLAG);
		Intent flagIntent = shadowOf(r).getNextStartedActivity();
		// With no current card, the flag intent carries an empty cue.
		assertEquals("", flagIntent.getStringExtra("cue"));
		FlagCueCardActivity flag = Robolectric.buildActivity(FlagCueCardActivity.class, flagIntent).setup().get();
		Intent mail = shadowOf(flag).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The empty cue is replaced in the mail by a placeholder for the user to fill in.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Cue card: <ENTER THE CUE HERE>\n"));

		// no shows left: the next first-time list gets no hint
		pressBack(r);
		pick = next(review, PickCueCardsToLoadActivity.class);
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_LOAD_EXAMPLE);
		LearnEditActivity r2 = next(pick, LearnEditActivity.class).get();
		settleUntil(() -> r2.getTeacher().getNumUniqueCues() == 14);
		// The one remaining show was used up, so this list shows no verbose hint.
		assertShown(r2, R.id.STATIC_GESTURE_HINT_VERBOSE, false);
	}

	// ---- helpers ----

	private static ActivityController<QuizActivity> launch() throws Exception {
		// Starts the app's back end before any activity is built.
		BackEnd.start();
		// Gives every launch in these tests the same process id.
		ShadowProcess.setPid(4321);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, launch).setup();
		// Idles so that whatever the quiz starts during setup has already been started.
		shadowOf(Looper.getMainLooper()).idle();
		return quiz;
	}

	private static ActivityController<PickCueCardsToLoadActivity> startAtLoadScreen() throws Exception {
		// The first launch of a test forwards from the quiz to the load screen, and `next` follows
		// it.
		return next(launch(), PickCueCardsToLoadActivity.class);
	}

	// the Lite start forwards to the load screen once per process; the next start stays on the quiz
	private static ActivityController<QuizActivity> startAtQuiz() throws Exception {
		ActivityController<QuizActivity> first = launch();
		assertEquals(PickCueCardsToLoadActivity.class.getName(),
				shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
		// Destroys the first quiz so that only the second launch stays in use.
		first.pause().stop().destroy();
		return launch();
	}

	private static ActivityController<LearnEditActivity> createFromLoadScreen() throws Exception {
		ActivityController<PickCueCardsToLoadActivity> pick = startAtLoadScreen();
		shadowOf(pick.get()).clickMenuItem(R.id.BUT_CREATE);
		// Returns the editor opened by Create from the load screen, holding an empty set.
		return next(pick, LearnEditActivity.class);
	}

	/** Follows the activity just started from {@code from}: as on Android, {@code from} pauses first. */
	private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		// `getNextStartedActivity` consumes the intent, so each started activity can be followed
		// only once.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The sender is paused before the next activity is built, matching Android's order; tests
		// rely on the pause for saving state.
		from.pause();
		ActivityController<T> to = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The new activity has gone through setup (create, start, resume) and an idle.
		return to;
	}

	/** The finishing activity {@code top} goes away and {@code under} comes back to the front. */
	private static void back(ActivityController<?> top, ActivityController<?> under) {
		// Only a finishing activity can be popped this way.
		assertTrue(top.get().isFinishing());
		// Order: pause the top, resume the one under it, then stop and destroy the top, as on
		// Android.
		top.pause();
		under.resume();
		top.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
		// Runs up to 100 rounds, each advancing the looper clock 100 ms and sleeping 50 ms of real
		// time for background threads. That is at most 10 s of looper time and about 5 s of real
		// time.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Fails if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Starts with one added row. Each pair must be cue then answer, so an odd count overruns the
	 * array.
	 */
	private static void fillEditor(LearnEditActivity ed, String... cueAnswerPairs) {
		ed.findViewById(R.id.BUT_ADD_TO_END).performClick();
		for (int i = 0; i < cueAnswerPairs.length; i += 2) {
			typeAndEnter(field(ed, i / 2, R.id.EDIT_CUE), cueAnswerPairs[i]);
			// The Enter in the last answer leaves one empty row at the end.
			typeAndEnter(field(ed, i / 2, R.id.EDIT_ANSWER), cueAnswerPairs[i + 1]);
		}
	}

	private static EditText field(LearnEditActivity activity, int row, int id) {
		// Idles first so that the list's children reflect the latest edit.
		shadowOf(Looper.getMainLooper()).idle();
		LearnEditListView list = activity.getListView();
		// Searches only the child views shown on screen, so the row must be visible.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof LearnEditCell && ((LearnEditCell) child).getCueIndex() == row) {
				return child.findViewById(id);
			}
		}
		// `fail` throws, so the return below it is never reached.
		fail("row " + row + " not shown");
		return null;
	}

	private static void typeAndEnter(EditText edit, String text) {
		// Enter is handled by the focused field, so focus comes first.
		edit.requestFocus();
		edit.setText(text);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Idles so that focus moves and row changes made by Enter take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressBack(Activity activity) {
		// Sends only the key-down event to the activity, with no key-up.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void swipe(View view) {
		long t = SystemClock.uptimeMillis();
		// A 240 px leftward drag at y 40, from x 300 to x 60, in 20 ms steps over 60 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 140, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 60, 40, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The file dialog started by the save code: checks its suggestion, types a name, OK; the result goes back. */
	private static void saveInFileDialog(Activity caller, String suggested, File file) {
		// Uses the last activity started for a result, which the save code launched.
		Intent dialogIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(DialogHostingActivity.class.getName(),
				dialogIntent.getComponent().getClassName());
		// Dialog id 1 is the dialog that asks for a file name.
		assertEquals(1, dialogIntent.getIntExtra("dialog_id", 0));
		assertEquals(suggested, dialogIntent.getStringExtra("initial_filename"));
		Activity dialog = Robolectric.buildActivity(
				DialogHostingActivity.class, dialogIntent).setup().get();
		// The dialog's layout is found by position: child 0 is the name field and child 1 is its
		// OK button.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText(file.getPath());
		layout.getChildAt(1).performClick();
		assertTrue(dialog.isFinishing());
		// Hands the dialog's result code and intent to the caller's `onActivityResult`, as Android
		// would.
		shadowOf(caller).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	private static Menu preparedMenu(Activity activity) {
		// A fresh `RoboMenu` runs through create and then prepare, so visibility and enabled state
		// are read as they would be when shown.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The teacher as the next screen restores it from the saved state. */
	private static ITeacher restoredState() {
		// A new teacher on the application context, filled only from the stored state.
		ITeacher teacher = new Teacher(RuntimeEnvironment.getApplication());
		new TeacherStoreRestoreSave(RuntimeEnvironment.getApplication(), teacher)
				.restoreState(RuntimeEnvironment.getApplication());
		return teacher;
	}

	private static String cues(ITeacher teacher) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < teacher.getNumUniqueCues(); i++) {
			// Each cue is shown through its `toString`, which the tests expect as "cue=answer".
			rows.add(teacher.getUniqueCueByIndex(i).toString());
		}
		return rows.toString();
	}

	private static String text(Activity activity, int id) {
		// EditText is a TextView, so this also reads editable fields.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String shownCue(ActivityController<QuizActivity> quiz) {
		// The quiz shows its current cue in the `EDIT_CUE` view.
		return text(quiz.get(), R.id.EDIT_CUE);
	}

	private static void assertShown(Activity activity, int id, boolean shown) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
		assertEquals(shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static View leafRow(View list, String name) {
		ArrayList<View> found = new ArrayList<>();
		// `findViewsWithText` matches any view whose text contains the name, ignoring case.
		list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		View v = found.isEmpty() ? null : found.get(0);
		// Climbs from the matched text view to the enclosing `PickLeafCell`, and returns null when
		// there is none.
		while (v != null && !(v instanceof PickLeafCell)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
