package talnotec.cueBrain.Utility;

import java.io.Serializable;
import java.util.Locale;

public class Filename implements Serializable, Comparable<Filename>
{
	private static final long serialVersionUID = -188706332346859281L;
	private static final String HTTP_URL_START = "http://";
	private static final String RESOURCE_URL_START = "resource://";

	private String m_filename = "";
	
	
	public Filename()
	{
		m_filename = "";
	}
	
	public Filename( String filenameString )
	{
		Set( filenameString );
	}
	
	/**
	 * A null source leaves the empty string set by the field initializer.
	 */
	public Filename( Filename f)
	{
		if( f != null )
		{
			Set( f.toString() );
		}
	}
	
	public String toString()
	{
		return new String( m_filename );
	}

	/**
	 * Case is ignored here, and hashCode lower-cases with Locale.US, so objects that compare equal
	 * also hash equal.
	 */
	public int compareTo( Filename other )
	{
		return m_filename.compareToIgnoreCase( other.m_filename );
	}
	
	public boolean equals( Object otherObject )
	{
		boolean equal = false;
		if( this == otherObject )
		{
			equal = true;
		}
		else if( otherObject instanceof Filename )
		{
			Filename other = (Filename) otherObject;
			if( this.compareTo( other ) == 0 )
			{
				equal = true;
			}
		}
		return equal;
	}
	
	public int hashCode()
	{
		return m_filename.toLowerCase( Locale.US ).hashCode();
	}
	
	public String GetPath()
	{
		String path = "";

		int pos1 = m_filename.lastIndexOf( '/' );
		int pos2 = m_filename.lastIndexOf( '\\' );
		// This keeps whichever separator comes later; when neither occurs, both are -1 and the
		// path is empty.
		if( pos1 <= pos2 )
		{
			pos1 = pos2;
		}
		if( pos1 != -1 )
		{
			path = StringEx.Left( m_filename, pos1 + 1 );
		}
		return path;
	}
	
	public String GetNameWithExtension()
	{
		int pos1 = m_filename.lastIndexOf( '/' );
		int pos2 = m_filename.lastIndexOf( '\\' );
		int pos;
		// For "a\b/c.txt", '/' is at 3 and '\' at 1, so the name starts at index 4, giving
		// "c.txt".
		if( pos1 > pos2 )
		{
			pos = pos1;
		}
		else
		{
			pos = pos2;
		}
		
		String name;
		if( pos != -1 )
		{
			name = StringEx.Mid( m_filename, pos + 1 );
		}
		else
		{
			name = m_filename;
		}
		return name;
	}

	public String GetNameWithoutExtension()
	{
		String name = GetNameWithExtension();
		
		int pos = name.lastIndexOf( '.' );
		// Using pos > 0 keeps a leading-dot name such as ".profile" whole, although GetExtension
		// would still report "profile".
		if( pos > 0 )
		{
			name = StringEx.Left( name, pos );
		}
		
		return name;
	}

	/**
	 * For example, "a/b.txt" gives "txt". The result is empty when the name has no dot.
	 */
	public String GetExtension()
	{
		String extension = "";
		String name = GetNameWithExtension();
		int pos = name.lastIndexOf( '.' );
		if( pos != -1 )
		{
			extension = name.substring( pos + 1 );
		}
		return extension;
	}

	public void Set( String filenameString )
	{
		m_filename = new String( filenameString );
	}
	
	/**
	 * Inserts a directory just above the name: "a/b.txt" with "c" becomes "a/c/b.txt".
	 */
	public void AddToPath( String newName )
	{
		if( newName != null )
		{
			String newString = GetPath();
			newString += newName;
			if( ! newString.endsWith( "/" ) )
			{
				newString += "/";
			}
			newString += GetNameWithExtension();
			
			Set( newString );
		}
	}
	
	public void SetFilenameOnlyWithExtension( String newName )
	{
		if( newName != null )
		{
			String newString = GetPath();
			newString += newName;
			Set( newString );
		}
	}
	
	/**
	 * "a/b.txt" with "png" becomes "a/b.png"; a name without a dot gets ".png" appended.
	 */
	public void SetExtension( String extensionWithoutDot )
	{
		String filenameOnly = GetNameWithoutExtension();
		filenameOnly += ".";
		filenameOnly += extensionWithoutDot;
		SetFilenameOnlyWithExtension( filenameOnly );
	}
	
	public boolean IsHttpUrl()
	{
		boolean url = false;
		if( StringEx.Left( m_filename, HTTP_URL_START.length() ).contentEquals( HTTP_URL_START ) )
		{
			url = true;
		}
		return url;
	}
	
	public void SetResourceFilename( int resId, String name )
	{
		Set( StringEx.format( "%s%d/%s", RESOURCE_URL_START, resId, name ) );
	}
	
	public boolean IsResourceUrl()
	{
		boolean url = false;
		if( StringEx.Left( m_filename, RESOURCE_URL_START.length() ).contentEquals( RESOURCE_URL_START ) )
		{
			url = true;
		}
		return url;
	}

	public int GetResourceUrlResId()
	{
		String resIdString = StringEx.Mid( m_filename, RESOURCE_URL_START.length() );
		int pos = resIdString.indexOf( '/' );
		if( pos != -1 )
		{
			resIdString = resIdString.substring( 0, pos );
		}
		
		int resId = 0;
		try
		{
			resId = new Integer( resIdString );
		}
		catch( Exception e )
		{}
		
		return resId;
	}
	
}
