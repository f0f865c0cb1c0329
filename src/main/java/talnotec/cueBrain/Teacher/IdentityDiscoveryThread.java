/*
 * Builds an IdentityModel from the .identity files in the app's private files directory and notes
 * which stored user, if any, is anonymous. createModel turns each readable file named with a
 * positive integer plus .identity into an Identity, marks it Active when the number matches the
 * active user id, and loads it with readFromFile. Non-anonymous identities go into a list kept
 * sorted by Identity.compareTo, and populateModel copies that list into the model in the same
 * order. runInternal publishes the model through getDiscoveredModel only if the thread was not
 * canceled, so a canceled run leaves it null.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.BetterThread;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class IdentityDiscoveryThread extends BetterThread 
{
	private Context 		      m_context = null;
	
	private int 			      m_activeUserId = 0;     //which user is currently active
	private int 				  m_anonymousUserId = 0;  //which user is NOT an identity but just an anonymous user, or 0 = none
	private IdentityModel         m_discoveredModel = null;
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	public IdentityDiscoveryThread(Context context, Handler handler, int messageToReturn, int activeUserId)
	{
		super(handler, messageToReturn);
		
		m_context = context.getApplicationContext();
		m_activeUserId = activeUserId;
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void runInternal() throws Exception
	{
		IdentityModel newModel = createModel();
		if (!wasCanceled()) 
		{
			m_discoveredModel = newModel;
		}
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	private IdentityModel createModel()
	{
		IdentityModel model = null;
		
		File[] files = m_context.getFilesDir().listFiles();
		LinkedList<Identity> identityList = new LinkedList<Identity>();
		if (files != null)
		{
			for (int fileIndex=0; fileIndex < files.length && !wasCanceled(); fileIndex++)
			{
				File file = files[fileIndex];
				if (file != null)
				{
					Identity newIdentity = null;
					
					String newName = file.getName();
					if (file.canRead())
					{
						// The lowercase copy makes the extension match regardless of case, so
						// 12.IDENTITY matches as well as 12.identity.
						String testName = newName.toLowerCase();
						if (testName.endsWith(".identity"))
						{
							//remove file extension
							int length = testName.length();
							length -= ".identity".length();
							testName = testName.substring(0, length);
							
							//If its a number
							int userId = 0;
							try
							{
								// A name that is not an integer throws and is ignored, leaving
								// userId at 0; zero and negative numbers are rejected below as
								// well, so abc.identity or 0.identity yields no identity.
								userId = new Integer(testName);
							}
							catch (Exception e)
							{
								
							}
							if (userId > 0)
							{
								Identity.Type type = (userId == m_activeUserId) ? Identity.Type.Active : Identity.Type.NotActive;
								newIdentity = new Identity(m_context, type, userId);
							}
						}
					}
					
					
					//If we created an identity, set the properties
					if (newIdentity != null)
					{
						// A file whose readFromFile returns false is left out entirely.
						if (newIdentity.readFromFile())
						{
							//if the props tell us its an anonymous user, note it,
							if (newIdentity.isAnonymous())
							{
								m_anonymousUserId = newIdentity.getUserId();
							}
							else
							{
								//otherwise add it to the list
								addIdentityToListInSortedOrder(newIdentity, identityList);
							}
							
							//once a real user is found, no anonymous user is offered
							if (!identityList.isEmpty())
							{
								// Any successful read made while the list is non-empty clears the
								// id, so the anonymous id survives only if no non-anonymous
								// identity is read at all. Example: anonymous user 7 read first
								// sets it to 7, then a real user read later clears it to 0; if the
								// real user comes first, reading 7 sets it and immediately clears
								// it.
								m_anonymousUserId = 0;
							}
						}
					}
				}
			}
			
			//If work has finished and is good, then populate the model
			if (!wasCanceled())
			{
				// Population is skipped on cancel, so createModel returns null both when canceled
				// and when the directory cannot be listed.
				model = populateModel(identityList);
			}
		}
		
		return model;
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	private IdentityModel populateModel(LinkedList<Identity> identityList)
	{
		// The model is created only when the first identity arrives, so an empty list gives null
		// rather than an empty model, and getDiscoveredModel can return null even after a run that
		// was not canceled.
		IdentityModel model = null;
		
		//Anything to insert?
		while (identityList != null && !identityList.isEmpty())
		{
			// removeFirst drains the list from the front, so the model receives identities in
			// their sorted order.
			Identity identity = identityList.removeFirst();
			if (identity != null)
			{
				if (model == null)
				{
					model = new IdentityModel();
				}
				model.add(identity);
			}
		}
				
		return model;
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	private void addIdentityToListInSortedOrder(Identity newIdentity, LinkedList<Identity> identityList)
	{
		if (newIdentity != null &&
			identityList != null)
		{
			if (identityList.isEmpty())
			{
				identityList.add(newIdentity);
			}
			else
			{
				// insertLocation counts the leading entries that the new identity sorts after, and
				// the first entry it does not exceed ends the scan, so a newcomer goes ahead of
				// any equal entries. Example: with entries A and C and a new B, B > A makes it 1
				// and B <= C stops the scan, so B lands at index 1. A cancel can end the scan
				// early, but the model is then never published.
				int insertLocation = 0;
				for (Iterator<Identity> it=identityList.iterator(); it.hasNext() && !wasCanceled();)
				{
					Identity thisIdentity = it.next();
					if (newIdentity.compareTo(thisIdentity) > 0)
					{
						insertLocation++;
					}
					else
					{
						break;
					}
				}
				identityList.add(insertLocation, newIdentity);
			}
		}
	}
	
	//Thread-------------------------------------------------------------------------------------------------------------------------------
	public IdentityModel getDiscoveredModel()
	{
		return m_discoveredModel;
	}

	//Thread-------------------------------------------------------------------------------------------------------------------------------
	public int getAnonymousUserId()
	{
		return m_anonymousUserId;
	}
}
