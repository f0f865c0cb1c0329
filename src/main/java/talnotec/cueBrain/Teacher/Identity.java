/*
 * Holds a user's identity, made of user id, name, email, encrypted password and a like flag, plus
 * whether it is the active one, and saves it by Java serialization to a private app file named
 * from the user id. The Context constructors demand a non-null Context, which the file methods
 * use; the copy constructor takes the context from its source. Type and Context are transient, so
 * restoreState reattaches the current context and keeps the current type instead of the stored
 * one. compareTo sorts the active identity ahead of others and then by name.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Identity implements Serializable, Comparable<Identity>
{
	public enum Type
	{
		None,
		Active,
		NotActive			
	}

	/**
	 * Every constructor sets Current, and copyFrom never copies it.
	 */
	private static enum Version
	{
		Current
	}

	private static final long serialVersionUID = -7475278170099614312L;

	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;
	@SuppressWarnings("unused")
	private static final UnusedFull m_unusedFull = null;

	private boolean m_facebookLike;
	private String m_email;
	/**
	 * Transient, so a deserialized Identity has a null type until setType runs; restoreState
	 * relies on this.
	 */
	private transient Type m_type;
	/**
	 * Always encrypted
	 */
	private String m_encryptedPassword;
	private String m_name;
	private int m_userId;
	
	private Version m_version;
	
	/**
	 * Transient and needed by the file methods, so it must be reattached after deserialization, as
	 * restoreState does.
	 */
	private transient Context m_context;
	
	/**
	 * Starts from defaults, then copies source; copyFrom skips the user id, so the copy has user
	 * id 0 and its file methods do nothing until setUserId is called. A null source also leaves
	 * the context null.
	 */
	public Identity(Identity source)
	{
		m_version = Version.Current;
		m_type = Type.None;
		m_userId = 0;
		m_name = "";
		m_email = "";
		m_encryptedPassword = "";
		m_facebookLike = false;

		m_context = null;

		copyFrom(source);
	}

	/**
	 * Copies context, type, name, email, password and like flag but not the user id; the setters
	 * turn null strings into empty ones. A null source or the object itself changes nothing.
	 */
	public void copyFrom(Identity source)
	{
		if( (null != source) && (this != source) )
		{
			m_context = source.m_context;

			setType(source.m_type);
			setName(source.m_name);
			setEmail(source.m_email);
			setEncryptedPassword(source.m_encryptedPassword);
			setFacebookLike(source.m_facebookLike);
		}
	}

	public Identity(Context context)
	{
		m_version = Version.Current;
		m_type = Type.None;
		m_userId = 0;
		m_name = "";
		m_email = "";
		m_encryptedPassword = "";
		m_facebookLike = false;
		
		// Rejected up front because the file methods call through the context.
		if( null == context )
		{
			throw new NullPointerException();
		}
		m_context = context;
	}

	public Identity(Context context, Type type, int userId)
	{
		m_version = Version.Current;
		m_type = Type.None;
		m_userId = 0;
		m_name = "";
		m_email = "";
		m_encryptedPassword = "";
		m_facebookLike = false;
		
		if( null == context )
		{
			throw new NullPointerException();
		}
		m_context = context;

		setType(type);
		setUserId(userId);
	}

	public void setType(Type type)
	{
		if( null == type )
		{
			m_type = Type.None;
		}
		else
		{
			m_type = type;
		}
	}

	public Type getType()
	{
		return m_type;
	}

	/**
	 * Stores a new String; null becomes an empty name, which isAnonymous then reports as
	 * anonymous.
	 */
	public void setName(String name)
	{
		if( null == name )
		{
			m_name = "";
		}
		else
		{
			m_name = new String(name);
		}
	}

	public String getName()
	{
		return (null != m_name) ? m_name : "";
	}

	public boolean isAnonymous()
	{
		boolean isAnonymous = false;

		if( (null == m_name) || (m_name.length() == 0) )
		{
			isAnonymous = true;
		}

		return isAnonymous;
	}

	public void setEmail(String email)
	{
		if( null == email )
		{
			m_email = "";
		}
		else
		{
			m_email = new String(email);
		}
	}

	public String getEmail()
	{
		return (null != m_email) ? m_email : "";
	}

	public int getUserId()
	{
		return m_userId;
	}

	public void setUserId(int userId)
	{
		m_userId = userId;
	}

	public boolean getFacebookLike()
	{
		return m_facebookLike;
	}

	public void setFacebookLike(boolean value)
	{
		m_facebookLike = value;
	}

	public String getEncryptedPassword()
	{
		return (null != m_encryptedPassword) ? m_encryptedPassword : "";
	}

	public void setEncryptedPassword(String value)
	{
		if( null == value )
		{
			m_encryptedPassword = "";
		}
		else
		{
			m_encryptedPassword = new String(value);
		}
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public boolean isCurrent()
	{
		boolean isCurrent = false;

		if( m_type == Type.Active )
		{
			isCurrent = true;
		}

		return isCurrent;
	}

	/**
	 * Puts active identities first, then orders by name: an active "Beta" sorts before an inactive
	 * "Alpha", while two inactive ones put "Alpha" before "Beta". A null argument throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Identity identity)
	{
		boolean thisIsActive = isCurrent();
		boolean identityIsActive = identity.isCurrent();

		int comparisonValue;

		if( thisIsActive && !identityIsActive )
		{
			comparisonValue = -1;
		}
		else if( !thisIsActive && identityIsActive )
		{
			comparisonValue = 1;
		}
		else
		{
			comparisonValue = m_name.compareTo(identity.m_name);
		}

		return comparisonValue;
	}

	/**
	 * Builds the private file name from the user id, so 42 gives "42.identity"; user id 0 yields
	 * an empty name, and the file methods test for 0 before calling this.
	 */
	private String getStoreFilename()
	{
		String filename = "";

		if( 0 != m_userId )
		{
			filename = StringEx.format("%d.identity", m_userId);
		}

		return filename;
	}

	/**
	 * True only when the context reports the file deleted; user id 0 or any exception gives false.
	 */
	public boolean deleteFile()
	{
		boolean success = false;

		if( 0 != m_userId )
		{
			String filename = getStoreFilename();
	
			try
			{
				if( m_context.deleteFile(filename) )
				{
					success = true;
				}
			}
			catch(Exception ex)
			{
			}
		}

		return success;
	}

	/**
	 * Serializes this identity into the private file, replacing any earlier contents; user id 0 or
	 * any caught failure returns false.
	 */
	public boolean writeToFile()
	{
		boolean success = false;

		if( 0 != m_userId )
		{
			String filename = getStoreFilename();
	
			try (FileOutputStream fileOutputStream = m_context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				storeState(fileOutputStream);
	
				fileOutputStream.flush();
				fileOutputStream.close();
	
				success = true;
			}
			catch(Exception ex)
			{
				DialogUtility.showExceptionDialogIfDebug(m_context, ex);
			}
		}

		return success;
	}

	/**
	 * Reloads fields from the user's file through restoreState; a missing file or unreadable data
	 * is caught and returns false.
	 */
	public boolean readFromFile()
	{
		boolean success = false;
		
		if( 0 != m_userId )
		{
			String filename = getStoreFilename();
	
			try (FileInputStream fileInputStream = m_context.openFileInput(filename))
			{
				restoreState(fileInputStream);
				
				success = true;
			}
			catch(Exception ex)
			{
				DialogUtility.showExceptionDialogIfDebug(m_context, ex);
			}
		}

		return success;
	}

	/**
	 * Closing the ObjectOutputStream also closes outputStream, so callers cannot write more to it
	 * afterwards.
	 */
	public void storeState(OutputStream outputStream) throws IOException
	{
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
		objectOutputStream.writeObject(this);
		objectOutputStream.flush();
		objectOutputStream.close();
	}

	/**
	 * Closing the ObjectInputStream also closes inputStream.
	 */
	public void restoreState(InputStream inputStream) throws IOException, ClassNotFoundException
	{
		ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
		Identity source = (Identity)objectInputStream.readObject();
		objectInputStream.close();
		
		// The stored object comes back without a context, so it gets the current one before
		// copyFrom copies it over.
		source.m_context = m_context;
		
		// The stored type comes back null; saving the current type and setting it again after
		// copyFrom keeps this identity's active state instead of resetting it to None.
		Type keepType = getType();
		
		copyFrom(source);
		
		setType(keepType);
	}
}
