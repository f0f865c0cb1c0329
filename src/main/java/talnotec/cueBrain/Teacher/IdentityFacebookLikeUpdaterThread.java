/*
 * Refreshes one user's Facebook like flag from the server and writes it into that user's stored
 * Identity. runInternal uses prepareProperties to load the identity file and fill the request with
 * the user id, name and encrypted password. hitServerToGetLike then posts the result of
 * cloneForPosting to user_facebook_like_get.php and parses the reply back into the same properties
 * object. The resulting flag is set on the identity, written to file and, when requested, copied
 * into BuildConfig.i_faceunlocked. getFacebookLike returns the value held in m_like, which is
 * volatile so that a reader on another thread sees the latest write.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

//Updates the identity with whatever facebook like status it has at the server
//saves and returns the result
//
//If updateBuildConfig is true, it will also update the global stored info on whether the user has liked us
public class IdentityFacebookLikeUpdaterThread extends BetterThread 
{
	private final String TAG = getClass().getSimpleName();
	
	private int     m_userId = 0;
	private boolean m_updateBuildConfig = false;       //whether to also store the result in build config
	
	private volatile boolean m_like = false;
	
	private Context m_context = null;
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	public IdentityFacebookLikeUpdaterThread(Context context, int userId, boolean updateBuildConfig, Handler handler, int messageToReturn)
	{
		super(handler, messageToReturn);
		
		if (BuildConfig.i_log) Log.v(TAG, "Thread created");
		
		m_context = context.getApplicationContext();
		m_userId = userId;
		m_updateBuildConfig = updateBuildConfig;
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void runInternal() throws Exception
	{
		if (BuildConfig.i_log)
		{
			Log.v(TAG, "retrieving like status from server...");
		}
		IdentityFacebookLikeProperties properties = new IdentityFacebookLikeProperties(m_context);
		
		Identity identity = prepareProperties(properties);
		if (identity != null)
		{
			// Seeding m_like with the stored flag means getFacebookLike returns the local value if
			// the server step throws before setting it.
			m_like = identity.getFacebookLike();
			
			//get the value from the server
			hitServerToGetLike(properties);
				
			//NOW save it locally
			
			//set facebook like
			identity.setFacebookLike(m_like);
	
			//save changes
			identity.writeToFile();
				
			//If we're told to update the build config, then do that here.
			if (m_updateBuildConfig)
			{
				BuildConfig.i_faceunlocked = m_like;
			}
		}
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	//throws if there was a problem
	private void hitServerToGetLike(IdentityFacebookLikeProperties properties) throws Exception
	{
		Properties propertiesToPost = properties.cloneForPosting();
		
		DatabaseThread thread = new DatabaseThread(m_context, null, 0, "user_facebook_like_get.php", propertiesToPost.getProperties());
		// run() is called here, and the error and loaded lines are read as soon as it returns.
		thread.run();
		
		Exception errorException = thread.getErrorException();
		
		//see specific error if we couldn't get the value
		if (errorException != null)
		{
			if (BuildConfig.i_log) Log.w(TAG, StringEx.format("Couldn't read user facebook like from database: %s", errorException.getMessage()));
			
			//it was a definite failure, so change it to false
			if ("error_no_entries".equals(errorException.getMessage()))
			{
				m_like = false;
			}
			
			throw errorException;
		}
    	
		LinkedList<String> lines = thread.getLoadedLines();
		// The reply is parsed into the original properties object, not the one that was posted,
		// and the flag is then read back from it.
		properties.extractFromLines(m_context, lines);
		m_like = properties.getUserFacebookLike();
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	private Identity prepareProperties(IdentityFacebookLikeProperties properties)
	{
		properties.setUserId(m_userId);
		
		//read identity info from local storage to properties
		Identity identity = new Identity(m_context);
		identity.setUserId(m_userId);
		try
		{
			// If readFromFile returns false, the identity is still returned without a name or
			// password in the request, and runInternal still queries the server and writes the
			// file.
			if (identity.readFromFile())
			{
				String userName = identity.getName();
				properties.setUserName(userName);
		
				String userPassword = identity.getEncryptedPassword();
				properties.setUserEncryptedPassword(userPassword);

				if (BuildConfig.i_log)  Log.v(TAG, "read identity from storage successfully");
			}
		}
		catch (Exception e)
		{
			//Report any error that happened
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
			if (BuildConfig.i_log)  Log.e(TAG, "unable to read identity from storage");
			
			// An exception while reading returns null, which makes runInternal skip the server
			// call, the save and the build config update entirely.
			identity = null;
		}
		
		return identity;
	}

	//Thread-------------------------------------------------------------------------------------------------------------------------------
	public boolean getFacebookLike()
	{
		return m_like;
	}
}
