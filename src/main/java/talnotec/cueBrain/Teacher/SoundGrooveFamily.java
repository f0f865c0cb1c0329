/*
 * Keeps one family's sound resource ids in insertion order, keyed by index from 0. An index that
 * is not present reads as 0. getRandom draws an index with nextInt(size), and a null random also
 * returns 0.
 */
package talnotec.cueBrain.Teacher;

import java.io.Serializable;
import java.util.HashMap;

public class SoundGrooveFamily
	  implements Serializable
{
	private static final long serialVersionUID = -553271175451347900L;
	
	private HashMap<Integer, Integer>
		m_soundResourceIds =
			new HashMap<Integer, Integer>();
	
	public void add(int resourceId)
	{
		int index = m_soundResourceIds.size();
		m_soundResourceIds.put(index, resourceId);
	}
	
	public int size()
	{
		return m_soundResourceIds.size();
	}
	
	public int get(int index)
	{
		int resourceId = 0;

		Integer resourceIdObject = m_soundResourceIds.get(index);
		if (resourceIdObject != null)
		{
			resourceId = resourceIdObject.intValue();
		}

		return resourceId;
	}

	public int getRandom(IRandom random)
	{
		int resourceId = 0;
		
		if (random != null)
		{
			int thisFamilySize = this.size();
			int randomSoundIndex = random.nextInt(thisFamilySize);

			resourceId = this.get(randomSoundIndex);
		}
		
		return resourceId;
	}
}
