/*
 * Shows a leaderboard table downloaded on a background thread, with optional accuracy and time
 * panels for the quiz just finished, taken from the launching intent. Each resume reads the intent
 * and starts a LeaderboardEntryDiscoveryThread. Its completion message arrives on
 * m_downloadDoneHandler, and processDownload then rebuilds the table from the discovered model.
 * Every entry row also queues a reverse-geocode request on a lazily started
 * ReverseGeocoderServiceThread, and each fulfilled request inserts a location row under the row
 * whose view id equals the entry id. The progress indicator stays on until no download thread
 * exists and the geocoder is absent or bored, and pausing or destroying cancels both threads.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.AccuracyAgeUtility;
import talnotec.cueBrain.Teacher.AccuracyEncouragement;
import talnotec.cueBrain.Teacher.EngineDefs;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.LeaderboardEntryDiscoveryThread;
import talnotec.cueBrain.Teacher.LeaderboardEntryGetProperties;
import talnotec.cueBrain.Teacher.LeaderboardEntryModel;
import talnotec.cueBrain.Teacher.LeaderboardEntryProperties;
import talnotec.cueBrain.Teacher.Properties;
import talnotec.cueBrain.Teacher.ReverseGeocoderRequest;
import talnotec.cueBrain.Teacher.ReverseGeocoderServiceThread;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Teacher.TimeEncouragement;
import talnotec.cueBrain.Utility.AnimationChainAssembler;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DelerateAndBounceInterpolator;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.UUID;

public class LeaderboardActivity extends BetterActivity implements
		View.OnClickListener {
	/**
	 * Log tag for drawable lookup failures and debug accuracy errors.
	 */
	private final String TAG = getClass().getSimpleName();

	private final static Unused m_unused = null;
	private final static UnusedDebug m_unusedDebug = null;

	/**
	 * Cell weights for every TableRow built here; each cell gets width 0 and one of these, so
	 * cells split the row width in proportion. An English data row totals 30 rank + 35 market +
	 * 210 name + 60 time + 50 accuracy = 385; the header has no market cell and gives name 245
	 * instead, so its columns line up with the data rows.
	 */
	private static final int WEIGHT_NAME = 210;
	private static final int WEIGHT_ACCURACY = 50;
	private static final int WEIGHT_MARKET_TYPE = 35;
	private static final int WEIGHT_TIME_ENGLISH = 60;
	private static final int WEIGHT_TIME_NON_ENGLISH = 75;
	private static final int WEIGHT_RANK = 30;

	/**
	 * Sent by the download thread when it finishes and matched only inside m_downloadDoneHandler,
	 * so sharing the value 2000 with the geocode message id never mixes the two.
	 */
	private static final int MESSAGE_DOWNLOAD_DONE = 2000;
	private Handler m_downloadDoneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while isTransitioning() is true are dropped without calling
			// processDownload.
			if (!isTransitioning()) {
				switch (msg.what) {
				case MESSAGE_DOWNLOAD_DONE:
					processDownload();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Read only by m_reverseGeocoderRequestDoneHandler: DONE means one request was fulfilled;
	 * BORED means the geocoder thread reported itself idle, which may let the progress indicator
	 * go away.
	 */
	private static final int MESSAGE_REVERSE_GEOCODE_REQUEST_DONE = 2000;
	private static final int MESSAGE_REVERSE_GEOCODE_THREAD_BORED = 2001;
	private Handler m_reverseGeocoderRequestDoneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isTransitioning()) {
				switch (msg.what) {
				case MESSAGE_REVERSE_GEOCODE_REQUEST_DONE:
					processReverseGeocoderRequestDone();
					break;
				case MESSAGE_REVERSE_GEOCODE_THREAD_BORED:
					hideProgressIndicatorIfAppropriate();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Non-null only while a download is in flight; startDownload, processDownload and killThreads
	 * reset it, and hideProgressIndicatorIfAppropriate treats non-null as busy.
	 */
	private LeaderboardEntryDiscoveryThread m_downloadThread = null;
	/**
	 * Created by the first requestReverseGeocode after start or after killThreads, then reused for
	 * every later row until cancelled.
	 */
	private ReverseGeocoderServiceThread m_reverseGeocoderThread = null;

	/**
	 * Cleared in onDestroy; checkIfUserHasNoIdentity checks it for null before using preferences.
	 */
	private Context m_context = this;

	private View m_accuracyResultsView = null;
	private TextView m_accuracyResultsStatic = null;
	private TextView m_accuracyBigStatic = null;
	private ImageView m_accuracyResultsSmiley = null;

	private View m_timeResultsView = null;
	private TextView m_timeResultsStatic = null;
	private TextView m_timeBigStatic = null;
	private ImageView m_timeResultsSmiley = null;

	private Button m_retryButton = null;
	private TableLayout m_table = null;

	private TextView m_titleStatic = null;

	private View m_statusView = null;
	private ImageView m_statusIcon = null;
	private TextView m_statusStatic = null;

	private MenuItem m_quizHistoryMenuButton = null;
	private MenuItem m_refreshMenuButton = null;

	private ViewGroup m_noIdentityView = null;
	private Button m_identitiesButton = null;

	/**
	 * Non-null means skinning is on; loadPreferences compares the preference against this to
	 * detect skinning turned off.
	 */
	private SkinServer m_skinServer = null;

	/**
	 * Results of the quiz just finished, from intent extras, from reevaluateResults or from the
	 * debug commands; null or What.None hides both result panels.
	 */
	private ITeacher.Results m_results = null;
	private String m_loadKey = null;
	private String m_loadKeyFriendlyName = null;
	/**
	 * Replaced in processDownload by the thread's discovered model, which may leave it null, so
	 * every reader checks for null.
	 */
	private LeaderboardEntryModel m_model = new LeaderboardEntryModel();

	/**
	 * Session uuid of the quiz just finished; table and location rows with this uuid get the
	 * highlight background. parseIntent can set it to null when the extra is missing, so each use
	 * tests both null and empty.
	 */
	private String m_progressSessionsUuid = "";
	/**
	 * True for custom cue card sets: startDownload then does nothing, the refresh menu item is
	 * hidden, and the quiz history intent gets no load key.
	 */
	private boolean m_customCueCardSet = false;
	/**
	 * Toggled by the debug loop command; while true, each finished download schedules another
	 * refresh.
	 */
	private boolean m_debugLoop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; it enables the spinner that
		// setProgressBarIndeterminateVisibility toggles later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.leaderboard);

		// Runs right after setContentView because it looks views up by id; it throws
		// NullPointerException for a required view that is missing.
		bindWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the workers before references are cleared, so no later download or geocode
		// message reaches processDownload or processReverseGeocoderRequestDone.
		killThreads();

		m_context = null;
		m_downloadDoneHandler = null;
		m_skinServer = null;
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Because threads are cancelled here, each onResume starts a fresh download through
		// onCommandRefresh.
		killThreads();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preferences are read first so that turning skinning off reloads the activity before any
		// intent parsing or download starts.
		boolean reloadActivity = loadPreferences();
		if (reloadActivity) {
			reloadActivityPreservingIntent();
		}
		else {
			// Order matters: parseIntent fills m_results, the load keys and the session uuid that
			// updateResults, updateWindowTitle and onCommandRefresh read.
			parseIntent();
			updateResults();
			updateWindowTitle();
			onCommandRefresh();
		}
	}

	/**
	 * m_results is replaced only when the intent carries an extras bundle; otherwise the earlier
	 * value stays. Missing string extras come back null, including the session uuid.
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				m_results = new ITeacher.Results();
				m_results.readFromBundle(data);
			}

			m_loadKey = intent.getStringExtra("loadKey");
			m_loadKeyFriendlyName = intent
					.getStringExtra("loadKeyFriendlyName");
			m_progressSessionsUuid = intent
					.getStringExtra("progressSessionUuid");
			m_customCueCardSet = intent.getBooleanExtra(
					"loadKeyCustom", false);
		}
	}

	/**
	 * Required views go through checkView or are used at once, so a layout lacking one fails here
	 * rather than on first use.
	 */
	private void bindWidgets() {
		m_titleStatic = (TextView) findViewById(R.id.STATIC_TITLE);
		checkView(m_titleStatic);

		m_noIdentityView = (ViewGroup) findViewById(R.id.VIEW_NO_IDENTITY);
		checkView(m_noIdentityView);
		m_identitiesButton = (Button) findViewById(R.id.BUT_IDENTITIES);
		m_identitiesButton.setOnClickListener(this);

		m_accuracyResultsView = findViewById(R.id.VIEW_ACCURACY_RESULTS);
		checkView(m_accuracyResultsView);
		m_accuracyBigStatic = (TextView) findViewById(R.id.STATIC_ACCURACY_BIG);
		checkView(m_accuracyBigStatic);
		m_accuracyResultsStatic = (TextView) findViewById(R.id.STATIC_ACCURACY_RESULTS);
		checkView(m_accuracyResultsStatic);
		m_accuracyResultsSmiley = (ImageView) findViewById(R.id.ICON_ACCURACY_RESULTS);
		checkView(m_accuracyResultsSmiley);

		m_timeResultsView = findViewById(R.id.VIEW_TIME_RESULTS);
		checkView(m_timeResultsView);
		m_timeBigStatic = (TextView) findViewById(R.id.STATIC_TIME_BIG);
		checkView(m_timeBigStatic);
		m_timeResultsStatic = (TextView) findViewById(R.id.STATIC_TIME_RESULTS);
		checkView(m_timeResultsStatic);
		m_timeResultsSmiley = (ImageView) findViewById(R.id.ICON_TIME_RESULTS);
		checkView(m_timeResultsSmiley);

		m_statusView = findViewById(R.id.VIEW_STATUS);
		checkView(m_statusView);
		m_statusIcon = (ImageView) findViewById(R.id.ICON_STATUS);
		checkView(m_statusIcon);
		m_statusStatic = (TextView) findViewById(R.id.STATIC_STATUS);
		checkView(m_statusStatic);

		m_table = (TableLayout) findViewById(R.id.TABLE_LEADERBOARD);
		checkView(m_table);

		m_retryButton = (Button) findViewById(R.id.BUT_RETRY);
		m_retryButton.setOnClickListener(this);

		// The close button is optional in the layout; without it, closing is only through other
		// commands.
		View v = findViewById(R.id.BUT_CLOSE);
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Turns a missing view into an immediate NullPointerException at bind time.
	 */
	private void checkView(View view) {
		if (view == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Returns true when the skin preference (default true) is off but a SkinServer already exists.
	 * The server is created only once, and the retry and identities buttons are skinned at that
	 * moment.
	 */
	private boolean loadPreferences() {
		boolean reloadActivity = false;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean skin = preferences.getBoolean("skin", true);
		if (skin) {
			if (m_skinServer == null) {
				m_skinServer = new SkinServer(getResources());

				skinButton(m_retryButton);
				skinButton(m_identitiesButton);
			}
		}
		else {
			// Skinned backgrounds are not undone here; onResume reloads the activity instead.
			if (m_skinServer != null) {
				reloadActivity = true;
			}
		}
		return reloadActivity;
	}

	/**
	 * Sets background drawable index 0 of SkinServer.Which.Button; does nothing without a skin
	 * server, a button or a drawable.
	 */
	private void skinButton(Button pBut) {
		if (m_skinServer != null) {
			if (pBut != null) {
				Drawable bgDrawable = m_skinServer.get(SkinServer.Which.Button, 0);
				if (bgDrawable != null) {
					pBut.setBackgroundDrawable(bgDrawable);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean showIt = super.onCreateOptionsMenu(menu);
		if (showIt) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.leaderboard_menu, menu);

			m_quizHistoryMenuButton = menu.findItem(R.id.BUT_QUIZ_HISTORY);
			checkMenuItem(m_quizHistoryMenuButton);

			m_refreshMenuButton = menu.findItem(R.id.BUT_REFRESH);
			checkMenuItem(m_refreshMenuButton);

			// Debug and beta builds make every debug command visible; other builds leave them as
			// the menu resource defines them.
			if (BuildConfig.i_debug || BuildConfig.i_beta) {
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_ACCURACY)
						.setVisible(true);
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_BEAT)
						.setVisible(true);
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_SLOW).setVisible(true);
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_FIRST_TIME).setVisible(
						true);
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_MATCHED).setVisible(
						true);
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_SESSION).setVisible(
						true);
				menu.findItem(R.id.BUT_DEBUG_LEADERBOARD_LOOP).setVisible(true);
			}
		}
		return showIt;
	}

	private void checkMenuItem(MenuItem menuItem) {
		if (menuItem == null) {
			throw new NullPointerException();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showIt = super.onPrepareOptionsMenu(menu);
		if (showIt) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			// An active_user_id of 0 means no identity, so quiz history is hidden; refresh is
			// hidden for custom sets because startDownload ignores them.
			int activeUserId = preferences.getInt("active_user_id", 0);
			m_quizHistoryMenuButton.setVisible(activeUserId != 0);
			m_refreshMenuButton.setVisible(!m_customCueCardSet);
		}
		return showIt;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets first chance; otherwise onClickButton handles it and returns false
		// for ids it doesn't know.
		boolean swallowed = super.onOptionsItemSelected(item);
		if (!swallowed) {
			swallowed = onClickButton(item.getItemId());
		}
		return swallowed;
	}

	private void updateResults() {
		updateAccuracyResults();
		updateTimeResults();
		updateTitle();
	}

	/**
	 * Uses the quiz-results title when results exist with a What other than None, else the high
	 * score table title.
	 */
	private void updateTitle() {
		String title = m_context
				.getString(R.string.IDST_MENUITEM_LEADERBOARD_HIGHSCORETABLE);
		if (m_results != null) {
			ITeacher.Results.What what = m_results.getWhat();
			if (what != ITeacher.Results.What.None) {
				title = m_context
						.getString(R.string.IDST_TITLE_QUIZ_RESULTS);
			}
		}
		m_titleStatic.setText(title);
	}

	/**
	 * The panel is shown only when results exist, What isn't None and the encouragement text isn't
	 * empty. An unparsable session uuid leaves sessionUuid null, and the exception goes to the
	 * debug dialog only.
	 */
	private void updateAccuracyResults() {
		int visibility = View.GONE;
		if (m_results != null) {
			ITeacher.Results.What what = m_results.getWhat();
			if (what != ITeacher.Results.What.None) {
				UUID sessionUuid = null;
				try {
					if (m_progressSessionsUuid != null) {
						sessionUuid = UUID.fromString(m_progressSessionsUuid);
					}
				}
				catch (Exception ex) {
					DialogUtility.showExceptionDialogIfDebug(m_context, ex);
				}

				float accuracyValue = m_results.getAccuracy();

				AccuracyEncouragement accuracyFriendly = new AccuracyEncouragement(
						m_context);
				accuracyFriendly.evaluate(accuracyValue, sessionUuid);

				String results = accuracyFriendly.getVerboseText();
				int accuracyColor = AccuracyAgeUtility
						.calculateColorFromAccuracy(accuracyValue);
				m_accuracyResultsStatic.setTextColor(accuracyColor);

				AccuracyEncouragement.Animation animation = accuracyFriendly
						.getAnimation();
				// Unknown animation values fall through to None, which stops any running smiley
				// animation.
				switch (animation) {
				default:
				case None:
					m_accuracyResultsSmiley.clearAnimation();
					break;
				case SpinBounce:
					setupSmileyAnimationSpinBounce(m_accuracyResultsSmiley);
					break;
				case March:
					setupSmileyAnimationMarch(m_accuracyResultsSmiley);
					break;
				case Jump:
					// The 700 ms offset shifts this bounce inside its 1500 ms loop:
					// setupSmileyAnimationJump adds 800 ms before the bounce and 700 ms after it,
					// while the time smiley's jump waits 1500 ms before bouncing.
					final long delayOffsetMs = 700;
					setupSmileyAnimationJump(m_accuracyResultsSmiley,
							delayOffsetMs);
					break;
				}

				if (results.length() > 0) {
					visibility = View.VISIBLE;

					m_accuracyResultsStatic.setText(results);

					int accuracyIconId = accuracyFriendly.getIconId();
					updateAccuracyResultsIcon(accuracyIconId);

					updateAccuracyResultsBigAccuracyText(accuracyValue,
							accuracyColor);
				}
			}
		}

		if (visibility == View.GONE) {
			// stop any running animation while the results are hidden
			m_accuracyResultsSmiley.clearAnimation();
		}

		m_accuracyResultsView.setVisibility(visibility);
	}

	private void updateAccuracyResultsIcon(int resID) {
		updateResultsIcon(m_accuracyResultsSmiley, resID);
	}

	/**
	 * Only called with m_results non-null; the large percentage is shown only when the results
	 * carry a positive time, and its background uses the same accuracy colour as the text.
	 */
	private void updateAccuracyResultsBigAccuracyText(float accuracy,
			int accuracyColor) {
		int visibility = View.GONE;

		if (m_results.getTimeMs() > 0) {
			visibility = View.VISIBLE;

			String accuracyString = AccuracyAgeUtility
					.calculatePercentageFriendlyString(accuracy);
			m_accuracyBigStatic.setText(accuracyString);

			m_accuracyBigStatic.setBackgroundColor(accuracyColor);
		}

		m_accuracyBigStatic.setVisibility(visibility);
	}

	/**
	 * The smiley animation follows What, not the encouragement text. What.None starts nothing, and
	 * any old animation is stopped only when the panel ends up hidden.
	 */
	private void updateTimeResults() {
		int visibility = View.GONE;
		if (m_results != null) {
			TimeEncouragement timeEncouragement = new TimeEncouragement(
					m_context);
			timeEncouragement.evaluate(m_results);

			String results = timeEncouragement.getVerboseText();
			int resID = timeEncouragement.getIconId();
			int textColor = timeEncouragement.getColor();
			m_timeResultsStatic.setTextColor(textColor);

			ITeacher.Results.What what = m_results.getWhat();
			switch (what) {
			case None:
				break;

			case Slow:
				setupSmileyAnimationShudder(m_timeResultsSmiley);
				break;
			case Beat:
				setupSmileyAnimationJump(m_timeResultsSmiley);
				break;
			case Matched:
				setupSmileyAnimationMosey(m_timeResultsSmiley);
				break;
			case FirstTime:
				setupSmileyAnimationLevitate(m_timeResultsSmiley);
				break;
			}

			if (results.length() > 0) {
				visibility = View.VISIBLE;

				m_timeResultsStatic.setText(results);

				updateTimeResultsIcon(resID);

				updateTimeResultsBigTimeText();
			}
		}

		if (visibility == View.GONE) {
			// stop any running animation while the results are hidden
			m_timeResultsSmiley.clearAnimation();
		}
		m_timeResultsView.setVisibility(visibility);
	}

	private void updateTimeResultsIcon(int resID) {
		updateResultsIcon(m_timeResultsSmiley, resID);
	}

	/**
	 * Loads the drawable by resource id; a failed lookup is logged and leaves the image unchanged.
	 */
	private void updateResultsIcon(final ImageView imageView, int resID) {
		if (imageView != null) {
			Drawable drawable = null;

			try {
				Resources resources = m_context.getResources();
				if (resources != null) {
					drawable = resources.getDrawable(resID);
				}
			}
			catch (Exception e) {
				if (BuildConfig.i_log) {
					Log.e(TAG, "Could not retrieve results drawable");
				}
			}

			if (drawable != null) {
				imageView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * A positive time is shown through Properties.getTimeMinSecString; zero or negative hides the
	 * large time text.
	 */
	private void updateTimeResultsBigTimeText() {
		if (m_results != null) {
			int visibility = View.GONE;
			long resultsTimeMs = m_results.getTimeMs();
			if (resultsTimeMs > 0) {
				visibility = View.VISIBLE;

				String timeString = Properties
						.getTimeMinSecString(resultsTimeMs);
				m_timeBigStatic.setText(timeString);
			}
			m_timeBigStatic.setVisibility(visibility);
		}
	}

	/**
	 * Each smiley setup builds an AnimationChainAssembler chain of delays and animation resources
	 * on the view, then starts it with startLoopy.
	 */
	private void setupSmileyAnimationMarch(View sourceView) {
		if (sourceView != null) {
			AnimationChainAssembler aca = new AnimationChainAssembler(
					sourceView);
			aca.addDelay(750);
			aca.addFromResource(m_context, R.anim.tilt_left_start);
			aca.addFromResource(m_context, R.anim.tilt_left_end);
			aca.addFromResource(m_context, R.anim.tilt_right_start);
			aca.addFromResource(m_context, R.anim.tilt_right_end);
			aca.startLoopy();
		}
	}

	private void setupSmileyAnimationSpinBounce(View sourceView) {
		if (sourceView != null) {
			AnimationChainAssembler aca = new AnimationChainAssembler(
					sourceView);
			aca.addDelay(750);
			aca.addFromResource(m_context, R.anim.spin_left_bounce);
			aca.addDelay(500);
			aca.startLoopy();
		}
	}

	private void setupSmileyAnimationJump(View sourceView) {
		setupSmileyAnimationJump(sourceView, 0);
	}

	/**
	 * The two delays sum to pauseMs when an offset is given: offset 700 adds 800 ms before the
	 * bounce and 700 ms after; offset 0 adds a single 1500 ms delay.
	 */
	private void setupSmileyAnimationJump(View sourceView, long delayOffsetMs) {
		if (sourceView != null) {
			AnimationChainAssembler aca = new AnimationChainAssembler(
					sourceView);
			final long pauseMs = 1500;
			aca.addDelay(pauseMs - delayOffsetMs);
			aca.addFromResource(m_context, R.anim.happy_bounce_up);
			aca.addFromResource(m_context, R.anim.happy_bounce_down);
			if (delayOffsetMs != 0) {
				aca.addDelay(delayOffsetMs);
			}
			aca.startLoopy();
		}
	}

	private void setupSmileyAnimationShudder(View sourceView) {
		if (sourceView != null) {
			AnimationChainAssembler aca = new AnimationChainAssembler(
					sourceView);
			aca.addDelay(1500);
			aca.addFromResource(m_context, R.anim.fidgit);
			aca.startLoopy();
		}
	}

	private void setupSmileyAnimationMosey(View sourceView) {
		if (sourceView != null) {
			AnimationChainAssembler aca = new AnimationChainAssembler(
					sourceView);
			aca.addDelay(1500);
			aca.addFromResource(m_context, R.anim.so_so_ok_right);
			aca.addFromResource(m_context, R.anim.so_so_ok_left);
			aca.addFromResource(m_context, R.anim.so_so_ok_end);
			aca.startLoopy();

		}
	}

	private void setupSmileyAnimationLevitate(View sourceView) {
		if (sourceView != null) {
			AnimationChainAssembler aca = new AnimationChainAssembler(
					sourceView);
			aca.addDelay(1500);
			aca.addFromResource(m_context, R.anim.holy_rise);
			aca.startLoopy();

		}
	}

	/**
	 * Starts the animation only when an id is given, a drawable was found and the resource loads;
	 * every other case clears the view's animation.
	 */
	private void setupAnimation(View sourceView, int animId,
			Drawable checkDrawable) {
		if (sourceView != null) {
			if (animId != 0 && checkDrawable != null) {
				Animation anim = AnimationUtils.loadAnimation(m_context, animId);
				if (anim == null) {
					sourceView.clearAnimation();
				}
				else {
					sourceView.startAnimation(anim);
				}
			}
			else {
				sourceView.clearAnimation();
			}
		}
	}

	/**
	 * Title falls back from the friendly name to the raw load key to an empty string;
	 * m_timeResultsView is handed to setWindowTitle with it.
	 */
	@Override
	protected void updateWindowTitle() {
		String title = "";
		if (m_loadKeyFriendlyName != null && m_loadKeyFriendlyName.length() > 0) {
			title = m_loadKeyFriendlyName;
		}
		else if (m_loadKey != null && m_loadKey.length() > 0) {
			title = m_loadKey;
		}

		setWindowTitle(title, m_timeResultsView);
	}

	/**
	 * A null entry makes addRow build the header row.
	 */
	private void addHeaderRow() {
		addRow(null);
	}

	/**
	 * currentRowRank is the child count before this row is added, so the header is 0 and the first
	 * entry 1 when no location rows exist yet. It picks the zebra background and the animation
	 * delay.
	 */
	private void addRow(LeaderboardEntryProperties entry) {
		final int currentRowRank = m_table.getChildCount();

		TableRow row = new TableRow(m_context);
		{
			TableRow.LayoutParams trParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT, 1);
			row.setLayoutParams(trParams);
		}

		ImageView marketTypeImageView = null;
		{
			LayoutInflater inflater = LayoutInflater.from(m_context);
			// With attachToRoot true, inflate returns the row itself, so each lookup below
			// searches the template views already placed under the row.
			View inflatedRow = inflater.inflate(R.layout.leaderboard_row, row,
					true);

			TextView rankStatic = (TextView) transplantInflatedRowView(
					R.id.STATIC_RANK, inflatedRow, row, WEIGHT_RANK);

			TextView nameStatic = null;
			// The header has no market icon cell, so its name cell takes the market weight as
			// well.
			if (entry == null) {
				nameStatic = (TextView) transplantInflatedRowView(
						R.id.STATIC_NAME, inflatedRow, row, (WEIGHT_NAME + WEIGHT_MARKET_TYPE));
			}
			else {
				marketTypeImageView = (ImageView) transplantInflatedRowView(
						R.id.ICON_MARKET, inflatedRow, row,
						WEIGHT_MARKET_TYPE);

				nameStatic = (TextView) transplantInflatedRowView(
						R.id.STATIC_NAME, inflatedRow, row, WEIGHT_NAME);
			}

			int weightForTimeColumn = getWeightForTimeColumn();
			TextView timeStatic = (TextView) transplantInflatedRowView(
					R.id.STATIC_TIME, inflatedRow, row, weightForTimeColumn);

			TextView accuracyStatic = (TextView) transplantInflatedRowView(
					R.id.STATIC_ACCURACY, inflatedRow, row, WEIGHT_ACCURACY);

			// data for row
			String rank;
			String name;
			boolean nameInItalics = false;
			String time;
			String accuracy;

			if (entry == null) {
				rank = "#";
				name = m_context
						.getString(R.string.IDST_HEADER_LABEL_NAME);
				time = m_context
						.getString(R.string.IDST_HEADER_LABEL_TIME);

				accuracy = "\u2713";

				int column = 0;
				setupHeaderItem(rankStatic, column++);
				setupHeaderItem(nameStatic, column++);
				setupHeaderItem(timeStatic, column++);
				setupHeaderItem(accuracyStatic, column++);

				// The header gets id 1 and each entry row its leaderboard entry id;
				// processReverseGeocoderRequestDone finds rows by that id.
				row.setId(1);
			}
			else {
				row.setId(entry.getLeaderboardEntryId());

				rank = entry.getRankFriendly();
				name = entry.getUserName();
				if (name == null || name.length() == 0) {
					name = m_context
							.getString(R.string.IDST_USER_NAME_ANONYMOUS);
					nameInItalics = true;
				}
				time = entry.getElapsedTimeFriendly();
				accuracy = entry.getAccuracyPercentageFriendly();
				int accuracyColor = entry.getAccuracyExpiryAgeColor();

				String thisSession = entry.getSessionUuid();
				// The row for the session just finished gets the highlight background and black
				// rank, name and time text instead of the zebra background.
				if (m_progressSessionsUuid != null
						&& m_progressSessionsUuid.length() > 0
						&& thisSession.equals(m_progressSessionsUuid)) {
					setupMySessionRowBackground(row);
					final int solidBlack = 0xff000000;
					rankStatic.setTextColor(solidBlack);
					nameStatic.setTextColor(solidBlack);
					timeStatic.setTextColor(solidBlack);
				}
				else {
					setupRowBackground(row, currentRowRank);
				}

				// The accuracy cell shows the entry's age colour; its text is white only when that
				// colour is exactly opaque black, otherwise black.
				accuracyStatic.setBackgroundColor(accuracyColor);
				final int solidBlack = 0xff000000;
				final int solidWhite = 0xffffffff;
				if (accuracyColor == solidBlack) {
					accuracyStatic.setTextColor(solidWhite);
				}
				else {
					accuracyStatic.setTextColor(solidBlack);
				}

				// Each entry queues a reverse geocode; its location row appears later, when the
				// request is fulfilled.
				requestReverseGeocode(entry);
			}

			// setup data
			rankStatic.setText(rank);

			if (nameInItalics) {
				// Only the anonymous placeholder goes through Html.fromHtml, so user-supplied
				// names are never parsed as markup.
				nameStatic.setText(Html.fromHtml("<i>" + name + "</i>"));
			}
			else {
				nameStatic.setText(name);
			}
			timeStatic.setText(time);
			accuracyStatic.setText(accuracy);
		}

		m_table.addView(row, new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		// Both run after addView; the market icon is set only for entry rows, since the header has
		// no image view.
		setupRowAppearAnimation(row, currentRowRank);
		setupMarketTypeImageView(marketTypeImageView, entry);
	}

	/**
	 * Non-English languages get a wider time column: "en-US" gives 60, "fr" gives 75.
	 */
	private int getWeightForTimeColumn() {
		int weight = WEIGHT_TIME_NON_ENGLISH;
		String languageCode = CueBrain.getCurrentLanguageCode();
		languageCode.toLowerCase();
		if (languageCode.startsWith("en")) {
			weight = WEIGHT_TIME_ENGLISH;
		}
		return weight;
	}

	/**
	 * Maps the entry's market type to an icon resource; types not listed return 0.
	 */
	private int getIconIdForMarketType(LeaderboardEntryProperties entry) {
		int resourceId = 0;
		BuildConfig.MarketType market = entry.getAppMarketType();

		switch (market) {
		default:
			break;
		case Unknown:
			resourceId = R.drawable.market_type_unknown;
			break;
		case Google:
			resourceId = R.drawable.market_type_google;
			break;
		case Apple:
			resourceId = R.drawable.market_type_apple;
			break;

		case Ubinuri:
			resourceId = R.drawable.market_type_ubinuri;
			break;

		case Amazon:
			resourceId = R.drawable.market_type_amazon;
			break;

		case Windows:
			resourceId = R.drawable.market_type_windows;
			break;

		case BigWindows:
			resourceId = R.drawable.market_type_big_windows;
			break;

		case Orange:
			resourceId = R.drawable.market_type_orange;
			break;
		}
		return resourceId;
	}

	private void setupMarketTypeImageView(ImageView imageView,
			LeaderboardEntryProperties entry) {
		if (imageView != null && entry != null) {
			int resourceId = getIconIdForMarketType(entry);

			// A failure to set the icon goes to the debug dialog only.
			try {
				imageView.setImageResource(resourceId);
			}
			catch (Exception e) {
				DialogUtility.showExceptionDialogIfDebug(m_context, e);
			}
		}
	}

	/**
	 * Cells slide in from 13 times their own width to 0 over 500 ms with the bounce interpolator.
	 * The controller is set on the row, so its cells start offset by delay times 500 ms; row index
	 * 13 gives 13 % 10 = 3, delay 0.15, so 75 ms between cells.
	 */
	private void setupRowAppearAnimation(ViewGroup row, int rowIndex) {
		DelerateAndBounceInterpolator interpolator = new DelerateAndBounceInterpolator();
		TranslateAnimation xlateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 13.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		xlateAnim.setInterpolator(interpolator);
		xlateAnim.setDuration(500);

		// stagger the slide-in of consecutive rows
		float delayPerRow = 0.05f;
		rowIndex = rowIndex % 10;
		float delay = delayPerRow * rowIndex;
		LayoutAnimationController sequence = new LayoutAnimationController(
				xlateAnim, delay);
		row.setLayoutAnimation(sequence);
	}

	/**
	 * Takes the view with the given id out of its template container and adds it to the row with
	 * width 0 and the given weight, so the row's cells share width by weight. The id must exist in
	 * the template.
	 */
	private View transplantInflatedRowView(int res, View inflatedRow,
			TableRow row, int weight) {
		View view = inflatedRow.findViewById(res);
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		{
			TableRow.LayoutParams params = new TableRow.LayoutParams(0,
					TableRow.LayoutParams.WRAP_CONTENT, weight);
			view.setLayoutParams(params);
		}
		row.addView(view);

		return view;
	}

	/**
	 * Header cells have black text on alternating backgrounds by column: rank and time white, name
	 * and accuracy gray.
	 */
	private void setupHeaderItem(TextView headerStatic, int column) {
		final int solidBlack = 0xff000000;
		headerStatic.setTextColor(solidBlack);

		final int solidWhite = 0xffffffff;
		final int solidMidGray = 0xffdddddd;

		if (column % 2 == 0) {
			headerStatic.setBackgroundColor(solidWhite);
		}
		else {
			headerStatic.setBackgroundColor(solidMidGray);
		}
	}

	private void setupMySessionRowBackground(TableRow row) {
		final int solidYellow = 0xffffa500;
		row.setBackgroundColor(solidYellow);
	}

	/**
	 * Odd positions get zebra_list_item_1, even ones zebra_list_item_0; the first entry after the
	 * header, at 1, gets item 1.
	 */
	private void setupRowBackground(TableRow row, int rowRank) {
		int resId = 0;
		if (rowRank % 2 == 1) {
			resId = R.drawable.zebra_list_item_1;
		}
		else {
			resId = R.drawable.zebra_list_item_0;
		}
		setupBackgroundByResId(row, resId);
	}

	/**
	 * Does nothing for id 0 or a null view; a failed drawable load is logged and the background is
	 * left as it was.
	 */
	private void setupBackgroundByResId(View view, int resId) {
		Resources resources = m_context.getResources();
		if (resources != null) {
			if (resId != 0) {
				if (view != null) {
					Drawable drawable = null;
					try {
						drawable = resources.getDrawable(resId);
					}
					catch (Exception e) {
						if (BuildConfig.i_log) {
							Log.e(TAG, "Could not retrieve background drawable");
						}
					}
					if (drawable != null) {
						view.setBackgroundDrawable(drawable);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		onClickButton(v.getId());
	}

	/**
	 * Shared by view clicks and menu items; every known id returns true and any other id returns
	 * false. Retry and refresh both restart the download.
	 */
	private boolean onClickButton(int id) {
		boolean swallowed = true;
		switch (id) {
		case R.id.BUT_CLOSE:
			onCommandClose();
			break;
		case R.id.BUT_IDENTITIES:
			onCommandIdentities();
			break;
		case R.id.BUT_RETRY:
		case R.id.BUT_REFRESH:
			onCommandRefresh();
			break;
		case R.id.BUT_OPTIONS:
			onCommandOptions();
			break;
		case R.id.BUT_QUIZ_HISTORY:
			onCommandQuizHistory();
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_ACCURACY:
			onCommandDebugAccuracy();
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_BEAT:
			onCommandDebugResult(ITeacher.Results.What.Beat);
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_SLOW:
			onCommandDebugResult(ITeacher.Results.What.Slow);
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_FIRST_TIME:
			onCommandDebugResult(ITeacher.Results.What.FirstTime);
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_MATCHED:
			onCommandDebugResult(ITeacher.Results.What.Matched);
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_SESSION:
			onCommandDebugSession();
			break;
		case R.id.BUT_DEBUG_LEADERBOARD_LOOP:
			onCommandDebugLoop();
			break;
		case R.id.BUT_RESTART:
			finish();
			break;
		default:
			swallowed = false;
			break;
		}
		return swallowed;
	}

	private void onCommandRefresh() {
		startDownload();
	}

	/**
	 * Custom sets open quiz history without a load key.
	 */
	private void onCommandQuizHistory() {
		Intent intent = new Intent(this, QuizHistoryActivity.class);

		if (!m_customCueCardSet) {
			intent.putExtra("loadKey", m_loadKey);

			intent.putExtra("loadKeyFriendlyName", m_loadKeyFriendlyName);
		}

		startActivity(intent);
	}

	private void onCommandClose() {
		finish();
	}

	private void onCommandOptions() {
		Intent i = new Intent(this, CueBrainPreferenceActivity.class);
		startActivity(i);
	}

	private void onCommandIdentities() {
		Intent intent = new Intent(this, IdentitiesActivity.class);
		startActivity(intent);
	}

	/**
	 * Picks an entry from uptime modulo count, then refreshes so that entry's session is
	 * highlighted: 12345 ms with 7 entries gives index 12345 % 7 = 4.
	 */
	private void onCommandDebugSession() {
		if (m_model != null) {
			final int count = m_model.getCount();
			if (count > 0) {
				int ii = (int) (SystemClock.uptimeMillis() % count);
				LeaderboardEntryProperties leaderboardEntry = m_model
						.getLeaderboardEntry(ii);
				if (leaderboardEntry != null) {
					m_progressSessionsUuid = leaderboardEntry.getSessionUuid();
					onCommandRefresh();
				}
			}
		}
	}

	private void onCommandDebugAccuracy() {
		if (BuildConfig.i_debug || BuildConfig.i_beta) {
			toggleDebugAccuracySeekBar();
		}
	}

	/**
	 * Only hides the seek bar; it is called after results are recomputed from the server.
	 */
	private void hideDebugAccuracySeekBar() {
		if (BuildConfig.i_debug || BuildConfig.i_beta) {
			SeekBar seekBar = (SeekBar) findViewById(R.id.SEEKBAR_DEBUG_ACCURACY);
			if (seekBar.getVisibility() == View.VISIBLE) {
				seekBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Toggles the debug accuracy seek bar. Its max is (100 − 50) + 20 = 70, and the listener is
	 * installed each time the bar is shown.
	 */
	private void toggleDebugAccuracySeekBar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.SEEKBAR_DEBUG_ACCURACY);
		if (seekBar.getVisibility() == View.VISIBLE) {
			seekBar.setVisibility(View.GONE);
		}
		else {
			final int defaultAccuracyWeight = 50;
			seekBar.setMax((100 - defaultAccuracyWeight) + 20);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only user drags count; the update is posted to run later on the seek bar's
					// thread, not inside the callback.
					if (fromUser) {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								if (!isTransitioning()) {
									// When there are no real results, fabricates a session of 10
									// and a fastest time of 11 so the panels have something to
									// show.
									if (m_results == null
											|| m_results.getWhat() == ITeacher.Results.What.None) {
										m_results = new ITeacher.Results();
										final long sessionTime = 10;
										final long fastestTime = 11;
										m_results.evaluate(sessionTime,
												fastestTime);
									}

									try {
										int progress = seekBar.getProgress();
										// Progress maps to mistakes out of 100 unique cues:
										// progress 0 gives 35, so 65 mistakes; progress 70 gives
										// 105, so −5, clamped to 0.
										progress += 35;
										int mistakes = 100 - progress;
										if (mistakes < 0) {
											mistakes = 0;
										}
										final int uniqueCues = 100;
										m_results.setAccuracyVars(mistakes,
												uniqueCues);

										updateResults();
									}
									catch (Exception ex) {
										if (BuildConfig.i_log) {
											Log.e(TAG, StringEx.format(
													"Debug accuracy exception: %s",
													ex.getMessage()));
										}
									}
								}
							}
						};
						seekBar.post(runnable);
					}
				}
			});
			seekBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fakes a result of the given kind from uptime. At uptime 123456, tt = 23456 and beat = 123456
	 * % 12222 = 1236. Beat gives session 22220 against fastest 23456, Slow gives 24692 against
	 * 23456, Matched gives both 23456, and FirstTime gives session 23456 with fastest 0.
	 */
	private void onCommandDebugResult(ITeacher.Results.What what) {
		if (m_results == null) {
			m_results = new ITeacher.Results();
		}

		long sessionTime = 0;
		long fastestTime = 0;

		final int timeVariance = 50000;
		long tt = SystemClock.uptimeMillis() % timeVariance;
		final int beatMargin = 12222;
		long beat = SystemClock.uptimeMillis() % beatMargin;

		switch (what) {
		case None:
			break;

		default:
			break;

		case FirstTime:
			sessionTime = tt;
			break;
		case Matched:
			sessionTime = tt;
			fastestTime = tt;
			break;
		case Beat:
			sessionTime = tt - beat;
			fastestTime = tt;
			break;
		case Slow:
			sessionTime = tt + beat;
			fastestTime = tt;
			break;
		}
		m_results.evaluate(sessionTime, fastestTime);
		updateResults();
	}

	/**
	 * Custom sets never download. Otherwise any running download is cancelled, the table and model
	 * are emptied, and a new discovery thread starts with the request properties and several
	 * preferences.
	 */
	private void startDownload() {
		if (!m_customCueCardSet) {
			if (m_downloadThread != null) {
				m_downloadThread.cancel();
				m_downloadThread = null;
			}

			// Runs after the old thread is dropped, so the indicator can go off if the geocoder is
			// idle; it is switched on again once the new thread starts.
			hideProgressIndicatorIfAppropriate();

			m_table.removeAllViews();
			if (m_model != null) {
				m_model.clear();
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());

			int quizMode = CueBrain.getCurrentQuizMode(preferences);
			int activeUserId = preferences.getInt("active_user_id", 0);

			LeaderboardEntryGetProperties entryProperties = new LeaderboardEntryGetProperties(
					m_context);
			entryProperties.setLoadKey(m_loadKey);
			entryProperties.setQuizMode(quizMode);
			entryProperties.setWantCount(EngineDefs.MAX_NUM_LEADERBOARD_ENTRIES_TO_DOWNLOAD);
			entryProperties.setWantUserNames(true);

			entryProperties.setWantProgressSamples(false);

			entryProperties.setWantOnlyUniqueUsers(true);

			// Asks for the session just finished even when its user would be filtered out by the
			// unique-users rule.
			if (m_progressSessionsUuid != null) {
				entryProperties
						.setWantSessionUuidEvenIfNotFromUniqueUser(m_progressSessionsUuid);
			}

			// Defaults when unset: global compete radius, empty user id list and location sharing
			// on.
			String competeRadius = preferences
					.getString("compete_radius", "compete_radius_global");
			
			String allUserIds = preferences
					.getString("all_user_ids", "");

			boolean shareMyLocation = preferences.getBoolean(
					"share_my_location", true);
			m_downloadThread = new LeaderboardEntryDiscoveryThread(
					m_context, // context
					m_downloadDoneHandler, // done handler
					MESSAGE_DOWNLOAD_DONE, // done message id
					entryProperties,
					activeUserId,
					shareMyLocation,
					m_progressSessionsUuid,
					competeRadius,
					allUserIds
					);

			m_downloadThread.start();

			setProgressBarVisibility(true);
			setProgressBarIndeterminateVisibility(true);

			updateStatus(Status.Loading, m_context.getString(R.string.IDST_LOADING));
		}
	}

	/**
	 * Loading shows the spinner, Error shows the alert icon and retry button, Info shows text
	 * only, and Gone hides the status view.
	 */
	enum Status {
		Loading, Error, Info, Gone
	}

	/**
	 * Sets the status view, icon and retry button for the given state; the message text is applied
	 * only when the status is visible.
	 */
	private void updateStatus(Status what, String statusMessageString) {
		int statusVisibility = View.GONE;
		int retryVisibility = View.GONE;
		int iconDrawableResId = 0;
		int animationResId = 0;

		switch (what) {
		case Loading:
			statusVisibility = View.VISIBLE;
			iconDrawableResId = R.drawable.progress_spinner;
			animationResId = R.anim.rotate_indefinitely;
			break;
		case Error:
			statusVisibility = View.VISIBLE;
			iconDrawableResId = android.R.drawable.ic_dialog_alert;
			retryVisibility = View.VISIBLE;
			break;
		case Info:
			statusVisibility = View.VISIBLE;
			break;
		case Gone:
			statusVisibility = View.GONE;
			break;
		}

		m_statusView.setVisibility(statusVisibility);

		if (statusVisibility != View.GONE) {
			m_statusStatic.setText(statusMessageString);

			Drawable drawable = null;

			if (iconDrawableResId != 0) {
				try {
					Resources resources = m_context.getResources();
					if (resources != null) {
						drawable = resources.getDrawable(iconDrawableResId);
					}
				}
				catch (Exception e) {
					if (BuildConfig.i_log) {
						Log.e(TAG, "Could not retrieve results drawable");
					}
				}
			}

			if (drawable != null) {
				m_statusIcon.setImageDrawable(drawable);
				m_statusIcon.setVisibility(View.VISIBLE);
			}
			else {
				m_statusIcon.setVisibility(View.GONE);
			}

			// Only Loading has both an animation and a drawable, so the spinner rotates; any other
			// state clears the icon's animation.
			setupAnimation(m_statusIcon, animationResId, drawable);
		}

		// The retry button is visible only in the Error state.
		m_retryButton.setVisibility(retryVisibility);
	}

	/**
	 * Handles the download-done message on the UI thread. A stale message after cancellation finds
	 * m_downloadThread null and only updates progress and the identity prompt.
	 */
	private void processDownload() {
		// Runs first so any user id the thread obtained is saved before checkIfUserHasNoIdentity
		// reads it.
		updateActiveUserIdIfAnonymousIdentityCreated();

		if (m_downloadThread != null && !isTransitioning()) {
			m_model = null;
			m_table.removeAllViews();

			// When processDownloadError returns true, the error is ignored and the discovered
			// model is still shown.
			Exception downloadException = m_downloadThread.getErrorException();
			if (downloadException != null) {
				boolean forceShowLeaderboard = processDownloadError(downloadException);
				if (forceShowLeaderboard) {
					downloadException = null;
				}
			}

			if (downloadException == null) {
				m_model = m_downloadThread.getDiscoveredModel();
				boolean haveEntries = m_model != null && m_model.getCount() != 0;
				if (haveEntries) {
					// Header first, then one row per entry in model order; each addRow also queues
					// that entry's geocode request.
					addHeaderRow();

					final int count = m_model.getCount();
					for (int ii = 0; ii < count; ++ii) {
						LeaderboardEntryProperties entry = m_model
								.getLeaderboardEntry(ii);

						addRow(entry);
					}

					updateStatus(Status.Gone, "");

					// Only with entries present is the user's own result recomputed from the
					// downloaded rows.
					reevaluateResults();
				}
				else {
					updateStatusNoEntriesSoBeFamous();
				}
			}

			// Clearing the thread marks the download finished, so
			// hideProgressIndicatorIfAppropriate can switch the indicator off.
			m_downloadThread = null;

			updateWindowTitle();
		}

		hideProgressIndicatorIfAppropriate();

		checkIfUserHasNoIdentity();

		// In debug loop mode each finished download schedules the next refresh.
		if (m_debugLoop) {
			debugLoop();
		}
	}

	private void onCommandDebugLoop() {
		m_debugLoop = !m_debugLoop;
		if (m_debugLoop) {
			debugLoop();
		}
	}

	/**
	 * Posts a refresh 5000 ms later on the table. The refresh ends in processDownload, which calls
	 * this again, so refreshes repeat about every 5 s after each download while the flag stays
	 * set.
	 */
	private void debugLoop() {
		if (BuildConfig.i_debug || BuildConfig.i_beta) {
			final long delayMs = 5 * 1000;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (!isTransitioning()) {
						onCommandRefresh();
					}
				}
			};
			m_table.postDelayed(runnable, delayMs);
		}
	}

	/**
	 * When no user id is saved and the thread reports a nonzero one, commits it as active_user_id.
	 */
	private void updateActiveUserIdIfAnonymousIdentityCreated() {
		if (m_downloadThread != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			int activeUserId = preferences.getInt("active_user_id", 0);
			if (activeUserId == 0) {
				activeUserId = m_downloadThread.getActiveUserId();
				if (activeUserId != 0) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("active_user_id",
							activeUserId);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows the identity prompt when no user id is saved, the identity file can't be read, or the
	 * identity is anonymous.
	 */
	private void checkIfUserHasNoIdentity() {
		if (m_context != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			int activeUserId = preferences.getInt("active_user_id", 0);

			boolean anonymous = true;
			if (activeUserId != 0) {
				Identity identity = new Identity(m_context);
				identity.setUserId(activeUserId);
				if (identity.readFromFile()) {
					anonymous = identity.isAnonymous();
				}
			}
			m_noIdentityView
					.setVisibility(anonymous ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Rebuilds m_results from the downloaded row for the session just finished. Its elapsed time
	 * is compared with the fastest other session, or with 0 when there is none, and its mistakes
	 * and unique cues set accuracy. Without a matching row, the intent's results stay.
	 */
	private void reevaluateResults() {
		if (m_model != null && m_progressSessionsUuid != null
				&& m_progressSessionsUuid.length() > 0) {
			LeaderboardEntryModel.GetBySessionResults bySession = m_model
					.getLeaderboardResultsBySessionUuid(m_progressSessionsUuid);
			if (bySession != null) {
				if (bySession.m_yourSession != null) {
					m_results = new ITeacher.Results();
					long sessionTime = bySession.m_yourSession
							.getElapsedTimeMs();
					long fastestTime = 0;
					if (bySession.m_fastestOtherSession != null) {
						fastestTime = bySession.m_fastestOtherSession
								.getElapsedTimeMs();
					}

					m_results.evaluate(sessionTime, fastestTime);

					int accuracyMistakes = bySession.m_yourSession
							.getNumMistakes();
					int accuracyUniqueCues = bySession.m_yourSession
							.getNumUniqueCues();
					m_results.setAccuracyVars(accuracyMistakes,
							accuracyUniqueCues);
				}
			}
		}

		updateResults();
		hideDebugAccuracySeekBar();
	}

	/**
	 * Returns false for a connection failure, which shows the error status, and for other messages
	 * in debug builds. "error_no_entries" shows the empty-table status, and it returns true; any
	 * other message in non-debug builds, or a null message, also returns true.
	 */
	private boolean processDownloadError(Exception downloadException) {
		boolean forceShowLeaderboard = true;

		String message = downloadException.getMessage();

		if (message != null) {
			if (message.equals("error_cant_connect_to_db")) {
				String error = CueBrain
						.getCantConnectPleaseCheckInternetConnectionMessage(m_context);
				updateStatus(Status.Error, error);

				forceShowLeaderboard = false;
			}
			else {
				boolean haveEntries = !message.equals("error_no_entries");

				if (BuildConfig.i_debug && haveEntries) {
					updateStatus(Status.Error, "Debug Only - " + message);
					forceShowLeaderboard = false;
				}
				else if (!haveEntries) {
					updateStatusNoEntriesSoBeFamous();
				}
			}
		}

		return forceShowLeaderboard;
	}

	/**
	 * When a session uuid is present, the status is hidden instead of showing the empty-table
	 * invitation.
	 */
	private void updateStatusNoEntriesSoBeFamous() {
		if (m_progressSessionsUuid != null
				&& m_progressSessionsUuid.length() > 0) {
			updateStatus(Status.Gone, "");
		}
		else {
			updateStatus(Status.Info, m_context
					.getString(R.string.IDST_LEADERBOARD_EMPTY_HERES_YOUR_CHANCE_TO_BE_FAMOUS));
		}
	}

	/**
	 * Starts the geocoder thread on the first request; DONE and BORED both go to the same handler.
	 * Entries without a location queue nothing, though the thread is still started.
	 */
	private void requestReverseGeocode(LeaderboardEntryProperties entry) {
		if (entry != null) {
			if (m_reverseGeocoderThread == null) {
				m_reverseGeocoderThread = new ReverseGeocoderServiceThread(
						this, m_reverseGeocoderRequestDoneHandler,
						MESSAGE_REVERSE_GEOCODE_REQUEST_DONE);
				m_reverseGeocoderThread.setBoredHandler(
						m_reverseGeocoderRequestDoneHandler,
						MESSAGE_REVERSE_GEOCODE_THREAD_BORED);
				m_reverseGeocoderThread.start();
			}

			ReverseGeocoderRequest request = new ReverseGeocoderRequest();
			request.setLeaderboardEntryId(entry.getLeaderboardEntryId());
			request.setLatitude(entry.getLatitude());
			request.setLongitude(entry.getLongitude());
			if (request.hasLocation()) {
				m_reverseGeocoderThread.addRequest(request);
			}
		}
	}

	/**
	 * Pops one fulfilled request and, if there was one, posts another call, so queued results
	 * drain one per message-loop turn until the pop returns null.
	 */
	private void processReverseGeocoderRequestDone() {
		if (m_reverseGeocoderThread != null && !isTransitioning()) {
			ReverseGeocoderRequest fulfilledRequest = m_reverseGeocoderThread
					.popFulfilledRequest();
			// there may be multiple fulfilled requests in the queue
			// lets automatically process one more
			if (fulfilledRequest != null && m_table != null) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (!isTransitioning()) {
							processReverseGeocoderRequestDone();
						}
					}
				};
				m_table.post(runnable);
			}

			// Requests that failed, or whose row has been removed since, add nothing.
			if (fulfilledRequest != null
					&& fulfilledRequest.getErrorException() == null) {
				int leaderboardEntryId = fulfilledRequest
						.getLeaderboardEntryId();

				TableRow existingRow = (TableRow) m_table
						.findViewById(leaderboardEntryId);
				if (existingRow != null) {
					if (m_model != null) {
						// Scans the table for the entry row and records the slot just below it,
						// its rank text and the session uuid that the model holds for that entry
						// id.
						int positionToInsertAt = -1;
						String progressSessionUuid = "";
						String rowRankString = "";

						final int childCount = m_table.getChildCount();
						for (int ii = 0; ii < childCount; ++ii) {
							View child = m_table.getChildAt(ii);
							if (child != null
									&& child.getId() == leaderboardEntryId) {
								LeaderboardEntryProperties entryProperties = m_model
										.getLeaderboardEntryById(leaderboardEntryId);
								if (entryProperties != null) {
									progressSessionUuid = entryProperties
											.getSessionUuid();
								}
								positionToInsertAt = ii + 1;
								TextView rankStatic = (TextView) child
										.findViewById(R.id.STATIC_RANK);
								if (rankStatic != null) {
									rowRankString = rankStatic.getText()
											.toString();
								}
								break;
							}
						}

						if (positionToInsertAt != -1) {
							addLocationRow(fulfilledRequest,
									positionToInsertAt, rowRankString,
									progressSessionUuid);
						}
					}
				}
			}
		}
		hideProgressIndicatorIfAppropriate();
	}

	/**
	 * Adds a location row under an entry row: a spacer with the rank weight, then one cell with
	 * the time, name and accuracy weights combined, 60 + 210 + 50 = 320 in English. Empty location
	 * text adds nothing.
	 */
	private void addLocationRow(ReverseGeocoderRequest geocodeRequest,
			int positionToInsertAt, String rowRankString, String progressSessionUuid) {
		if (geocodeRequest != null) {
			String location = geocodeRequest.getFriendlyLocation(true);
			if (location.length() > 0) {
				TableRow row = new TableRow(m_context);
				{
					TableRow.LayoutParams trParams = new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT, 1);
					row.setLayoutParams(trParams);
				}

				TextView locationStatic;
				{
					LayoutInflater inflater = LayoutInflater.from(m_context);

					View inflatedRow = inflater.inflate(
							R.layout.leaderboard_location_row, row, true);

					transplantInflatedRowView(R.id.STATIC_LOCATION_SPACER,
							inflatedRow, row, WEIGHT_RANK);

					locationStatic = (TextView) transplantInflatedRowView(
							R.id.STATIC_LOCATION, inflatedRow, row,
							getWeightForTimeColumn() + WEIGHT_NAME
									+ WEIGHT_ACCURACY);

					locationStatic.setText(location);
				}

				TableRow.LayoutParams params = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				// The row's layout params span 3 columns.
				params.span = 3;

				if (m_progressSessionsUuid != null
						&& m_progressSessionsUuid.length() > 0
						&& progressSessionUuid != null
						&& progressSessionUuid.equals(m_progressSessionsUuid)) {
					setupMySessionRowBackground(row);
					final int solidBlack = 0xff000000;
					locationStatic.setTextColor(solidBlack);
				}
				else {
					// The rank text picks the zebra parity; text that doesn't parse leaves 0, so
					// zebra_list_item_0.
					int rowRank = 0;
					try {
						rowRank = Integer.parseInt(rowRankString);
					}
					catch (Exception e) {
						DialogUtility.showExceptionDialogIfDebug(m_context, e);
					}

					setupRowBackground(row, rowRank);
				}

				// The row is inserted directly below its entry row; its position also sets the
				// cell animation delay.
				m_table.addView(row, positionToInsertAt, params);

				setupRowAppearAnimation(row, positionToInsertAt);
			}
		}
	}

	/**
	 * Hides the indicator only when no download is running and the geocoder either doesn't exist
	 * or reports itself bored.
	 */
	private void hideProgressIndicatorIfAppropriate() {
		if (m_downloadThread == null) {
			if (m_reverseGeocoderThread == null
					|| m_reverseGeocoderThread.isBored()) {
				setProgressBarVisibility(false);
				setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Cancels and forgets both threads; the indicator then goes off, since neither thread remains.
	 */
	private void killThreads() {
		if (m_downloadThread != null) {
			m_downloadThread.cancel();
			m_downloadThread = null;
		}

		if (m_reverseGeocoderThread != null) {
			m_reverseGeocoderThread.cancel();
			m_reverseGeocoderThread = null;
		}

		hideProgressIndicatorIfAppropriate();
	}
}
