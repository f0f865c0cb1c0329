/*
 * Runs one screen that creates a new identity, edits an existing one, or signs in to an existing
 * one. The mode in m_doing comes from the signing-in flag in m_properties and the "userId" intent
 * extra. Each text change copies all edit fields into m_properties, and the result of
 * validateProperties then drives the save button, field visibility, mandatory markers and the
 * status bar. Save starts an EditIdentityThread, which reports back through m_saveDoneHandler with
 * MESSAGE_SAVE_DONE. On success the new user id is stored as "active_user_id" in the default
 * shared preferences and the activity finishes. onPause copies the fields into m_properties and
 * onResume copies them back.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.EditIdentityThread;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.IdentityProperties;
import talnotec.cueBrain.Teacher.IdentityProperties.Doing;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Teacher.SkinServer.Which;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.SimpleTextWatcher;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EditIdentityActivity extends BetterActivity implements View.OnClickListener, IOnSimpleTextWatcher
{
	/**
	 * Passed to EditIdentityThread as the message code it reports with, and matched in
	 * handleMessage to route the result to processSaveResult.
	 */
	private static final int MESSAGE_SAVE_DONE = 2000;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so
	 * processSaveResult runs there and not on the save thread.
	 */
	private Handler m_saveDoneHandler = new Handler()
	{
        @Override
        public void handleMessage(Message m)
        {
            // just return
    		if(isTransitioning())
    		{
    			// Drops the result once isTransitioning() is true; onDestroy nulls m_properties,
    			// which processSaveResult may read.
    			return;
    		}

    		switch(m.what)
    		{
    		case MESSAGE_SAVE_DONE:
            	processSaveResult();
                break;
    		}
        }
    };
	/**
	 * Holds the form values and the signing-in flag; onCommandSignIn replaces the whole object, so
	 * a reference kept elsewhere would go stale.
	 */
	IdentityProperties m_properties;
    private Context m_context = this;
    private LinearLayout m_mainLayout = null;
    private Button m_saveButton = null;
    private TextView m_statusBar = null;
    private TextView m_nameStatic = null;
    private EditText m_nameEdit = null;
    private TextView m_currentPasswordStatic = null;
    private EditText m_currentPasswordEdit = null;
    private TextView m_newPasswordStatic = null;
    private EditText m_newPasswordEdit = null;
    private TextView m_confirmPasswordStatic = null;
    private EditText m_confirmPasswordEdit = null;
    private TextView m_emailAddressStatic = null;
    private EditText m_emailAddressEdit = null;
    private LinearLayout m_signInLayout = null;
    private Button m_signInButton = null;
    private TextView m_signInStatic = null;
    /**
     * Only a starting value; determineWhatWereDoing resets it on every updateAll.
     */
    private Doing m_doing = Doing.CreatingNew;
    private EditIdentityThread m_editIdentityThread = null;
    /**
     * Set while transferPropertiesToUi writes into the edits, so the watcher callbacks that
     * setText fires do not copy half-filled fields back.
     */
    private boolean m_transferingPropertiesToUiNow = false;
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // do this first
        super.onCreate(savedInstanceState);

        // Must exist before determineWhatWereDoing, which reads its signing-in flag.
        m_properties = new IdentityProperties(this);

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // set the main content view
        setContentView(R.layout.edit_identity);

        // what we are doing picks the name note that bindWidgets adds
        determineWhatWereDoing(getIntent().getIntExtra("userId", 0));

        // bind all the views
        bindWidgets();

        // skin
        skinIt();

        // update everything
        updateAll();
    }

    private void updateAll()
	{
    	// determine intent
    	Intent i = getIntent();
    	// The default of 0 counts as no user, since determineWhatWereDoing loads an identity only
    	// for a positive id.
    	int userId = i.getIntExtra("userId", 0);

    	// set up what we are doing
    	determineWhatWereDoing(userId);

    	// update everything
    	updateTitleHeader();
    	updateEnablingAndStatusBar();
    	// Runs last so the sign-in row matches the mode just decided.
    	updateSignInLayout();
	}

    private void updateSignInLayout()
	{
    	int visibility = View.GONE;
    	// The sign-in row appears only when creating a new identity, so it offers a way to switch
    	// to signing in instead.
    	if(m_doing == Doing.CreatingNew)
    	{
    		visibility = View.VISIBLE;
			m_signInStatic.setTextColor(Color.LTGRAY);
    	}
    	m_signInLayout.setVisibility(visibility);
	}

	/**
	 * Example: userId 5 with a readable, non-anonymous identity gives EditingExisting and fills
	 * the properties from it. An anonymous identity fills the properties but stays CreatingNew. A
	 * failed read keeps CreatingNew with only the id stored. Once signing in is set, the id is
	 * ignored.
	 */
	private void determineWhatWereDoing(int userId)
    {
    	m_doing = Doing.CreatingNew;
    	if(m_properties.getSigningIn())
    	{
    		m_doing = Doing.SigningInToExisting;
    	}
    	else
    	{
    		if(userId > 0)
    		{
    			m_properties.setUserId(userId);
    			Identity identity = new Identity(m_context);
    			identity.setUserId(userId);
    			if(identity.readFromFile())
    			{
    				if(!identity.isAnonymous())
    				{
    					m_doing = Doing.EditingExisting;
    				}
    				m_properties.copyFromIdentity(identity);
    			}
    		}
    	}
    }

	private void makeMandatory(TextView view, boolean mandatory)
	{
		if(view != null)
		{
			String text = view.getText().toString();
			String newText = IdentityProperties.makeMandatory(text, mandatory);
			// The label is rewritten only when the marked text differs, so the repeated calls made
			// on every keystroke leave an unchanged label alone.
			if(!text.equals(newText))
			{
				view.setText(newText);
			}
		}
	}

	@Override
    public void onDestroy()
    {
        super.onDestroy();

        m_mainLayout = null;
        m_saveButton = null;

        // cancel the thread
        if(m_editIdentityThread != null)
        {
        	// Cancels the running save, since its result would arrive at a destroyed screen.
        	m_editIdentityThread.cancel();
        	m_editIdentityThread = null;
        }
        m_saveDoneHandler = null;

        m_properties = null;

        // hint to the gc to free some memory
        System.gc();
    }

    @Override
    public void onPause()
    {
        // do this first
        super.onPause();

        // save to uiToProperties
        transferUiToProperties();

        // hint to the gc to free some memory
        System.gc();
    }

    @Override
    public void onResume()
    {
        // do this first
        super.onResume();

        // send all the properties back to the ui
        transferPropertiesToUi();

        // update the enabling in case there are errors from the last time we saw the screen
        updateEnablingAndStatusBar();
    }

   private void bindWidgets()
    {
        // checkView throws a NullPointerException at once if the layout lacks a view, so a missing
        // id fails here and not on some later update.
        m_mainLayout = (LinearLayout)findViewById(R.id.LAYOUT_MAIN); checkView(m_mainLayout);

        // sign in layout
        m_signInLayout = (LinearLayout)findViewById(R.id.LAYOUT_SIGN_IN); checkView(m_signInLayout);
        m_signInStatic = (TextView)findViewById(R.id.STATIC_SIGN_IN); checkView(m_signInStatic);
        // Buttons are not passed to checkView; a missing one throws as soon as its listener is
        // set.
        m_signInButton = (Button)findViewById(R.id.BUT_SIGN_IN); m_signInButton.setOnClickListener(this);

        m_saveButton = (Button)findViewById(R.id.BUT_SAVE); m_saveButton.setOnClickListener(this);

        // name
        m_nameStatic = (TextView)findViewById(R.id.STATIC_NAME); checkView(m_nameStatic);
        m_nameEdit = (EditText)findViewById(R.id.EDIT_NAME); setupEdit(m_nameEdit);

        // current password
        m_currentPasswordStatic = (TextView)findViewById(R.id.STATIC_CURRENT_PASSWORD); checkView(m_currentPasswordStatic);
        m_currentPasswordEdit = (EditText)findViewById(R.id.EDIT_CURRENT_PASSWORD); setupEdit(m_currentPasswordEdit);

        // new password
        m_newPasswordStatic = (TextView)findViewById(R.id.STATIC_NEW_PASSWORD); checkView(m_newPasswordStatic);
        m_newPasswordEdit = (EditText)findViewById(R.id.EDIT_NEW_PASSWORD); setupEdit(m_newPasswordEdit);

        // confirm password
        m_confirmPasswordStatic = (TextView)findViewById(R.id.STATIC_CONFIRM_PASSWORD); checkView(m_confirmPasswordStatic);
        m_confirmPasswordEdit = (EditText)findViewById(R.id.EDIT_CONFIRM_PASSWORD); setupEdit(m_confirmPasswordEdit);

        // email address
        m_emailAddressStatic = (TextView)findViewById(R.id.STATIC_EMAIL); checkView(m_emailAddressStatic);
        m_emailAddressEdit = (EditText)findViewById(R.id.EDIT_EMAIL); setupEdit(m_emailAddressEdit);

        // status bar
        m_statusBar = (TextView)findViewById(R.id.STATIC_STATUSBAR); checkView(m_statusBar);

        // for extra communication, add additional static strings to the following entries
        String str;

        // name
        TextView view = m_nameStatic;
        str = view.getText().toString();
        // The note depends on m_doing at creation only, because bindWidgets runs once; sign-in
        // mode adds none.
        switch(m_doing)
    	{
        case CreatingNew:
        	str += "\n" + m_context.getString(R.string.IDST_NOTE_IDENTITY_NAME_CANNOT_BE_CHANGED_LATER);
        	break;
        case EditingExisting:
        	str += "\n" + m_context.getString(R.string.IDST_NOTE_IDENTITY_NAME_CANNOT_BE_CHANGED);
        	break;
        default:
        	break;
    	}
        view.setText(str);

        // email
        view = (TextView)findViewById(R.id.STATIC_EMAIL);
        str = view.getText().toString();
    	// The email note is appended in every mode.
    	str += "\n" + m_context.getString(R.string.IDST_NOTE_IDENTITY_EMAIL_PRIVATE_WHY);
        view.setText(str);

        // the "x" close button on the upper right corner
        View closeButton = findViewById(R.id.BUT_CLOSE);
        // Unlike the other views, the close button may be absent from the layout.
        if(closeButton != null)
        {
        	closeButton.setOnClickListener(this);
        }
    }

	private void setupEdit(EditText edit)
	{
		// Each watcher calls back into onTextChanged through this activity.
		edit.addTextChangedListener(new SimpleTextWatcher(this, edit));
	}

	private void skinIt()
	{
        // Update ui based on skin selection.

        // Retrieve selected option
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Skinning is on when the preference has never been set.
        final boolean skin = prefs.getBoolean("skin", true);

        if(skin)
        {
            // Get a drawable from the skin server.
            SkinServer skinServer = new SkinServer(getResources());

            // Buttons.
            skinButton(m_saveButton, skinServer, 1);
            // Both buttons use the same button drawable index from the skin server.
            skinButton(m_signInButton, skinServer, 1);
        }
	}

	private void skinButton(Button button, SkinServer skinServer, int index)
	{
        // Guard.
		if(skinServer == null || button == null)
		{
			return;
		}

		// Get drawable.
        Drawable d = skinServer.get(Which.Button, index);
        if(d != null)
        {
        	// When the server has no drawable, the layout's own background stays.
        	button.setBackgroundDrawable(d);
        }
	}

	private void checkView(View view)
	{
		if(view == null)
		{
			throw new NullPointerException();
		}
	}

    private void updateTitleHeader()
	{
        // Get the layout that holds the title and close icon.
		View title = findViewById(R.id.LAYOUT_TITLE_HEADER);

		// Get and set the title.
		TextView text = (TextView)title.findViewById(R.id.STATIC_TITLE);
		// The header layout itself is assumed present; only the title text is null-checked.
		if(text != null)
		{
			String str = "";
			switch(m_doing)
        	{
        	case CreatingNew:
        		str = m_context.getString(R.string.IDST_MENUTITLE_CREATE_IDENTITY);
        		break;

        	case EditingExisting:
        		str = m_context.getString(R.string.IDST_MENUTITLE_EDIT_IDENTITY);
        		break;

        	case SigningInToExisting:
        		str = m_context.getString(R.string.IDST_MENUITEM_SIGN_IN);
        		break;
        	}
			text.setText(str);
		}
	}

    private void updateEnablingAndStatusBar() {
        if (m_statusBar != null) {
            String str = "";
            // updateEnabling returns a string resource id, with 0 meaning the properties are
            // valid, and that clears the status bar.
            int str_id = updateEnabling();
            if (str_id != 0) {
                str = (String) m_context.getText(str_id);
            }
            m_statusBar.setText(str);
        }
    }

    private void transferPropertiesToUi() {
        m_transferingPropertiesToUiNow = true; // this prevents ui date from being transfered to properties
        m_nameEdit.setText(m_properties.getUserName());
        m_currentPasswordEdit.setText(m_properties.getUserCurrentPassword());
        m_newPasswordEdit.setText(m_properties.getUserNewPassword());
        m_confirmPasswordEdit.setText(m_properties.getUserConfirmPassword());
        m_emailAddressEdit.setText(m_properties.getUserEmail());
        // Reset in the same call, so later typing updates the properties again.
        m_transferingPropertiesToUiNow = false; // this allows ui data to be tranfered to properties again
    }

    private void transferUiToProperties() {
        String str;

        str = m_nameEdit.getText().toString();
        // Every field is copied each time; the setters are called in a fixed order, and none of
        // them reads another field here.
        m_properties.setUserName(str);

        str = m_currentPasswordEdit.getText().toString();
        m_properties.setUserCurrentPassword(str);

        str = m_newPasswordEdit.getText().toString();
        m_properties.setUserNewPassword(str);

        str = m_confirmPasswordEdit.getText().toString();
        m_properties.setUserConfirmPassword(str);

        str = m_emailAddressEdit.getText().toString();
        m_properties.setUserEmail(str);
    }

	private int updateEnabling()
	{
		// Validation reads m_properties, not the widgets, so callers transfer the UI first, as
		// onTextChanged does.
		int errorStringId = m_properties.validateProperties(m_doing);

		m_saveButton.setEnabled(errorStringId==0);

		// configure confirm password edit
		int visibility = View.GONE;
		// Example when editing: an empty new password hides the confirm field; typing "a" makes it
		// visible on the next text change.
		if(m_doing == Doing.EditingExisting)
		{
			String newPassword = m_properties.getUserNewPassword();
			if(newPassword != null && newPassword.length() > 0)
			{
				visibility = View.VISIBLE;
			}
		}
		else if(m_doing == Doing.CreatingNew)
		{
			visibility = View.VISIBLE;
		}
		m_confirmPasswordStatic.setVisibility(visibility);
		m_confirmPasswordEdit.setVisibility(visibility);

		// configure name edit
		m_nameEdit.setFocusable(m_doing!=Doing.EditingExisting);
		m_nameEdit.setClickable(m_doing!=Doing.EditingExisting);

		// configure current password edit
		visibility = View.VISIBLE;
		// Creating an identity has no current password to enter.
		if(m_doing == Doing.CreatingNew)
		{
			visibility = View.GONE;
		}
		m_currentPasswordEdit.setVisibility(visibility);
		m_currentPasswordStatic.setVisibility(visibility);

		// configure new password and email edits
		visibility = View.VISIBLE;
		// Signing in needs only name and current password, so new password and email are hidden.
		if(m_doing == Doing.SigningInToExisting)
		{
			visibility = View.GONE;
		}
		m_newPasswordStatic.setVisibility(visibility);
		m_newPasswordEdit.setVisibility(visibility);
		m_emailAddressEdit.setVisibility(visibility);
		m_emailAddressStatic.setVisibility(visibility);

		// make mandatory fields reveal themselves (with asterisk and such)
		makeMandatory(m_nameStatic, m_doing!=Doing.EditingExisting);
		makeMandatory(m_newPasswordStatic, m_doing==Doing.CreatingNew);
		makeMandatory(m_currentPasswordStatic, m_doing!=Doing.CreatingNew);
		// Confirm is marked mandatory in both create and edit modes, even when edit mode hides it.
		makeMandatory(m_confirmPasswordStatic, m_doing==Doing.SigningInToExisting?false:true);

		// return error text id
		return errorStringId;
	}

	public void onClick(View view)
	{
        // Every click listener in this screen routes through the clicked view's id.
        onClickButton(view.getId());
	}

    private void onClickButton(int btnId)
    {
        switch(btnId)
        {
        case R.id.BUT_CLOSE:
            onCommandClose();
            break;

        case R.id.BUT_SIGN_IN:
            onCommandSignIn();
        	break;

        case R.id.BUT_SAVE:
            onCommandSave();
        	break;

        // Unknown ids are ignored.
        default:
            break;
        }
    }

    private void onCommandSignIn()
	{
    	// create a new property block, keeping only the user id and user name
    	int userId = m_properties.getUserId();
    	// Only the id and name survive; passwords and email typed so far are dropped with the old
    	// properties.
    	String userName = m_properties.getUserName();
    	m_properties = new IdentityProperties(m_context);
    	m_properties.setUserId(userId);
    	// Other values come from a fresh IdentityProperties and are not carried over.
    	m_properties.setUserName(userName);

    	// turn on the signing in flag
    	m_properties.setSigningIn(true);

    	// update controls with properties
    	transferPropertiesToUi();

    	// adjust some static text and highlight
    	m_currentPasswordStatic.setText(m_context.getText(R.string.IDST_LABEL_IDENTITY_PASSWORD));
        // These label changes are not undone by any later mode change in this class.
        m_saveButton.setText(m_context.getText(R.string.IDST_MENUITEM_SIGN_IN));

        // set focus to the current password edit box
        if(userName.length() > 0) // only if a user name is present
        {
            // Focus is posted to the edit's queue so it runs after the current UI work; the check
            // guards against the screen closing before then.
            Runnable runnable = new Runnable()
            {
    			public void run()
    			{
    				if(isTransitioning() == false)
    				{
    					if(m_currentPasswordEdit != null)
    					{
    						m_currentPasswordEdit.requestFocus();
    					}
    				}
    			}
            };
            // Skipped for an empty name, leaving focus where it is.
            m_currentPasswordEdit.post(runnable);
        }

        // update ui
        updateAll();
	}

	public void onTextChanged(Object who)
    {
        // Ignores changes caused by transferPropertiesToUi; otherwise every keystroke copies all
        // fields and revalidates.
        if(m_transferingPropertiesToUiNow == false)
        {
            // transfer data from ui to properties
            transferUiToProperties();

            // update enabling and message
            updateEnablingAndStatusBar();
        }
    }

    private void onCommandClose()
    {
        // finish
        finish();
    }

    private void onCommandSave()
	{
    	// make sure there isnt a thread running
        if(m_editIdentityThread != null)
        {
            // Cancels any earlier save; processSaveResult reads results from whichever thread this
            // field holds when the message arrives.
            m_editIdentityThread.cancel();
        }

        // create the thread
        m_editIdentityThread = new EditIdentityThread(m_context, m_saveDoneHandler, MESSAGE_SAVE_DONE, m_properties);

        // start the thread
        m_editIdentityThread.start();

        // progress dialog
        this.setProgressBarVisibility(true);
        // The spinner stays until processSaveResult hides it.
        this.setProgressBarIndeterminateVisibility(true);

	}

    private void processSaveResult()
	{
        // remove progress dialog
        this.setProgressBarVisibility(false);
        // Hidden before the early return, so it clears even when the result is ignored.
        this.setProgressBarIndeterminateVisibility(false);

    	// just return
        if(m_editIdentityThread == null || this.isTransitioning())
        {
        	return;
        }

        boolean success = false;

        Exception e = m_editIdentityThread.getErrorException();
        if(e == null)
        {
        	int newUserId = m_editIdentityThread.getNewUserId();
        	// Success needs both no exception and a positive new id; a zero or negative id falls
        	// through to the generic error dialog.
        	if(newUserId > 0)
        	{
        		success = true;
        		String str = "";
        		switch(m_doing)
            	{
            	case CreatingNew:
            		str = m_context.getString(R.string.IDST_NEW_IDENTITY_CREATED_SUCCESSFULLY);
            		break;

            	case EditingExisting:
            		str = m_context.getString(R.string.IDST_IDENTITY_SAVED_SUCCESSFULLY);
            		break;

            	case SigningInToExisting:
            		str = m_context.getString(R.string.IDST_SIGNED_IN_TO_IDENTITY_SUCCESSFULLY);
            		break;
            	}
        		Toast.makeText(m_context, str, Toast.LENGTH_SHORT).show();

                // Set the active user id in the preferences.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("active_user_id", newUserId);
                // commit writes synchronously, so the active id is stored before the activity
                // finishes.
                editor.commit();

                // Close the activity.
        		finish();
        	}
        	// no valid user id came back, so we report failure
        	if(!success)
        	{
        		String errorText = m_context.getString(R.string.IDST_UNABLE_TO_SAVE_IDENTITY);
        		DialogUtility.ShowErrorDialog(this, null, errorText);
        	}
        }
        else
        {
        	// The exception text shown depends on the mode, through the properties.
        	String errorText = m_properties.interpretDatabaseException(e, m_doing);
    		DialogUtility.ShowErrorDialog(this, null, errorText);
        }
	}
}
