/*
 * Integer key in which zero means "not set", as isValid reports. generateNextKey moves an unset
 * key to 100 and afterwards adds one each time (0 → 100 → 101). Equality and hashCode depend on
 * the id alone.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.StringEx;

import java.io.Serializable;

public class CueLineKey implements Serializable
{
	static private final long serialVersionUID = -7713895636395071602L;

	private int m_id;
	
	
	public CueLineKey()
	{
		m_id = 0;
	}
	
	/**
	 * other must not be null, because its id is read directly.
	 */
	public CueLineKey( CueLineKey other )
	{
		this.m_id = other.m_id;
	}
	
	public boolean isValid()
	{
		boolean valid = false;
		if ( this.m_id != 0 )
		{
			valid = true;
		}
		return ( valid );
	}
	
	@Override
	public String toString()
	{
		// Decimal form of the id, for example "100".
		return ( StringEx.format( "%d", this.m_id ) );
	}
	
	
	public boolean equals( Object otherObject )
	{
		boolean equal = false;
		
        if ( this == otherObject )
        {
        	equal = true;
        }
        else if ( otherObject instanceof CueLineKey )
        {
        	CueLineKey other = ( CueLineKey ) otherObject;
        	if ( this.m_id == other.m_id )
        	{
        		equal = true;
        	}
        }
        
        return equal;
    }

    
    public int hashCode()
    {
    	return ( this.m_id );
    }


	public void generateNextKey()
	{
		if ( this.m_id == 0 )
		{
			this.m_id = 100;
		}
		else
		{
			++( this.m_id );
		}
	}
}
