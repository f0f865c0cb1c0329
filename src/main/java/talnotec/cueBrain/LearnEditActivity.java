/*
 * Hosts the screen that shows the loaded cue list, either read-only (learn mode) or editable (edit
 * mode), depending on the "editing" intent extra. A Teacher is created in the constructor, and
 * this activity observes it: every teacher change comes back through OnTeacherUpdate, which
 * refreshes the title, status bar, list and empty-list views and, while editing, schedules a
 * debounced state store. Button clicks and options-menu selections both go through onClickButton.
 * Loading, clearing/creating, saving and speech are handed to helper request objects, which are
 * built in the constructor and released in onDestroy. In learn mode, a horizontal swipe leaves for
 * the quiz screen.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.ITeacherObserver;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Teacher.Teacher;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.FlingyActivity;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LearnEditActivity extends FlingyActivity implements ITeacherObserver,
		View.OnClickListener
{

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private final String TAG = this.getClass().getSimpleName();

	// for delayed state storage
	private Handler m_timerHandler = new Handler();
	/**
	 * Wall-clock time (ms) by which pending edits must be stored even if the user keeps editing; 0
	 * means no deadline is pending, and storeState resets it to 0.
	 */
	private long m_tickCountWhenMustStoreState = 0;
	/**
	 * Runs after 5 s without a new edit (see delayedStoreState); it is skipped while
	 * transitioning, which leaves the deadline set so the next edit can store immediately.
	 */
	private Runnable m_delayedStoreStateTimerTask = new Runnable()
	{
		public void run()
		{
			if (!isTransitioning())
			{
				if (BuildConfig.i_log)
					Log.v(TAG,
							"delayedStoreState() delayed store state timer task hit (user was idle for a while)");
				storeState();
			}
		}
	};

	/**
	 * Built in bindLayout, after the header is added, and used to find the current item for
	 * insert, delete, flag and menu highlighting.
	 */
	LearnEditListAdapter m_adapter = null;
	private ITeacher m_teacher = null;
	private TeacherStoreRestoreSave m_teacherStoreRestoreSave = null;
	protected Context m_context = null;

	private LoadRequest m_loadRequest = null;
	private ClearCreateRequest m_clearCreateRequest = null;

	private RelativeLayout m_mainPanel = null;
	private MenuItem m_insertBeforeMenuButton = null;
	private MenuItem m_deleteMenuButton = null;
	private MenuItem m_saveMenuButton = null;
	private MenuItem m_saveAsMenuButton = null;
	private MenuItem m_clearMenuButton = null;
	private MenuItem m_createMenuButton = null;
	private MenuItem m_editMenuButton = null;
	private MenuItem m_flagMenuButton = null;
	private MenuItem m_purchaseMenuButton = null;
	private MenuItem m_leaderboardMenuButton = null;
	private MenuItem m_quizHistoryMenuButton = null;
	private MenuItem m_speechLanguageMenuButton = null;
	private View m_noCuesViewLearn = null;
	private View m_noCuesViewEdit = null;
	private Button m_loadButton = null;
	private Button m_addToEndButton = null;
	/**
	 * Records whether the buttons were skinned at layout time, so onResume can compare it with the
	 * current "skin" preference.
	 */
	private boolean m_skinned = false;
	/**
	 * Read once from the intent in onCreate; the adapter, list focusability, menus and back
	 * behaviour all branch on it.
	 */
	private boolean m_editing = false;
	/**
	 * Set once by the first list scroll; after that the verbose gesture hint is never shown again
	 * in this instance.
	 */
	private boolean m_virginDismissed = false;
	private TextView m_statusBar = null;
	private LearnEditListView m_listView = null;
	private SpeechRequest m_speechRequest = null;
	private TextView m_listHeaderStatic = null;
	/**
	 * Load key for which the verbose hint last used up a show; seeing the same key again re-shows
	 * the hint without spending another one.
	 */
	private String m_lastVirginHintLoadKeyString = "";


	/**
	 * The teacher and the helpers that depend on it are created here, before onCreate, so they
	 * exist by the time any lifecycle callback or layout binding uses them.
	 */
	public LearnEditActivity()
	{
		super();

		m_teacher = new Teacher(this);
		m_teacher.registerObserver(this);

		m_context = this;
		m_teacherStoreRestoreSave = new TeacherStoreRestoreSave(m_context, m_teacher);
		m_loadRequest = new LoadRequest(m_context, m_teacher, this, this);
		m_clearCreateRequest = new ClearCreateRequest(this, m_teacher, m_teacherStoreRestoreSave,
				true);
		m_speechRequest = new SpeechRequest(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_editing = false; // by default
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra keeps the default false, i.e. learn mode.
			m_editing = intent.getBooleanExtra("editing", m_editing);
		}

		// must be requested before setContentView()
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		bindLayout();

		// The first scroll of the list dismisses the verbose gesture hint and refreshes the hint
		// panel; later scrolls return early.
		m_listView.setScrolledRunnable(new Runnable()
		{

			public void run()
			{
				if (isTransitioning()) return;
				if (m_virginDismissed) return;
				m_virginDismissed = true;
				updateGestureHintPanel();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// The timer task is removed first, so it cannot call storeState after
		// m_teacherStoreRestoreSave is nulled below.
		super.onDestroy();

		// for delayed state storage destructor
		if (m_timerHandler != null)
		{
			m_timerHandler.removeCallbacks(m_delayedStoreStateTimerTask);
			m_timerHandler = null;
		}

		if (m_loadRequest != null)
		{
			m_loadRequest.onDestroy();
			m_loadRequest = null;
		}

		if (m_clearCreateRequest != null)
		{
			m_clearCreateRequest.onDestroy();
			m_clearCreateRequest = null;
		}

		if (m_teacherStoreRestoreSave != null)
		{
			m_teacherStoreRestoreSave.onDestroy();
			m_teacherStoreRestoreSave = null;
		}

		if (m_speechRequest != null)
		{
			m_speechRequest.onDestroy();
			m_speechRequest = null;
		}

		if (m_listView != null)
		{
			m_listView.onDestroy();
			m_listView = null;
		}

		if (m_teacher != null)
		{
			m_teacher.cancel();
			m_teacher = null;
		}

		if (m_adapter != null)
		{
			m_adapter = null;
		}

		System.gc();
	}

	protected RelativeLayout getMainPanel()
	{
		return m_mainPanel;
	}

	/**
	 * The panel is inflated and set as content before bindWidgets, because the findViewById calls
	 * there need the content view in place.
	 */
	private void bindLayout()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		m_mainPanel =  (RelativeLayout) inflater.inflate(R.layout.learn_edit_layout, null);

		setContentView(m_mainPanel);

		bindWidgets();

		SkinServer skinServer = null;
		// The skin preference defaults to true when it has never been set.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("skin", true))
		{
			skinServer = new SkinServer(this.getResources());

			skinButton(m_loadButton, skinServer, 1);
			skinButton(m_addToEndButton, skinServer, 2);
			m_skinned = true;
		}

		createListHeader(m_listView);

		m_adapter = new LearnEditListAdapter(this, m_listView, m_teacher, skinServer,
				m_speechRequest, m_editing);
	}

	private boolean reloadActivityIfPreferencesChanged()
	{
		boolean reloaded = false;

		boolean skin = false;
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("skin", true))
		{
			skin = true;
		}
		// True when the preference and m_skinned disagree, e.g. skinned at creation but preference
		// now false; the activity is then rebuilt, and onResume skips its normal refresh.
		if ((m_skinned && !skin) || (!m_skinned && skin))
		{
			reloadActivityPreservingIntent();
			reloaded = true;
		}

		return reloaded;
	}

	/**
	 * The header's close button is routed to onClick, which maps BUT_CLOSE to the same handling as
	 * the back key.
	 */
	protected void createListHeader(final ListView listView)
	{
		View header = LayoutInflater.from(this).inflate(R.layout.title_header, null);
		m_listHeaderStatic = (TextView) header.findViewById(R.id.STATIC_TITLE);

		View closeButton = header.findViewById(R.id.BUT_CLOSE);
		if (closeButton != null)
		{
			closeButton.setOnClickListener(this);
		}

		updateListHeader();

		listView.addHeaderView(header);
	}

	/**
	 * Leaves the button unchanged when there is no skin server, no button, or no drawable for the
	 * given index.
	 */
	private void skinButton(Button button, final SkinServer skinServer, final int skinIndex)
	{
		if ((skinServer != null) && (button != null))
		{
			Drawable drawable = skinServer.get(SkinServer.Which.Button, skinIndex);
			if (drawable != null)
			{
				button.setBackgroundDrawable(drawable);
			}
		}
	}

	private void bindWidgets()
	{
		m_listView = (LearnEditListView) findViewById(R.id.LIST_LEARN_EDIT);
		checkView(m_listView);
		// Cells are focusable and clickable only in edit mode.
		m_listView.setItemsCanFocus(m_editing);
		m_listView.setClickable(m_editing);

		setLayoutAnimBasedOnPreviousFlingDirection(m_listView);

		m_statusBar = (TextView) findViewById(R.id.STATIC_STATUSBAR);
		checkView(m_statusBar);

		m_noCuesViewLearn = findViewById(R.id.VIEW_NO_CUES_LEARN);
		checkView(m_noCuesViewLearn);

		m_noCuesViewEdit = findViewById(R.id.VIEW_NO_CUES_EDIT);
		checkView(m_noCuesViewEdit);

		m_loadButton = (Button) findViewById(R.id.BUT_LOAD);
		m_loadButton.setOnClickListener(this);

		m_addToEndButton = (Button) findViewById(R.id.BUT_ADD_TO_END);
		m_addToEndButton.setOnClickListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		killAnyEmptyCuesIfAppropriate();

		// State is stored on pause in edit mode, or when the teacher reports zero progress time;
		// empty cues are removed first so they are not stored.
		if (m_editing || (m_teacher != null && m_teacher.getProgressTimeMs() == 0))
		{
			storeState();
		}

		m_speechRequest.onPause();
	}

	protected void storeState()
	{
		if (BuildConfig.i_log) Log.i(TAG, "Storing state");
		m_teacherStoreRestoreSave.storeState();
		m_tickCountWhenMustStoreState = 0;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// When preferences forced a reload, nothing else is restored here; the rebuilt activity
		// does it in its own onResume.
		if (reloadActivityIfPreferencesChanged())
		{
			if (BuildConfig.i_log) Log.i(TAG, "Reloading");
		}
		else
		{
			m_teacherStoreRestoreSave.restoreState(getBaseContext());
			m_loadRequest.loadAfterResumeIfAppropriate();

			// When edit mode has become impossible, this activity is already finishing, so the UI
			// refresh is skipped.
			if (!checkIfShouldSwitchToLearnMode())
			{
				if (!m_editing)
				{
					// speech availability may have changed, so reload its preferences
					m_speechRequest.loadPreferences();
					// With a speecher available, the volume keys control the music stream used for
					// speech; otherwise the default stream type applies.
					if (m_speechRequest.getSpeecher() != null)
					{
						setVolumeControlStream(AudioManager.STREAM_MUSIC);
					}
					else
					{
						setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
					}
				}

				updateWindowTitle();
				updateStatusBar();

				updateGestureHintPanel();

				// A null hint asks OnTeacherUpdate for a full refresh of every section.
				OnTeacherUpdate(null);
			}
		}
	}

	/**
	 * Shows the panel, plus a numbered three-step verbose hint for a first-run ("virgin" extra)
	 * user on a non-editable list, limited by a shows counter kept in shared preferences. Any
	 * exception goes to DialogUtility instead of crashing the screen.
	 */
	private void updateGestureHintPanel()
	{
		try
		{
			final ViewGroup panel = (ViewGroup) findViewById(R.id.VIEW_GESTURE_HINT);
			registerWithFlingyTouchListener(panel);

			TextView virginStatic = (TextView) findViewById(R.id.STATIC_GESTURE_HINT_VERBOSE);
			int virginVisibility = View.GONE;
			if (!shouldShowGestureHintPanel())
			{
				panel.setVisibility(View.GONE);
			}
			else
			{
				panel.setVisibility(View.VISIBLE);
				if (!m_virginDismissed)
				{
					final Intent intent = getIntent();
					if (intent != null)
					{
						if (intent.getBooleanExtra("virgin", false) && !m_teacher.canEdit())
						{
							boolean lastVirginHintLoadKeyStringMatchesCurrent = false;
							String currentLoadKeyString = m_teacher.getLoadKeyString();
							if ((currentLoadKeyString != null) &&
								(m_lastVirginHintLoadKeyString != null))
							{
								if (currentLoadKeyString.equals(m_lastVirginHintLoadKeyString))
								{
									lastVirginHintLoadKeyStringMatchesCurrent = true;
								}
							}

							final SharedPreferences prefs =
								PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							
							// Defaults to 3 when unset. Example: key A shown → 2 and A remembered;
							// resume with A → shown, still 2; load B → shown, 1. At 0, the hint
							// appears only for the remembered key.
							int showsRemaining = prefs.getInt("virgin_hint_shows_remaining", 3); 
							if (lastVirginHintLoadKeyStringMatchesCurrent || showsRemaining > 0)
							{
								String verboseText = "1. ";
								verboseText += m_context.getString(R.string.IDST_GESTURE_HINT_VERBOSE1);
								verboseText += "\n2. ";
								verboseText += m_context.getString(R.string.IDST_GESTURE_HINT_VERBOSE2);
								verboseText += "\n3. ";
								verboseText += m_context.getString(R.string.IDST_GESTURE_HINT_VERBOSE3);

								virginStatic.setText(verboseText);
								virginStatic.setTextColor(Color.GREEN);
								virginVisibility = View.VISIBLE;
								if (!lastVirginHintLoadKeyStringMatchesCurrent)
								{
									showsRemaining--;
									m_lastVirginHintLoadKeyString = currentLoadKeyString;
									final SharedPreferences.Editor editor = prefs.edit();
									editor.putInt("virgin_hint_shows_remaining", showsRemaining);
									// commit() writes the decremented count synchronously, so it
									// persists even if the activity is torn down soon after.
									editor.commit();
								}
							}
						}
					}
				}
			}
			// The verbose text stays GONE unless every condition above held, including when the
			// whole panel is hidden.
			virginStatic.setVisibility(virginVisibility);
		}
		catch (Exception e)
		{
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}

	/**
	 * Hidden in edit mode and while a load is in progress; subclasses may override this.
	 */
	protected boolean shouldShowGestureHintPanel()
	{
		boolean show = true;
		if (m_editing)
		{
			show = false;
		}
		else if (m_loadRequest != null)
		{
			if (m_loadRequest.isLoading())
			{
				show = false;
			}
		}
		return show;
	}

	private void updateListHeader()
	{
		// Only updated while the header title is visible, so a layout that hides it keeps its own
		// text.
		if ((m_listHeaderStatic != null) && (m_listHeaderStatic.getVisibility() == View.VISIBLE))
		{
			String titleString;
			if (m_editing)
			{
				titleString = getString(R.string.IDST_MENUITEM_EDIT);
			}
			else
			{
				titleString = getString(R.string.IDST_MENUITEM_VIEW);
			}

			m_listHeaderStatic.setText(titleString);
		}
	}

	@Override
	protected void updateWindowTitle()
	{
		if (m_teacher != null)
		{
			final String prefixString = null;
			final String identity = null;
			final String titleString =
				CueBrain.constructWindowTitleWithPrefix(m_context, m_teacher, prefixString,
						identity);
			setWindowTitle(titleString, m_listView);
		}
	}

	/**
	 * The bar is hidden when there is no text, so it takes up no space in learn mode.
	 */
	private void updateStatusBar()
	{
		if (m_statusBar != null)
		{
			String statusBarText = "";
			statusBarText = assembleStatusBarText(statusBarText);
			if (StringEx.IsEmpty(statusBarText))
			{
				m_statusBar.setVisibility(View.GONE);
				m_statusBar.setText(statusBarText);
			}
			else
			{
				m_statusBar.setText(statusBarText);
				m_statusBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * In edit mode the incoming text is replaced by the duplicate-check result, plus a
	 * save-disabled reminder in the lite build; otherwise the incoming text is returned unchanged,
	 * with null turned into "".
	 */
	protected String assembleStatusBarText(String statusBarText)
	{
		// by default, no status text unless in edit mode, in which case we show the duplicate
		// check result plus any other info that might be helpful while editing.

		if (statusBarText == null) statusBarText = "";

		if (m_editing)
		{
			statusBarText = m_teacher.checkForDuplicatesAndReturnUiString();

			// if we're in cuebrainlite and in edit mode, and saving is disabled (because we didn't
			// pay), we should be able to say that here as well as a reminder.
			if (m_editing && BuildConfig.i_lite)
			{
				if (!StringEx.IsEmpty(statusBarText))
				{
					statusBarText += "\n";
				}
				statusBarText +=
					m_context.getString(R.string.IDST_SAVE_DISABLED_BECAUSE_YOU_DIDNT_PAY);
			}
		}

		return statusBarText;
	}

	@Override
	public void onClick(View v)
	{
		onClickButton(v.getId());
	}

	/**
	 * Shared dispatcher for view clicks and options-menu items; it returns false for unknown ids,
	 * so onOptionsItemSelected can report the item as unhandled.
	 */
	private boolean onClickButton(final int id)
	{
		boolean swallowed = true;
		switch (id)
		{
			case R.id.BUT_CLOSE:
				onCommandClose();
				break;

			case R.id.BUT_SAVE:
				onCommandSave();
				break;

			case R.id.BUT_LOAD:
				onCommandLoad();
				break;

			case R.id.BUT_ADD_TO_END:
				onCommandAddToEnd();
				break;

			case R.id.BUT_PURCHASE:
				onCommandPurchase();
				break;

			case R.id.BUT_EDIT:
				onCommandEdit();
				break;

			case R.id.BUT_INSERT_BEFORE:
				onCommandInsertBefore();
				break;

			case R.id.BUT_DELETE:
				onCommandDelete();
				break;

			case R.id.BUT_SAVE_AS:
				onCommandSaveAs();
				break;

			case R.id.BUT_CLEAR:
				m_clearCreateRequest.onCommandClear();
				break;

			case R.id.BUT_SPEECH_LANGUAGE:
				onCommandSpeechLanguage();
				break;

			case R.id.BUT_OPTIONS:
				onCommandOptions();
				break;

			case R.id.BUT_QUIZ_HISTORY:
				onCommandQuizHistory();
				break;

			case R.id.BUT_CREATE:
				m_clearCreateRequest.onCommandCreate();
				break;

			case R.id.BUT_FLAG:
				onCommandFlag();
				break;

			case R.id.BUT_LEADERBOARD:
				onCommandLeaderboard();
				break;

			case R.id.BUT_EMAIL_FEEDBACK:
				onCommandEmailFeedback();
				break;

			default:
				swallowed = false;
				break;
		}
		return swallowed;
	}

	private void onCommandSpeechLanguage()
	{
		Intent i = new Intent(this, SpeechLanguageActivity.class);
		startActivity(i);
	}

	private void onCommandEmailFeedback()
	{
		CueBrain.startEmailFeedbackActivity(m_context);
	}

	private void onCommandOptions()
	{
		final Intent i = new Intent(this, CueBrainPreferenceActivity.class);
		startActivity(i);
	}

	private void onCommandClose()
	{
		onKeyDownBack();
	}

	private void onCommandPurchase()
	{
		CueBrain.gotoPurchaseMe(m_context);
	}

	/**
	 * The cue stays empty when no item is current (index -1); the load key is always sent, so the
	 * flag screen knows which list the cue came from.
	 */
	private void onCommandFlag()
	{
		String cue = "";
		final int index = m_adapter.getCurrentItemIndex();
		if (index != -1)
		{
			cue = m_teacher.getUniqueCueStringByIndex(index);
		}

		final Intent intent = new Intent(this, FlagCueCardActivity.class);
		String loadKey = m_teacher.getLoadKeyString();
		final Bundle bundle = new Bundle();
		bundle.putString("cue", cue);
		bundle.putString("loadKey", loadKey);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void onCommandAddToEnd()
	{
		if (m_teacher.canEdit())
		{
			int index = m_teacher.addUniqueCue();
			if (BuildConfig.i_log)
				Log.v(TAG, StringEx.format("onAddToEnd() added unique cue to end, index=%d", index));
			
			// The new cell is selected only when the list already had other cues; after adding the
			// very first cue no selection is requested.
			if ( m_teacher.getNumUniqueCues() != 1 ) {
				m_listView.setNewCellToSelectIndex(index);
			}
		}
	}

	private void onCommandLoad()
	{
		m_loadRequest.onLoad();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean swallowed = false;
		// Only the initial press is handled as back; repeated key events fall through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onKeyDownBack();
			swallowed = true;
		}
		if (!swallowed)
		{
			swallowed = super.onKeyDown(keyCode, event);
		}
		return swallowed;
	}

	private void onKeyDownBack()
	{
		/*
		 * back from edit mode finishes this activity (optionally going to the quiz), while back
		 * from learn mode starts loading another cue list.
		 */

		if (m_editing)
		{
			m_loadRequest.updateAlreadyLoadedLoadKeysPreference();

			// the starting intent decides whether leaving edit mode goes directly into quiz mode
			boolean goToQuiz = false;
			// Going to the quiz requires at least one cue and the "backFromEditingGoesToQuiz"
			// extra; otherwise edit mode just finishes.
			if (m_teacher.getNumUniqueCues() != 0)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					goToQuiz = intent.getBooleanExtra("backFromEditingGoesToQuiz", false);
				}
			}

			if (goToQuiz)
			{
				onCommandQuiz();
				finish();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// In learn mode, back (and the header close button) starts a load of another list
			// instead of leaving.
			onCommandLoad();
		}
	}

	private void onCommandInsertBefore()
	{
		if (m_teacher.canEdit())
		{
			if (BuildConfig.i_log) Log.v(TAG, "onInsertBefore()");
			int index = m_adapter.getCurrentItemIndex();
			// With no current item, inserting falls back to appending at the end.
			if (index == -1)
			{
				onCommandAddToEnd();
			}
			else
			{
				index = m_teacher.insertUniqueCueBefore(index);
				if (BuildConfig.i_log)
					Log.v(TAG, StringEx.format("onInsertBefore() added unique cue at index=%d", index));
				// The teacher's returned index is used for the selection, not the index that was
				// passed in.
				m_listView.setNewCellToSelectIndex(index);
			}
		}
	}

	private void onCommandDelete()
	{
		if (m_teacher.canEdit())
		{
			final int index = m_adapter.getCurrentItemIndex();
			if (index != -1)
			{
				if (BuildConfig.i_log)
					Log.v(TAG, StringEx.format("onDelete() deleting cue at index=%d", index));
				m_teacher.deleteUniqueCue(index);
			}
		}
	}

	private void onCommandEdit()
	{
		if (m_teacher.canEdit())
		{
			// Edit mode opens a new instance of this activity with the "editing" extra, stacked
			// above the learn-mode one.
			final Intent i = new Intent(this, LearnEditActivity.class);
			i.putExtra("editing", true);
			startActivity(i);
		}
	}

	private void onCommandSave()
	{
		m_teacherStoreRestoreSave.startSaveActivity(this);
	}

	private void onCommandSaveAs()
	{
		m_teacherStoreRestoreSave.startSaveAsActivity(this);
	}

	private void onCommandLeaderboard()
	{
		final Intent intent = new Intent(this, LeaderboardActivity.class);
		final String loadKey = m_teacher.getLoadKeyString();
		intent.putExtra("loadKey", loadKey);
		final String friendlyLoadKey = m_teacher.getFriendlyLoadKeyString();
		intent.putExtra("loadKeyFriendlyName", friendlyLoadKey);
		startActivity(intent);
	}

	private void onCommandQuizHistory()
	{
		final Intent intent = new Intent(this, QuizHistoryActivity.class);
		final String loadKey = m_teacher.getLoadKeyString();
		intent.putExtra("loadKey", loadKey);
		final String friendlyLoadKey = m_teacher.getFriendlyLoadKeyString();
		intent.putExtra("loadKeyFriendlyName", friendlyLoadKey);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (BuildConfig.i_log)
			Log.i(TAG, "Received requestCode " + requestCode + ", resultCode " + resultCode);

		// Each helper returns true when it consumed the result, so a result reaches only the first
		// handler that claims it; the save result is tried last.
		if (!m_loadRequest.onActivityResult(requestCode, resultCode, intent))
		{
			if (!m_clearCreateRequest.onActivityResult(requestCode, resultCode, intent))
			{
				// request code of the save dialog
				if (requestCode == 102)
				{
					m_teacherStoreRestoreSave.onSaveActivityResult(requestCode, resultCode, intent);
				}
			}
		}
	}

	private boolean checkIfShouldSwitchToLearnMode()
	{
		boolean willSwitch = false;

		if (m_editing)
		{
			// if we were just editing but it's no longer possible, let's just switch to learn
			// mode instead (no sense having an edit list when you can't edit, clear, create, or
			// save).

			if (!m_teacher.canEdit())
			{
				finish();
				// The restart intent carries no "editing" extra, so the new instance opens in
				// learn mode.
				final Intent i = new Intent(this, LearnEditActivity.class);
				startActivity(i);

				willSwitch = true;
			}
		}
		return willSwitch;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean showIt = super.onCreateOptionsMenu(menu);
		if (showIt)
		{
			MenuInflater inflater = getMenuInflater();
			// Each mode inflates its own menu. checkMenuItem throws if an expected item is missing
			// from that resource, while leaderboard and quiz history may be absent and are
			// null-checked later.
			inflater.inflate((m_editing) ? R.menu.edit_menu : R.menu.learn_menu, menu);

			m_purchaseMenuButton = menu.findItem(R.id.BUT_PURCHASE);
			checkMenuItem(m_purchaseMenuButton);

			if (m_editing)
			{
				m_insertBeforeMenuButton = menu.findItem(R.id.BUT_INSERT_BEFORE);
				checkMenuItem(m_insertBeforeMenuButton);

				m_deleteMenuButton = menu.findItem(R.id.BUT_DELETE);
				checkMenuItem(m_deleteMenuButton);

				m_saveMenuButton = menu.findItem(R.id.BUT_SAVE);
				checkMenuItem(m_saveMenuButton);

				m_saveAsMenuButton = menu.findItem(R.id.BUT_SAVE_AS);
				checkMenuItem(m_saveAsMenuButton);

				m_clearMenuButton = menu.findItem(R.id.BUT_CLEAR);
				checkMenuItem(m_clearMenuButton);

				m_speechLanguageMenuButton = menu.findItem(R.id.BUT_SPEECH_LANGUAGE);
				checkMenuItem(m_speechLanguageMenuButton);
			}
			else
			{
				m_createMenuButton = menu.findItem(R.id.BUT_CREATE);
				checkMenuItem(m_createMenuButton);

				m_editMenuButton = menu.findItem(R.id.BUT_EDIT);
				checkMenuItem(m_editMenuButton);

				m_flagMenuButton = menu.findItem(R.id.BUT_FLAG);
				checkMenuItem(m_flagMenuButton);
			}

			m_leaderboardMenuButton = menu.findItem(R.id.BUT_LEADERBOARD);
			m_quizHistoryMenuButton = menu.findItem(R.id.BUT_QUIZ_HISTORY);
		}
		return showIt;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean showIfAllowed = true;

		boolean showIt = super.onPrepareOptionsMenu(menu);

		// Empty cues are removed before someCues is computed, so a list holding only empty cues
		// counts as having none.
		killAnyEmptyCuesIfAppropriate();

		if (showIt)
		{
			final boolean someCues = m_teacher.getNumUniqueCues() > 0;

			// purchase is only offered in the lite build
			if (m_purchaseMenuButton != null) m_purchaseMenuButton.setVisible(BuildConfig.i_lite);

			if (m_editing)
			{
				final int currentItemIndex = m_adapter.getCurrentItemIndex();

				if (m_insertBeforeMenuButton != null)
					m_insertBeforeMenuButton.setVisible(currentItemIndex != -1);
				if (m_deleteMenuButton != null) m_deleteMenuButton.setVisible(currentItemIndex != -1);
				if (m_clearMenuButton != null) m_clearMenuButton.setVisible(m_editing && someCues);
				if (m_saveAsMenuButton != null)
				{
					m_saveAsMenuButton.setVisible(m_editing && someCues);
					m_saveAsMenuButton.setEnabled(!BuildConfig.i_lite);
				}
				if (m_saveMenuButton != null)
				{
					// Save needs a titled list, while Save As does not; both are visible but
					// disabled in the lite build.
					m_saveMenuButton.setVisible(m_editing && !m_teacher.isUntitled() && someCues);
					m_saveMenuButton.setEnabled(!BuildConfig.i_lite);
				}
				if (m_speechLanguageMenuButton != null)
				{
					m_speechLanguageMenuButton.setVisible(someCues);
				}
			}
			else
			{
				if (m_createMenuButton != null) m_createMenuButton.setVisible(someCues);
				if (m_editMenuButton != null) m_editMenuButton.setVisible(m_teacher.canEdit());
				// Flagging is offered only for non-editable lists that have cues.
				if (m_flagMenuButton != null) m_flagMenuButton.setVisible(someCues && !m_teacher.canEdit());
			}

			if (m_leaderboardMenuButton != null || m_quizHistoryMenuButton != null)
			{
				// A missing user id reads as 0, which hides quiz history below.
				final int userId =
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt(
							"active_user_id", 0);

				boolean canEdit = m_teacher.canEdit();
				// Parses as (someCues && !canEdit) OR a friendly name equal to "test" ignoring
				// case, because the ternary operator binds looser than ||.
				boolean dbFriendly =
					someCues && !canEdit ? true : false ||
						// the "test" cue list also counts as database friendly
						m_teacher.getFriendlyLoadKeyString().compareToIgnoreCase("test") == 0 ? true
						: false;

				if (m_leaderboardMenuButton != null)
				{
					m_leaderboardMenuButton.setVisible(dbFriendly);
				}
				if (m_quizHistoryMenuButton != null)
				{
					// Quiz history needs both a database-friendly list and a nonzero user id.
					m_quizHistoryMenuButton.setVisible((!dbFriendly || userId == 0) ? false
						: showIfAllowed);
				}
			}
		}
		return showIt;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		boolean proceedNormally = super.onMenuOpened(featureId, menu);
		// The current item is highlighted while the menu is open, so the user sees which cue
		// insert, delete or flag will act on; the highlight is removed when the menu closes.
		final int item = m_adapter.getCurrentItemIndex();
		if (item != -1)
		{
			m_adapter.highlightCurrentItemIndex(true);
		}
		return proceedNormally;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		m_adapter.highlightCurrentItemIndex(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean swallowed = super.onOptionsItemSelected(item);
		if (!swallowed)
		{
			if (onClickButton(item.getItemId()))
			{
				swallowed = true;
			}
		}
		return swallowed;
	}

	@Override
	protected boolean onLeftToRightSwipe()
	{
		return onHorizontalSwipe();
	}

	@Override
	protected boolean onRightToLeftSwipe()
	{
		return onHorizontalSwipe();
	}

	/**
	 * In learn mode both swipe directions go to the quiz and report the gesture as consumed; in
	 * edit mode it is left unconsumed.
	 */
	private boolean onHorizontalSwipe()
	{
		boolean consumed = false;
		if (!m_editing)
		{
			consumed = true;
			highlightSwipeViews();
			final Runnable later = new Runnable()
			{
				public void run()
				{
					if (isTransitioning())
					{
						if (BuildConfig.i_log)
							Log.v(TAG, "isTransitioning() so we will not highlight swipe views");
					}
					else
					{
						onCommandQuiz();
						finish();
					}
				}
			};
			// Posting to the list view runs the switch after the current touch handling finishes;
			// by then a transition may have started, in which case the switch is skipped.
			m_listView.post(later);
		}
		return consumed;
	}

	private void onCommandQuiz()
	{
		// The observer is removed during startActivity and added back afterwards, so teacher
		// updates raised within that call are not delivered to this activity.
		m_teacher.unregisterObserver(this);
		final Intent i = new Intent(this, QuizActivity.class);
		startActivity(i);
		m_teacher.registerObserver(this);
	}

	@Override
	public void OnTeacherUpdate(ITeacherObserver.cWhat hint)
	{
		if (hint == null)
		{
			// SetAll turns a null hint into a full refresh, which is how onResume requests one.
			hint = new ITeacherObserver.cWhat();
			hint.SetAll();
		}

		if (hint.i_updateCueFilesList)
		{
			updateWindowTitle();

			updateGestureHintPanel();
		}

		if (hint.i_checkForDuplicates)
		{
			updateStatusBar();
		}

		if (hint.i_updateUniqueCues)
		{
			// During a load the list is made INVISIBLE, not GONE, so it keeps its layout space,
			// and both empty-list views stay hidden until loading ends.
			if (m_loadRequest != null && m_loadRequest.isLoading())
			{
				m_listView.setVisibility(View.INVISIBLE);
				m_noCuesViewLearn.setVisibility(View.GONE);
				m_noCuesViewEdit.setVisibility(View.GONE);
			}
			else
			{
				m_listView.setVisibility(View.VISIBLE);
				m_adapter.notifyDataSetChanged();

				// Each empty-list view needs zero cues, no load in progress and a matching mode,
				// so at most one of the two is visible.
				int showIfNoneAndLearning =
					(m_teacher.getNumUniqueCues() == 0 && !m_editing && !m_loadRequest
						.isLoading()) ? View.VISIBLE : View.GONE;
				int showIfNoneAndEditing = (m_teacher.getNumUniqueCues() == 0 && m_editing && !m_loadRequest
					.isLoading()) ? View.VISIBLE : View.GONE;

				m_noCuesViewLearn.setVisibility(showIfNoneAndLearning);
				m_noCuesViewEdit.setVisibility(showIfNoneAndEditing);
			}
			updateGestureHintPanel();
		}

		if (hint.i_modifiedWhileEditing && m_editing)
		{
			if (BuildConfig.i_log) Log.v(TAG, "OnTeacherUpdate() hint.i_modifiedWhileEditing");
			delayedStoreState();
		}

		// editing may no longer be possible after any teacher update (e.g. a different list
		// was loaded), so check here
		checkIfShouldSwitchToLearnMode();
	}

	/**
	 * Fails fast with a NullPointerException when the layout lacks a required view, instead of
	 * failing later at first use.
	 */
	private void checkView(View view)
	{
		if (view == null)
		{
			throw new java.lang.NullPointerException();
		}
	}

	private void checkMenuItem(MenuItem item)
	{
		if (item == null)
		{
			throw new java.lang.NullPointerException();
		}
	}

	// don't store empty cues
	private void killAnyEmptyCuesIfAppropriate()
	{
		if (m_editing)
		{
			if (m_teacher.canEdit())
			{
				m_teacher.killAnyEmptyCuesIfAppropriate();
			}
		}
	}

	// for delayed state storage
	private void delayedStoreState()
	{
		// Debounces stores while editing: each edit restarts a 5 s idle timer, and the first edit
		// sets a 30 s deadline. Example: edits every 2 s from t=0 keep postponing the timer until
		// the edit at t=30.001 s, which stores at once; 5 s of idle stores sooner through the
		// timer task.
		if (m_editing)
		{
			m_timerHandler.removeCallbacks(m_delayedStoreStateTimerTask);
			final long ticksNow = System.currentTimeMillis();
			// Storing immediately resets the deadline to 0 through storeState, and no timer is
			// re-posted because it was just removed.
			if (m_tickCountWhenMustStoreState != 0 && ticksNow > m_tickCountWhenMustStoreState)
			{
				if (BuildConfig.i_log)
					Log.v(TAG, "delayedStoreState() storing state now cause it's been a while");
				storeState();
			}
			else
			{
				if (m_tickCountWhenMustStoreState == 0)
				{
					if (BuildConfig.i_log)
						Log.v(TAG,
								"delayedStoreState() setting initial value for when must store state");
					m_tickCountWhenMustStoreState = ticksNow + 30 * 1000;
				}

				if (BuildConfig.i_log)
					Log.v(TAG, "delayedStoreState() restarting delayed store state timer task");
				m_timerHandler.postDelayed(m_delayedStoreStateTimerTask, 5 * 1000);
			}
		}
	}

	/**
	 * These accessors let subclasses reach the shared load request, list view and teacher.
	 */
	protected LoadRequest getLoadRequest()
	{
		return m_loadRequest;
	}

	protected LearnEditListView getListView()
	{
		return m_listView;
	}

	protected ITeacher getTeacher()
	{
		return m_teacher;
	}
}
