/*
 * Picks at most one downloaded web message to show in a dialog, using the "full" nagger key. It
 * first tries the messages marked current for the device's language and then falls back to English
 * ("en"). Lite builds show nothing. The caller's set of shown ids is updated, so repeated calls
 * never show the same message twice.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class FullWebMessageNagger extends WebMessageNagger {
	static private final Unused m_unused = null;
	static private final UnusedDebug m_unusedDebug = null;  
	static private final UnusedFull m_unusedFull = null;
	
	public FullWebMessageNagger(BetterActivity activity) {
		super(activity, "full");
	}
	
	@Override
	protected boolean processLoadedMessages(LinkedList<WebMessage> loadedMessages,
			HashSet<Integer> messagesAlreadyShown) {
		
		boolean messageShown = false;

		// On lite builds the method returns false without looking at any message.
		if (BuildConfig.i_lite == false) {
			if (tryMessageByLanguage(null, loadedMessages, 
					messagesAlreadyShown) == false) {
				messageShown = tryMessageByLanguage("en", loadedMessages, 
						messagesAlreadyShown);
			} else {
				messageShown = true;
			}
		}
		
		return messageShown;
	}
	
	/**
	 * Scans in list order and shows the first match only. Example: messages [id 3 "en", id 7
	 * current] with {7} already shown: the null pass matches nothing, the "en" pass shows 3 and
	 * adds it to the set.
	 */
	private boolean tryMessageByLanguage(String languageCode, 
			LinkedList<WebMessage> loadedMessages,
			HashSet<Integer> messagesAlreadyShown) {
		
		boolean wasShown = false;
		
		Iterator<WebMessage> iter = loadedMessages.iterator();  
		
		while (iter.hasNext()) {
			WebMessage message = iter.next();
			
			if (message != null) {				
				// Messages that fail the version check are skipped before their id or language is
				// looked at.
				if (message.checkVersionOkToShow(m_context)) {
					
					int messageId = message.getId();
					
					if ((messagesAlreadyShown.contains(messageId) == false) 
							// Display a message whose language code is ours,
							// or, if we're trying a null languageCode, show
							// a "Current" message for this language.
							&& ((languageCode == null && message.isLanguageCurrent()) 
									|| message.getLanguageCode().equals(languageCode))) {

						// Once shown, don't show it again.
						messagesAlreadyShown.add(messageId);
						
						String title = message.getTitle();
						
						// Use title from message...
						DialogUtility.ShowInfoDialog(m_context, title, message.getMessage());
						wasShown = true;
						break;
					}
				}
			}
		}
		
		return wasShown;
	}
	
}
