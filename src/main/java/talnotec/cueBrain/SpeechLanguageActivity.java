/*
 * Lets the user pick a cue language and an answer language from two spinners that share one
 * adapter over a language model. On resume it restores the teacher state and starts a background
 * discovery thread. When that thread posts its done message, the discovered model replaces the
 * placeholder row and the spinners are set from the teacher's first unique cue; after that, each
 * user selection is written back to the teacher throughout. If discovery finds no available
 * languages, a speech data check runs once, and its runnable starts discovery again. State is
 * stored on pause, and a change to the skin preference reloads the activity instead of restoring.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.ITeacherObserver;
import talnotec.cueBrain.Teacher.Language;
import talnotec.cueBrain.Teacher.LanguageDiscoveryThread;
import talnotec.cueBrain.Teacher.LanguageModel;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Teacher.Teacher;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class SpeechLanguageActivity
  extends
    BetterActivity
  implements
    ITeacherObserver,
    AdapterView.OnItemSelectedListener
{
  // Never used at runtime; only keeps these classes referenced.
  private static final Unused m_unused = null;
  private static final UnusedDebug m_unusedDebug = null;

  private final String TAG = getClass().getSimpleName();

  private ITeacher m_teacher = null;
  private TeacherStoreRestoreSave m_teacherStoreRestoreSave = null;
  private Context m_context;

  private LanguageModel m_model;
  private Spinner m_cueSpinner;
  private Spinner m_answerSpinner;
  private SpeechLanguageListAdapter m_adapter = null;

  /**
   * Passed to the discovery thread as the message code it posts, and matched in the handler below.
   */
  private static final int MESSAGE_DISCOVERY_DONE = 2000;

  private LanguageDiscoveryThread m_discoveryThread = null;

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, so
   * processDiscoveredModel runs there and not on the discovery thread. Messages that arrive while
   * isTransitioning() is true are dropped.
   */
  private Handler m_discoveryDoneHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (!isTransitioning()) {
        switch (msg.what) {
          case MESSAGE_DISCOVERY_DONE:
            processDiscoveredModel();
          break;
        }
      }
    }
  };

  /**
   * Given to SpeechCheckDataRequest, which runs it after a speech data check so that languages are
   * discovered again.
   */
  private Runnable m_reloadActivityHandler = new Runnable() {
    public void run() {
      startDiscovery();
    }
  };

  // Whether the spinners have been skinned.
  private boolean m_skinned = false;

  private SpeechEngineNoteStatic m_noteStatic = null;

  private SpeechCheckDataRequest m_speechCheckDataRequest = null;
  /**
   * Set once the check has been started, so a second discovery that still finds no languages
   * updates the spinners instead of checking again.
   */
  private boolean m_speechCheckRunAlready = false;

  /**
   * The teacher, its store/restore helper and the speech check request are built here, before
   * onCreate, with the activity itself as context. Registering as observer routes teacher changes
   * to OnTeacherUpdate.
   */
  public SpeechLanguageActivity() {
    super();
    m_teacher = new Teacher(this);
    m_teacher.registerObserver(this);
    m_context = this;
    m_teacherStoreRestoreSave = new TeacherStoreRestoreSave(m_context, m_teacher);
    m_speechCheckDataRequest = new SpeechCheckDataRequest(this, m_reloadActivityHandler);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.speech_language);
    bindWidgets();

    m_model = new LanguageModel(m_context);
    // The adapter starts in loading state, so the automatic selection of this placeholder row is
    // not passed on to the teacher.
    m_model.add(new Language()); // used during loading

    m_adapter = new SpeechLanguageListAdapter(m_context, m_model);

    m_cueSpinner = (Spinner)findViewById(R.id.IDST_CUE_SPINNER);
    // Both spinners use the same adapter, so a language added to the model appears in both lists.
    m_cueSpinner.setAdapter(m_adapter);
    m_cueSpinner.setOnItemSelectedListener(this);

    m_answerSpinner = (Spinner)findViewById(R.id.IDST_ANSWER_SPINNER);
    m_answerSpinner.setAdapter(m_adapter);
    m_answerSpinner.setOnItemSelectedListener(this);

    updateTitleHeader();
    skinItIfNecessary();
  }

  private void bindWidgets() {
    m_noteStatic = (SpeechEngineNoteStatic)findViewById(R.id.STATIC_NOTE);
    m_noteStatic.showIfAppropriate();
  }

  private void skinItIfNecessary() {
    // The "skin" preference defaults to true. m_skinned records whether skinning was applied, so
    // reloadActivityIfPreferencesChanged can detect a toggle.
    if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("skin", true)) {
      SkinServer skinServer = new SkinServer(getResources());
      skinSpinner(m_cueSpinner, skinServer, SkinServer.Which.Cue);
      skinSpinner(m_answerSpinner, skinServer, SkinServer.Which.Answer);
      m_skinned = true;
    }
  }

  @SuppressWarnings("deprecation")
  private void skinSpinner(Spinner spinner, SkinServer skinServer, SkinServer.Which which) {
    if (skinServer != null && spinner != null) {
      // Always uses the drawable at index 0 for the given spinner role.
      Drawable drawable = skinServer.get(which, 0);
      if (drawable != null) {
        spinner.setBackgroundDrawable(drawable);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Discovery is cancelled before the helpers are released, and the handler is nulled last.
    killDiscoveryThreads();
    if (m_teacherStoreRestoreSave != null) {
      m_teacherStoreRestoreSave.onDestroy();
      m_teacherStoreRestoreSave = null;
    }
    if (m_teacher != null) {
      m_teacher.cancel();
      m_teacher = null;
    }
    if (m_speechCheckDataRequest != null) {
      m_speechCheckDataRequest.onDestroy();
      m_speechCheckDataRequest = null;
    }
    m_context = null;
    m_adapter = null;
    m_discoveryDoneHandler = null;
    System.gc();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancelling discovery on pause means no result is processed while paused; onResume starts a
    // fresh discovery.
    killDiscoveryThreads();
    if (m_teacher != null) {
      storeState();
    }
  }

  protected void storeState() {
    if (BuildConfig.i_log) {
      Log.i(TAG, "Storing state");
    }
    m_teacherStoreRestoreSave.storeState();
  }

  @Override
  public void onResume() {
    super.onResume();
    // When a reload is started, restoring and discovery are skipped here.
    if (reloadActivityIfPreferencesChanged()) {
      if (BuildConfig.i_log) {
        Log.i(TAG, "Reloading");
      }
    }
    else {
      m_teacherStoreRestoreSave.restoreState(getBaseContext());
      updateWindowTitle();
      startDiscovery();
    }
  }

  /**
   * When the discovery thread is done, it posts a message.
   */
  private void startDiscovery() {
    // Cancelling any running thread first keeps at most one discovery thread referenced at a time.
    killDiscoveryThreads();
    
    // Falls back to user 0 when no active user has been stored.
    int activeUserId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("active_user_id", 0);
    
    m_discoveryThread = new LanguageDiscoveryThread(m_context, m_discoveryDoneHandler,
    MESSAGE_DISCOVERY_DONE,
        activeUserId);

    m_discoveryThread.start();
    // The progress bar stays visible until hideProgressIndicatorIfAppropriate finds no thread.
    this.setProgressBarVisibility(true);
    this.setProgressBarIndeterminateVisibility(true);
  }

  private void processDiscoveredModel() {
    if (m_discoveryThread != null && !isTransitioning()) {
      if (BuildConfig.i_log) {
        Log.v(TAG, "processDiscoveredModel()");
      }
      // With a null model the adapter keeps the placeholder and stays in loading state, so
      // selections are not written back. m_model then becomes null, and
      // updateSpinnerSelectionFromTeacher returns without doing anything.
      LanguageModel model = m_discoveryThread.getDiscoveredModel();
      if (model == null) {
        if (BuildConfig.i_log) {
          Log.v(TAG, "processDiscoveredModel(), model is empty");
        }
      }
      else {
        if (BuildConfig.i_log) {
          Log.v(TAG, "processDiscoveredModel(), model is non-empty");
        }
        // Passing false takes the adapter out of loading state; from then on onItemSelected
        // updates the teacher.
        boolean stillLoading = false;
        m_adapter.setModel(model, stillLoading);
      }
      // The thread is cleared before hideProgressIndicatorIfAppropriate runs, so the progress bar
      // is hidden.
      m_discoveryThread = null;

      // Set the model in this activity so we can inspect whether there are
      // voices etc
      m_model = model;
      // The check's runnable calls startDiscovery again. Because the flag is set first, a second
      // empty result goes to the else branch.
      if (!m_speechCheckRunAlready && m_model != null && !m_model.areAnyLanguagesAvailable()) {
        // Cannot get any voices, so run a check, and rediscover when done.
        // Ensure this only happens once.
        m_speechCheckRunAlready = true;
        m_speechCheckDataRequest.runCheck();
      }
      else {
        updateSpinnerSelectionFromTeacher();
        updateWindowTitle();
      }
    }
    // Runs even when the message was skipped as transitioning, but it only hides the progress bar
    // if no thread is held.
    hideProgressIndicatorIfAppropriate();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (BuildConfig.i_log) {
      Log.i(TAG, "Received requestCode " + requestCode + ", resultCode " + resultCode);
    }
    // The speech data request sees every result. Only request 108 with result
    // RESULT_DISABLE_SPEECH closes this screen.
    m_speechCheckDataRequest.onActivityResult(requestCode, resultCode, intent);
    if (requestCode == 108) {
      if (resultCode == InstallSpeechDataActivity.RESULT_DISABLE_SPEECH) {
        finish();
      }
    }
  }

  private void updateSpinnerSelectionFromTeacher() {
    // If teacher or voices not yet loaded, ignore.
    if (m_model != null && m_teacher != null && m_cueSpinner != null && m_answerSpinner != null) {
      // Only the first unique cue decides both selections. With no cues, both languages stay empty
      // strings and are looked up as such.
      String cueLanguage = "";
      String answerLanguage = "";
      int numCues = m_teacher.getNumUniqueCues();
      if (numCues > 0) {
        CueLine cueLine = m_teacher.getUniqueCueByIndex(0);
        if (cueLine != null) {
          cueLanguage = cueLine.getCueLanguage();
          answerLanguage = cueLine.getAnswerLanguage();
        }
      }
      // Languages missing from the model get added, so tell the adapter
      // when the count has changed.
      int oldCount = m_model.getCount();
      int cueIndex = m_model.getIndexByLanguageAddIfDoesntExist(cueLanguage);
      int answerIndex = m_model.getIndexByLanguageAddIfDoesntExist(answerLanguage);
      int newCount = m_model.getCount();
      if (oldCount != newCount && m_adapter != null) {
        m_adapter.notifyDataSetChanged();
      }

      // Once loading is over, a new selection can fire onItemSelected, which writes these same
      // languages back to the teacher.
      m_cueSpinner.setSelection(cueIndex);
      m_answerSpinner.setSelection(answerIndex);
    }
  }

  private void updateTeacherFromSpinnerSelection() {
    if (!isTransitioning() && m_teacher != null && m_cueSpinner != null && m_answerSpinner != null) {
      // Positions index into the adapter's current model. For a position with no language,
      // getLanguageByIndex returns null and the language stays an empty string.
      int cueIndex = m_cueSpinner.getSelectedItemPosition();
      int answerIndex = m_answerSpinner.getSelectedItemPosition();
      String cueLanguage = "";
      String answerLanguage = "";
      Language cueLocale = m_adapter.getLanguageByIndex(cueIndex);
      if (cueLocale != null) {
        cueLanguage = cueLocale.toString();
      }
      Language answerLocale = m_adapter.getLanguageByIndex(answerIndex);
      if (answerLocale != null) {
        answerLanguage = answerLocale.toString();
      }
      // The boolean result reports whether the teacher changed anything. Only then are both speech
      // preferences switched on and committed synchronously.
      boolean modified = m_teacher.setCueAnswerLanguageThroughout(cueLanguage, answerLanguage);
      if (modified) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("speak", true);
        editor.putBoolean("speak_custom_cues", true);
        editor.commit();
      }
    }
  }

  // Implements OnItemSelectedListener
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    if (m_adapter != null && !m_adapter.isLoading()) {
      // Only tell the teacher once the list has finished loading.
      updateTeacherFromSpinnerSelection();
    }
  }

  // Implements OnItemSelectedListener
  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    return;
  }

  private void hideProgressIndicatorIfAppropriate() {
    // The bar is hidden only when no discovery thread is held.
    if (m_discoveryThread == null) {
      this.setProgressBarVisibility(false);
      this.setProgressBarIndeterminateVisibility(false);
    }
  }

  private void killDiscoveryThreads() {
    if (m_discoveryThread != null) {
      m_discoveryThread.cancel();
      m_discoveryThread = null;
      // Called after nulling the thread, so the bar is always hidden here.
      hideProgressIndicatorIfAppropriate();
    }
  }

  private void updateTitleHeader() {
    TextView titleStatic = (TextView)findViewById(R.id.LAYOUT_TITLE_HEADER).findViewById(R.id.STATIC_TITLE);
    if (titleStatic != null) {
      String head = m_context.getString(R.string.IDST_SPEECH_LANGUAGE);
      titleStatic.setText(head);
    }
  }

  /**
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is inflated only when the base class allows it to be shown.
    boolean showIt = super.onCreateOptionsMenu(menu);
    if (showIt) {
      getMenuInflater().inflate(R.menu.speech_language_menu, menu);
    }
    return showIt;
  }

  /**
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The base class gets the item first, and only unhandled items reach onClickButton.
    boolean swallowed = super.onOptionsItemSelected(item);
    if (!swallowed) {
      if (onClickButton(item.getItemId())) {
        swallowed = true;
      }
    }
    return swallowed;
  }

  @SuppressLint("NonConstantResourceId")
  private boolean onClickButton(int buttonId) {
    // Returns true only for the options button. Any other id reports not handled.
    boolean swallowed = true;
    switch (buttonId) {
      case R.id.BUT_OPTIONS:
        onCommandOptions();
      break;
      default:
        swallowed = false;
      break;
    }
    return swallowed;
  }

  private void onCommandOptions() {
    Intent i = new Intent(this, CueBrainPreferenceActivity.class);
    startActivity(i);
  }

  private boolean reloadActivityIfPreferencesChanged() {
    boolean reloaded = false;
    boolean skin = false;
    if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("skin", true)) {
      skin = true;
    }
    // Reloads when the applied skin state differs from the preference. For example, skinned at
    // creation but the preference is now false gives true || false, so the activity reloads.
    if ((m_skinned && skin == false) || (!m_skinned && skin == true)) {
      reloadActivityPreservingIntent();
      reloaded = true;
    }
    return reloaded;
  }

  // Implements ITeacherObserver
  @Override
  public void OnTeacherUpdate(cWhat hint) {
    // A null hint is treated as every flag set, so it also refreshes the title.
    if (hint == null) {
      hint = new cWhat();
      hint.SetAll();
    }
    if (hint.i_updateCueFilesList) {
      // Files list has changed
      updateWindowTitle();
    }
  }

  /**
   * Builds the window title from the teacher.
   */
  @Override
  protected void updateWindowTitle() {
    if (m_teacher != null) {
      String prefixString = null;
      String identity = null;
      // No prefix and no identity are given, so the title comes from the context and the teacher
      // alone.
      String titleString = CueBrain.constructWindowTitleWithPrefix(m_context, m_teacher, prefixString, identity);
      setWindowTitle(titleString, m_noteStatic);
    }
  }
}
