/*
 * Ordered list of Identity objects, filled in sorted order by discovery, with index access and a
 * way to switch which identity is marked active.
 */
package talnotec.cueBrain.Teacher;

import java.util.Iterator;
import java.util.LinkedList;

public class IdentityModel
{
	//Objects
	private LinkedList<Identity> m_data = new LinkedList<Identity>();
	
	//--------------------------------------------------------------------------------------------------
	public int getCount()
	{
		return m_data.size();
	}
	
	//--------------------------------------------------------------------------------------------------
	public Identity getIdentity(int index)
	{
		// index must be in 0 to getCount()-1, or LinkedList.get throws IndexOutOfBoundsException;
		// each call walks the list, so its cost grows with the index.
		return m_data.get(index);
	}
	
	//--------------------------------------------------------------------------------------------------
	public void add(Identity identity)
	{
		m_data.addLast(identity);
	}
	
	//--------------------------------------------------------------------------------------------------
	//search through all identities and change their status according to which one has this userId
	public void changeActiveUserId(int userId)
	{
		for (Iterator<Identity> it=m_data.iterator(); it.hasNext();)
		{
			Identity identity = it.next();
			// Only Active and NotActive entries are changed, and any other type keeps its type.
			// Example: changeActiveUserId(5) marks user 5 Active and every other such entry
			// NotActive, while an id that matches none leaves them all NotActive.
			switch (identity.getType())
			{
			case Active:
			case NotActive:
				if (identity.getUserId() == userId)
				{
					identity.setType(Identity.Type.Active);    //this user becomes active
				}
				else
				{
					identity.setType(Identity.Type.NotActive);  //and every other user becomes not-active (if they were formerly active)
				}
				break;
			
			default:
				break;
			}
		}
	}
}
