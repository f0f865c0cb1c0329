package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.LeaderboardEntryDiscoveryThread;
import talnotec.cueBrain.Teacher.LeaderboardEntryGetProperties;
import talnotec.cueBrain.Teacher.LeaderboardEntryModel;
import talnotec.cueBrain.Teacher.LeaderboardEntryProperties;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DelerateAndBounceInterpolator;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**Activity to display quiz history for given identity or loadkey.*/
public class QuizHistoryActivity extends BetterActivity implements View.OnClickListener
{
	/**Unused reference. Declared to avoid 'class not used' warnings.*/
	private static final Unused m_unused 					= null;

	/**Unused debug reference. Declared to avoid 'class not used' warnings.*/
	private static final UnusedDebug m_unusedDebug 			= null;
	
	/**TAG for logging. . .for debugging purposes.*/
	private final String TAG 								= this.getClass().getSimpleName(); 
	
	/**download done message for handler.*/
	private static final int MESSAGE_DOWNLOAD_DONE			= 2000;
	
	/**maximum number to download from web or (cached file if offline mode).*/
	private static final int MAX_NUM_ENTRIES_TO_DOWNLOAD	= 100;
	
	/**handle messages.*/
	private Handler m_downloadDoneHandler				= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages that arrive while transitioning, or from an earlier, cancelled download, are
			// dropped and processDownload is not called. processDownload repeats the first check.
			if (false == isTransitioning() && msg.obj == m_downloadThread)
			{
				switch (msg.what)
				{
				case MESSAGE_DOWNLOAD_DONE:
					processDownload();
					break;
				default:
					break;
				}
			}
		}
	};	
	
	/**Download thread.  Cancelled in onPause() so that two threads are never active at once.*/
	private LeaderboardEntryDiscoveryThread m_downloadThread			= null;
	
	/**short-hack.*/
	private Context m_context = this;

	/**widget reference.*/
	private Button m_retryButton 						= null;
	
	/**widget reference.*/
	private Button m_showAllButton						= null;
	
	/**widget reference.*/
	private TableLayout m_table 						= null;

	/**widget reference.*/
	private View m_statusView							= null;
	
	/**widget reference.*/
	private ImageView m_statusIcon						= null;
	
	/**widget reference.*/
	private TextView m_statusStatic						= null;
	
	/**widget reference.*/
	private ViewGroup m_noIdentityView					= null;
	
	/**widget reference.*/
	private Button m_identitiesButton					= null;
	
	/**need this to render any bitmap action items.*/
	private SkinServer m_skinServer						= null;
	
	/**Results. Quiz results that were passed into this QuizHistory activity, if any. */
	private ITeacher.Results m_results					= null;
	private String m_loadKey							= null;
	private String m_loadKeyFriendlyName				= null;
	private int m_userId								= 0;
	private String m_activeIdentityName					= null;
	
	/**The leaderboard model.  Or, quiz history model, whatever.*/
	private LeaderboardEntryModel m_model 				= new LeaderboardEntryModel();

	/*--------------------*/
	/* ACTIVITY METHODS   */
	/*--------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // A window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        this.setContentView(R.layout.quiz_history);
        
        bindWidgets();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The thread is cancelled before the handler and context are cleared, so it does not post
		// to a cleared handler.
		killThreads();
		m_context 				= null;
		m_downloadDoneHandler	= null;
		m_skinServer			= null;
		System.gc();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		killThreads();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Order matters. parseIntent sets the load key, user and identity name that
		// updateWindowTitle and startDownload read.
		loadPreferences();
		parseIntent();
		updateWindowTitle();
		// The download is cancelled in onPause and restarted here, so every resume reloads the
		// history.
		startDownload();
	}

	private void parseIntent()
	{
		Intent intent = this.getIntent();
		if (null != intent)
		{
			Bundle bundle = intent.getExtras();
			if (null != bundle)
			{
				// Results are read whenever the intent has any extras, even when only the load key
				// is present.
				m_results = new ITeacher.Results();
				m_results.readFromBundle(bundle);
			}
			m_loadKey 			= intent.getStringExtra("loadKey");
			m_loadKeyFriendlyName = intent.getStringExtra("loadKeyFriendlyName");
			m_userId			= intent.getIntExtra("userId", 0);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			// 0 means no user id was passed. The active user from preferences is used instead,
			// which is also 0 if unset.
			if (0 == m_userId)
			{	//if user id not passed in - use preferred user id
				m_userId	= prefs.getInt("active_user_id", 0);
			}
			
			Identity identity = new Identity(m_context);
			identity.setUserId(m_userId);
			// If the file cannot be read, m_activeIdentityName keeps its previous value, initially
			// null, and the title shows the anonymous name.
			if (identity.readFromFile())
			{
				m_activeIdentityName = identity.getName();	
			}
		}
	}
	
	/*--------------------------*/
	/* LEADERBOARD POPULATION   */
	/*--------------------------*/
	
	/**Programmatically create widgets and settings.  Place in corresponding variable.*/
	private void bindWidgets() { 

		
		/* NO IDENTITY WARNING */
		m_noIdentityView = (ViewGroup)this.findViewById(R.id.VIEW_NO_IDENTITY);
		{
			checkView(m_noIdentityView);
		}
		
		/* IDENTITIES BUTTON */
		m_identitiesButton = (Button)this.findViewById(R.id.BUT_IDENTITIES);
		{
			m_identitiesButton.setOnClickListener(this);
		}		

		/* STATUS  */
		m_statusView = findViewById(R.id.VIEW_STATUS);
		{
			checkView(m_statusView);
		}
		
		/* STATUS ICON  */
		m_statusIcon = (ImageView)findViewById(R.id.ICON_STATUS);
		{
			checkView(m_statusIcon);
		}
		
		/* STATUS Static  */
		m_statusStatic = (TextView)findViewById(R.id.STATIC_STATUS);
		{
			checkView(m_statusStatic);
		}
		
		/* HISTORY TABLE  */
		m_table = (TableLayout)this.findViewById(R.id.TABLE_LEADERBOARD);
		{
			checkView(m_table);
		}		
		
		/* RETRY BUTTON   */
		m_retryButton = (Button)this.findViewById(R.id.BUT_RETRY);
		{
			m_retryButton.setOnClickListener(this);
		}		

		/* SHOW ALL   */
		m_showAllButton = (Button)this.findViewById(R.id.BUT_SHOW_ALL);
		{
			m_showAllButton.setOnClickListener(this);
		}		

		/* CLOSE BUTTON   */
		View view = findViewById(R.id.BUT_CLOSE);
		// The close button is optional in the layout; the other widgets are required.
		if (null != view)
		{
			view.setOnClickListener(this);
		}
	}
	
	/**Throws exception if specified view reference is null.
	 * @param view reference to check null-ness against.*/
	private void checkView(View view)
	{
        if (null == view)
    	{
        	throw new NullPointerException(); 
    	}
	}
	
	/**Load all preferences relevant to this activity.*/
	private void loadPreferences(){
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			boolean skin = prefs.getBoolean("skin", true);
			{
				if (skin)
				{
					// Skinning is applied once per instance. Turning the preference off later does
					// not remove the skin until the activity is recreated.
					if (null == m_skinServer)
					{
						m_skinServer = new SkinServer(this.getResources());
						skinButton(m_retryButton);
						skinButton(m_showAllButton);
						skinButton(m_identitiesButton);
					}
				}
			}
		}
	}

	/**skins a button that matches the specified resource id.
	 * @param button button to skin.*/
	private void skinButton(Button button)
	{
		if ((null != m_skinServer) &&
			(null != button))
		{
			Drawable drawable = m_skinServer.get(SkinServer.Which.Button, 0);
			{
				if (null != drawable)
				{
					button.setBackgroundDrawable(drawable);
				}
			}
		}
	}
	
	/*---------*/
	/* Options */
	/*---------*/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean rc = super.onCreateOptionsMenu(menu);
		// The menu is inflated only if the base class allows a menu.
		if (rc)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.quiz_history_menu, menu);
			MenuItem showAllButton = menu.findItem(R.id.BUT_SHOW_ALL);
			if (null != showAllButton)
			{
				boolean visible = shouldShowAllButtonBeVisible();
				showAllButton.setVisible(visible);
			}
		}
		return rc;
	}
	
	/**Returns true if options 'show all' button should be displayed.  False otherwise.
	 * @return true if 'Show all' button should be displayed.  False if not.*/
	private boolean shouldShowAllButtonBeVisible()
	{
		boolean rc = false;
		// Show all is offered only when the history is filtered to one load key; otherwise all
		// sets are already listed.
		if ((null != m_loadKey) && (m_loadKey.length() > 0))
		{
			rc = true;
		}
		return rc;
	}
	
	/**Handle menu item selection event.*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = super.onOptionsItemSelected(item);
		if (false == rc)
		{
			if (onClickButton(item.getItemId()))
			{
				rc = true;
			}
		}
		return rc;
	}
	
	/*--------------------------*/
	/* WINDOW TITLE             */
	/*--------------------------*/
	
	/**Calls set activity window title.*/
	@Override
	protected void updateWindowTitle()
	{
		String entireTitle = m_activeIdentityName;
		if ((null == entireTitle) || (0 == entireTitle.length()))
		{
			entireTitle = m_context.getString(R.string.IDST_USER_NAME_ANONYMOUS);
		}
		
		// A friendly name takes precedence over the raw load key, giving "Name - Friendly" or
		// "Name - loadKey".
		if ((null != m_loadKeyFriendlyName) &&
			(0 != m_loadKeyFriendlyName.length()))
		{
			entireTitle	+= " - ";
			entireTitle += m_loadKeyFriendlyName;
		}
		else 
		{
			if ((null != m_loadKey) && (m_loadKey.length() > 0))
			{
				entireTitle	+= " - ";
				entireTitle += m_loadKey;
			}
		}

		setWindowTitle(entireTitle, m_statusView);
	}	
	
	/*--------------------------*/
	/* LEADERBOARD POPULATION   */
	/*--------------------------*/
	
    /**Adds header row to leaderboard.*/
    private void addHeaderRow(boolean verbose)
    {
		addRow(null, verbose);
    }

	/**Add another row to the leaderboard.  Or if null is passed as the properties then add the header row.
	 * @param properties properties of this row.
	 * @param verbose if the language and quiz mode columns should be shown.*/
	private void addRow(LeaderboardEntryProperties properties, boolean verbose)
	{
		// Rank is the child count before this row is added. The header gets 0, the first entry 1,
		// the second 2, and so on; background and animation delay both depend on it.
		int rank = m_table.getChildCount();
		TableRow row = new TableRow(this.m_context);
		{
			row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}	
		
		// With attachToRoot true, inflate returns row itself, so the lookups below search the
		// layout just attached inside row.
		View inflatedRow = LayoutInflater.from(this.m_context).inflate(R.layout.quiz_history_row, row, true);
		
		// Widths are proportional to these weights. Verbose rows total 53, so the load key takes
		// 21/53. Portrait rows drop language and quiz mode and total 32, so the load key takes
		// 21/32.
		final int WEIGHT_LOAD_KEY	= 21;
		final int WEIGHT_LANGUAGE 	= 12; 
		final int WEIGHT_QUIZ_MODE	= 9;
		final int WEIGHT_TIME 		= 6;
		final int WEIGHT_ACCURACY	= 5;
		
		TextView loadKeyStatic		= (TextView)transplantInflatedRowView(R.id.STATIC_LOAD_KEY, inflatedRow, row, WEIGHT_LOAD_KEY);
		
		TextView languageStatic 	= null;
		if (verbose)
		{
			languageStatic 			= (TextView)transplantInflatedRowView(R.id.STATIC_LANGUAGE, inflatedRow, row, WEIGHT_LANGUAGE);
		}
		TextView quizModeStatic		= null;
		if (verbose)
		{
			quizModeStatic			= (TextView)transplantInflatedRowView(R.id.STATIC_QUIZ_MODE, inflatedRow, row, WEIGHT_QUIZ_MODE);
		}
		TextView timeStatic 		= (TextView)transplantInflatedRowView(R.id.STATIC_TIME, inflatedRow, row, WEIGHT_TIME);
		TextView accuracyStatic 	= (TextView)transplantInflatedRowView(R.id.STATIC_ACCURACY, inflatedRow, row, WEIGHT_ACCURACY);

		String loadKey 				= "";
		String language 			= "";
		String time 				= "";
		String accuracy 			= "";
		String quizMode				= "";
		
		if (null == properties)
		{
			loadKey 				= m_context.getString(R.string.IDST_HEADER_LABEL_CUE_CARD_SET);
			language 				= m_context.getString(R.string.IDST_MENU_LANGUAGE);
			time 					= m_context.getString(R.string.IDST_HEADER_LABEL_TIME);
			// The header glyph is built from a code point instead of a string resource, so it is
			// the same in every language.
			int checkInEnglishOnPurpose = 0x2713;
			accuracy	 			= String.valueOf((char)checkInEnglishOnPurpose);

			quizMode 				= m_context.getString(R.string.IDST_MENUITEM_OPTION_QUIZ_TYPE);
			
			// The index counts only present columns, so header cells alternate white and light
			// gray even when verbose columns are skipped.
			int index = 0;
			setupHeaderItem(loadKeyStatic, 		index);
			index++;
			
			if (null != languageStatic)
			{
				setupHeaderItem(languageStatic, index);
				index++;
			}
			if (null != quizModeStatic)
			{
				setupHeaderItem(quizModeStatic, index);
				index++;
			}
			setupHeaderItem(timeStatic, 		index);
			index++;
			setupHeaderItem(accuracyStatic,		index);
			index++;
			row.setId(1);
		}
		else
		{
			row.setId(properties.getLeaderboardEntryId());
			
			loadKey 				= properties.getFriendlyLoadKey();
			// An empty or missing friendly name falls back to the raw load key.
			if ((null == loadKey) || (loadKey.length() == 0))
			{
				loadKey 			= properties.getLoadKey();
			}
			
			if (null != languageStatic)
			{
				language 			= properties.getLanguageStringFromLoadKey();
				languageStatic.setTextColor(Color.WHITE);
			}
			time 					= properties.getElapsedTimeFriendly();
			accuracy	 			= properties.getAccuracyPercentageFriendly();
			int accuracyColor 		= properties.getAccuracyColor();
			if (null != quizModeStatic)
			{
				quizMode			= properties.getQuizModeFriendlyName();
				quizModeStatic.setTextColor(Color.WHITE);
			}
			
			loadKeyStatic.setTextColor(Color.WHITE);
			timeStatic.setTextColor(Color.WHITE);
			
			setupRowBackground(row, rank);
			accuracyStatic.setBackgroundColor(accuracyColor);
			// Text is white only on a black accuracy background and black on every other color.
			if (accuracyColor==Color.BLACK)
				accuracyStatic.setTextColor(Color.WHITE);
			else
				accuracyStatic.setTextColor(Color.BLACK);
		}
		
		loadKeyStatic.setText(loadKey);
		timeStatic.setText(time);
		accuracyStatic.setText(accuracy);
		
		if (null != languageStatic)
		{
			languageStatic.setText(language);
		}
		if (null != quizModeStatic)
		{
			quizModeStatic.setText(quizMode);
		}
		TableRow.LayoutParams params =  new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
		
		m_table.addView(row, params);
		
		setupRowAppearAnimation(row, rank);
	}
	
	/**Setup row appear animation.
	 * @param row row object to animate.
	 * @param rank row rank*/
	private void setupRowAppearAnimation(ViewGroup row, int rank)
	{
		DelerateAndBounceInterpolator decelerateAndBounceInterpolator = new DelerateAndBounceInterpolator();
		
		// Each row starts 13 of its own widths to the right and slides back to its own position.
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 13.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		anim.setInterpolator(decelerateAndBounceInterpolator);
		anim.setDuration(500);
		
		// The delay cycles every 10 rows. Ranks 0 to 9 give 0 to 0.45, and rank 12 gives 0.1
		// again.
		float groupDelay = (rank % 10) * 0.05f;
		LayoutAnimationController controller = new LayoutAnimationController(anim, groupDelay);
		 
		// A layout animation applies to the row's cells, not the row. Each cell starts groupDelay
		// times the 500 ms duration after the previous one: rank 3 gives 0.15, so 75 ms between
		// cells.
		row.setLayoutAnimation(controller);
	}
	
	/**Transplants inflated row view to specified row.  And returns the reference to the transplanted widget.
	 * So that the caller may modify its properties.
	 * @param viewResId resource id of view widget in inflatedRow parameter
	 * @param inflatedRow layout object to be inserted into row
	 * @param row transplant view to be placed into this row.
	 * @param weight weighting factor.  Determines widget width in relation to other widgets in the row.
	 * @return reference to widget that was transplanted into row.*/
	private View transplantInflatedRowView(int viewResId, View inflatedRow, TableRow row, int weight)
	{
		View staticTextView = inflatedRow.findViewById(viewResId);
		// A view can have only one parent, so it is detached from the inflated layout before being
		// added directly to row; adding it while still attached would throw IllegalStateException.
		ViewGroup parent = (ViewGroup)staticTextView.getParent();
		parent.removeView(staticTextView);
		// Width 0 with a weight makes each column share the row's width by weight rather than by
		// content.
		staticTextView.setLayoutParams(	new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		row.addView(staticTextView);
		return staticTextView;
	}
	
	/**Setsup header item's visual characteristics.*/
	private void setupHeaderItem(TextView headerStatic, int column)
	{
		headerStatic.setTextColor(Color.BLACK);
		
		// Header colors alternate across columns, not rows.
		if ((column % 2) == 0)
		{
			headerStatic.setBackgroundColor(Color.WHITE);
		}
		else
		{
			headerStatic.setBackgroundColor(0xFFDDDDDD);
		}
	}
	
	/**Setups this row with the default background.
	 * @param row location to apply background-related properties to.
	 * @param rowRank rank of this row.*/
	private void setupRowBackground(TableRow row, int rowRank)
	{
		int resId 		= R.drawable.zebra_list_item_0;
		// Even ranks use zebra_list_item_0 and odd ranks use zebra_list_item_1. The first entry,
		// rank 1, uses item_1.
		if ((rowRank % 2) == 1)
		{
			resId 		= R.drawable.zebra_list_item_1;
		}
		setupBackgroundByResId(row, resId);
	}
	
	/**Setups background image by using specified resource id.
	 * @param view view to setup with background.
	 * @param resId resource id of background.*/
	private void setupBackgroundByResId(View view, int resId)
	{
		Resources resources	= m_context.getResources();
		if (null != resources)
		{
			// A resId of 0 or a null view leaves the background unchanged.
			if ((0 != resId) &&
				(null != view))
			{
				Drawable backgroundImage = null;
				try
				{
					backgroundImage = resources.getDrawable(resId);
				}
				catch (Exception e)
				{
					if (BuildConfig.i_log) 
					{
						Log.e(TAG, "Could not retrieve background drawable");
					}
				}
				if (null != backgroundImage)
				{
					view.setBackgroundDrawable(backgroundImage);
				}
			}
		}
	}	
	
	/*--------------------*/
	/* EVENT HANDLERS     */
	/*--------------------*/
	
    @Override
	public void onClick(View view)
    {
		onClickButton(view.getId());
    }	
    
    private boolean onClickButton(int id)
    {
    	// Only unknown ids return false, which lets onOptionsItemSelected report the item as
    	// unhandled.
    	boolean rc = true;
    	switch (id)
    	{
		// Retry and refresh both restart the download.
		case R.id.BUT_RETRY:
			/* falls through */
		case R.id.BUT_REFRESH:
			onCommandRefresh();
			break;
		case R.id.BUT_CLOSE:
			onCommandClose();
			break;
		case R.id.BUT_SHOW_ALL:
			onCommandShowAll();
			break;	
		case R.id.BUT_IDENTITIES:
			onCommandIdentities();
			break;	
		default:
			rc = false;
			break;
    	}
    	return rc;
    }
    
    /**Do a data refresh.*/
    private void onCommandRefresh()
    {
    	startDownload();
    }    
    
    /**Close.*/
    private void onCommandClose()
    {
    	this.finish();
    }
    
    /**Close and Launch Identities activity.*/
    private void onCommandIdentities()
    {
    	// Finishing first removes this history screen from the back stack.
    	this.finish();
    	Intent intent = new Intent(this, IdentitiesActivity.class);
    	startActivity(intent);
    }    
    
    /**Show quiz history from this user on all cue card sets.*/
    private void onCommandShowAll()
    {
    	Intent intent = new Intent(this, QuizHistoryActivity.class);
    	// The new intent carries only the user id and no load key, so the new instance lists all
    	// sets. This instance finishes so the new one replaces it.
    	intent.putExtra("userId", m_userId);
    	this.finish();
    	startActivity(intent);
    	overridePendingTransitionCompatible(android.R.anim.fade_in, android.R.anim.fade_out);
    }	
    
	
	/*----------------------------*/
	/* ASYNC LEADERBOARD CONTENTS */
	/*----------------------------*/

	/**Start the downloading process.*/
	private void startDownload()
	{
		// Only one download thread may be live; the previous one is cancelled before a new one is
		// created.
		if (null != m_downloadThread)
		{
			m_downloadThread.cancel();
			m_downloadThread = null;
		}
		
		// m_downloadThread is null here, so this hides the progress bars. They are shown again
		// once the new thread starts.
		hideProgressIndicatorIfAppropriate();
		{
			// The table and model are cleared before the new download so stale rows never mix with
			// new ones.
			m_table.removeAllViews();
			if (null != m_model)
			{
				m_model.clear();
			}
			
			LeaderboardEntryGetProperties getProps = new LeaderboardEntryGetProperties(m_context);
			getProps.setLoadKey(m_loadKey);
			getProps.setQuizMode(-1);
			getProps.setWantCount(MAX_NUM_ENTRIES_TO_DOWNLOAD);
			getProps.setWantUserNames(false);
			getProps.setWantProgressSamples(false);
			getProps.setWantFriendlyLoadKeys(true);
			getProps.setWantQuizHistory(true);
			
			String competeModeName			= "compete_radius_myself_only";
			
			String allPeerIds				= "";
			String progressSessionsUuid 	= "";
			// Location sharing defaults to on when the preference is unset.
			boolean shareMyLocation 		= PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("share_my_location", true);
			m_downloadThread = new LeaderboardEntryDiscoveryThread(
					m_context, m_downloadDoneHandler, MESSAGE_DOWNLOAD_DONE, getProps, m_userId, shareMyLocation, progressSessionsUuid, competeModeName, allPeerIds);
			m_downloadThread.start();
			setProgressBarVisibility(true);
			setProgressBarIndeterminateVisibility(true);
			updateStatus(Status.Loading, m_context.getString(R.string.IDST_LOADING));
		}
	}
	
	enum Status
	{
		Loading,		//Loading status
		Error,			//Error status
		InfoEmpty,		//Informational empty quiz history status
		Gone			//visibility gone.
	}

	/**Update gui with proper image and text.
	 * @param status status
	 * @param statusMessageString status text display.*/
	private void updateStatus(Status status, String statusMessageString)
	{
		int statusVisibility = View.GONE;
		int retryButtonVisibility = View.GONE;
		int showAllButtonVisibility = View.GONE;
		int iconDrawableResId = 0;
		int animationResId = 0;
		switch (status)
		{
		case Loading:
			statusVisibility = View.VISIBLE;
			iconDrawableResId = R.drawable.progress_spinner;
			animationResId = R.anim.rotate_indefinitely;
			break;
		case Error:		
			statusVisibility = View.VISIBLE;
			iconDrawableResId = android.R.drawable.ic_dialog_alert;
			retryButtonVisibility = View.VISIBLE;
			break;
		case InfoEmpty:
			statusVisibility = View.VISIBLE;
			iconDrawableResId = 0;
			if (shouldShowAllButtonBeVisible())
			{
				showAllButtonVisibility = View.VISIBLE;
			}
			break;
		case Gone:
		default:
			statusVisibility = View.GONE;
			iconDrawableResId = 0;
			break;
		}
		m_statusView.setVisibility(statusVisibility);
		// When the status is hidden, its text, icon and animation are left as they were.
		if (statusVisibility == View.GONE)
		{
			// Don't care about other items
		}
		else
		{
			m_statusStatic.setText(statusMessageString);
			
			Drawable iconDrawable = null;
			if (0 != iconDrawableResId)
			{
				try
				{
					Resources resources	= m_context.getResources();
					if (null != resources)
					{
						iconDrawable = resources.getDrawable(iconDrawableResId);
					}
				}
				catch (Exception e)
				{
					if (BuildConfig.i_log) 
					{
						Log.e(TAG, "Could not retrieve results drawable");
					}
				}
			}
			
			if (null != iconDrawable)
			{
				m_statusIcon.setImageDrawable(iconDrawable);
				m_statusIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				m_statusIcon.setVisibility(View.GONE);
			}
			// The spinner animation runs only with both an animation id and an icon; every other
			// status clears it, which stops the spinner.
			setupAnimation(m_statusIcon, animationResId, iconDrawable);
		}
		m_retryButton.setVisibility(retryButtonVisibility);
		m_showAllButton.setVisibility(showAllButtonVisibility);
	}
	
	/**Start animation.
	 * @param view object on which to start the animation.
	 * @param animationResId resource identifier of animation to start.
	 * @param drawable bitmap to check.  If null then don't run the animation!*/
	private void setupAnimation(View view, int animationResId, Drawable drawable)
	{
		if (null != view)
		{
			if ((0 != animationResId) &&
				(null != drawable))
			{
				Animation animation = AnimationUtils.loadAnimation(m_context, animationResId);
				if (null == animation)
				{
					view.clearAnimation();
				}
				else
				{
					view.startAnimation(animation);
				}
			}
			else
			{
				view.clearAnimation();
			}
		}
	}

	/**Retrieve quiz history model from thread and display it to the user.*/
	private void processDownload()
	{
		if (null != m_downloadThread)
		{
			if (false == isTransitioning())
			{
				// Clear old entries
				m_model = null;
				m_table.removeAllViews();
				
				Exception errorException = m_downloadThread.getErrorException();
				boolean showLeaderboardAnyway = false;
				if (null != errorException)
				{
					// When this returns true, errorException is cleared and the model is read
					// below. A non-empty model then replaces the empty status with the table.
					showLeaderboardAnyway = processDownloadError(errorException);
					if (showLeaderboardAnyway)
					{	// If showLeaderboardAnyway == true, set parameter to null.
						
						errorException = null;
					}
			 	}
				if (null == errorException)
				{					
					/* Grab leaderboard */
					m_model = m_downloadThread.getDiscoveredModel();
					
					if ((null == m_model) || 
						(0 == m_model.getCount()))
					{
						updateStatus(Status.InfoEmpty, m_context.getString(R.string.IDST_QUIZ_HISTORY_EMPTY));
					}
					else
					{
						// extra columns are shown unless the device is in portrait orientation
						boolean verbose = true;
						try
						{
							Configuration config			= this.getResources().getConfiguration();
							// Portrait drops the language and quiz mode columns. If the
							// configuration cannot be read, verbose stays true and a dialog
							// appears only in debug builds.
							if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
							{
								verbose = false;
							}
						}
						catch (Exception e)
						{
							DialogUtility.showExceptionDialogIfDebug(m_context, e);
						}
						
						// The header must be added first so it takes rank 0 and entries start at
						// rank 1.
						addHeaderRow(verbose);
						int count = m_model.getCount();
						for (int index = 0; index < count; index++)
						{
							LeaderboardEntryProperties properties = m_model.getLeaderboardEntry(index);
							addRow(properties, verbose);
						}
						updateStatus(Status.Gone, "");
					}
				}
				
				// Clearing the thread marks the download finished, which lets the call below hide
				// the progress bars.
				m_downloadThread = null;
				updateWindowTitle();
			}
		}
		// This runs even when the message arrives with no thread or during a transition.
		hideProgressIndicatorIfAppropriate();
		checkIfUserHasNoIdentity();
	}
	
	/**Checks if identity is anonymous.  If so, shows "You have no identity" error warning.  Else it hides the error.*/
	private void checkIfUserHasNoIdentity()
	{
		SharedPreferences prefs 	= PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// The warning depends on the active user from preferences, not on m_userId, so it can show
		// while viewing another user's history.
		int userId					= prefs.getInt("active_user_id", 0);
		boolean identityIsAnonymous	= true;
		// A user id of 0 or an unreadable identity file counts as anonymous.
		if (userId != 0)
		{
			Identity identity = new Identity(m_context);
			identity.setUserId(userId);
			if (true == identity.readFromFile())
			{
				identityIsAnonymous		= identity.isAnonymous();
			}
		}
		m_noIdentityView.setVisibility(identityIsAnonymous ? View.VISIBLE : View.GONE);
	}
	
	/**Attempt to handle a thrown error from downloading thread.  
	 * @param errorException exception that was thrown from downloading thread.
	 * @return true if error was handled and historyModel will be rendered.  False if not.*/
	private boolean processDownloadError(Exception errorException)
	{
		// A null message leaves this true with no status change, so the model is shown anyway.
		// Cannot-connect shows the error with retry. Debug builds show any other error except
		// "error_no_entries". Otherwise the empty-history status is shown and the model is still
		// read.
		boolean showLeaderboardAnyway = true;
		{
			/* handle error */
			String error = errorException.getMessage();
			if (null != error)
			{
				if (error.equals("error_cant_connect_to_db"))
				{
					String errorMessageString 	= CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(m_context);
					updateStatus(Status.Error, errorMessageString);
					showLeaderboardAnyway 		= false;
				}
				else if (BuildConfig.i_debug &&
						false == error.equals("error_no_entries"))
				{
					updateStatus(Status.Error, "Debug Only - " + error);
					showLeaderboardAnyway = false;
				}
				else 
				{
					updateStatus(Status.InfoEmpty, m_context.getString(R.string.IDST_QUIZ_HISTORY_EMPTY));					
				}
			}
		}
		return showLeaderboardAnyway;
	}
	
	/**Hides progress indicator if appropriate.*/
	private void hideProgressIndicatorIfAppropriate()
	{
		//do this upon destroy or thread completion - it's just a nicety.
		if (null == m_downloadThread)
		{
			setProgressBarVisibility(false);
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**Stops the download thread.*/
	private void killThreads()
	{
		if (null != m_downloadThread)
		{
			m_downloadThread.cancel();
			m_downloadThread = null;
		}
		hideProgressIndicatorIfAppropriate();
	}
}
