/*
 * Static helpers that build and show a one-button AlertDialog. The error and info variants pick
 * the platform alert or info icon, and ShowGenericDialog uses that icon to choose a default
 * localized title when none is given. showExceptionDialogIfDebug shows an exception's text only in
 * debug builds.
 */
package talnotec.cueBrain.Utility;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtility
{
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;
	@SuppressWarnings("unused")
	private static final UnusedFull m_unusedFull = null;
	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	
	public static AlertDialog ShowErrorDialog( Context context, String message )
	{
		return ShowErrorDialog( context, null, message );
	}
		
	public static AlertDialog ShowErrorDialog( Context context, String title, String message )
	{
		return ShowGenericDialog( context, android.R.drawable.ic_dialog_alert, title, message );
	}

	public static AlertDialog ShowInfoDialog( Context context, String title, String message )
	{
		return ShowGenericDialog( context, android.R.drawable.ic_dialog_info, title, message );
	}
	
	public static AlertDialog ShowGenericDialog( Context context, int iconId, String title, String message )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		// An icon id of 0 means no icon.
		if( iconId != 0 )
		{
			builder.setIcon( iconId );
		}

		if( message != null )
		{
			builder.setMessage( message );
		}
		
		// A null or empty title gets the error title for the alert icon and the info title for the
		// info icon; with any other icon, no title is set.
		if( title == null || title.length() == 0 )
		{
			switch( iconId )
			{
			case android.R.drawable.ic_dialog_alert:
				title = context.getString( R.string.IDST_ERROR_DIALOG_TITLE );
				break;

			case android.R.drawable.ic_dialog_info:
				title = context.getString( R.string.IDST_INFO_DIALOG_TITLE );
				break;

			default:
				break;
			}
		}
		
		if( title != null && title.length() > 0 )
		{
			builder.setTitle( title );
		}
		
		// OK just cancels the dialog, and setCancelable lets the back key do the same, so the user
		// can always dismiss it.
		DialogInterface.OnClickListener ackHandler = new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.cancel();
			}
		};
		builder.setPositiveButton( android.R.string.ok, ackHandler );		
		builder.setCancelable( true );
		
		// show() creates and displays the dialog; it is returned so the caller can dismiss it
		// later.
		return builder.show();
	}



	
	/**
	 * Returns null in release builds or when showing fails. Any exception raised while showing is
	 * swallowed, so this can be called from a catch block without throwing again.
	 */
	public static AlertDialog showExceptionDialogIfDebug( Context context, Exception e )
	{
		AlertDialog dialog = null;
		
		try
		{
			if( BuildConfig.i_debug )
			{
				dialog = DialogUtility.ShowErrorDialog( context, "Debug-Only Error", e != null ? e.toString() : "<null>" );
			}
		}
		catch( Exception e2 )
		{}
				
		return dialog;
	}
	
}
