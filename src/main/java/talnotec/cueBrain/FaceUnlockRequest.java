/*
 * Builds a like-to-unlock request and opens it as a server URL. initiateFaceUnlock first gets a
 * user id from the default shared preferences, creating and saving an anonymous identity when none
 * is stored. It then fills a like-properties object with that id, a localized message and the
 * locale. prepareProperties adds the stored user name and encrypted password. The properties are
 * then added as query text to a fixed server address and opened. A zero user id maps to
 * InternetConnectionBad, and every other failed step leaves SomethingElseFailed.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.CreateAnonymousIdentityThread;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Teacher.IdentityFacebookLikeProperties;
import talnotec.cueBrain.Teacher.Properties;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FaceUnlockRequest {

	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;

	private final String TAG = getClass().getSimpleName();

	public enum Result {
		Success,
		InternetConnectionBad,
		SomethingElseFailed
	}

	private Context m_context;
	private BetterActivity m_activity;

	public FaceUnlockRequest(BetterActivity activity) {
		//Initialise Variables
		m_context = activity;
		m_activity = activity;
	}

	public Result initiateFaceUnlock() {

		Result result;
		// This is the default outcome; only a missing user id or a successful URL launch changes
		// it.
		result = Result.SomethingElseFailed;

		//must have the user id first, so get or create it.
		int userId;
		userId = getUserIdCreateAnonymousIfNeeded();

		// Zero is the failure value from getUserIdCreateAnonymousIfNeeded, and by this point the
		// user has already seen an error dialog.
		if (userId == 0) {
			result = Result.InternetConnectionBad;
		}
		else {

			//build the properties for the like request
			IdentityFacebookLikeProperties propertiesToPost = new IdentityFacebookLikeProperties(m_context);

			//set the userid
			propertiesToPost.setUserId(userId);

			//set the message
			String messageFormat;
			String message;
			messageFormat = m_context.getString(R.string.IDST_LIKE_XAPPNAME_TO_UNLOCK);
			// The app name string fills the placeholder in the localized format string, so the
			// message names this app in the current language.
			message = String.format(messageFormat, m_context.getString(R.string.IDST_APP_NAME));
			propertiesToPost.setLocalizedAsForLike(message);

			//set the locale
			propertiesToPost.setLocale(CueBrain.getCurrentLocaleString());

			boolean propertiesPreparedOk;
			propertiesPreparedOk = false;

			// prepareProperties reads the identity file for the user id set above, so setUserId
			// must run before this call.
			propertiesPreparedOk = prepareProperties(propertiesToPost);

			if (propertiesPreparedOk == true) {

				//get the properties to post
				Properties propertiesToPostFinished;
				propertiesToPostFinished = propertiesToPost.cloneForPosting();

				//trigger server web load with properties
				String url;
				url = new String();
				url += "http://www.app-server.example/cue-brain-cards/_db/";
				url += "facebook_like.php";

				//pass in the properties as get arguments
				url += getPropertiesToPostAsString(propertiesToPostFinished);

				//goto the url
				boolean gotoOk;
				gotoOk = false;

				// Success depends only on whether the URL could be opened; this code never checks
				// the server's response.
				gotoOk = CueBrain.gotoUrl(m_context, url);

				if (gotoOk == true) {
					result = Result.Success;
				}

			}
		}

		return result;
	}

	/**
	 * Converts the properties to query text, and this method escapes only spaces, so "a b" becomes
	 * "a%20b" while other characters pass through as returned.
	 */
	private String getPropertiesToPostAsString(Properties propertiesToPost) {

		String propertiesAsString;
		propertiesAsString = Properties.getPropertiesToPostAsString(propertiesToPost.getProperties());

		propertiesAsString = propertiesAsString.replace(" ", "%20");

		return propertiesAsString;
	}

	/**
	 * Zero means both "no saved id" in preferences and failure, so a stored value of 0 always
	 * starts anonymous identity creation.
	 */
	private int getUserIdCreateAnonymousIfNeeded() {
		//* get or create the Anonymous identity
		//* saving set as active user id.
		//* return (int) 0 if failure

		int userId;

		SharedPreferences idSharePref;
		idSharePref = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());

		userId = idSharePref.getInt("active_user_id", 0);

		if (userId == 0) {
			// create identity
			CreateAnonymousIdentityThread threadObject;
			threadObject = new CreateAnonymousIdentityThread(m_context, null, 0);

			// run() is called directly, so the anonymous id below is read only after run returns
			// on this thread.
			threadObject.run();

			int anonUserId;
			anonUserId = threadObject.getAnonymousUserId();

			if (anonUserId == 0) {
				String message;
				message = CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(m_context);
				DialogUtility.ShowErrorDialog(m_context, null, message);
				//* got here means failed to get or create app anonymous user id.
				//* user will have been notified.
			}
			else {
				// Saving the id makes later calls reuse it instead of creating another anonymous
				// identity; commit writes it synchronously.
				SharedPreferences.Editor e = idSharePref.edit();
				e.putInt("active_user_id", anonUserId);
				e.commit();
				userId = anonUserId;
			}
		}

		return userId;
	}

	/**
	 * Copies the stored user name and encrypted password for the id already set on
	 * propertiesToPost. It returns false when the read fails or throws, and in that case the
	 * credentials stay unset.
	 */
	private boolean prepareProperties(IdentityFacebookLikeProperties propertiesToPost) {

		boolean ok;
		ok = false;

		int properties_userId;
		properties_userId = propertiesToPost.getUserId();

		//get from file the user name and password
		Identity identity;
		identity = new Identity(m_context);
		identity.setUserId(properties_userId);

		try {

			boolean readOk;
			readOk = false;

			readOk = identity.readFromFile();
			if (readOk == true) {

				String userName;
				userName = identity.getName();
				propertiesToPost.setUserName(userName);

				String authentication;
				authentication = identity.getEncryptedPassword();
				propertiesToPost.setUserEncryptedPassword(authentication);

				ok = true;

			}

		} catch (Exception e) {
			// The exception is caught here, so the caller gets false rather than an exception.
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
			//** could not read from file; either doesn't exist or failure to read in exception above
		}

		return ok;
	}

}
