/*
 * Posts an identity's properties to the user edit endpoint and saves the identity the server
 * returns. The constructor builds a child DatabaseThread and registers it with addChildBefore.
 * runInternal then reads that child's loaded lines into the IdentityProperties. When the returned
 * user id is positive, the identity file is saved. If the server assigned a different id to an
 * existing user, the old identity file is then deleted. getNewUserId exposes the resulting id.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

public class EditIdentityThread extends BetterThread {
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Shared with the caller and updated in place by runInternal from the server reply.
	 */
	IdentityProperties m_properties = null;

	private DatabaseThread m_databaseThread = null;
	
	/**
	 * Captured before the server reply overwrites the id, so a remapping can be detected
	 * afterwards.
	 */
	private int m_originalUserId = 0;
	private int m_newUserId = 0;
	
	private Context m_context = null;
	
	public EditIdentityThread(Context context, Handler runningHandlerToInform, int messageToReturn, 
			IdentityProperties properties) {
		super(runningHandlerToInform, messageToReturn);
		
		m_context = context.getApplicationContext();
		
		m_originalUserId = properties.getUserId();

		m_properties = properties;
		
		if (BuildConfig.i_log) {
			Log.v(TAG, StringEx.format("Constructor, m_originalUserId = %d", m_originalUserId));
		}
		
		Properties propertiesToPost = m_properties.cloneForPosting();
		
		// Null handler and message 0 mean the child sends no message of its own. This thread reads
		// its results directly.
		m_databaseThread = new DatabaseThread(context, null, 0,
			EngineDefs.RELURL_USER_EDIT_PHP, propertiesToPost.getProperties());
		
		addChildBefore(m_databaseThread);
	}
	
	@Override
	protected void runInternal() throws Exception {
		if (BuildConfig.i_log) {
			Log.v(TAG, "runInternal()");
		}

		LinkedList<String> lines = m_databaseThread.getLoadedLines();
		
		m_properties.extractFromLines(m_context, lines);

		m_newUserId = m_properties.getUserId();

		if (BuildConfig.i_log) {
			Log.v(TAG, StringEx.format("runInternal(), userId came back as %d", m_newUserId));
		}

		// A returned id of zero or less saves nothing and raises no error.
		if (m_newUserId > 0) {		
			boolean storeOk = m_properties.storeIdentityFile();
			
			if (storeOk == false) {
				if (BuildConfig.i_log) {
					Log.e(TAG, "runInternal(), storeIdentityFile() failed");
				}
				
				throw new Exception("error_unable_to_save");
				
			} else {
				if (BuildConfig.i_log) {
					Log.v(TAG, "runInternal(), storeIdentityFile() succeeded");
				}
				
				// Example: original 5 and new 12 deletes "5.identity". An original of 0 marks a
				// new user, so there is no earlier file to delete.
				if (m_originalUserId != 0 && m_originalUserId != m_newUserId) {
					if (BuildConfig.i_log) {
						Log.v(TAG, StringEx.format("runInternal(), user id was remapped from %d to %d, " +
								"deleting \"%d.identity\"", m_originalUserId, m_newUserId, m_originalUserId));
					}
					
					Identity identity = new Identity(m_context);
					identity.setUserId(m_originalUserId);
					
					boolean ok = identity.deleteFile();
					
					if (ok) {
						if (BuildConfig.i_log) {
							Log.v(TAG, "runInternal(), identity.deleteFile() successfull");
						}						
					} else {
						if (BuildConfig.i_log) {
							Log.e(TAG, "runInternal(), identity.deleteFile() failed");
						}												
					}
				}
			}
		}
	}
	
	public int getNewUserId() {
		return m_newUserId;
	}

}
