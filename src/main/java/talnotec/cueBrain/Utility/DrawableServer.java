/*
 * Maps integer keys to drawable resource ids and loads the Drawable on each get(). add() registers
 * an id under itself as key; addEx() uses a separate key, and a later call with the same key
 * replaces the earlier mapping.
 */
package talnotec.cueBrain.Utility;

import talnotec.buildConfig.BuildConfig;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;

public class DrawableServer 
{
	private final String TAG = this.getClass().getSimpleName();
	private HashMap<Integer, Integer> m_map = new HashMap<Integer, Integer>();
	private Resources m_resources;
	
	public DrawableServer( Resources resources )
	{
		m_resources = resources;
	}

	public void add( int drawableResourceId )
	{
		addEx( drawableResourceId, drawableResourceId );
	}
	
	public void addEx( int drawableResourceId, int key )
	{
		m_map.put( key, drawableResourceId );
	}
	
	// this method is safe; if no drawable associated with key, returns null
	public Drawable get( int key )
	{
		Drawable drawable = null;
		Integer drawableResourceIdObject = m_map.get( key );
		if( drawableResourceIdObject != null )
		{
			int drawableResourceId = m_map.get( key );
			// A stored id of 0 counts as no drawable, and get() returns null.
			if( drawableResourceId != 0 && m_resources != null )
			{
				try
				{
					// Only ids are kept here, so each call asks Resources for the drawable again.
					drawable = m_resources.getDrawable( drawableResourceId );
				}
				catch( Exception e )
				{
					// On failure the error is logged when logging is enabled, and null is
					// returned.
					if( BuildConfig.i_log )
					{
						Log.e( TAG, StringEx.format( "DrawableServer could not retrieve drawable %d", drawableResourceId ) );
					}
				}
			}
		}
		
		return drawable;
	}

	public int size()
	{
		return m_map.size();
	}
}
