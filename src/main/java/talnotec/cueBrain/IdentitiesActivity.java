/*
 * Shows the saved identities in a list and lets the user pick the active one, edit one, delete
 * one, view its quiz history or create a new one. Each onResume starts an IdentityDiscoveryThread.
 * When an active user id is stored, it also starts an IdentityDataUploaderThread. When discovery
 * posts MESSAGE_DISCOVERY_DONE to m_discoveryDoneHandler, processDiscoveredModel does one of three
 * things: it hands off to editing an anonymous identity, opens identity creation when no model
 * came back, or loads the model into the adapter and records every user id in preferences. The
 * "active_user_id" preference is the shared state: picking and deleting write it, and starting
 * discovery reads it.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.IdentityDataUploaderThread;
import talnotec.cueBrain.Teacher.IdentityDiscoveryThread;
import talnotec.cueBrain.Teacher.IdentityModel;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class IdentitiesActivity extends BetterActivity implements IIdentityPickedListener, View.OnClickListener
{
	private final String TAG 	= getClass().getSimpleName();
	private static final Unused m_unused 						= null;
	private static final UnusedDebug m_unusedDebug 		= null;

	/**
	 * Message code passed to the discovery thread and matched in m_discoveryDoneHandler to
	 * recognise a finished discovery.
	 */
	private static final int MESSAGE_DISCOVERY_DONE = 2000;
	
	/**
	 * Used only to schedule m_delayedFinishTask one second after an identity is picked.
	 */
	private Handler m_delayedFinishHandler = new Handler();

	private Runnable m_delayedFinishTask = new Runnable()
	{
		public void run()
		{
			// The delayed finish is skipped if the activity is already transitioning, so it cannot
			// collide with another exit.
			if (!isTransitioning())
			{
				finish();	
			}
		}
	};

	private IdentityListAdapter	m_adapter = null;
	private IdentityDiscoveryThread	m_discoveryThread = null;
	/**
	 * Aliases the activity itself; it is cleared in onDestroy along with the other references.
	 */
	private Context m_context = this;
	private ListView m_listView = null;
	private TextView m_listHeaderStatic = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView; it enables the title-bar spinner
		// that startDiscovery shows and hideProgressIndicatorIfAppropriate hides.
		requestWindowFeature  (Window.FEATURE_INDETERMINATE_PROGRESS);

		ViewGroup mainPanel =(ViewGroup)LayoutInflater.from(this).inflate(R.layout.pick_leaf_layout, null);

		updateStatusBar(mainPanel);

		createList(mainPanel);

		setContentView(mainPanel);
	}

	private void updateStatusBar(ViewGroup mainPanel)
	{
		TextView statusBar = (TextView) mainPanel.findViewById(R.id.STATIC_STATUSBAR);
		// The null check lets a layout without a status bar still work.
		if (statusBar != null)
		{
			String text = m_context.getString(R.string.IDST_TIP_TAP_TO_SELECT_IDENTITY_TO_USE);
			text += "\n";
			text += m_context.getString(R.string.IDST_TIP_LONG_PRESS_ITEM_FOR_MORE_OPTIONS);

			statusBar.setText(text);
		}
	}

	@Override 
	protected void onDestroy()
	{
		super.onDestroy();

        // Discovery is cancelled first, so processDiscoveredModel finds a null thread and touches
        // no cleared fields.
        killDiscoveryThreads();

        m_context = null;
        m_adapter = null;
		m_discoveryDoneHandler = null;
		m_listHeaderStatic = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();

        // Pausing cancels discovery and onResume restarts it, so every return to this screen
        // re-reads the identities.
        killDiscoveryThreads();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateWindowTitle();

		startDiscovery();
	}

	private void scrollToTheTop()
	{
		if (m_listView != null)
		{
			// The selection reset is posted so that it runs after the list has taken in the newly
			// set model.
			final Runnable after = new Runnable()
			{
				public void run()
				{
					if (!isTransitioning())
					{
						if (m_listView != null)
						{
							m_listView.setSelection(0);
						}
					}
				}
			};
			m_listView.post(after);
		}
	}

	private void updateListHeader()
	{
		if (m_listHeaderStatic != null)
		{
			// The header text is only refreshed while the header is visible.
			if (m_listHeaderStatic.getVisibility() == View.VISIBLE)
			{
				String bundleTitle = null;

				Intent intent = getIntent();
				if (intent != null)
				{
					Bundle bundle = intent.getExtras();
					if (bundle != null)
					{
						bundleTitle = bundle.getString("title");
					}
				}

				// A caller may pass a "title" extra to relabel the header; otherwise the default
				// identities label is used.
				String s = bundleTitle != null ? bundleTitle : getString(R.string.IDST_MENUITEM_IDENTITIES);
				m_listHeaderStatic.setText(s);
			}
		}
	}

	@Override
	protected void updateWindowTitle()
	{
		setWindowTitle(getString(R.string.IDST_LONG_APP_NAME), m_listView);
	}

	private void createList(ViewGroup mainPanel)
	{
		m_listView = (ListView) mainPanel.findViewById(R.id.LIST_PICK_LEAF);
		m_listView.setItemsCanFocus(true);

		createListHeader();

		AnimUtility.layoutSlideUpFromBottom(this, mainPanel);

		// The adapter starts with an empty IdentityModel; real rows arrive later through setModel
		// in processDiscoveredModel.
		bindListViewToAdapter();

		AnimUtility.layoutSlideDownFromTop(this, m_listView);

		registerForContextMenu(m_listView);

	}

	private void createListHeader()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View header = inflater.inflate(R.layout.title_header, null);
		m_listHeaderStatic = (TextView) header.findViewById(R.id.STATIC_TITLE);

		View closeButton = header.findViewById(R.id.BUT_CLOSE);
		if (closeButton != null)
		{
			closeButton.setOnClickListener(this);
		}

		updateListHeader();

		// The header becomes the list's first row, which is why context-menu positions subtract
		// getHeaderViewsCount.
		m_listView.addHeaderView(header);
	}

	private void bindListViewToAdapter()
	{
		IdentityModel model = new IdentityModel();
		m_adapter = new IdentityListAdapter(this, m_listView, model, this);
	}

	private void startDiscovery() 
	{
		// Killing first keeps at most one tracked discovery thread, so a result from an older run
		// is never processed.
		killDiscoveryThreads();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// 0 means no identity is active.
		int activeUserId = prefs.getInt("active_user_id", 0);

        m_discoveryThread = new IdentityDiscoveryThread(m_context, m_discoveryDoneHandler, MESSAGE_DISCOVERY_DONE, activeUserId);
        // The uploader only runs for a real active user. No reference to it is kept, so pausing or
        // destroying the activity does not cancel it.
        if (activeUserId != 0)
        {
        	 boolean shareMyLocation = prefs.getBoolean("share_my_location", true);
        	 IdentityDataUploaderThread identityDataUploader = new IdentityDataUploaderThread(m_context, activeUserId, shareMyLocation, null, 0);
        	 identityDataUploader.start();
        }

		m_discoveryThread.start();

        setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean b = super.onCreateOptionsMenu(menu);
		// The menu is inflated only when the superclass agreed to show one.
		if (b)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.identities_menu, menu);
		}
		return b;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.identities_context_menu, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position counts header rows. For example, with one header a long press on position
		// 3 selects identity index 2.
		int itemIndex = info.position - m_listView.getHeaderViewsCount();

		Identity identity = m_adapter.getIdentityByIndex(itemIndex);
		if (identity != null)
		{
			String title = identity.getName();
			menu.setHeaderTitle(title);
		}
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean swallowed = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row's adapter id is taken as the user id that each command receives.
		int userId = (int)info.id;

		int id = item.getItemId();
		switch(id)
		{
			case R.id.BUT_EDIT:
			{
				onCommandEdit(userId);
				break;
			}
			case R.id.BUT_DELETE: 
			{
				onCommandDelete(userId);
				break;
			}
			case R.id.BUT_QUIZ_HISTORY:
			{
				onCommandQuizHistory(userId);
				break;
			}
			default:
			{
				// Unrecognised items are handed to the superclass, and its answer is returned.
				swallowed = super.onContextItemSelected(item);
				break;
			}
		}
		return swallowed;
	}

	private void onCommandQuizHistory(int userId)
	{
		Intent intent = new Intent(this, talnotec.cueBrain.QuizHistoryActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	private void onCommandEdit(int userId)
	{
		Intent intent = new Intent(this, talnotec.cueBrain.EditIdentityActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	/**
	 * The identity is read from its file only to put its name in the confirmation. If the read
	 * fails, no dialog appears and nothing is deleted.
	 */
	private void onCommandDelete(final int userId)
	{
		Identity identity = new Identity(m_context);
		identity.setUserId(userId);
		if (identity.readFromFile())
		{
			String identityName = identity.getName();
			String message = StringEx.format(m_context.getString(R.string.IDST_MESSAGE_ARE_YOU_SURE_YOU_WANT_TO_DELETE_IDENTITY_X), identityName);
			message += "\n\n(";
			message += m_context.getString(R.string.IDST_MESSAGE_NOTE_THAT_IDENTITY_REMAINS_IN_DATABASE3);
			message += ")";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.IDST_TITLE_CONFIRM_DELETE);
			builder.setMessage(message);
			builder.setPositiveButton(m_context.getString(R.string.IDST_MENUITEM_DELETE), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// userId is final so that this click handler can capture it; deletion only
					// happens on the positive button.
					onDeleteNow(userId);
			    }
			})
			.setNegativeButton(android.R.string.cancel, null);

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	private void onDeleteNow(int userId)
	{
		// Skipped while transitioning. On success it shows a toast, moves the active id if needed,
		// and rediscovers so the list drops the row. On failure it shows an error dialog.
		if (!isTransitioning())
		{
			Identity identity = new Identity(m_context);
			identity.setUserId(userId);
			if (identity.deleteFile())
			{
				String toastString = m_context.getString(R.string.IDST_IDENTITY_DELETED_SUCCESSFULLY);
				Toast.makeText(m_context, toastString, Toast.LENGTH_SHORT).show();

				// This must run before startDiscovery, while the adapter still holds the old list
				// to choose a replacement from.
				updateActiveUserIdAfterDeleteIfNecessary(userId);

				startDiscovery();
			}
			else
			{
				String errorMessage = m_context.getString(R.string.IDST_UNABLE_TO_DELETE_IDENTITY);
				DialogUtility.ShowErrorDialog(this, null, errorMessage);
			}
		}
	}

	/**
	 * Only acts when the deleted id was the active one. It picks the first other identity in the
	 * adapter, or 0 if there is none. For example, with ids [5, 7, 9] and active 5 deleted, 7
	 * becomes active; with only [5], the active id becomes 0.
	 */
	private void updateActiveUserIdAfterDeleteIfNecessary(int deletedUserId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int activeUserId = prefs.getInt("active_user_id", 0);
		if (activeUserId != 0)
		{
			if (activeUserId == deletedUserId)
			{
				int newActiveUserId = 0;
				if (m_adapter != null)
				{
					int count = m_adapter.getCount();
					for (int index = 0; index < count; index++)
					{
						Identity identity = m_adapter.getIdentityByIndex(index);
						if (identity != null)
						{
							int thisUserId = identity.getUserId();
							if (thisUserId != deletedUserId)
							{
								newActiveUserId = thisUserId;
								break;
							}
						}
					}
				}

				SharedPreferences.Editor editor = prefs.edit();
		        editor.putInt("active_user_id", newActiveUserId);
		        editor.commit(); // Very important.
			}
		}
	}

	/**
	 * A long press returns false so the event is not consumed and the list's context menu can
	 * open. A tap on an Active or NotActive identity makes it active, animates, vibrates and
	 * closes the screen after a second. Type None and null identities are ignored.
	 */
	public boolean onIdentityClicked(Identity identity, boolean longClick)
	{
		boolean swallowed = true;

		if (longClick)
		{
			// don't swallow (context menu code is confusing!)
			swallowed = false;
		}
		else
		{
			if (identity != null)
			{
				if (m_adapter != null)
				{
					Identity.Type t = identity.getType();
					switch(t)
					{
						case Active:
						case NotActive:
						{
							int userId = identity.getUserId();

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					        SharedPreferences.Editor editor = prefs.edit();
					        editor.putInt("active_user_id", userId);
					        editor.commit(); // Very important.

							//are we entering/leaving debug mode?
							CueBrain.enterDebugModeIfDebugUserActive(prefs);

					        // do not notify -- only change it because
					        // we don't want it to blink.
							m_adapter.changeActiveUserIdButDontNotifyDataSetChanged(userId);

							// Animations are enabled before the posted refresh, so the newly
							// active cell redraws with its bounce.
							m_adapter.enableIconAnimations(true);
							Runnable after = new Runnable()
							{
								public void run()
								{
									if (!isTransitioning())
									{
										if (m_adapter != null)
										{
								        	m_adapter.notifyDataSetChanged();
								        }
									}
								}
							};
							// Posting defers the redraw until after the current click handling has
							// returned.
							m_listView.post(after);

							vibrate();

							// The one-second delay leaves time for the icon animation and
							// vibration before the screen closes.
							m_delayedFinishHandler.postDelayed(m_delayedFinishTask, 1000);

							break;
						}
					}
				}
			}
		}

		return swallowed;
	}

	private void vibrate()
	{
		try
		{
			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null)
			{
				// Vibrates for 300 milliseconds.
				vibrator.vibrate(300); // 0.3 second
			}
		}
		catch(Exception e)
		{
			// vibrating is optional, so failures are ignored
		}
	}

	/**
	 * Created during activity construction, so its messages are handled on the UI thread where the
	 * views can be touched.
	 */
	private Handler m_discoveryDoneHandler = new Handler()
	{
		@Override 
		public void handleMessage(Message message) 
		{
			// A discovery result that arrives while the activity is transitioning is ignored.
			if (!IdentitiesActivity.this.isTransitioning())
			{
				switch (message.what)
				{
					case MESSAGE_DISCOVERY_DONE:
					{
						processDiscoveredModel();
						scrollToTheTop();
						break;
					}
				}
			}
		}
	};	

	private void processDiscoveredModel()
	{
		// A null thread means discovery was cancelled or already handled, so the result is dropped
		// and only the spinner check runs.
		if (m_discoveryThread != null)
		{
			if (!isTransitioning())
			{
				if (BuildConfig.i_log) { Log.v(TAG, "processDiscoveredModel()"); }
				int anonymousUserId = m_discoveryThread.getAnonymousUserId();
				if (BuildConfig.i_log) { Log.v(TAG, StringEx.format("processDiscoveredModel(), anonymousUserId = %d", anonymousUserId)); }

				// A non-zero anonymous id takes priority: the screen opens the editor for that
				// identity and closes without showing the list.
				if (anonymousUserId != 0)
				{
					if (BuildConfig.i_log) { Log.v(TAG, StringEx.format("processDiscoveredModel(), invoking onCommandEdit() on the anonymous identity", anonymousUserId)); }
					onCommandEdit(anonymousUserId);
					finish();
				}
				else
				{
					IdentityModel model = m_discoveryThread.getDiscoveredModel();
					// A null model leads to the create screen and closes this one.
					// storeActiveIdentitiesInPreferences then does nothing, because it skips a
					// null model.
					if (model == null)
					{ 
						if (BuildConfig.i_log) { Log.v(TAG, "processDiscoveredModel(), model is empty, so invoking onCommandCreateIdentity()" );}
						onCommandCreateIdentity();
						finish();
					}
					else
					{ 
						if (BuildConfig.i_log) { Log.v(TAG, "processDiscoveredModel(), model is non-empty"); }
						m_adapter.setModel(model);
					}
					updateWindowTitle();

					storeActiveIdentitiesInPreferences(model);

					// Clearing the reference marks discovery as finished, which lets the call
					// below hide the spinner.
					m_discoveryThread = null;
				}
			}
		}
		hideProgressIndicatorIfAppropriate();
	}

	/**
	 * Builds a comma-separated id list that skips zero ids. For example, ids 3, 0 and 12 give
	 * "3,12". A model with no ids stores an empty string.
	 */
	private void storeActiveIdentitiesInPreferences(IdentityModel model)
	{
		if (model != null)
		{
			String userIds = "";
			int count = model.getCount();
			for (int i = 0; i < count; i++)
			{
				Identity identity = model.getIdentity(i);
				if (identity != null)
				{
					int userId = identity.getUserId();
					if (userId != 0)
					{
						if (userIds.length() > 0)
						{
							userIds += ",";
						}
						userIds += StringEx.format("%d", userId);
					}
				}
			}

			// record these user ids somewhere we can get at them in Preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("all_user_ids", userIds);
	        editor.commit(); // Very important.
		}
	}

	private void hideProgressIndicatorIfAppropriate()
	{
		// The spinner stays visible while a discovery thread is still tracked.
		if (m_discoveryThread == null)
		{
			setProgressBarVisibility(false);
	        setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
		// The superclass gets the first chance; only items it declines are checked against this
		// screen's buttons.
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

	public void onClick(View v)
	{
		onClickButton(v.getId());
	}

	/**
	 * Shared by the header close button and the options menu. It returns false for ids it does not
	 * handle.
	 */
	private boolean onClickButton(int id)
	{ 
		boolean swallowed = true;
		switch(id)
		{
			case R.id.BUT_CLOSE:
			{
				onCommandClose();
				break;
			}

			case R.id.BUT_CREATE:
			{
				onCommandCreateIdentity();
				break;
			}

			default:
			{
				swallowed = false;
				break;
			}
		}
		return swallowed;
	}

	public void onCommandClose()
	{
		finish();
	}

	public void onCommandCreateIdentity()
	{
		// Unlike onCommandEdit, no "userId" extra is passed.
		Intent intent = new Intent(this, EditIdentityActivity.class);
		startActivity(intent);
	}

	private void killDiscoveryThreads()
	{
		if (m_discoveryThread != null)
		{ 
			// After cancelling, the reference is cleared so a late MESSAGE_DISCOVERY_DONE finds no
			// thread, and the spinner is hidden.
			m_discoveryThread.cancel();
			m_discoveryThread = null;
			hideProgressIndicatorIfAppropriate();
		} 
	}
}
