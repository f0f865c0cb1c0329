/*
 * Settings for a cue stream: inversion flags, edit, cache and "more" flags, a display name, a
 * language code and a path. CueLine.ReadFromEx inverts each line when exactly one of
 * m_loadInverted and m_naturallyInverted is set. The copy constructor and the Bundle read and
 * write move all of these settings. Java serialization keeps only m_loadInverted, m_more and
 * m_canEdit, because the other fields are transient and return as defaults after deserialising.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.StringEx;

import android.os.Bundle;

import java.io.Serializable;

public class CueStreamProperties
	implements Serializable
{
	static private final long serialVersionUID = 6212912274836650552L;

	public boolean		m_loadInverted = false;
	public boolean		m_more = false;
	public boolean		m_canEdit = true;
	public transient boolean		m_canCache = true;
	
	private transient String			m_friendlyName = "";
	
	public transient boolean		m_naturallyInverted = false;
	
	/**
	 * Null means no language; setLanguageCode stores null for empty input and trims anything else.
	 */
	private transient String			m_languageCode = null;
	
	private transient Filename					m_friendlyPath = null;

	
	public CueStreamProperties()
	{}
	
	
	/**
	 * Language and path go through the setters, so the path is copied into a new Filename.
	 */
	public CueStreamProperties( CueStreamProperties other )
	{
		if ( other != null )
		{
			m_loadInverted = other.m_loadInverted;
			m_canEdit = other.m_canEdit;
			m_canCache = other.m_canCache;
			m_more = other.m_more;
			
			m_friendlyName = other.m_friendlyName;
			
			m_naturallyInverted = other.m_naturallyInverted;

			setLanguageCode( other.m_languageCode );
			setFriendlyPath( other.m_friendlyPath );
		}
	}
	
	
	public void setLanguageCode( String code )
	{
		if ( StringEx.IsEmpty( code ) )
		{
			m_languageCode = null;
		}
		else
		{
			m_languageCode = new String( code );
			m_languageCode = m_languageCode.trim();
		}
	}
	

	public String getLanguageCode()
	{
		String returnValue = null;
		
		if ( m_languageCode != null )
		{
			returnValue = new String( m_languageCode );
		}
		
		return ( returnValue );
	}
	
	
	public void setFriendlyName( String name )
	{
		m_friendlyName = ( name == null ) ? "" : name;
	}
	
	
	public String getFriendlyName()
	{
		return ( m_friendlyName );
	}
	
	
	/**
	 * Returns a new Filename built from the stored one, or null when no path is set.
	 */
	public Filename getFriendlyPath()
	{
		Filename retFriendlyPath = null;
		
		if ( m_friendlyPath != null )
		{
			retFriendlyPath = new Filename( m_friendlyPath );
		}
		
		return ( retFriendlyPath );
	}
	
	
	/**
	 * Null or empty input leaves the current path unchanged, unlike the Filename overload, which
	 * clears it on null.
	 */
	public void setFriendlyPath( String friendlyPathString )
	{
		if ( ( friendlyPathString != null ) && ( friendlyPathString.length() > 0 ) )
		{
			m_friendlyPath = new Filename( friendlyPathString );
		}
	}


	public void setFriendlyPath( Filename friendlyPath )
	{
		if ( friendlyPath == null )
		{
			m_friendlyPath = null;
		}
		else
		{
			m_friendlyPath = new Filename( friendlyPath );
		}
	}
	
	
	public void readFromBundle( Bundle bundle )
	{
		if ( bundle != null )
		{
			// Current values act as defaults, so missing boolean keys keep what is already there.
			// A missing string key behaves differently for each setter: the name becomes "", the
			// path is kept and the language code is cleared.
			m_loadInverted = bundle.getBoolean( "loadInverted", m_loadInverted );
			m_naturallyInverted = bundle.getBoolean( "naturallyInverted", m_naturallyInverted );
			m_canEdit = bundle.getBoolean( "canEdit", m_canEdit );
			m_canCache = bundle.getBoolean( "canCache", m_canCache );
			m_more = bundle.getBoolean( "more", m_more );
			
			this.setFriendlyName( bundle.getString( "friendlyName" ) );
			this.setFriendlyPath( bundle.getString( "friendlyPath" ) );
			this.setLanguageCode( bundle.getString( "languageCode" ) );
		}
	}
	

	public void writeToBundle( Bundle bundle )
	{
		if ( bundle != null )
		{
			bundle.putBoolean( "loadInverted", m_loadInverted );
			bundle.putBoolean( "naturallyInverted", m_naturallyInverted );
			bundle.putBoolean( "canEdit", m_canEdit );
			bundle.putBoolean( "canCache", m_canCache );
			bundle.putBoolean( "more", m_more );
			
			bundle.putString( "friendlyName", m_friendlyName );
			// Language and path are written only when set, so reading the bundle back clears the
			// language and leaves the path unchanged.
			if ( m_languageCode != null )
			{
				bundle.putString( "languageCode", m_languageCode.toString() );
			}
			if ( m_friendlyPath != null )
			{
				bundle.putString( "friendlyPath", m_friendlyPath.toString() );
			}
		}
	}
}
