package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ReleaseNotesAssembler;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Date;

public class AboutAndReleaseNotesDialog 
{
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private final String TAG = this.getClass().getSimpleName();

	private Context m_context = null;
	
	/**
	 * The context is used for every resource lookup and as the dialog's parent, so it must be able
	 * to host a dialog.
	 */
	public AboutAndReleaseNotesDialog(Context context) 
	{
		this.m_context = context;
	}
	
	public void show() {
		if (BuildConfig.i_log) {
			Log.v(TAG, "show()");
		}

		// The title is the long app name (lite or full), a space, the readable version, and then a
		// space and the market code only when that code is non-empty.
		String titleString = "";
		String versionString = this.m_context.getString(
				BuildConfig.i_lite ? R.string.IDST_LONG_APP_NAME_LITE : R.string.IDST_LONG_APP_NAME);
		titleString += versionString;
		titleString += " ";
		versionString = CueBrain.getCurrentHumanReadableVersion(this.m_context);
		titleString += versionString;
		if (BuildConfig.m_marketStringCode.length() > 0) {
			titleString += " ";
			titleString += BuildConfig.m_marketStringCode;
		}

		// the message
		String message = new String(); 
		// The debug tag takes precedence, so the beta tag shows only in non-debug builds.
		if (BuildConfig.i_debug) {
			message += "*** DEBUG ***\n\n";		
		}
		else {
			if (BuildConfig.i_beta) {
				message += "*** BETA ***\n\n";			
			}
		}

		Date nowDate = new Date();
		message += "\u00a9 ";
		message += this.m_context.getString(R.string.IDST_LONG_COMPANY_NAME);
		message += " ";
		// getYear counts years from 1900, so adding 1900 gives the calendar year at the moment the
		// dialog is built.
		message += String.format("%d", 1900 + nowDate.getYear() );
		message += "\n";
		
		message += this.m_context.getString(R.string.IDST_MENU_VISIT_US_ON_WEB);
		message += "\n\n";
		
		message += this.m_context.getString(R.string.IDST_MENUITEM_VIEW_RELEASE_NOTES);
		message += "\n";
		
		ReleaseNotesAssembler note = new ReleaseNotesAssembler(this.m_context);
		
		message += note.toString();
		
	    this.show(titleString, message);
	}
	
	private void show(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setIcon(BuildConfig.i_lite ? R.drawable.icon_lite : R.drawable.icon);
		builder.setMessage(message);
		builder.setTitle(title);
		
		DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
		    
			public void onClick(DialogInterface dialog, int which) {
				
				// Both buttons close the dialog before opening their URL, and any other button
				// value just closes it.
				dialog.cancel();

				switch (which) {
				
				case DialogInterface.BUTTON_POSITIVE:
					CueBrain.gotoUrl(m_context, 
						m_context.getString(R.string.IDST_HOME_PAGE_URL_WITH_HTTP_PREFIX));
					break;
					
				case DialogInterface.BUTTON_NEUTRAL:
					CueBrain.gotoUrl(m_context, 
						m_context.getString(R.string.IDST_PRIVACY_POLICY_URL));
					break;
					
				}				
		    }
		};
		
		builder.setNeutralButton(R.string.IDST_MENUITEM_PRIVACY_POLICY, buttonHandler);
		builder.setPositiveButton(R.string.IDST_HOME_PAGE_URL, buttonHandler);
		// The dialog is cancelable, so pressing back dismisses it without opening either page.
		builder.setCancelable(true); 
		builder.show();
	}
}
