/*
 * Registers an anonymous user with the server and then saves the returned user id as the local
 * identity file. runInternal posts identity properties to the user-edit endpoint through a
 * DatabaseThread and parses the reply into an id. Only a non-zero id is written to the file. A
 * server error or a zero id is thrown instead, leaving getAnonymousUserId at 0.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

// ------------------------------------------------------------------------
public class CreateAnonymousIdentityThread
extends BetterThread {
	// ------------------------------------------------------------------------
	private final String TAG = this.getClass().getSimpleName();

	//----------------------------------------------------------------
	private int m_anonymousUserId = 0;
	private Context m_context = null;
	
	//----------------------------------------------------------------
	public CreateAnonymousIdentityThread(Context context,
								Handler messageHandler,
								int messageToReturn) {
		super(messageHandler, messageToReturn);
		if (BuildConfig.i_log)
			Log.v(TAG, "Thread created");
		m_context = context.getApplicationContext();
	}
	
	//----------------------------------------------------------------
	public int getAnonymousUserId() {
		// Stays 0 until a run has received an id from the server.
		return m_anonymousUserId;
		}
	
	//----------------------------------------------------------------
	@Override
	protected void runInternal() throws Exception {
		if (BuildConfig.i_log)
			Log.v(TAG, "Creating an anonymous identity...");
		// The database step must come first, because createIdentityFile writes nothing while the
		// id is still 0.
		createAnonymousEntryInDatabase();

		createIdentityFile();
	}
	
	//----------------------------------------------------------------
	private void createIdentityFile() throws Exception {

		if(m_anonymousUserId != 0) {
			Identity identity = new Identity(m_context);
			identity.setUserId(m_anonymousUserId);
			// A failed write becomes an exception, so the thread reports failure even though the
			// server user already exists.
			if(!identity.writeToFile()) {
				throw new Exception("Couldn't create anonymous identity file");
			}
			
		}
	}

	//----------------------------------------------------------------
	private void createAnonymousEntryInDatabase() throws Exception {
		IdentityProperties properties = new IdentityProperties(m_context);
		Properties propertiesToPost = properties.cloneForPosting();

		DatabaseThread databaseThread = new DatabaseThread(
				m_context, null, 0, EngineDefs.RELURL_USER_EDIT_PHP,
				propertiesToPost.getProperties());
		// run() is called directly, so the request finishes on this thread before its error and
		// loaded lines are read.
		databaseThread.run();
		// Here a user is created on the server, and identity received in return.
		Exception e = databaseThread.getErrorException();
		// A server error is rethrown, so the thread reports it; the id stays 0 and no identity file
		// is written.
		if(e != null) {
			throw e;
		}
		if(	e == null
			&&	properties != null) {
			
			// Extract the new user id from the server's reply.
			LinkedList<String> lines = databaseThread.getLoadedLines();
			// The reply lines go to properties.extractFromLines, after which getUserId supplies
			// the new id.
			properties.extractFromLines(m_context, lines);
			m_anonymousUserId = properties.getUserId();

			// An id of 0 after parsing the reply counts as failure.
			if(m_anonymousUserId == 0) {
				throw new Exception("Failed to create anonymous user.");
			}
				
			if (BuildConfig.i_log)
				Log.v(TAG, StringEx.format(
						"Created anonymous user %d", m_anonymousUserId));
				
			 }
	}

	// ------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
