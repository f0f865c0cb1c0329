/*
 * Holds the fields of a user identity form as string properties keyed by names such as "user_name"
 * and "user_id". It validates them for one of the three tasks named by Doing and turns database
 * error strings into display text. The password setters also derive an MD5-encoded
 * "user_encrypted_password", which copyToIdentity carries into an Identity and storeIdentityFile
 * writes to disk. Before posting, prepareForPosting URL-encodes the name and MD5-encodes the three
 * plain password keys, while getPropertiesForStoring drops those plain keys so only the encoded
 * one is stored. m_context supplies the message strings and the Identity built on storing.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class IdentityProperties extends Properties {

	/**
	 * Returns 0 when the fields are acceptable for i_doing, otherwise the resource id of the first
	 * problem found. Whether the name is empty is worked out once here and passed to each branch,
	 * though the editing branch does not use it.
	 */
	public int validateProperties(Doing i_doing) {
		int id_st_error = 0;

		boolean userNameIsEmpty = false;
		String userName = this.getUserName();
		if (userName==null || userName.length()==0)
			userNameIsEmpty = true;


		switch (i_doing) {
		case CreatingNew:
			id_st_error = validatePropertiesCreatingNew(userNameIsEmpty);
			break;
		case EditingExisting:
			id_st_error = validatePropertiesEditingExisting(userNameIsEmpty);
			break;
		case SigningInToExisting:
			id_st_error = validatePropertiesSigningInToExisting(userNameIsEmpty);
			break;
		}

		return id_st_error;
	}



	/**
	 * Checks the name, then the new password, then the confirmation, stopping at the first
	 * failure. For example, name "ann", new "abc" and confirm "abd" give
	 * IDST_PASSWORDS_DO_NOT_MATCH, and a null confirmation gives the same.
	 */
	private int validatePropertiesCreatingNew(boolean userNameIsEmpty) {
		int id_st_error = 0;

		if (userNameIsEmpty) {
			id_st_error = R.string.IDST_PLEASE_ENTER_A_NAME;
		}
		else {
			String userNewPassword = this.getUserNewPassword();
			if (userNewPassword==null || userNewPassword.length()==0) {
				id_st_error = R.string.IDST_PLEASE_ENTER_A_PASSWORD;
			}
			else {
				String userConfirmPassword = this.getUserConfirmPassword();
				if (userConfirmPassword==null || !userNewPassword.equals(userConfirmPassword)) {
					id_st_error = R.string.IDST_PASSWORDS_DO_NOT_MATCH;
				}
			}
		}

		return id_st_error;
	}



	/**
	 * The current password is always required here; a new password is optional, but when one is
	 * given it must equal the confirmation.
	 */
	private int validatePropertiesEditingExisting(boolean userNameIsEmpty) {
		int id_st_error = 0;

		String userCurrentPassword = this.getUserCurrentPassword();
		if (userCurrentPassword==null || userCurrentPassword.length()==0) {
			id_st_error = R.string.IDST_PLEASE_ENTER_CURRENT_PASSWORD;
		}
		else {
			String userNewPassword = this.getUserNewPassword();
			if (userNewPassword!=null && userNewPassword.length()>0 ) {
				String userConfirmPassword = this.getUserConfirmPassword();
				if (userConfirmPassword==null || !userNewPassword.equals(userConfirmPassword)) {
					id_st_error = R.string.IDST_PASSWORDS_DO_NOT_MATCH;
				}
			}
		}

		return id_st_error;
	}



	/**
	 * Signing in needs only a name and the current password; the new and confirm fields are not
	 * looked at.
	 */
	private int validatePropertiesSigningInToExisting(boolean userNameIsEmpty) {
		int id_st_error = 0;

		if (userNameIsEmpty) {
			id_st_error = R.string.IDST_PLEASE_ENTER_YOUR_NAME;
		}
		else {
			String userCurrentPassword = this.getUserCurrentPassword();
			if (userCurrentPassword==null || userCurrentPassword.length()==0) {
				id_st_error = R.string.IDST_PLEASE_ENTER_CURRENT_PASSWORD;
			}
		}

		return id_st_error;
	}











	/**
	 * Returns null when no exception is given. Matching is on the exact message text, so a null or
	 * unrecognised message falls through to the generic connection message.
	 */
	public String interpretDatabaseException(Exception i_exception, Doing i_doing) {
		String display_message = null;

		if (i_exception!=null) {
			// Maps the error strings from the database to messages for display.
			//
			String exception_message = i_exception.getMessage();

			if ("error_already_exists".equals(exception_message)) {
				display_message = m_context.getString(R.string.IDST_USER_NAME_ALREADY_EXISTS);
			}
			else if ("error_access_denied".equals(exception_message)) {
				// When creating, access denied is reported as the name being taken; for the other
				// tasks it is reported as a wrong password.
				if (i_doing==Doing.CreatingNew)
					display_message = m_context.getString(R.string.IDST_USER_NAME_ALREADY_EXISTS);
				else
					display_message = m_context.getString(R.string.IDST_INCORRECT_PASSWORD);
			}
			else if ("error_unable_to_save".equals(exception_message)) {
				display_message = m_context.getString(R.string.IDST_UNABLE_TO_SAVE_IDENTITY);
			}
			else {
				display_message = CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(m_context);
			}
		}

		return display_message;
	}






	// Writes the identity file, but only if there's a user id.
	public boolean storeIdentityFile() {
		boolean success = false;

		int user_id = this.getUserId();
		// A user id of 0 counts as no id, so nothing is written and false is returned; otherwise
		// the result comes from Identity.writeToFile.
		if (user_id!=0) {
			Identity identity = new Identity(m_context);
			// Only user_encrypted_password reaches the Identity, never the plain password fields.
			this.copyToIdentity(identity);
			success = identity.writeToFile();
		}

		return success;
	}






	// Properties
	public int getUserId() {
		return getPropertyAsInt("user_id");
	}
	public void setUserId(int i_user_id) {
		setPropertyInt("user_id", i_user_id);
	}





	public String getUserName() {
		return getProperty("user_name");
	}
	public void setUserName(String i_user_name) {
		setPropertyAndTrim("user_name", i_user_name);
	}





	public String getUserCurrentPassword() {
		return getProperty("user_current_password");
	}
	public void setUserCurrentPassword(String i_user_current_password) {
		setPropertyAndTrim("user_current_password", i_user_current_password);
		
		// A null or empty value leaves user_encrypted_password untouched; otherwise the raw
		// argument is stored under that key and then passed to encodePropertyMd5.
		// setUserNewPassword writes the same key, so whichever of the two runs last decides the
		// stored value.
		if (i_user_current_password!=null && i_user_current_password.length()>0) {
			setUserEncryptedPassword(i_user_current_password);
			encodePropertyMd5("user_encrypted_password");
		}
	}





	public String getUserNewPassword() {
		return getProperty("user_new_password");
	}
	public void setUserNewPassword(String i_user_new_password) {
		setPropertyAndTrim("user_new_password", i_user_new_password);
		
		// Same derivation as setUserCurrentPassword; calling this after setting the current
		// password replaces the value derived from the current password with one derived from this
		// one.
		if (i_user_new_password!=null && i_user_new_password.length()>0) {
			setUserEncryptedPassword(i_user_new_password);
			encodePropertyMd5("user_encrypted_password");
		}
	}





	public String getUserConfirmPassword() {
		return getProperty("user_confirm_password");
	}
	public void setUserConfirmPassword(String i_user_confirm_password) {
		setPropertyAndTrim("user_confirm_password", i_user_confirm_password);
	}





	public String getUserEncryptedPassword() {
		return getProperty("user_encrypted_password");
	}
	/**
	 * Stores the value as given, with no trimming or encoding; copyFromIdentity uses it to restore
	 * the value an Identity received from copyToIdentity.
	 */
	protected void setUserEncryptedPassword(String i_user_encrypted_password) {
		this.setProperty("user_encrypted_password", i_user_encrypted_password);
	}






	public String getUserEmail() {
		return getProperty("user_email");
	}
	public void setUserEmail(String i_email) {
		setPropertyAndTrim("user_email", i_email);
	}





	// This is a flag indicating we're signing in rather than signing up,
	// and is used by the GUI.
	//
	public void setSigningIn(boolean i_signing_in) {
		setPropertyBool("signing_in", i_signing_in);
	}
	public boolean getSigningIn() {
		return getPropertyAsBool("signing_in");
	}





	// The test flag can only be set in debug builds.
	//
	public void setTest(boolean i_test) {
		// In non-debug builds the call does nothing, so getTest keeps returning whatever
		// "user_test" already holds.
		if (BuildConfig.i_debug) {
			setPropertyBool("user_test", i_test);
		}
	}
	public boolean getTest() {
		return getPropertyAsBool("user_test");
	}





	// Here we can convert properties to e.g. MD5 or UTF8 if required.
	//
	@Override
	protected void prepareForPosting(Properties i_properties) {
		super.prepareForPosting(i_properties);

		// Works on the given properties object, so the posted name and passwords differ from the
		// values this object validates. "user_encrypted_password" is not encoded here because its
		// setters have already encoded it.
		i_properties.encodePropertyUnicodeUrl("user_name");

		i_properties.encodePropertyMd5("user_current_password");
		i_properties.encodePropertyMd5("user_new_password");
		i_properties.encodePropertyMd5("user_confirm_password");
	}










	/**
	 * Selects the rule set in validateProperties and decides how interpretDatabaseException reads
	 * an access-denied error.
	 */
	public enum Doing {
		CreatingNew,
		EditingExisting,
		SigningInToExisting
	}






	private static final Unused m_unused = null;
	private static final UnusedFull m_unused_full = null;
	private static final UnusedDebug m_unused_debug = null;





	/**
	 * Set by the constructor; used for resource strings and to build the Identity in
	 * storeIdentityFile.
	 */
	protected Context m_context = null;
	public IdentityProperties(Context i_context) {
		m_context = i_context;
	}



	/**
	 * Adds or removes a trailing " *" on the first line of a label to mark a field as mandatory,
	 * keeping any further lines as they are. For "Email\nused for login" with true the result is
	 * "Email *\nused for login"; for "Email *" with false the last two characters are dropped,
	 * giving "Email". A null label gives "".
	 */
	public static String makeMandatory(String i_text, boolean i_mandatory) {
		String new_text = "";

		if (i_text!=null) {
			new_text = i_text;

			// In case of multiple lines just ignore it.
			//
			String rest_of_lines = "";
			int line_break = i_text.indexOf('\n');
			if (line_break!=-1) {
				rest_of_lines = "\n" + i_text.substring(line_break+1);
				i_text = i_text.substring(0, line_break);
			}

			// Only the last character of the first line decides the current state. When the label
			// is already mandatory and stays so, no branch below runs and new_text keeps the whole
			// original text.
			boolean was_mandatory = false; 
			if (i_text.length() > 0 && i_text.charAt(i_text.length()-1)=='*')
				was_mandatory = true;

			// Going from optional to mandatory
			if (!was_mandatory && i_mandatory) {
				new_text = i_text + " *";
				new_text = new_text + rest_of_lines;
			}
			// Going from mandatory to optional
			else if (was_mandatory && !i_mandatory) {
				new_text = i_text.substring(0, i_text.length()-2);
				new_text = new_text + rest_of_lines;
			}
			// Going from optional to optional
			else if (!was_mandatory && !i_mandatory) {
				new_text = i_text;
				new_text = new_text + rest_of_lines;
			}

		}

		return new_text;
	}






	// Copies the properties into the given identity.
	public void copyToIdentity(Identity i_identity) {
		// A null identity is ignored.
		if (i_identity!=null) {
			i_identity.setUserId(this.getUserId());
			i_identity.setName(this.getUserName());
			i_identity.setEmail(this.getUserEmail());
			i_identity.setEncryptedPassword(this.getUserEncryptedPassword());
		}
	}






	// Loads property information from an identity.
	public void copyFromIdentity(Identity i_identity) {
		// The name and email go through the trimming setters, but the encrypted password goes
		// through the plain setter, so it is not passed to encodePropertyMd5 a second time.
		if (i_identity!=null) {
			this.setUserId(i_identity.getUserId());
			this.setUserName(i_identity.getName());
			this.setUserEmail(i_identity.getEmail());
			this.setUserEncryptedPassword(i_identity.getEncryptedPassword());
		}
	}






	// Returns a stripped version suitable for storing in the identity file.
	//
	@Override
	protected HashMap<String, String> getPropertiesForStoring() {
		// Builds a new map rather than editing the one from getProperties, and an absent map gives
		// an empty result. The three plain password keys are skipped, while
		// user_encrypted_password and every other key are copied.
		HashMap<String, String> properties = new HashMap<String, String>();
		
		HashMap<String, String> original_properties = this.getProperties();
		if (original_properties!=null) {
			
			// Loop through the properties for posting.
			final Set<String> properties_keys = original_properties.keySet();
			Iterator<String> it = properties_keys.iterator();
			while(it.hasNext()){
				String property_key = it.next();

				// Filter out passwords
				if (property_key.equals("user_current_password") ||
					property_key.equals("user_new_password") ||
					property_key.equals("user_confirm_password")) {
					continue;
				}
				
				// Add the rest of the properties
				String property_value = original_properties.get(property_key);
				properties.put(property_key, property_value);
			}
			
		}
		return properties;
	}
	


}
