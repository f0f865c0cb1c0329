/*
 * Scans the app's private files directory for uncommitted progress ghost files and queues one
 * ProgressGhostFileUploaderThread per file as a child of this thread. runInternal calls
 * findFilesToUpload, which parses each readable, non-directory filename through
 * IdentityDataFilenameProperties and passes the four progress ghost data types to
 * createThreadForProgressGhostFile. That method fills in a missing user id from the one given to
 * the constructor and skips the file if there is still none. Children are added with
 * addChildAfter, and the constructor turns off the hard stop on child errors.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class IdentityDataUploaderThread extends BetterThread 
{
	private final String TAG = getClass().getSimpleName();
	
	private int     m_userId = 0;
	private boolean m_shareMyLocation = true;
	private Context m_context = null;
	
	//Thread
	public IdentityDataUploaderThread(Context context, int userId, boolean shareMyLocation, Handler handler, int messageToReturn)
	{
		super(handler, messageToReturn);
		
		if (BuildConfig.i_log) Log.v(TAG, "Thread created");
		
		// The application context is kept so this thread does not hold on to whatever
		// shorter-lived context the caller passed in.
		m_context = context.getApplicationContext();
		m_userId = userId;
		m_shareMyLocation = shareMyLocation;
		
		//Any child thread getting an error won't cause this thread to stop, we want it to keep going
		setChildThreadExceptionHardStop(false);
	}
	
	//Thread
	@Override
	protected void runInternal() throws Exception
	{
		//Look for progress files to upload
		if (BuildConfig.i_log)
		{
			Log.v(TAG, "looking for progress files to upload...");
		}
		findFilesToUpload();
	}
	
	//Thread
	private void findFilesToUpload() throws Exception
	{
		if (BuildConfig.i_log)
		{
			Log.v(TAG, "findFilesToUpload()");
		}
		File[] files = m_context.getFilesDir().listFiles();
		if (files != null)
		{
			// wasCanceled is checked before each file, so a cancel stops the scan between files
			// but not partway through one.
			for (int fileIndex=0; fileIndex < files.length && !wasCanceled(); fileIndex++)
			{
				File file = files[fileIndex];
				if (file != null && file.canRead())
				{
					if (!file.isDirectory())
					{
						String filename = file.getName();
						
						// A null result means the name does not parse as uncommitted data, and the
						// file is skipped.
						IdentityDataFilenameProperties properties = IdentityDataFilenameProperties.createFromUncommittedDataType(filename);
						if (properties != null)
						{
							IdentityDataFilenameProperties.DataType dataType = properties.getDataType();
							switch (dataType)
							{
							case FastestProgressGhost:
							case NotFastestProgressGhost:
							case FastestProgressGhostLegacy5xWithGuids:
							case FastestProgressGhostLegacy5xWithoutGuids:
	
								// After this call control falls into default, which only breaks,
								// so each matching file gets at most one child thread.
								createThreadForProgressGhostFile(properties, filename);
								
							default:
								//other file, don't care
								break;
							}
						}
					}
				}
			}
		}
	}
	
	//Thread
	private void createThreadForProgressGhostFile(IdentityDataFilenameProperties properties, String filename) throws Exception
	{
		if (properties != null && filename != null)
		{
			int userId = properties.getUserId();
			
			//A file saved without a user is given to the user this thread was created for, if there is one
			if (userId == 0)
			{
				if (m_userId != 0)
				{
					properties.setUserId(m_userId);
					userId = m_userId;
				}
			}
			
			if (BuildConfig.i_log)
			{
				Log.v(TAG, StringEx.format("createThreadForProgressGhostFile(%s), userId=%d", filename, userId));
			}
			
			if (userId == 0)
			{
				//Still no user, so don't try to upload anything
				if (BuildConfig.i_log)
				{
					Log.v(TAG, "createThreadForProgressGhostFile() No user so can't upload it.");
				}
			}
			else
			{
				if (BuildConfig.i_log)
				{
					Log.v(TAG, StringEx.format("Creating ProgressGhostFileUploaderThread for %s", filename));
				}
				// The child gets no handler and message 0, so it sends no message of its own; the
				// properties passed in may carry the user id set above.
				ProgressGhostFileUploaderThread childThread = new ProgressGhostFileUploaderThread(m_context, filename, properties, m_shareMyLocation, null, 0);
				addChildAfter(childThread);
			}
		}
	}
}
