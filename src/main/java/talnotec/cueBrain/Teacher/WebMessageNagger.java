/*
 * Fetches a per-key web message file on a background loader thread, then hands the loaded messages
 * to a subclass and keeps a persistent set of message ids already shown. start() builds a request
 * name from the nag key, app version and locale and launches a WebMessageLoaderThread, which posts
 * MESSAGE_LOAD_DONE back to m_loadDoneHandler. The handler calls processLoadedMessages, which
 * takes the list, stops the loader and lets the subclass show messages unless the activity is
 * transitioning; if the subclass shows nothing, a one-time review request may appear instead.
 * m_messagesAlreadyShown is shared between the subclass and storeState/restoreState. Because
 * restoreState replaces the set outright, calling it after a load would drop ids that load added.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.ReviewMeDialog;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;

public abstract class WebMessageNagger
{
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;
	@SuppressWarnings("unused")
	private static final UnusedFull m_unusedFull = null;
	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	
	/**
	 * Code the loader posts when it finishes; the handler below matches on it.
	 */
	private static final int MESSAGE_LOAD_DONE = 1000;
		
	private WebMessageLoaderThread m_loaderThread = null;
	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that
	 * constructs the nagger, so processLoadedMessages runs there and not on the loader thread.
	 */
	private Handler m_loadDoneHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
			case MESSAGE_LOAD_DONE:
				processLoadedMessages();
				break;
				
			default:
				break;
			}
		}
	};
	
	private String m_nagKey;
	protected Context m_context;
	private BetterActivity m_activity;
	private LinkedList<WebMessage> m_loadedMessages = new LinkedList<WebMessage>();
	/**
	 * Passed by reference to the subclass so it can read and record ids; storeState serializes
	 * this same object.
	 */
	private HashSet<Integer> m_messagesAlreadyShown = new HashSet<Integer>();

	public WebMessageNagger( BetterActivity activity, String nagKey )
	{
		m_activity = activity;
		m_context = activity;
		m_nagKey = nagKey;
	}
	
	public void onDestroy()
	{
		killThread();
	}

	@Override
	protected void finalize()
	{
		killThread();
	}

	
	/**
	 * Any load-done message already queued from the old loader is then ignored, because
	 * processLoadedMessages does nothing while m_loaderThread is null.
	 */
	private void killThread()
	{
		if( m_loaderThread != null )
		{
			m_loaderThread.cancel();
			m_loaderThread = null;
		}
	}
	
	public void start()
	{
		// Cancelling first keeps a single load in flight, so the handler only ever reads results
		// from the newest loader.
		killThread();
		
		// For nag key K, version V and locale L the request name becomes "KV.message?language=L".
		String name = m_nagKey;
		name += CueBrain.getCurrentHumanReadableVersion( m_context );
		name += "";
		name += ".message";
		name += "?language=";
		name += CueBrain.getCurrentLocaleString();
		
		m_loaderThread = new WebMessageLoaderThread( m_context, m_loadDoneHandler, MESSAGE_LOAD_DONE, new Filename( name ) );
		m_loaderThread.start();
	}
	
	public void cancel()
	{
		killThread();
	}
	
	public void storeState()
	{
		try
		{
			// The state file name comes from the nag key, so each nagger keeps its own record.
			String filename = StringEx.format( EngineDefs.RESTORE_NAGGER_X_STATE_FILENAME, m_nagKey );
			OutputStream os = m_context.openFileOutput( filename, Context.MODE_PRIVATE );
			storeState( os );
		}
		catch( Exception e )
		{
			// Failures only show a dialog in debug builds; otherwise the state is simply not
			// saved.
			DialogUtility.showExceptionDialogIfDebug( m_context, e );
		}
	}
	
	private void storeState( OutputStream stream ) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream( stream );
		oos.writeObject( m_messagesAlreadyShown );
		oos.flush();
		// Closing the object stream also closes the underlying file stream.
		oos.close();
	}
	
	public void restoreState()
	{
		String filename = StringEx.format( EngineDefs.RESTORE_NAGGER_X_STATE_FILENAME, m_nagKey );
		// try-with-resources closes the file; a missing file is the normal first-run case and
		// leaves the current set untouched.
		try( InputStream is = m_context.openFileInput( filename ) )
		{
			restoreState( is );
		}
		catch( FileNotFoundException e )
		{
			// Do nothing; no state to restore
		}
		catch( Exception e )
		{
			DialogUtility.showExceptionDialogIfDebug( m_context, e );
		}
	}
	
	@SuppressWarnings("unchecked")
	private void restoreState( InputStream stream ) throws IOException, ClassNotFoundException
	{
		ObjectInputStream ois = new ObjectInputStream( stream );
		// The whole set is replaced by the deserialized one, and the cast is unchecked.
		m_messagesAlreadyShown = (HashSet<Integer>) ois.readObject();
	}
	
	private void processLoadedMessages()
	{
		if( m_loaderThread != null )
		{
			// The list has to be taken before killThread drops the loader reference.
			m_loadedMessages = m_loaderThread.getLoadedMessages();
			killThread();
			// A null list means the load produced nothing; display is skipped, but state is still
			// stored below.
			if( m_loadedMessages != null )
			{
				if( ! m_activity.isTransitioning() )
				{
					// The subclass returns true when it showed something; only a false result lets
					// the review prompt be considered.
					if( ! processLoadedMessages( m_loadedMessages, m_messagesAlreadyShown ) )
					{
						showReviewAppMessageIfAppropriate();
					}
				}
			}
			// Saved even when nothing was shown, so any ids the subclass added persist.
			storeState();
		}
	}

	abstract protected boolean processLoadedMessages( LinkedList<WebMessage> loadedMessages, HashSet<Integer> messagesAlreadyShown );
	

	/**
	 * Shows the review dialog only in Google market builds, only once ever, and only after the
	 * splash counter exceeds 10 (so from the 11th splash on); returns whether it was shown.
	 */
	private boolean showReviewAppMessageIfAppropriate()
	{
		boolean messageShown = false;
		if( BuildConfig.m_marketType == BuildConfig.MarketType.Google )
		{
			if( m_activity != null )
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( m_activity.getBaseContext() );
				boolean wasAskedAlready = prefs.getBoolean( "asked_for_review", false );

				if( ! wasAskedAlready )
				{
					int numTimesSplashShown = prefs.getInt( "num_times_splash_shown", 0);
					if( numTimesSplashShown > 10 )
					{
						ReviewMeDialog dialog = new ReviewMeDialog( m_context );
						String nagMessage = m_context.getString( R.string.IDST_NAG_GIVE_REVIEW_GOOGLE_PLAY );
						dialog.Show( nagMessage );
						messageShown = true;
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( "asked_for_review", true );
						// The flag is committed right after showing, so the prompt does not return
						// even if the user just dismisses it.
						editor.commit();
					}
				}
			}
		}
		return messageShown;
	}
	
}
