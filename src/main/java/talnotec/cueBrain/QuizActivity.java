/*
 * Runs one quiz screen in which a Teacher object serves cues and judges answers, either typed into
 * an edit or picked from up to six answer buttons. The activity registers itself as the Teacher's
 * observer, and every state change arrives through OnTeacherUpdate, whose hint flags choose which
 * parts of the screen to redraw. Loading, clearing, creating, saving and speech are handed to
 * helper request objects created in the constructor. Those helpers are wired back into the
 * lifecycle callbacks, which store and restore the teacher, sound and nagger state. Several
 * Handler and post() runnables drive timed work: a 333 ms clock, the flashing of the correct
 * answer after a wrong pick, debounced answer clicks and deferred speech. Each of them re-checks
 * isTransitioning() before it touches views.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Licensing.ILicenseChecker;
import talnotec.cueBrain.Licensing.ILicenseChecker.LicenseCheckResult;
import talnotec.cueBrain.Licensing.ILicenseCheckerResultListener;
import talnotec.cueBrain.Licensing.LicenseCheckerMaster;
import talnotec.cueBrain.Teacher.ClearCacheThread;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.CueLine.CueElement;
import talnotec.cueBrain.Teacher.FullWebMessageNagger;
import talnotec.cueBrain.Teacher.ISpeecher;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.ITeacherObserver;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.LiteWebMessageNagger;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Teacher.Teacher;
import talnotec.cueBrain.Teacher.TeacherSoundGroover;
import talnotec.cueBrain.Teacher.WebMessageNagger;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.FlingyActivity;
import talnotec.cueBrain.Utility.SimpleTextWatcher;
import talnotec.cueBrain.Utility.Splash;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Random;
import java.util.UUID;

public class QuizActivity extends FlingyActivity 
	implements ITeacherObserver, View.OnClickListener, TextView.OnEditorActionListener, IOnSimpleTextWatcher, ILicenseCheckerResultListener
{
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Runs one step of the correct-answer flash after a wrong choice; it is scheduled on
	 * m_flashCorrectAnswerHandler and skipped once the activity is leaving.
	 */
	private Runnable m_flashCorrectAnswerTask = new Runnable() {
		public void run() {
			if (!isTransitioning()) {
				flashCorrectAnswer();
			}
		}
    }; 
    private Handler m_flashCorrectAnswerHandler = new Handler();
    /**
     * Button whose background toggles during the flash; it is kept after the flash ends so the
     * next flash can first put its original background back.
     */
    private Button m_correctAnswerButtonToFlash = null;
    /**
     * Counts the flash steps down from INITIAL_ANSWER_BUTTON_FLASH_COUNT; even values show the
     * hint drawable and odd values the original, and 0 stops the rescheduling.
     */
    private int m_correctAnswerButtonToFlashCountRemaining = 0;
    /**
     * Background captured from the flashed button before the first toggle and restored whenever
     * the flash stops; it is reset to null when the skin preference changes so a stale skin
     * drawable is not restored.
     */
    private Drawable m_correctAnswerOriginalDrawable = null;
    private Drawable m_correctAnswerHintDrawable = null;
	private static final int INITIAL_ANSWER_BUTTON_FLASH_COUNT = 4;
    private static final int INITIAL_ANSWER_BUTTON_FLASH_DELAY_IN_MS = 1200;
    private static final int SUBSEQUENT_ANSWER_BUTTON_FLASH_DELAY_IN_MS = 200;

    private Handler m_timerHandler = new Handler();    
    /**
     * Clock tick: refreshes the time text and then asks only for a ghost progress update. Both
     * paths call updateCurrentTime, which removes the pending callback before reposting, so one
     * tick is pending at a time.
     */
    private Runnable m_updateTimeTask = new Runnable() {
    	public void run() {
    		if (!isTransitioningEx(false)) {
	    		updateCurrentTime();
	    		ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
	    		hint.i_updateFastestGhostProgress = true;
				OnTeacherUpdate(hint);
    		}
    	}
    };
	
	private Button m_loadButton = null;
    private Button m_editButton = null;
    private EditText m_cueEdit = null;
    private EditText m_answerEdit = null;
    private TextView m_cuesAnsweredStatic = null;
    private TextView m_cuesLeftStatic = null;
    private TextView m_timeStatic = null;
    private TextView m_versusStatic = null;
    private ProgressBar m_progressBar = null;
    private ProgressBar m_fastestGhostProgressBar = null;
    private View m_chooseAnswerRow = null;
    private View m_typeAnswerRow = null;
    private View m_messageCenterView = null;
    private TextView m_messageStatic = null;
    
    private LinearLayout m_someCuesView = null;
    private Toast m_wrongAnswerToast = null;
    private SpeechEngineNoteStatic m_noteStatic = null;
    
    private MenuItem m_editMenuButton = null;
    private MenuItem m_purchaseMenuButton = null;
    private MenuItem m_ignoreMenuButton = null;
    private MenuItem m_restartMenuButton = null;
    private MenuItem m_flagMenuButton = null;
    private MenuItem m_leaderboardMenuButton = null;
    private MenuItem m_quizHistoryMenuButton = null;
    private MenuItem m_saveMenuButton = null;
    private MenuItem m_saveAsMenuButton = null;
    
    private ILicenseChecker m_licenseChecker = null;
    /**
     * Answer buttons in teacher index order; the index of a button in this list is the index
     * passed to getChoosableAnswer, and its size is the number of choices requested in choose
     * mode.
     */
    private LinkedList<Button> m_choosableAnswerList = new LinkedList<Button>();
    
    private TeacherStoreRestoreSave m_teacherStoreRestoreSave = null;
    /**
     * The activity itself, kept as a Context so anonymous runnables and helpers can reach it
     * without qualified this.
     */
    private Context m_context = this;
    private LoadRequest m_loadRequest = null;
    private ClearCreateRequest m_clearCreateRequest = null;
    private SpeechRequest m_speechRequest = null;
    private ITeacher m_teacher = null;
    private TeacherSoundGroover m_soundGroover = null;
    /**
     * Stereo pan handed to the sound groover for the current answer: -1 for left-column buttons,
     * +1 for the others, 0 for typed answers; it is reset to 0 after every answer.
     */
    private float m_answerPan = 0.0f;
    private Random m_random = new Random();
    private SkinServer m_skinServer = null;
    private WebMessageNagger m_nagger = null;
	private boolean m_punishWithVibration = true;
	private boolean m_rewardWithVibration = true;

    /**
     * Cue line whose answer was spoken last; speakCorrectAnswer skips an answer whose text equals
     * this line's answer, and onCommandNext clears it after a correct answer.
     */
    private CueLine m_lastSpokenCorrectAnswerCueLine = null;
    /**
     * Cue text spoken last; speakCueTextNow only speaks text that differs from it, and a correct
     * answer nulls it so a repeated cue is still spoken.
     */
    private String m_lastSpokenCueText = null;
    /**
     * Non-null while a speak-cue runnable is posted but not yet run; it coalesces repeated
     * requests into one post.
     */
    private Runnable m_speakCueRunnable = null;

	private String m_activeIdentityName;
	
	/**
	 * Set when leaving for the leaderboard or quiz history screens and passed to the speech
	 * request on the next pause; onResume clears it.
	 */
	private boolean m_softPause = false;
	/**
	 * Blocks all OnTeacherUpdate redraws after results were shown and the quiz restarted, until
	 * onResume clears it.
	 */
	private boolean m_ignoreRefreshUntilNextResume = false;
	private boolean m_ignoreSpeakCueUntilNextResume = false;
	/**
	 * Uptime in ms before which answer-button clicks are rejected; 0 means no click has been seen
	 * yet.
	 */
	private long m_whenCanProcessChooseClicksAgain = 0; 

	/**
	 * Computed once in bindWidgetsChoosableAnswers and reapplied after any background change,
	 * since a new drawable can change the button height.
	 */
	private int m_answerButtonMinHeightInPixels = 0;
	private int m_cueButtonMinHeightInPixels = 0;
	
	private static final int ANSWER_BUTTON_NORMAL_MIN_HEIGHT_IN_DIPS = 46;
	/**
	 * One dip taller than the answer buttons; this value is also used as the minimum height of
	 * both edits.
	 */
	private static final int CUE_BUTTON_NORMAL_MIN_HEIGHT_IN_DIPS = ANSWER_BUTTON_NORMAL_MIN_HEIGHT_IN_DIPS + 1;
	
	private boolean m_showVersus = true;
	
	/**
	 * Choose mode needs at least this many unique cues; sets with 1 to 3 cues show a warning
	 * instead of a quiz.
	 */
	private final static int MIN_SUPPORTED_UNIQUE_CUES_IN_CHOOSE_MODE = 4;
	
    // unused 
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	
	/***********************************************************************************/

	public QuizActivity() {
		// The teacher and every helper are built here, before onCreate, so all lifecycle callbacks
		// can use them without null checks.
		if (BuildConfig.i_log) Log.v(TAG, "Constructor");
		
		m_teacher = new Teacher(this);
		m_teacherStoreRestoreSave = new TeacherStoreRestoreSave(m_context, m_teacher);	        
		// Clear/create, load and save logic share this one Teacher instance, so their changes
		// reach this activity through the observer callback.
		m_clearCreateRequest = new ClearCreateRequest(this, m_teacher, m_teacherStoreRestoreSave, true);
		m_loadRequest = new LoadRequest(m_context, m_teacher, this, this);
       
        // Handed to the speech request; when it runs it redraws the generic parts so the cue
        // clickability and enabling reflect the now available speech engine.
        Runnable onCreateSpeecherHandler = new Runnable() {
            public void run() {
                if (!isTransitioning()) {
                    ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
                    hint.i_updateGeneric = true; // update button enabling
                    OnTeacherUpdate(hint);
                }
            }
        };
        m_speechRequest = new SpeechRequest(this);
        m_speechRequest.setOnCreateHandler(onCreateSpeecherHandler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		if (BuildConfig.i_log) Log.v(TAG, "onCreate()");		
				
		// Debug mode is decided from the preferences before any window feature is requested.
		Context baseContext = getBaseContext();		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		CueBrain.enterDebugModeIfDebugUserActive(prefs);
		
		// Window features must be requested before setContentView, which is why this choice comes
		// first.
		if (shouldDoFullscreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		
		setContentView(R.layout.quiz);
		CueBrain.updateAdViewVisibility(this);
				
		// Runs before the widgets are bound; a result only arrives later through
		// onLicenseCheckResult.
		createLicenseCheckerIfAppropriate();
        
        bindWidgets();				
		updateEnabling();
		// Registration comes after bindWidgets because every observer callback writes into the
		// bound views; the null hint then forces one full redraw.
		m_teacher.registerObserver(this);	
		OnTeacherUpdate(null);
	}
	
	/**
	 * Returns true only for short landscape screens: for example a landscape height of 320 dips
	 * goes fullscreen, while 480 dips keeps the title bar and the progress feature.
	 */
	private boolean shouldDoFullscreen() {
		boolean doFullScreen = false;
		
		try {
			boolean isLandscape = isLandscape();
			if (isLandscape) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				float heightInPixels = dm.heightPixels;
				float heightInDips = pixelsToDips(heightInPixels);
				if (heightInDips < 400) {
					doFullScreen = true;
				}
			}
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
		
		return doFullScreen;
	}

	/***********************************************************************************/
	
	@Override
	public void onPause() {		
		super.onPause();
		if (BuildConfig.i_log) Log.v(TAG, "onPause()");
		
		// Clears the clear/create helper's ignore-refresh flag on every pause, so that flag only
		// suppresses refreshes within one resumed period.
		m_clearCreateRequest.resetActivityShouldIgnoreRefreshUntilNextPause();
		// The teacher state is stored before the groover and nagger are torn down, so the next
		// onResume can restore it even if the process is killed.
		m_teacherStoreRestoreSave.storeState();
		
		if (m_soundGroover != null) {
			// The groover state is written to its file before the groover is cancelled and
			// dropped; onResume creates a new one from the preferences and reads this file back.
			storeSoundGrooverState();
			m_soundGroover.cancel();
			m_soundGroover = null;
		}
		
        // A soft pause, set when the leaderboard or quiz history screen was opened, is reported to
        // the speech request, which decides what to keep.
        m_speechRequest.onPauseEx(m_softPause);
		
		if (m_nagger != null) {
			m_nagger.cancel();
			m_nagger.storeState();
			m_nagger = null;
		}
		
		// A toast outlives the activity on screen, so it is cancelled here rather than left to
		// time out.
		killWrongAnswerToast();
		
		System.gc();
	}
	
	private void killWrongAnswerToast() {
		if (m_wrongAnswerToast != null) {
			m_wrongAnswerToast.cancel();
			m_wrongAnswerToast = null;
		}
	}

	/***********************************************************************************/

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		if (BuildConfig.i_log) Log.v(TAG, "startActivity(), startingAnotherActivity");
	}

    /***********************************************************************************/
	
	@Override
	public boolean isFinishing() {
		// Also reports finishing after onDestroy has nulled m_teacher, so the posted runnables
		// that check isTransitioning do not run against a destroyed activity.
		boolean finisher = false;
		if (super.isFinishing()) {
			finisher = true;
		}
		if (m_teacher == null) {
			finisher = true;
		}				
		return finisher;		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (BuildConfig.i_log) Log.v(TAG, "onDestroy()");
		
		// Pending ticks and flash steps are removed before the handlers are nulled;
		// updateCurrentTime and stopFlashingCorrectAnswer check for a null handler.
		m_timerHandler.removeCallbacks(m_updateTimeTask);
		m_timerHandler = null;

        m_flashCorrectAnswerHandler.removeCallbacks(m_flashCorrectAnswerTask);
		m_flashCorrectAnswerHandler = null;

		// The teacher is cancelled and nulled first, so isFinishing reports true from here on.
		if (m_teacher != null) {
			m_teacher.cancel();
			m_teacher = null;
		}				
		m_soundGroover = null;
		
		if (m_loadRequest != null) {
			m_loadRequest.onDestroy();
			m_loadRequest = null;
		}
		
        if (m_clearCreateRequest != null) {
            m_clearCreateRequest.onDestroy();
            m_clearCreateRequest = null;
        }

        if (m_speechRequest != null) {
            m_speechRequest.onDestroy();
            m_speechRequest = null;
        }
        
        if (m_teacherStoreRestoreSave != null) {
        	m_teacherStoreRestoreSave.onDestroy();
        	m_teacherStoreRestoreSave = null;
        }
        
        if (m_licenseChecker != null) {
            m_licenseChecker.onDestroy();
            m_licenseChecker = null;
        }
                
        m_correctAnswerOriginalDrawable = null;
        m_correctAnswerHintDrawable = null;

		// Unskinning must happen while m_skinServer is still set, because unskinButton and
		// unskinChoosableAnswerButtons do nothing once it is null.
		unskinButton(m_loadButton);
		unskinButton(m_editButton);
		unskinChoosableAnswerButtons();
        m_skinServer = null;
		
		System.gc();
	}
	
    /***********************************************************************************/
    
	@Override
	public void onResume() {
	    super.onResume();
	    if (BuildConfig.i_log) Log.v(TAG, "onResume()");
	    
	    // Both flags are cleared at the start of every resume, so redraws and the normal speech
	    // pause are back in effect.
	    m_softPause = false;
	    m_ignoreRefreshUntilNextResume = false;
	    
        // The teacher state is restored before the preferences are read, because loadPreferences
        // pushes the quiz mode and the choice count into the restored teacher.
        m_teacherStoreRestoreSave.restoreState(getBaseContext());

        boolean reloadActivity = loadPreferences();

        // Must follow loadPreferences, which creates the groover; restoreSoundGrooverState does
        // nothing while m_soundGroover is null.
        restoreSoundGrooverState();
	    
        if (reloadActivity) {
            // Skinning was just turned off, and skinned backgrounds are not removed in place, so
            // the activity is restarted instead of refreshed.
            reloadActivity(); 
        } else {
            m_loadRequest.loadAfterResumeIfAppropriate();
            
            focusAnswerEditIfAppropriate();

            // Skips the full redraw while the clear/create helper has asked for refreshes to be
            // ignored until the next pause.
            if (!m_clearCreateRequest.activityShouldIgnoreRefreshUntilNextPause()) {
                OnTeacherUpdate(null);
            }
            
            // The remaining steps show dialogs, speak or start activities, so they are skipped
            // when the activity is already finishing or being left.
            if (!isTransitioning()) {
                checkIfWeAreShowingEnoughChoosableCues();
                // When the lite build forwards to the load screen, this activity is finishing, and
                // splash, release notes, nagger and speech are all skipped.
                if (!checkIfWeShouldForwardToLoadActivity()) {                                    
                    Splash.showIfAppropriate(this);
                    m_speechRequest.loadPreferences();

                    checkIfCurrentVersionChangedAndShowReleaseNotes();
                    
                    createNaggerIfAppropriate();
                    if (m_nagger != null) {
                        m_nagger.restoreState();
                    }
                    
                    focusAnswerEditIfAppropriate();
                    
                    // Cue speech is allowed again from here, and the current cue is spoken once
                    // the speech engine is available.
                    m_ignoreSpeakCueUntilNextResume = false;
                    speakCueTextIfAppropriate();
                    
                    updateGestureHintPanel();
                }
            }
        }        
	}
		
    /***********************************************************************************/
	
    /**
     * @return {@code true} if launching a new activity.
     */
    private boolean checkIfWeShouldForwardToLoadActivity() {
        boolean activityForwarded = false;
        
        // Only lite builds forward to the cue card picker, and only when no cues are loaded and no
        // unsaved edit is pending.
        if (BuildConfig.i_lite) {
            final Context baseContext = getBaseContext();
            final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
            
            // forward at most once per process
            final int lastSkipPid = defaultPrefs.getInt("last_skip_pid", 0);
            final int currentPid = android.os.Process.myPid();
            
            final Editor editor = defaultPrefs.edit();
            // The current process id is written on every lite resume, whether or not it forwards,
            // so forwarding happens at most once per process: stored 0 and pid 1234 forwards, and
            // the next resume in the same process sees 1234 and stays.
            editor.putInt("last_skip_pid", currentPid);
            editor.commit(); 

            if ((m_teacher.getNumUniqueCues() == 0) && !m_teacher.needsToSaveAfterModifiedWhileEditing()) {
                if (currentPid != lastSkipPid) {
                    Intent intent = new Intent(this, PickCueCardsToLoadActivity.class);
                    startActivity(intent);
                    finish();                    
                    activityForwarded = true;
                    // Marks the activity as starting another one, so isTransitioning makes the
                    // rest of onResume skip its work.
                    setStartingAnotherActivity();
                }
            }
        }
        
        return activityForwarded;
    }
    
    private void checkIfWeAreShowingEnoughChoosableCues() {
        /*
         *  Before the quiz has started in choose mode, restart it if fewer answer buttons
         *  are visible than there are unique cues available to fill them.
         */

        if (m_teacher.getProgressTimeMs() != 0 || isInQuizModeTyping()) {
            return;
        }
        
        // Counts all buttons and the visible ones; for example 6 buttons with 4 visible and 5
        // unique cues triggers a restart so the fifth cue can fill a button.
        int numVisibleChoosableAnswerButtons = 0;        
        int numSupportedChoosableAnswerButtons = 0;
        for(Button choice : m_choosableAnswerList) {
            numSupportedChoosableAnswerButtons++;
            if (choice.getVisibility() == View.VISIBLE) {
                numVisibleChoosableAnswerButtons++;
            }
        }

        if (numVisibleChoosableAnswerButtons < numSupportedChoosableAnswerButtons) {
            int numUniqueCues = m_teacher.getNumUniqueCues();
            if (numUniqueCues > numVisibleChoosableAnswerButtons) {                
                // The restart makes the teacher recompute its choices, which then reach the
                // buttons through the observer update.
                m_teacher.restart();
            } 
        }
    }
    
    /***********************************************************************************/

    private void reloadActivity() {
        // Finishes first and then starts a fresh instance of this activity, so the layout and its
        // skins are built again from scratch.
        finish();
        
        Intent i = new Intent(m_context, QuizActivity.class);
        startActivity(i);
    }

    /***********************************************************************************/

    final static protected String GROOVER_STORE_RESTORE_STATE_FILE_NAME = "cue-brain-groover-state.dat";

    /**
     * With no groover the state file is deleted, so a later restoreSoundGrooverState never reads
     * stale state.
     */
    public void storeSoundGrooverState() {
        try {
            if (m_soundGroover == null) { 
                m_context.deleteFile(GROOVER_STORE_RESTORE_STATE_FILE_NAME);
            } else {
                final FileOutputStream os = m_context.openFileOutput(GROOVER_STORE_RESTORE_STATE_FILE_NAME, Context.MODE_PRIVATE);
                m_soundGroover.storeState(os);
            }
        } catch (Exception e) {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }
    }

    /***********************************************************************************/

    public void restoreSoundGrooverState() {
        try {
            // Without a groover there is nothing to restore into, so the file is not opened at
            // all.
            if (m_soundGroover != null) {
                FileInputStream fis = m_context.openFileInput(GROOVER_STORE_RESTORE_STATE_FILE_NAME);
                m_soundGroover.restoreState(fis);
            }
        } catch (FileNotFoundException e) { 
            // the file might not have been created yet
        } catch (Exception e) {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }
    }

    /***********************************************************************************/
    
	private boolean loadPreferences() {
        // Returns true only when skinning was on and is now turned off; onResume then reloads the
        // activity.
        boolean reloadActivity = false;
        
		final Context baseContext = getBaseContext();		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseContext);

        int quizMode = CueBrain.getCurrentQuizMode(prefs);
		m_teacher.setActiveQuizMode(quizMode);
		// In choose mode the teacher fills as many answers as there are buttons (six); 0 choices
		// is what isInQuizModeTyping treats as typing mode.
		if (quizMode == ITeacher.QUIZ_MODE_CHOOSE) { // multiple choice
		    m_teacher.setNumChoosableAnswers(m_choosableAnswerList.size());
		} else { // type the answer
		    m_teacher.setNumChoosableAnswers(0);
		}

		String competeRadius = prefs.getString("compete_radius", "compete_radius_global");
		m_teacher.setActiveCompeteRadius(competeRadius);

        String allUserIds = prefs.getString("all_user_ids", "");
        m_teacher.setAllUserIds(allUserIds);

        boolean shareMyLocation = prefs.getBoolean("share_my_location", true);
		m_teacher.setActiveShareMyLocation(shareMyLocation);
		
		// The current field value is the default, so a preference that was never set keeps the
		// initial true.
		m_showVersus = prefs.getBoolean("versus", m_showVersus);

		m_punishWithVibration = prefs.getBoolean("punish_with_vibration", m_punishWithVibration);
		m_rewardWithVibration = prefs.getBoolean("reward_with_vibration", m_rewardWithVibration);
		        
        boolean shouldEnableSkin = prefs.getBoolean("skin", true);
        if (shouldEnableSkin) {
            // The skin server is created only when skinning turns on; the cached flash drawables
            // are dropped so the next flash captures the skinned background.
            if (m_skinServer == null) {
                m_skinServer = new SkinServer(getResources());
                skinButton(m_loadButton);
                skinButton(m_editButton);
                m_correctAnswerOriginalDrawable = null;
                m_correctAnswerHintDrawable = null;
            }
        } else {
            if (m_skinServer != null) {
                reloadActivity = true;
            }
            m_skinServer = null;
            m_correctAnswerOriginalDrawable = null;
            m_correctAnswerHintDrawable = null;
        }	        
                
        // The groover must be set up before the volume stream is chosen, because that choice
        // depends on whether the groover exists.
        loadPreferencesForSoundGroover(prefs);
        
        loadPreferencesSetVolumeControlStream();
        
        // Reads the active user's name for the window title; an unreadable file or an empty name
        // both leave the name null.
        loadPreferencesActiveIdentityName();
		
        return reloadActivity;        
	}
	
	/***********************************************************************************/
    
    private void showNoteStaticIfAppropriate() {            
        // The note is only offered while cues are still left to answer.
        if ((m_teacher != null) && (m_teacher.getNumCuesLeft() > 0)) {
            m_noteStatic.showIfAppropriate();
        }
    }
    
    private void killNoteStatic() {
        m_noteStatic.kill();
    }
    
    /**
     * Reads the identity of the active user and stores its name.
     */
    private void loadPreferencesActiveIdentityName() {
        int activeUserId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("active_user_id", 0);
        Identity identity = new Identity(m_context);
        identity.setUserId(activeUserId);
        
        boolean getSuccess = identity.readFromFile();
        if (getSuccess) {
            m_activeIdentityName = identity.getName(); 
            // An empty name is normalised to null, so callers only need to test for null.
            if (m_activeIdentityName.length() == 0) {
                m_activeIdentityName = null;
            }
        } else {
            m_activeIdentityName = null; 
        }
    }
    
    /***********************************************************************************/
    
    private void checkIfCurrentVersionChangedAndShowReleaseNotes() {
        // Deferred 200 ms through a view post so the dialog opens after the screen has settled,
        // and re-checked then in case the activity is already leaving.
        if (m_someCuesView != null) {
            Runnable later = new Runnable() {
                public void run() {
                    if (isTransitioning()) {
                        if (BuildConfig.i_log) Log.v(TAG, "isTransitioning() so we will not show release notes dialog");
                    } else {
                        checkIfCurrentVersionChangedAndShowReleaseNotesNow();        
                    }
                }
            };
            m_someCuesView.postDelayed(later, 200);
        }
    }

    private void checkIfCurrentVersionChangedAndShowReleaseNotesNow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        float currentVersion = CueBrain.getCurrentVersion(m_context);
        // On the first run no stored version exists, so currentVersion is the default and no notes
        // are shown.
        float lastRunVersion = prefs.getFloat("app_version_last_run", currentVersion);
        
        Editor editor = prefs.edit();
        // The current version is stored before comparing, so the notes appear only once per
        // upgrade.
        editor.putFloat("app_version_last_run", currentVersion);
        editor.commit();

        // For example a last run of 6.03 and a current version of 6.1 shows the about dialog, and
        // in the lite build 6.03 <= 6.03003 also starts a cache-clearing thread.
        if (lastRunVersion < currentVersion) {
            onCommandAbout();
            
            if (BuildConfig.i_lite) {
                final double LAST_VERSION_NEEDING_CACHE_CLEAR = 6.03003;
                if (lastRunVersion <= LAST_VERSION_NEEDING_CACHE_CLEAR) {
                    // clear the cache after upgrading from an old version
                    final ClearCacheThread clearCacheThread = new ClearCacheThread(m_context, null, 0);
                    clearCacheThread.start();
                }
            }
        }
    }
    
	/***********************************************************************************/

    private void loadPreferencesForSoundGroover(final SharedPreferences prefs) {
        boolean grooverCurrentlyEnabled = (m_soundGroover != null);
        
        // The options start with their own defaults, and each preference overrides one of them
        // only when it has been set.
        TeacherSoundGroover.Options grooverOptions = new TeacherSoundGroover.Options();
        grooverOptions.i_correct = prefs.getBoolean("reward_with_grooves", grooverOptions.i_correct);
        grooverOptions.i_wrong = prefs.getBoolean("punish_with_sound", grooverOptions.i_wrong);
        grooverOptions.i_done = prefs.getBoolean("play_results_sounds", grooverOptions.i_done);
        
        // The existing groover is kept and only gets new options; a groover is created only when
        // none exists.
        if (grooverOptions.isEnabled()) {
            if (!grooverCurrentlyEnabled) {
                m_soundGroover = new TeacherSoundGroover(m_context);
            }
            m_soundGroover.setOptions(grooverOptions);
        } else if (!grooverOptions.isEnabled() && grooverCurrentlyEnabled) {
            if (m_soundGroover != null) {        
                m_soundGroover.cancel();
                m_soundGroover = null;
            }
        }
    }

    /***********************************************************************************/

	private void loadPreferencesSetVolumeControlStream() {
	    // When any sound source exists, the hardware volume keys control the music stream;
	    // otherwise the default stream is used.
	    if ((m_soundGroover == null) && (m_speechRequest.getSpeecher() == null)) {
	        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	    } else {
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    }
    }

	/***********************************************************************************/
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	/***********************************************************************************/
	
    private void bindWidgets() {
        // Each view is looked up once, and checkView throws at once when a view is missing from
        // the layout, rather than failing later inside a callback.
        m_loadButton = (Button)findViewById(R.id.BUT_LOAD);
        m_loadButton.setOnClickListener(this);
        
        m_editButton = (Button)findViewById(R.id.BUT_EDIT);
        m_editButton.setOnClickListener(this);
        
        m_cueEdit = (EditText)findViewById(R.id.EDIT_CUE);
        m_cueEdit.setOnEditorActionListener(this);
        m_cueEdit.setOnClickListener(this);
        
        m_chooseAnswerRow = findViewById(R.id.ROW_CHOOSE_ANSWER);
        m_typeAnswerRow = findViewById(R.id.ROW_TYPE_ANSWER);
        
        m_answerEdit = (EditText)findViewById(R.id.EDIT_ANSWER);
        m_answerEdit.setOnEditorActionListener(this);
        // The watcher reports back through onTextChanged with the edit as the source, so
        // onTextChanged can tell which edit changed.
        m_answerEdit.addTextChangedListener(new SimpleTextWatcher(this, m_answerEdit));        

        bindWidgetsChoosableAnswers();
        
        m_cuesAnsweredStatic = (TextView)findViewById(R.id.TEXT_CUES_ANSWERED);
        checkView(m_cuesAnsweredStatic);
        
        m_cuesLeftStatic = (TextView)findViewById(R.id.TEXT_CUES_LEFT);
        checkView(m_cuesLeftStatic);
        
        m_timeStatic = (TextView)findViewById(R.id.TEXT_TIME);
        checkView(m_timeStatic);

        m_versusStatic = (TextView)findViewById(R.id.TEXT_VERSUS);
        checkView(m_versusStatic);

	    m_progressBar = (ProgressBar)findViewById(R.id.PROGRESS_BAR);
        m_progressBar.setMax(100);

        m_fastestGhostProgressBar = (ProgressBar)findViewById(R.id.FASTEST_GHOST_PROGRESS_BAR);
        m_fastestGhostProgressBar.setMax(100);

        m_someCuesView = (LinearLayout)findViewById(R.id.VIEW_SOME_CUES);
        checkView(m_someCuesView);
        
        // The cue area animates in from the side the previous fling came from.
        setLayoutAnimBasedOnPreviousFlingDirection(m_someCuesView);

        m_messageCenterView = findViewById(R.id.VIEW_MESSAGE_CENTER);
        checkView(m_messageCenterView);
        
        m_messageStatic = (TextView)findViewById(R.id.STATIC_MESSAGE);
        checkView(m_messageStatic);
        
        m_noteStatic = (SpeechEngineNoteStatic)findViewById(R.id.STATIC_NOTE);
        checkView(m_noteStatic);
    }
	
    private void bindWidgetsChoosableAnswers() {
        // The buttons are added as 1,4,2,5,3,6, so teacher answers 0..5 alternate between the left
        // column (1-3) and the right column (4-6), row by row.
        m_choosableAnswerList.add((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_1)); 
        m_choosableAnswerList.add((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_4));

        m_choosableAnswerList.add((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_2)); 
        m_choosableAnswerList.add((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_5));
                
        m_choosableAnswerList.add((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_3));
        m_choosableAnswerList.add((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_6));
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float heightInPixels = dm.heightPixels; 
        float heightInDips = pixelsToDips(heightInPixels);

        float phoneRatio;
        boolean landscape = isLandscape();
        // Landscape and portrait use different height ratios for the font size and the padding.
        if (landscape) {
            phoneRatio = 0.052083332f;
        } else {
            phoneRatio = 0.02625f;            
        }

        float fontSize = 0;
        
        // Only tablet scaling sets an explicit font; for example 1000 dips of portrait height ×
        // 0.02625 gives 26.25 dip for the buttons and 31.5 dip for both edits.
        if (isTabletScaling()) {
             fontSize = heightInDips * phoneRatio;
             
             // the edits get a slightly larger font than the answer buttons
             float bigFontSize = fontSize * 1.2f;
             
             m_answerEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bigFontSize);
             m_cueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bigFontSize);
        }

        // Extra padding derived from the pixel height; for example 800 px portrait gives
        // (int)(800×0.02625)=21, then 21×3/2=31 px.
        int padAdd = (int)(heightInPixels * phoneRatio);
        if (!landscape) {
            padAdd = padAdd * 3 / 2;
        }
        
        // Tablets size the buttons straight from the pixel height (for example 768 px landscape ×
        // 0.17708333 = 136 px); phones add the padding to fixed dip heights.
        if (isTabletScaling()) {
            if (landscape) {
                m_answerButtonMinHeightInPixels = (int) (0.17708333f * heightInPixels);
                m_cueButtonMinHeightInPixels =  (int) (0.1875f * heightInPixels);
            } else {
                m_answerButtonMinHeightInPixels = (int) (0.10625f * heightInPixels);
                m_cueButtonMinHeightInPixels =  (int) (0.1125f * heightInPixels);
            }
        } else {
            m_answerButtonMinHeightInPixels = (int)dipsToPixels(ANSWER_BUTTON_NORMAL_MIN_HEIGHT_IN_DIPS) + padAdd;
            m_cueButtonMinHeightInPixels = (int)dipsToPixels(CUE_BUTTON_NORMAL_MIN_HEIGHT_IN_DIPS) + padAdd;
        }
        
        // Both edits share the cue button height, so the cue and the typed answer line up.
        m_answerEdit.setMinHeight(m_cueButtonMinHeightInPixels);
        m_cueEdit.setMinHeight(m_cueButtonMinHeightInPixels);
        
        for(Button choice : m_choosableAnswerList) {
            choice.setOnClickListener(this);
            fixAnswerButtonMinHeight(choice);
            
            // fontSize stays 0 on non-tablets, so the buttons keep the font size given by the
            // layout.
            if (fontSize > 0) {
                choice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            }
        }
    }
    
    private void checkView(View view) {
        if (null == view) {
            throw new NullPointerException();
        }
    }
    
    private void checkMenuItem(MenuItem item) {
        if (null == item) {
            throw new NullPointerException();
        }    
    }

    /***********************************************************************************/

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Recomputed every time the menu opens, from the teacher's current state; the menu item
        // fields must already have been filled by onCreateOptionsMenu.
        boolean someCues = (m_teacher.getNumUniqueCues() > 0);
        boolean canEdit = m_teacher.canEdit();
        boolean cuesLeft = (m_teacher.getNumCuesLeft() > 0);
        boolean lite = BuildConfig.i_lite;
        // The leaderboard is offered for loaded sets that cannot be edited, and also for a set
        // whose friendly key is "test" in any case.
        boolean dbFriendly = ((someCues && !canEdit) || (0 == m_teacher.getFriendlyLoadKeyString().compareToIgnoreCase("test")));
        boolean tooFew = areThereTooFewUniqueCuesInChooseMode();
        final Context baseContext = getBaseContext();
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);        
        final int activeUserId = defaultPrefs.getInt("active_user_id", 0);
 
        m_purchaseMenuButton.setVisible(lite);
        m_editMenuButton.setVisible(canEdit && someCues);
        // Ignore and flag are hidden while too few cues make choose mode unusable.
        m_ignoreMenuButton.setVisible(someCues && cuesLeft && !tooFew);
        m_restartMenuButton.setVisible(someCues);
        m_flagMenuButton.setVisible(someCues && !canEdit && !tooFew);
        m_leaderboardMenuButton.setVisible(dbFriendly);
        m_quizHistoryMenuButton.setVisible(activeUserId != 0);
        
        if (m_saveAsMenuButton != null) {
            m_saveAsMenuButton.setVisible(someCues && m_teacher.needsToSaveAfterModifiedWhileEditing());
            // Save and Save As can be shown in lite builds but stay disabled there.
            m_saveAsMenuButton.setEnabled(!BuildConfig.i_lite);        	
        }
        
        if (m_saveMenuButton != null) {
            m_saveMenuButton.setVisible(!m_teacher.isUntitled() && someCues && m_teacher.needsToSaveAfterModifiedWhileEditing());
            m_saveMenuButton.setEnabled(BuildConfig.i_lite ? false : true);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /***********************************************************************************/
    
    @Override
    public void onClick(final View v) {
        onClickButton(v.getId());
    }
    
    /**
     * Dispatches both view clicks and menu items by id; any other id is tried as an answer button,
     * and false is returned only when no answer button matched.
     */
    private boolean onClickButton(final int id) {
        boolean swallowed = true;
        
        switch (id) {
            case R.id.BUT_SAVE:
                onCommandSave();
                break;
            
            case R.id.EDIT_CUE:
                onClickCue();
                break;
            
            case R.id.BUT_LOAD:
                onCommandLoad();
                break;
                
            case R.id.BUT_PURCHASE:
                onCommandPurchase();
                break;
                
            case R.id.BUT_EDIT:
                onCommandEdit();
                break;
            
            case R.id.BUT_SAVE_AS:
                onCommandSaveAs();
                break;
            
            case R.id.BUT_CLEAR:
                onCommandClear();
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

            case R.id.BUT_RESTART:
                onCommandRestart();
                break;
                
            case R.id.BUT_IGNORE:
                onCommandIgnore();
                break;

            case R.id.BUT_DEBUG_SCREENSHOT:
                onCommandDebugScreenshot();
                break;

            default: {
                if (!onMaybeAnswerChosen(id)) {
                    swallowed = false;
                }
            }
        }
        
        return swallowed;
    }
    
    /***********************************************************************************/
    
    private void onCommandDebugScreenshot() {
        // Only debug or beta builds stage this fixed sample screen; other builds ignore the
        // command.
        if (BuildConfig.i_debug || BuildConfig.i_beta) {
            // stop the timer so it doesn't overwrite the staged views
            m_timerHandler.removeCallbacks(m_updateTimeTask);
            
            // Reuses or builds the wrong-answer toast; it is only shown when a skin server exists,
            // since the skinned background is set in the same branch.
            View wrongAnswerView = getCreateWrongAnswerViewAndToast(); 
            if (m_skinServer != null) {
                Drawable drawable = m_skinServer.get(SkinServer.Which.Wrong, 2);
                wrongAnswerView.setBackgroundDrawable(drawable);

                m_wrongAnswerToast.setView(wrongAnswerView);
                m_wrongAnswerToast.setDuration(Toast.LENGTH_LONG);
                m_wrongAnswerToast.show();
                
                final Drawable cueDrawable = m_skinServer.get(SkinServer.Which.Cue, 2);
                if (cueDrawable != null) {
                    m_cueEdit.setBackgroundDrawable(cueDrawable);
                }
                
            }

            setWindowTitle("Colors", m_cueEdit);
            
            m_cuesLeftStatic.setText("10");
            m_cuesAnsweredStatic.setText("14");

            // Draws both progress bars with fixed sample values: user at 75, ghost at 40, ghost
            // previously at 75, user winning.
            updateProgress(75, 75, 40, true);

            final String versusString = "vs. Rumba - Alkmaar, The Netherlands";
            m_versusStatic.setText(versusString);

            m_timeStatic.setText("00:34");
            
            m_cueEdit.setText("lila");
            
            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_1)).setText("yellow");
            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_2)).setText("red");
            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_3)).setText("magenta");

            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_4)).setText("green");
            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_5)).setText("orange");
            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_6)).setText("purple");
            ((Button)findViewById(R.id.BUTTON_CHOOSE_ANSWER_6)).setBackgroundDrawable(m_correctAnswerHintDrawable);
         }
     }
  
    private void onCommandSave() { 
        m_teacherStoreRestoreSave.startSaveActivity(this);
   }
   
   private void onCommandSaveAs() {
       m_teacherStoreRestoreSave.startSaveAsActivity(this);
   }
   
   private void onCommandEmailFeedback() {
       CueBrain.startEmailFeedbackActivity(m_context);
   }
   
    private void onCommandClear() {
        m_clearCreateRequest.onCommandClear();
    }

    private void onCommandLoad() {
        m_loadRequest.onLoad();
    }
    
    private boolean onMaybeAnswerChosen(final int id) {
        boolean processed = false;
        
        // Every click, accepted or not, sets the next acceptable time to now+500 ms: a click at
        // 1000 is accepted, one at 1400 is rejected and moves the limit to 1900, so fast repeated
        // taps keep being rejected.
        final long ticksNow = SystemClock.uptimeMillis();
        
        // every click, accepted or not, pushes back the time when clicks are accepted again
        boolean canProcessClicks = false;
        if (m_whenCanProcessChooseClicksAgain == 0) {
            canProcessClicks = true;
        } else {
            if (ticksNow > m_whenCanProcessChooseClicksAgain) {
                canProcessClicks = true;
            }
        }
        m_whenCanProcessChooseClicksAgain = ticksNow + 500;
        
        if (!canProcessClicks) {
            if (BuildConfig.i_log) Log.v(TAG, "Avoiding multiple successive clicks.");
            return processed; // ** EARLY **
        }

        for(Button view : m_choosableAnswerList) {
            if (null != view) {                
                if (view.getId() == id) {
                    // The chosen text goes into the answer edit, so choose mode and typing mode
                    // share onCommandNext.
                    m_answerEdit.setText(view.getText());
                    switch (view.getId()) {
                        // Buttons 1, 2 and 3 (the left column) pan the answer sound to -1 and all
                        // others to +1. Typed answers keep pan 0.
                        case R.id.BUTTON_CHOOSE_ANSWER_1:
                        case R.id.BUTTON_CHOOSE_ANSWER_2:
                        case R.id.BUTTON_CHOOSE_ANSWER_3:
                            m_answerPan = -1.0f;
                            break;
                        default:
                            m_answerPan = +1.0f;
                    }

                    final Runnable next = new Runnable() {
                        public void run() {
                            if (!isTransitioning()) {   
                                onCommandNext();
                            }
                        }
                    };
                    // The answer is judged 50 ms later through a post, and only if the activity is
                    // not leaving by then.
                    m_answerEdit.postDelayed(next, 50);

                    processed = true;
                    break;
                }
            }
        }

        return processed;
    }
    
    /***********************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Each item is stored in a field for onPrepareOptionsMenu, and checkMenuItem throws when
        // the menu resource lacks one.
        boolean showIt = super.onCreateOptionsMenu(menu);
        if (showIt) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.quiz_menu, menu);
            
            m_editMenuButton = menu.findItem(R.id.BUT_EDIT);
            checkMenuItem(m_editMenuButton);
            
            m_purchaseMenuButton = menu.findItem(R.id.BUT_PURCHASE);
            checkMenuItem(m_purchaseMenuButton);

            m_ignoreMenuButton = menu.findItem(R.id.BUT_IGNORE);
            checkMenuItem(m_ignoreMenuButton);

            m_restartMenuButton = menu.findItem(R.id.BUT_RESTART);
            checkMenuItem(m_restartMenuButton);

            m_flagMenuButton = menu.findItem(R.id.BUT_FLAG);
            checkMenuItem(m_flagMenuButton);

            m_leaderboardMenuButton = menu.findItem(R.id.BUT_LEADERBOARD);
            checkMenuItem(m_leaderboardMenuButton);

            m_quizHistoryMenuButton = menu.findItem(R.id.BUT_QUIZ_HISTORY);
            checkMenuItem(m_quizHistoryMenuButton);

            m_saveMenuButton = menu.findItem(R.id.BUT_SAVE);
            checkMenuItem(m_saveMenuButton);
            
            m_saveAsMenuButton = menu.findItem(R.id.BUT_SAVE_AS);
            checkMenuItem(m_saveAsMenuButton);
            
            // The debug screenshot item is only made visible in debug or beta builds.
            if (BuildConfig.i_debug || BuildConfig.i_beta) {
                menu.findItem(R.id.BUT_DEBUG_SCREENSHOT).setVisible(true);
            }
        }
        return showIt;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance; any item it does not consume goes through the same
        // id dispatch as view clicks.
        boolean swallowed = super.onOptionsItemSelected(item);
        if (!swallowed) {
            swallowed = onClickButton(item.getItemId());
        }
        return swallowed;
    }
    
    /***********************************************************************************/

    private void onCommandPurchase() {
        CueBrain.gotoPurchaseMe(m_context);
    }
    
    private void onCommandRestart() {
        // Focus is re-requested because restarting may leave the answer edit unfocused in typing
        // mode.
        m_teacher.restart();
        focusAnswerEditIfAppropriate();
    }
        
    private void onCommandIgnore() {        
        m_teacher.ignore();
        focusAnswerEditIfAppropriate();
        // The groover is told about the skipped cue only when sounds are enabled.
        if (m_soundGroover != null) {
            m_soundGroover.ignoreCue();
        }        
    }

    private void onCommandFlag() {
        Intent intent = new Intent(this, FlagCueCardActivity.class);
        Bundle extras = new Bundle();
        // When no cue line exists, an empty cue is sent along with the load key.
        String cue = "";
        CueLine cueLine = m_teacher.getCueLine();
        if (cueLine != null) {
            cue = cueLine.GetCue();
        }

        String loadKey = m_teacher.getLoadKeyString();
        extras.putString("cue", cue);
        extras.putString("loadKey", loadKey);
        intent.putExtras(extras);

        startActivity(intent);
    }
    
    private void onCommandAbout() {
        AboutAndReleaseNotesDialog aboutDialog = new AboutAndReleaseNotesDialog(this);
        aboutDialog.show();
    }

    private void onCommandLearn() {
        // Unregistering around startActivity keeps this activity from redrawing for changes made
        // while the other screen starts; it registers again right after.
        m_teacher.unregisterObserver(this); // we should not receive refresh events as we are between activities
        Intent i = new Intent(this, LearnEditActivity.class);
        startActivity(i);
        m_teacher.registerObserver(this);
    }

    private void onCommandEdit() {
        if (m_teacher.canEdit()) { // we don't show Edit menu item if we cannot edit, but this belt and suspenders is harmless
            m_teacher.unregisterObserver(this); // we should not receive refresh events as we are between activities
            // Editing always starts from a restarted quiz.
            m_teacher.restart();
            Intent i = new Intent(this, LearnEditActivity.class);
            i.putExtra("editing", true);
            startActivity(i);
            m_teacher.registerObserver(this);
        }
    }

    private void onCommandOptions() {
        Intent i = new Intent(this, CueBrainPreferenceActivity.class);
        startActivity(i);
    }
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (BuildConfig.i_log) Log.i(TAG, "Received requestCode " + requestCode + ", resultCode " + resultCode);
        // Results go first to the load helper, then to the clear/create helper; the save result
        // code is handled only when neither of them claims the result.
        if (!m_loadRequest.onActivityResult(requestCode, resultCode, intent)) {
            if (!m_clearCreateRequest.onActivityResult(requestCode, resultCode, intent)) {
                switch (requestCode) {                    
                    case 102: // save
                        m_teacherStoreRestoreSave.onSaveActivityResult(requestCode, resultCode, intent);
                        break;
                }
            }
        }
    }
    
    private boolean isInQuizModeTyping() {
        boolean typing = false;
        // loadPreferences sets 0 choices for typing mode and the button count for choose mode, so
        // 0 means typing.
        if (m_teacher.getNumChoosableAnswers() == 0) {
            typing = true;
        }
        return typing;
    }

    /***********************************************************************************/
    
    private void onClickCue() {
        // Tapping the cue speaks it, but only when a speech engine already exists.
        CueLine cueLine = m_teacher.getCueLine();
        
        ISpeecher speecher = m_speechRequest.getSpeecher();        
        if (speecher != null) {
            speecher.speak(cueLine, CueElement.elementCue, m_teacher.canEdit());
        }
    }
        
    /***********************************************************************************/
    
    private boolean shouldIgnoreOnCommandNext() {
        boolean ignore = true;
        
        // A blank or whitespace-only typed answer is ignored, so Enter on an empty edit does not
        // count as a wrong answer; choose mode never ignores.
        if (isInQuizModeTyping()) {
            String Answer = m_answerEdit.getText().toString();
            if (Answer != null) {
                Answer = Answer.trim();
            }
            if ((Answer != null) && (Answer.length() > 0)) {
                ignore = false;
            }
        } else {
            ignore = false;
        }
        
        return ignore;
    }
    
    private void onCommandNext() {
        if (shouldIgnoreOnCommandNext()) {
            return;
        }
        
        // Stops any flash from the previous wrong pick before the teacher moves on.
        stopFlashingCorrectAnswer();
        
        killNoteStatic();
        
        String Answer = m_answerEdit.getText().toString();
        
        // Captured before next(), which may move to another cue, so the spoken answer belongs to
        // the cue just answered.
        CueLine cueLine = m_teacher.getCueLine();
        
        // A null result means correct; otherwise the result is the correct answer text, shown in
        // the toast and used to find the button to flash.
        String correctAnswerString = m_teacher.next(Answer);
        if (correctAnswerString == null) {
            m_lastSpokenCueText = null; // if the next text is the same, make sure that it is spoken
            rewardWithVibration();
            killWrongAnswerToast();

            speakCorrectAnswer(cueLine);
            // Cleared right after speaking, so an identical answer on the next cue is still
            // spoken.
            m_lastSpokenCorrectAnswerCueLine = null; // if the next answer is also right, make sure that it is spoken
        } else {
            if (isInQuizModeTyping()) {
                AnimUtility.shake(m_context, m_typeAnswerRow);
            } else {
                AnimUtility.shake(m_context, m_chooseAnswerRow);
            }

            showWrongAnswerToast(correctAnswerString);

            PunishWithVibration();
            
            // Any wrong answer sets the stored mistake archive index back to 0.
            resetActiveMistakeArchiveHashIndex();
        }
        
        if (m_soundGroover != null) {
            // Only non-empty answers reach the groover; a correct answer that finishes the quiz
            // plays no answer sound, because done() plays the result sound instead.
            if ((Answer != null) && (Answer.length() != 0)) {
                m_soundGroover.updateCurrentSessionUuid(m_teacher.getCurrentProgressSessionUuid());
                if (correctAnswerString == null) { // correct_answer
                    if (!m_teacher.isDone()) {
                        m_soundGroover.correctAnswer(m_answerPan);
                    }
                } else {
                    m_soundGroover.wrongAnswer(m_answerPan);
                }
            }
        }
        
        m_answerEdit.selectAll();
        // selectAll before clearing leaves the emptied edit ready for the next answer.
        m_answerEdit.setText(""); // empty the text for the next question    
        m_answerPan = 0.0f;
        
        focusAnswerEditIfAppropriate();
        
        updateEnabling();
    }
    
    private void resetActiveMistakeArchiveHashIndex() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        final Editor prefs_editor = prefs.edit();
        prefs_editor.putInt("active_mistake_archive_hash_index", 0);
        prefs_editor.commit();        
    }

    private void checkIfShouldStartLeaderboardActivityWithResults() {
        if (m_teacher.isDone()) {
            if (m_teacher.getNumUniqueCues() > 0) {
                // ignore completions that took less than a second
                final long msElapsed = m_teacher.getProgressTimeMs();
                // A completion under 1000 ms is treated as no real attempt and opens no results
                // screen.
                if (msElapsed < 1000) {
                    if (BuildConfig.i_log) Log.v(TAG, "checkIfShouldStartLeaderboardActivityWithResults(), ignored because too short elapsed time since start cue card set");
                } else {
                    if (BuildConfig.i_log) Log.v(TAG, "checkIfShouldStartLeaderboardActivityWithResults(), starting Leaderboard activity");
                    
                    ITeacher.Results results = m_teacher.getResults();

                    if (m_soundGroover != null) {
                        m_soundGroover.done(results);
                    }
                    // The groover is handed off so its result sound can finish after the activity
                    // pauses.
                    allowSoundGrooverToPlayResultSoundAndThenFreeIt();

                    final UUID uuid = m_teacher.getCurrentProgressSessionUuid();
                    startLeaderboardActivity(results, (uuid == null ? "" : uuid.toString()));
                    // Set before the restart, so the updates the restart triggers do not redraw
                    // until the next onResume.
                    m_ignoreRefreshUntilNextResume = true;
                    onCommandRestart();
                }
            }
        }
    }
            
    private void allowSoundGrooverToPlayResultSoundAndThenFreeIt() {
        if (m_soundGroover != null) {
            // The groover is detached so onPause neither cancels nor stores it; this local copy is
            // cancelled 1000 ms later.
            final TeacherSoundGroover groover = m_soundGroover;
            m_soundGroover = null;
            
            final Runnable later = new Runnable() {
                public void run() {
                    groover.cancel();
                }
            };
            m_answerEdit.postDelayed(later, 1000); // give the result sound time to play
        }
    }
  
    /***********************************************************************************/
    
    private void onCommandLeaderboard() {
        ITeacher.Results results = null;
        String progressSessionUuid = "";
        // Opened from the menu, the leaderboard gets no results and no session id, only the set
        // keys.
        startLeaderboardActivity(results, progressSessionUuid);
    }
    
    private void startLeaderboardActivity(ITeacher.Results results, String progressSessionUuid) {
        Intent intent = new Intent(this, LeaderboardActivity.class);
        
        if (results != null) {
            Bundle b = new Bundle();            
            results.writeToBundle(b);
            intent.putExtras(b);
        }
        
        // A null or empty session id is simply left out of the intent.
        if (progressSessionUuid != null) {
            if (progressSessionUuid.length() > 0) {
                intent.putExtra("progressSessionUuid", progressSessionUuid);
            }
        }
        
        String loadKey = m_teacher.getLoadKeyString();
        intent.putExtra("loadKey", loadKey);

        String friendlyLoadKey = m_teacher.getFriendlyLoadKeyString();
        intent.putExtra("loadKeyFriendlyName", friendlyLoadKey);

        boolean customCueCardSet = m_teacher.canEdit();
        // A set whose friendly key is "test" (any case) counts as non-custom even when it can be
        // edited.
        if (0 == friendlyLoadKey.compareToIgnoreCase("test")) {
            customCueCardSet = false;
        }
        intent.putExtra("loadKeyCustom", customCueCardSet);
                
        startActivity(intent);
        // The leaderboard counts as a soft pause for the speech request.
        m_softPause = true;
    }
    
    private void onCommandQuizHistory() {
        Intent intent = new Intent(this, QuizHistoryActivity.class);
        
        String friendlyLoadKey = m_teacher.getFriendlyLoadKeyString();
        boolean customCueCardSet = m_teacher.canEdit();
        if (0 == friendlyLoadKey.compareToIgnoreCase("test")) {
            customCueCardSet = false;
        }

        // History is filtered to the current set only for non-custom sets; custom sets open it
        // without a key.
        if (!customCueCardSet) {
            String loadKey = m_teacher.getLoadKeyString();
            intent.putExtra("loadKey", loadKey);
            intent.putExtra("loadKeyFriendlyName", friendlyLoadKey);
        }
                
        startActivity(intent);
        m_softPause = true;
    }

    /***********************************************************************************/
    
    private View getCreateWrongAnswerViewAndToast() {
        View wrongAnswerView = null;
        
        // The toast and its inflated view are created once and reused until killWrongAnswerToast
        // nulls the toast; a later call then builds a new one.
        if (m_wrongAnswerToast == null) {
            m_wrongAnswerToast = new Toast(m_context);

            wrongAnswerView = LayoutInflater.from(m_context).inflate(R.layout.wrong_answer, (ViewGroup)findViewById(R.id.VIEW_WRONG_ANSWER));
        } else {
            wrongAnswerView = m_wrongAnswerToast.getView();
        }        
        
        return wrongAnswerView;
    }

    /***********************************************************************************/

    private void showWrongAnswerToast(final String correctAnswerString) {        
        View wrongAnswerView = getCreateWrongAnswerViewAndToast(); 
        
        // Only typing mode prints the correct answer, underlined; choose mode shows it by flashing
        // its button instead.
        if (isInQuizModeTyping()) {
            final TextView wrongAnswerStatic = (TextView)wrongAnswerView.findViewById(R.id.STATIC_BODY);
            SpannableString content = new SpannableString(correctAnswerString);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            wrongAnswerStatic.setText(content);
            
            final TextView titleStatic = (TextView)wrongAnswerView.findViewById(R.id.STATIC_TITLE);
            titleStatic.setVisibility(View.VISIBLE);
        }
        
        if (m_skinServer != null) {
            // The background is picked by the number of cues left, so it varies as the quiz goes
            // on.
            Drawable drawable = m_skinServer.get(SkinServer.Which.Wrong, m_teacher.getNumCuesLeft());
            if (drawable != null) {
                wrongAnswerView.setBackgroundDrawable(drawable);
            }
        }
        
        m_wrongAnswerToast.setView(wrongAnswerView);
        m_wrongAnswerToast.setDuration(Toast.LENGTH_SHORT);
        m_wrongAnswerToast.show();

        if (!isInQuizModeTyping()) {
            startFlashingCorrectAnswer(correctAnswerString);
        }
    }
    
    private void startFlashingCorrectAnswer(final String correctAnswerString) {
        // Any earlier flashed button gets its original background back before a new target is
        // searched.
        if (m_correctAnswerButtonToFlash != null) {
            if (m_correctAnswerHintDrawable != null) {
                m_correctAnswerButtonToFlash.setBackgroundDrawable(m_correctAnswerOriginalDrawable);
            }
        }
        
        for(Button choice : m_choosableAnswerList) {
            if (null == choice) {
                continue;
            }

            final String answer = choice.getText().toString();
            if (StringEx.IsEmpty(answer)) {
                continue;
            }

            // Matches by exact text; empty buttons are skipped. When nothing matches, the field
            // keeps its previous button.
            if (answer.contentEquals(correctAnswerString)) {
                m_correctAnswerButtonToFlash = choice;
                break;
            }
        }
        
        if (m_correctAnswerButtonToFlash != null) {
            m_correctAnswerOriginalDrawable = m_correctAnswerButtonToFlash.getBackground();
            
            if (m_correctAnswerHintDrawable == null) {
                try {
                    // The hint drawable is loaded once and cached; a load failure leaves it null,
                    // so later flash steps change no backgrounds.
                    m_correctAnswerHintDrawable = getResources().getDrawable(R.drawable.answer_hint_0);
                } catch (Exception e) {
                    if (BuildConfig.i_log) Log.e(TAG, "Could not retrieve answer hint drawable");
                }
            }
            
            // Starts 1200 ms after the wrong answer and then steps every 200 ms, four steps in
            // all.
            m_correctAnswerButtonToFlashCountRemaining = INITIAL_ANSWER_BUTTON_FLASH_COUNT;
            m_flashCorrectAnswerHandler.postDelayed(m_flashCorrectAnswerTask, INITIAL_ANSWER_BUTTON_FLASH_DELAY_IN_MS);
        }
    }
    
    private void stopFlashingCorrectAnswer() {
        // The handler is null after onDestroy, and then nothing is stopped or restored.
        if (m_flashCorrectAnswerHandler != null) {
            m_flashCorrectAnswerHandler.removeCallbacks(m_flashCorrectAnswerTask);
            if (m_correctAnswerButtonToFlash != null) {
                if (m_correctAnswerOriginalDrawable != null) {
                    m_correctAnswerButtonToFlash.setBackgroundDrawable(m_correctAnswerOriginalDrawable);
                }
                fixAnswerButtonMinHeight(m_correctAnswerButtonToFlash);
            }
        }
    }
    
    private void flashCorrectAnswer() {
        // Removes any duplicate pending step, so only this run reschedules.
        m_flashCorrectAnswerHandler.removeCallbacks(m_flashCorrectAnswerTask);
        
        if (m_correctAnswerButtonToFlash != null) {
            killWrongAnswerToast();
            
            // With 4 steps: 4 shows the hint, 3 the original, 2 the hint, 1 the original. The hint
            // is visible at 1200 ms and 1600 ms, and the button ends on its original background.
            if ((m_correctAnswerButtonToFlashCountRemaining % 2) == 0) {
                if (m_correctAnswerHintDrawable != null) {
                    m_correctAnswerButtonToFlash.setBackgroundDrawable(m_correctAnswerHintDrawable);
                    if (m_skinServer == null) {
                        m_correctAnswerButtonToFlash.setMinHeight(m_answerButtonMinHeightInPixels);
                    }
                    fixAnswerButtonMinHeight(m_correctAnswerButtonToFlash);
                }
            } else {
                if (m_correctAnswerHintDrawable != null) {
                    m_correctAnswerButtonToFlash.setBackgroundDrawable(m_correctAnswerOriginalDrawable);
                }
                fixAnswerButtonMinHeight(m_correctAnswerButtonToFlash);
            }
        }
        
        // The correct answer is spoken only on the first step, while the first hint is shown.
        if (m_correctAnswerButtonToFlashCountRemaining == INITIAL_ANSWER_BUTTON_FLASH_COUNT) {
            // speak the correct answer
            CueLine cueLine = m_teacher.getCueLine(); 
            speakCorrectAnswer(cueLine);
        }
        
        m_correctAnswerButtonToFlashCountRemaining--;
        if (m_correctAnswerButtonToFlashCountRemaining > 0) {
            m_flashCorrectAnswerHandler.postDelayed(m_flashCorrectAnswerTask, SUBSEQUENT_ANSWER_BUTTON_FLASH_DELAY_IN_MS);
        }
    }
    
    // Changing the background drawable may change the answer-button height,
    // so force it back to the computed minimum height.
    private void fixAnswerButtonMinHeight(Button button) {
        if (button != null) {
            button.setMinHeight(m_answerButtonMinHeightInPixels);      
        }
    }

    /**
     * Speaks the answer of the given cue line only when a speech engine exists and the answer is
     * non-empty.
     */
    private void speakCorrectAnswer(CueLine cueLine) {
        ISpeecher speecher = m_speechRequest.getSpeecher();
        if (speecher != null) {
            if (cueLine != null) {
                String answer = cueLine.GetAnswer();
                if (answer != null) {
                    if (answer.length() > 0) {
                        // don't speak the same answer twice in a row
                        if (m_lastSpokenCorrectAnswerCueLine != null) { 
                            // Compared by answer text rather than by line, so two cue lines
                            // sharing one answer speak it only once in a row.
                            if (m_lastSpokenCorrectAnswerCueLine.GetAnswer().equals(answer)) {
                                return; // ** EARLY **
                            }
                        }
                        
                        speecher.speak(cueLine, CueElement.elementAnswer, m_teacher.canEdit());
                        m_lastSpokenCorrectAnswerCueLine = cueLine;
                    }
                }
            }
        }
    }
    
    /***********************************************************************************/
    
    @SuppressWarnings("unused")
    private boolean isVibrationSupported() { 
        boolean supported = false;
        
        try {        
            Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                supported = true;
            }
        } catch (Exception e) {
            // forget it
        }
        
        return supported;
    }
        
    private void PunishWithVibration() {
        if (m_punishWithVibration) {
            try {
                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // nextInt(300) returns 0..299, so a wrong answer vibrates for 200 to 499 ms,
                    // different each time.
                    final int milliseconds = m_random.nextInt(300) + 200;
                    v.vibrate(milliseconds);
                }
            } catch (Exception e) {
                // forget it
            }
        }
    }
    
    private void rewardWithVibration() {
    	if (m_rewardWithVibration) {
    		try {
    			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    			if (v != null) {
    				// A short fixed 30 ms pulse for a correct answer; failures from the vibrator
    				// service are ignored.
    				v.vibrate(30);
    			}
    		} catch (Exception e) {
                // forget it
            }
    	}
    }
    
    /***********************************************************************************/
    
    private void onTeacherUpdateProgress() {
        // Progress is a percentage; both bars use a maximum of 100, set in bindWidgets.
        final int progress = m_teacher.getProgress();
        m_progressBar.setProgress(progress);
        
        final int previousGhostProgress;
        {
            // the ghost progress is shown either as primary or as secondary progress
            int p0 = m_fastestGhostProgressBar.getProgress();
            // updateProgress writes the ghost into either the primary or the secondary progress
            // and sets the other to 0, so the non-zero one is the last ghost value.
            if (p0 == 0) {
                p0 = m_fastestGhostProgressBar.getSecondaryProgress();
            }
            previousGhostProgress = p0;
        }

        int ghostProgress = 0;
        // With versus off, the ghost stays at 0 and is never drawn.
        if (m_showVersus) {
        	ghostProgress = m_teacher.getFastestGhostProgress();
        }

        boolean userIsWinning = false;
        // On equal progress the times decide: at 50 each, 30000 ms against a fastest time of 32000
        // ms means the user is winning; at unequal progress, being ahead decides.
        if (ghostProgress == progress) {
            final long time = m_teacher.getProgressTimeMs();
            final long fastestTime = m_teacher.getFastestElapsedTimeMs();
            if (time <= fastestTime) {
                userIsWinning = true;
            }
        }
        else if (ghostProgress <= progress) {
            userIsWinning = true;
        }

        updateProgress(progress, previousGhostProgress, ghostProgress, userIsWinning);
        
        updateVersus();
        
        // Runs on every progress update, so finishing the quiz opens the results from here.
        checkIfShouldStartLeaderboardActivityWithResults();
    }
    
    private void updateProgress(final int progress, final int previousGhostProgress, final int ghostProgress, final boolean userIsWinning) {
        // When the user leads, the ghost is drawn as secondary progress behind the user; otherwise
        // it is drawn as primary.
        if (userIsWinning) {
            // user is ahead, ghost shown behind as secondary progress
            m_fastestGhostProgressBar.setProgress(0);
            m_fastestGhostProgressBar.setSecondaryProgress(ghostProgress);
        } else {
            // display fastest progress... user is behind
            m_fastestGhostProgressBar.setProgress(ghostProgress);
            m_fastestGhostProgressBar.setSecondaryProgress(0);
        }

        // The ghost fades in over one second only when it goes from 0 to a positive value.
        if (previousGhostProgress == 0 && ghostProgress > 0) {
            // fade in ghost
            final AlphaAnimation immutableFadeIn = new AlphaAnimation(0f, 1f);  
            immutableFadeIn.setDuration(1000L);
            m_fastestGhostProgressBar.startAnimation(immutableFadeIn);
        }
    }

    /***********************************************************************************/
    
    public void onTeacherUpdateGeneric() {
        // Also updates the cue text, its clickability and its speech, before the counters are
        // drawn.
        String cueText = onTeacherUpdateCueText();

        final int numLeft = m_teacher.getNumCuesLeft();
        final String numLeftString = StringEx.format("%d", numLeft);        
        m_cuesLeftStatic.setText(numLeftString);

        final int numUnique = m_teacher.getNumUniqueCues();
        // Answered is unique minus left; for example 20 unique cues with 6 left shows 14.
        final int cuesAnswered = numUnique - numLeft;
        final String cuesAnsweredString = StringEx.format("%d", cuesAnswered);        
        m_cuesAnsweredStatic.setText(cuesAnsweredString);        
        
        if (m_skinServer != null) {
            // The skin index comes from the answered count, adjusted for the cue length, so the
            // background changes per cue.
            int skinHashIndex = m_skinServer.adjustHashIndexBasedOnTextLength(cuesAnswered, cueText.length());
            
            boolean clickable = determineIfCueShouldBeClickable();
            final Drawable cueDrawable = m_skinServer.get(clickable ? SkinServer.Which.Cue : SkinServer.Which.CueNotSelectable, skinHashIndex);
            if (cueDrawable != null) {
                m_cueEdit.setBackgroundDrawable(cueDrawable);
            }
            fixSkinnedMarginsLeftRight(m_cueEdit, (m_skinServer != null), false, false);
            
            // The answer edit is only skinned in typing mode, where it is visible.
            if (isInQuizModeTyping()) {
                final Drawable answerDrawable = m_skinServer.get(SkinServer.Which.Answer, cuesAnswered);
                if (answerDrawable != null) {
                    m_answerEdit.setBackgroundDrawable(answerDrawable);
                }
                fixSkinnedMarginsLeftRight(m_answerEdit, (m_skinServer != null), false, false);
            }
        }
        
        updateMessageCenter();
        
        updateSomeCuesViewVisibility();
        
        m_cueEdit.setVisibility(View.VISIBLE);
        m_answerEdit.setVisibility(View.VISIBLE);

        // A finished quiz is one with cues loaded and none left.
        boolean quizDone = (m_teacher.getNumUniqueCues() > 0 && m_teacher.getNumCuesLeft() == 0);
        if (quizDone) {
            m_answerEdit.setText(""); // clear so if the user comes back here again that he doesn't have to delete
        }
    }

    private void updateSomeCuesViewVisibility() {
        int visibility = View.GONE;
        // The quiz area shows only while cues remain and choose mode has enough of them.
        if (((m_teacher.getNumCuesLeft() > 0) && !areThereTooFewUniqueCuesInChooseMode()) ) {
            visibility = View.VISIBLE;
        }
        m_someCuesView.setVisibility(visibility);        
    }

    private void updateMessageCenter() {
        int visibility = View.GONE;
        String message = "";
        int loadButtonVisibility = View.GONE;
        int editButtonVisibility = View.GONE;
        int textColor = Color.WHITE;
        
        // The no-cues message is held back while a load is running, so it does not flash up during
        // loading.
        if (m_teacher.getNumUniqueCues() == 0 && !m_loadRequest.isLoading()) {
            visibility = View.VISIBLE;
            message = m_context.getString(R.string.IDST_NO_CUES_LOADED);
            loadButtonVisibility = View.VISIBLE;
        } else if (areThereTooFewUniqueCuesInChooseMode()) {
            visibility = View.VISIBLE;
            textColor = Color.RED;
            final String formatter = m_context.getString(R.string.IDST_XAPPNAME_DOESNT_HAVE_ENOUGH_CUES_IN_CHOOSE_MODE_MIN_XNUM);
            final String appName = m_context.getString(R.string.IDST_APP_NAME);
            message = StringEx.format(formatter, appName, MIN_SUPPORTED_UNIQUE_CUES_IN_CHOOSE_MODE);
            if (m_teacher.canEdit()) {
                editButtonVisibility = View.VISIBLE;
            } else {
                loadButtonVisibility = View.VISIBLE;                
            }
        }

        m_messageCenterView.setVisibility(visibility);
        m_messageStatic.setText(message);
        m_messageStatic.setTextColor(textColor);
        m_loadButton.setVisibility(loadButtonVisibility);
        m_editButton.setVisibility(editButtonVisibility);
    }
    
    private boolean areThereTooFewUniqueCuesInChooseMode() {
        boolean are = false;
        
        if (!isInQuizModeTyping()) {
            int numUniqueCues = m_teacher.getNumUniqueCues();
            // 0 cues is not counted here, since the no-cues message covers that case.
            if ((numUniqueCues > 0) && (numUniqueCues < MIN_SUPPORTED_UNIQUE_CUES_IN_CHOOSE_MODE)) {
                are = true;
            }
        }
        
        return are;
    }
    
    

    /***********************************************************************************/
    
    @Override
    public void OnTeacherUpdate(ITeacherObserver.cWhat hint) {
        if (!m_ignoreRefreshUntilNextResume) {
            // A null hint means redraw everything.
            if (hint == null) {
                hint = new ITeacherObserver.cWhat();
                hint.SetAll();
            }

            if (hint.i_updateProgress || hint.i_updateFastestGhostProgress) {
                onTeacherUpdateProgress();
            }
        
            // Checked again because the progress update can open the results and set the ignore
            // flag, after which the remaining redraws are skipped.
            if (!m_ignoreRefreshUntilNextResume) {        
                if (hint.i_updateGeneric) {
                    onTeacherUpdateGeneric();
                }

                if (hint.i_updateCueFilesList) {
                    updateWindowTitle();
                    showNoteStaticIfAppropriate();
                    updateGestureHintPanel();
                }
                                
                if (hint.i_updateGeneric || hint.i_updateCueFilesList) {
                    focusAnswerEditIfAppropriate();
                }
                
                if (hint.i_duplicateCuesIgnored) {
                    final String toastString = getString(R.string.IDST_DUPLICATES_IGNORED);
                    Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();

                    int numCuesLeft = m_teacher.getNumCuesLeft();
                    // When duplicates removed every cue, the set is cleared through the clear
                    // command.
                    if (0 == numCuesLeft) {
                        onCommandClear();
                    }
                }

                if (hint.i_updateChoosableAnswers) {
                    onTeacherUpdateChoosableAnswers();
                }
                
                // Also re-arms the 333 ms clock tick on every handled update.
                updateCurrentTime();

                updateEnabling();
            }
        }
    }

    private void focusAnswerEditIfAppropriate() {
        if (isAppropriateToFocusAnswerEdit()) {
            // Focus is requested in a post and checked again when it runs, since the mode or the
            // activity state may change in between.
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (!isTransitioning()) { 
                        if (isAppropriateToFocusAnswerEdit()) {
                            m_answerEdit.requestFocus();
                        }
                    }
                }
            };
            m_answerEdit.post(runnable);
        }
    }
    
    private boolean isAppropriateToFocusAnswerEdit() {
        boolean is = false;
        
        if (isTransitioning()) {
            if (BuildConfig.i_log) Log.v(TAG, "isAppropriateToFocusAnswerEdit() returns false because isTransitioning()");        
        } else if (!isInQuizModeTyping()) {
            if (BuildConfig.i_log) Log.v(TAG, "isAppropriateToFocusAnswerEdit() returns false because not in Type Mode");
        } else if (m_answerEdit == null && m_answerEdit.getVisibility() != View.VISIBLE) {
            if (BuildConfig.i_log) Log.v(TAG, "isAppropriateToFocusAnswerEdit() returns false because answer edit is not visible");
        } else {
            if (BuildConfig.i_log) Log.v(TAG, "isAppropriateToFocusAnswerEdit() returns true");
            is = true;
        }
        
        return is;
    }

    /***********************************************************************************/
    
    private boolean determineIfCueShouldBeClickable() {
        boolean clickable = false;
        
        // The cue is clickable only when a speech engine exists and reports it can speak this cue.
        ISpeecher speecher = m_speechRequest.getSpeecher();
        if (speecher != null) {
            CueLine cueLine = m_teacher.getCueLine();
            if (speecher.canSpeak(cueLine, CueElement.elementCue, m_teacher.canEdit())) {
                clickable = true;
            }
        }

        return clickable;
    }

    /***********************************************************************************/

    private void updateCueClickability() {
        boolean clickable = determineIfCueShouldBeClickable();
        m_cueEdit.setEnabled(clickable);
        m_cueEdit.setClickable(clickable);
        // The cue edit never takes focus, so its clickability alone decides whether a tap speaks
        // it.
        m_cueEdit.setFocusable(false); // no blinking cursor in the cue
        m_cueEdit.setFocusableInTouchMode(false); 
    }
    
    private String onTeacherUpdateCueText() {
        CueLine cueLine = m_teacher.getCueLine();
        
        // the cue line may be null
        String cueText = "";
        if (cueLine != null) {
            cueText = cueLine.GetCue();
        }
        
        m_cueEdit.setText(cueText); 
        
        updateCueClickability();
        
        speakCueTextIfAppropriate();
                
        return cueText;
    }

    /***********************************************************************************/
    
    private void speakCueTextIfAppropriate() {
        // Each early return leaves m_speakCueRunnable as it was, so a later call can still post.
        if (m_ignoreSpeakCueUntilNextResume) {
            return;
        }
        if ((m_loadRequest != null) && m_loadRequest.isLoading()) {
            return; // don't speak when a cuefile is being loaded
        }    
        if (isTransitioning()) {
            return; // do not attempt to speak when the activity will be destroyed OR stopped
        }            
        if ((m_teacher == null) || (m_speechRequest == null) || (m_speechRequest.getSpeecher() == null)) {
            // the speech engine may not be ready yet; this is normal
            return; 
        }
        
        // Only one speak request is posted at a time; later calls made before it runs add nothing.
        if (m_speakCueRunnable != null) {
            // already pending
        } else {
            m_speakCueRunnable = new Runnable() {
                public void run() {
                    speakCueTextNow();
                }
            };
            m_cueEdit.post(m_speakCueRunnable);
        }
    }
    
    private void speakCueTextNow() {
        if (isTransitioning() || (m_teacher == null) || (m_speechRequest == null) || (m_speechRequest.getSpeecher() == null)) {
            // do not attempt to speak when the activity will be destroyed OR stopped,
            // or while the speech engine is not ready
        } else {
            // only speak the cue text when it differs from the last spoken one
            try {
                // Nothing is spoken while choose mode has too few cues.
                if (!areThereTooFewUniqueCuesInChooseMode()) {
                    CueLine cueLine = m_teacher.getCueLine();
                    
                    ISpeecher speecher = m_speechRequest.getSpeecher();  
                     if (speecher != null) {
                        String currentText = m_cueEdit.getText().toString();                      
                        if ((m_lastSpokenCueText == null) || !m_lastSpokenCueText.equals(currentText)) {
                            if (speecher.canSpeak(cueLine, CueElement.elementCue, m_teacher.canEdit())) {
                                speecher.enqueue(cueLine, CueElement.elementCue, m_teacher.canEdit());
                                m_lastSpokenCueText = currentText;
                            }
                        }
                    }
                }            
            } catch (Exception e) {
                // fail silently
            }
        }     
        // Cleared on every run, even when nothing was spoken, so the next request can post again.
        m_speakCueRunnable = null;
    }
    
    /***********************************************************************************/

    private void onTeacherUpdateChoosableAnswers() {
        // update the choosable buttons if applicable, showing or hiding as appropriate
        stopFlashingCorrectAnswer();
        
        if (isInQuizModeTyping()) {
            m_chooseAnswerRow.setVisibility(View.GONE);
            m_typeAnswerRow.setVisibility(View.VISIBLE);
        } else {
            m_chooseAnswerRow.setVisibility(View.VISIBLE);
            m_typeAnswerRow.setVisibility(View.GONE);
            
            // Each button is half the cue area's width; before the first layout pass getWidth
            // returns 0, and the width constraints are then 0.
            final int buttonWidth = m_someCuesView.getWidth() / 2;
            
            int choosableIndex = 0;
            for(Button choice : m_choosableAnswerList) {
                if (null == choice) {
                    continue;
                }
                
                final String answer = m_teacher.getChoosableAnswer(choosableIndex);

                // Buttons with no answer at this index are hidden; the visible count is what
                // checkIfWeAreShowingEnoughChoosableCues compares.
                if (StringEx.IsEmpty(answer)) {
                    choice.setVisibility(View.GONE);
                } else {
                    choice.setText(answer);
                    choice.setVisibility(View.VISIBLE);
                    if (m_skinServer != null) {
                        choice.setMinHeight(m_answerButtonMinHeightInPixels);
                    }
                    choice.setMinWidth(buttonWidth);
                    choice.setMaxWidth(buttonWidth);
                    
                    if (m_skinServer != null) {
                        // The skin index comes from the teacher's hash for this answer, adjusted
                        // by the answer length.
                        int hashIndex = m_teacher.getChoosableAnswerHashIndex(choosableIndex);
                        hashIndex = m_skinServer.adjustHashIndexBasedOnTextLength(hashIndex, answer.length());
                        final Drawable answerDrawable = m_skinServer.get(SkinServer.Which.Answer, hashIndex);
                        if (answerDrawable != null) {
                            choice.setBackgroundDrawable(answerDrawable);
                        }
                    }

                    boolean padLeft = false;
                    boolean padRight = false;
                    // Left-column buttons (1-3) are padded on the right and the others on the
                    // left, so the two columns keep a gap between them.
                    if ((choice.getId() == R.id.BUTTON_CHOOSE_ANSWER_1) ||
                        (choice.getId() == R.id.BUTTON_CHOOSE_ANSWER_2) ||
                        (choice.getId() == R.id.BUTTON_CHOOSE_ANSWER_3)) {
                        padRight = true;
                    } else {
                        padLeft = true;
                    }
                    fixSkinnedMarginsLeftRight(choice, (m_skinServer != null), padLeft, padRight);
                    
                    fixAnswerButtonMinHeight(choice);
                }
                     
                choosableIndex++;
            }
        }
    }

    /**
     * Applies the plain button skin; it does nothing without a skin server or a button.
     */
    private void skinButton(Button button) {
        if (m_skinServer == null) {
            return;
        }
        if (button == null) {
            return;
        }
        final Drawable drawable = m_skinServer.get(SkinServer.Which.Button, 0);
        if (drawable != null) {
            button.setBackgroundDrawable(drawable);
        }
    }

    private void unskinButton(Button button) {
        if (button == null) {
            return;
        }
        // Backgrounds are cleared only when a skin was applied, so layout backgrounds stay on
        // unskinned runs.
        if (m_skinServer != null) {
            button.setBackgroundDrawable(null);
        }
    }
    
    private void unskinChoosableAnswerButtons() {
        if (m_skinServer != null) {
            for(Button choice : m_choosableAnswerList) {
                if (choice != null) {
                    choice.setBackgroundDrawable(null);
                }
            }
        }
    }
    
    /***********************************************************************************/
    
    @Override
    protected void updateWindowTitle() {
        // The title combines the teacher's set with the active user's name, which may be null.
        String titleString = CueBrain.constructWindowTitleWithIdentity(m_context, m_teacher, m_activeIdentityName);
        setWindowTitle(titleString, m_cueEdit);
    }
    
    /***********************************************************************************/
    
    private void updateCurrentTime() {
        // Returns early after onDestroy has nulled the handler or the teacher.
        if ((m_timerHandler == null) || (m_timeStatic == null) || (m_updateTimeTask == null) || (m_teacher == null)) {
            return;
        }
        
        // Removing before posting keeps exactly one tick pending, even though the tick and
        // OnTeacherUpdate both call this method.
        m_timerHandler.removeCallbacks(m_updateTimeTask);
        m_timerHandler.postDelayed(m_updateTimeTask, 333);
        
        String timeString = m_teacher.getProgressTime();
        m_timeStatic.setText(timeString);
    }
    
    /***********************************************************************************/
    
    private void updateVersus() {
        int versusVisibility = View.GONE;
        
        String versusString = "";
       
        if (m_showVersus) {
	        boolean verbose = true;
	        try {
	            Configuration c = getResources().getConfiguration();
	            // Portrait asks the teacher for a short location and other orientations for a
	            // verbose one.
	            if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
	                verbose = false;
	            }
	        } catch (Exception e) {
	            DialogUtility.showExceptionDialogIfDebug(m_context, e);
	        }
	        
	        String versusName = m_teacher.getFastestUserName(true);
	        String versusLocation = m_teacher.getFastestUserLocation(verbose);
	        
	        // Versus text shows only when a fastest user name exists; the location is appended
	        // after " - " when non-empty.
	        if (versusName.length() > 0) {
	            final String formatterString = m_context.getString(R.string.IDST_VERSUS_COMPETING_AGAINST_X_USER_VERY_SHORT_STRING);
	            versusString += StringEx.format(formatterString, versusName);
	            
	            versusVisibility = View.VISIBLE;
	            if (versusLocation.length() > 0) {
	                versusString += " - ";
	                versusString += versusLocation;
	            }
	        }
        }
        
        boolean appearing = false;
        
        final int oldVisibility = m_versusStatic.getVisibility();
        final String oldString = m_versusStatic.getText().toString();
        // The slide-in plays only when the text goes from hidden or empty to visible with content,
        // not on every tick.
        if ((oldVisibility != View.VISIBLE) || (oldString.length() == 0)) {            
            if (versusVisibility == View.VISIBLE) {
                if (versusString.length() > 0) {
                    appearing = true;
                }
            }
        }

        m_versusStatic.setVisibility(versusVisibility);
        // The text goes through Html.fromHtml, so markup in the name or the format string is
        // rendered.
        m_versusStatic.setText(Html.fromHtml(versusString));
        
        if (appearing) {
            startVersusAppearAnimation();
        }
    }

    /**
     * Slides from one parent width to the right into place over 2000 ms with a bounce.
     */
    private void startVersusAppearAnimation() {    
        final BounceInterpolator interpolator = new BounceInterpolator(); 
        
        // slide in from the right
        final TranslateAnimation immutableBounceAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 1.0f, 
            Animation.RELATIVE_TO_PARENT, 0.0f, 
            Animation.RELATIVE_TO_PARENT, 0.0f, 
            Animation.RELATIVE_TO_PARENT, 0.0f
        );        
        immutableBounceAnimation.setInterpolator(interpolator);
        immutableBounceAnimation.setDuration(2000);
        m_versusStatic.startAnimation(immutableBounceAnimation);
    }

    /***********************************************************************************/
    
    /**
     * Disables the answer edit once the quiz is done.
     */
    private void updateEnabling() {
        boolean done = false;
        if (m_teacher != null) {
            if (m_teacher.isDone()) {
                done = true;
                // The text is only cleared when it is non-empty, so the clear does not set off
                // more text-change callbacks.
                if (!m_answerEdit.getText().toString().contentEquals("")) {
                    m_answerEdit.setText("");
                }
            }
        }        
        m_answerEdit.setEnabled(!done);
    }

    /***********************************************************************************/
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
    {   boolean swallow = false;
        switch (actionId)
        {
            // IME_NULL is the Enter key; both edits route it to onCommandNext, which ignores an
            // empty typed answer.
            case EditorInfo.IME_NULL: 
            {   onCommandNext();
                swallow = true;
                break;
            }
        }
        return swallow;
    }

	/**
	 * Only changes to the answer edit matter; they refresh enabling while the activity is not
	 * leaving.
	 */
	public void onTextChanged(Object whichObject) 
	{   if (!isTransitioning()) 
		{   if (whichObject == m_answerEdit)
			{   onChangeAnswer();
			}			
		}
	}
	
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean swallowed = false;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // A first Back press opens the load flow instead of leaving; held-down repeats
                // fall through to the default Back handling.
                if (event.getRepeatCount() == 0) {
                    onCommandLoad();
                    swallowed = true;
                }
                break;
            }
        }
        
        if (!swallowed) {
            swallowed = super.onKeyDown(keyCode, event);
        }
        
        return swallowed;
    }
		    
    /***********************************************************************************/

    private void updateGestureHintPanel() {
        try {
            final ViewGroup panel = (ViewGroup)findViewById(R.id.VIEW_GESTURE_HINT);
            
            // The panel is registered for flings on every call and shown only when swiping is
            // allowed.
            registerWithFlingyTouchListener(panel);
            
            int visibility = View.GONE;
            if (allowGestureSwipe()) {
                visibility = View.VISIBLE;
            }
            panel.setVisibility(visibility);
        } catch (Exception e) {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }
    }

    /**
     * @return {@code true} if the user can swipe at this time 
     */
    private boolean allowGestureSwipe() {
        // Swiping needs loaded cues, and enough of them when in choose mode.
        boolean allow = false;
        if (m_teacher != null) {
            if (m_teacher.getNumUniqueCues() > 0) {
                if (!areThereTooFewUniqueCuesInChooseMode()) {
                    allow = true;
                }
            }
        }
        return allow;
    }

    /***********************************************************************************/
    
    private void onChangeAnswer() {
        updateEnabling();
    }
    
    @Override
    protected boolean onLeftToRightSwipe() {
        return onHorizontalSwipe();
    }
    
    @Override
    protected boolean onRightToLeftSwipe() {
        return onHorizontalSwipe();
    }

    /**
     * Both swipe directions do the same: highlight, then in a post open the learn screen and
     * finish this activity.
     */
    private boolean onHorizontalSwipe() {
    	boolean consumed = false;
    	if (allowGestureSwipe()) {
    		consumed = true;

    		highlightSwipeViews();

    		final Runnable later = new Runnable() {
    			public void run() {
    				if (isTransitioning()) {
    					if (BuildConfig.i_log) Log.v(TAG, "isTransitioning() so we will not highlight swipe views");
    				} else {
    					onCommandLearn();
    					finish();
    				}
    			}
    		};
    		m_cueEdit.post(later);
    	}
    	return consumed;
    }

    /***********************************************************************************/

    private void createNaggerIfAppropriate() {
        // Any existing nagger is cancelled and replaced, so only one runs; lite and full builds
        // use different naggers.
        if (!isTransitioning()) {
            if (null != m_nagger) {
                m_nagger.cancel();
                m_nagger = null;
            }
            
            if (BuildConfig.i_lite) {
                m_nagger = new LiteWebMessageNagger(this);
            } else {
                m_nagger = new FullWebMessageNagger(this);
            }
            
            if (null != m_nagger) {
                m_nagger.start();
            }
        }
    }
    
    /***********************************************************************************/

    private void createLicenseCheckerIfAppropriate() {
        boolean debug = BuildConfig.i_debug;
        // Package names containing "Lite" and debug builds skip the license check.
        if (getPackageName().contains("Lite") || debug) {
            // no license check for Lite or debug builds
        } else {
            boolean doCheck = true;
            boolean beta = BuildConfig.i_beta;
            // Beta builds skip the check until a fixed end date has passed.
            if (beta) {
                // beta builds skip the check until the trial end date
                GregorianCalendar cal = new GregorianCalendar(2011, 10, 10);
                Date betaTrialEndDate = cal.getTime();
                Date nowDate = new Date();
                if (!nowDate.after(betaTrialEndDate)) {
                    doCheck = false;                    
                }
            }
            
            if (doCheck) {
                m_licenseChecker = new LicenseCheckerMaster(this);
                // The listener is set before runCheck, so a result reported during the call is not
                // lost.
                m_licenseChecker.setResultListener(this);
                m_licenseChecker.runCheck();
            }
        }                
    }

    @Override
    public void onLicenseCheckResult(LicenseCheckResult result, final String proprietaryCode) {
        if (isTransitioning()) {
            if (BuildConfig.i_log) Log.v(TAG, "isTransitioning() so we will not show license check dialog");
        } else {
            switch (result) {
                case Allow:
                    // The result changes the shared BuildConfig.i_lite flag, which every later
                    // lite check in this activity reads, and then the title and the ad view are
                    // refreshed.
                    if (BuildConfig.i_lite) {
                        BuildConfig.i_lite = false;
                        updateWindowTitle();
                        CueBrain.updateAdViewVisibility(this);
                    }
                    break;
                case DontAllow:
                    // A failed license turns a full build into lite and tells the user; any code
                    // from the checker is appended on its own line.
                    if (!BuildConfig.i_lite) {
                        BuildConfig.i_lite = true;
                        PurchaseMeDialog dialog = new PurchaseMeDialog(m_context);
                        String message = getString(R.string.IDST_LICENSE_CHECK_FAILED_REVERTING);
                        if (proprietaryCode != null) {
                            if (proprietaryCode.length() > 0) {
                                message += "\n" + proprietaryCode;
                            }
                        }
                        dialog.Show(getString(R.string.IDST_LICENSE_CHECK_FAILED), message);
                        updateWindowTitle();
                        CueBrain.updateAdViewVisibility(this);
                    }
                    break;                    
                default:
                    break;
            }
        }
    }

}
