/*
 * Key-value properties sent when asking the server about a user's Facebook like status, built on
 * Properties. Typed getters and setters read and write named keys such as user_id, user_name,
 * user_password, user_encrypted_password, user_facebook_like and locale, and several of the string
 * setters trim their value. copyToIdentity and copyFromIdentity move only the like flag between
 * these properties and an Identity. prepareForPosting adjusts the properties object it is given:
 * it URL-encodes the two free-text fields and chooses which password form is sent.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

//The properties that are used when uploading a change in fb like status
public class IdentityFacebookLikeProperties extends Properties
{
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;
    
	
	//Objects
	protected Context          m_context = null;
	

	
	//****************************************************************************************************************************************
	public IdentityFacebookLikeProperties(Context context)
	{
		// The context is stored exactly as given, not reduced to the application context.
		m_context = context;
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public int getUserId()
	{
		int value = getPropertyAsInt("user_id");
		return value;
	}

	public void setUserId(int value)
	{
		setPropertyInt("user_id", value);
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public String getUserName()
	{
		String value = getProperty("user_name");
		return value;
	}

	public void setUserName(String value)
	{
		// The value is trimmed, unlike setUserEncryptedPassword, which stores its value as is.
		setPropertyAndTrim("user_name", value);
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public String getUserPassword()
	{
		String value = getProperty("user_password");
		return value;
	}

	public void setUserPassword(String value)
	{
		setPropertyAndTrim("user_password", value);
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public String getUserEncryptedPassword()
	{
		String value = getProperty("user_encrypted_password");
		return value;
	}

	public void setUserEncryptedPassword(String value)
	{
		setProperty("user_encrypted_password", value);
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public boolean getUserFacebookLike()
	{
		boolean value = getPropertyAsBool("user_facebook_like");
		return value;
	}

	public void setUserFacebookLike(boolean value)
	{
		setPropertyBool("user_facebook_like", value);
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public String getLocale()
	{
		String value = getProperty("locale");
		return value;
	}

	public void setLocale(String value)
	{
		setPropertyAndTrim("locale", value);
	}
	
	//Properties-----------------------------------------------------------------------------------------------------------------------------
	public String getLocalizedAsForLike()
	{
		// The stored key is localized_ask_for_like; the method names differ from it, so any code
		// reading the key directly must use this exact spelling.
		String value = getProperty("localized_ask_for_like");
		return value;
	}

	public void setLocalizedAsForLike(String value)
	{
		setPropertyAndTrim("localized_ask_for_like", value);
	}
	

	//Identity-------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void prepareForPosting(Properties properties)
	{
		// The base preparation runs first, then this class's changes are applied to the argument;
		// getUserEncryptedPassword below reads from this object, while the edits go to the
		// argument, which may be a different object.
		super.prepareForPosting(properties);
		
		// Only these two free-text keys are URL-encoded; user_id and the like flag are sent as
		// stored.
		properties.encodePropertyUnicodeUrl("user_name");
		properties.encodePropertyUnicodeUrl("localized_ask_for_like");
		
		//password
		{
			String encryptedPassword = getUserEncryptedPassword();
			// When an encrypted password is stored, it is sent in the user_password slot and the
			// separate encrypted key is blanked, so the request carries a single password value.
			// Otherwise the plain password already in the argument is replaced by its MD5 form.
			if (encryptedPassword.length() > 0)
			{
				properties.setProperty("user_password", encryptedPassword);
				properties.setProperty("user_encrypted_password", "");
			}
			else
			{
				properties.encodePropertyMd5("user_password");
			}
		}
	}
	
	//Identity-------------------------------------------------------------------------------------------------------------------------------
	public void copyToIdentity(Identity identity)
	{
		if (identity != null)
		{
			// Only the like flag is copied; name, password and locale stay unchanged on both
			// sides.
			identity.setFacebookLike(getUserFacebookLike());
		}
	}

	//Identity-------------------------------------------------------------------------------------------------------------------------------
	public void copyFromIdentity(Identity identity)
	{
		if (identity != null)
		{
			boolean facebookLike = identity.getFacebookLike();
			setUserFacebookLike(facebookLike);
		}
	}
}
