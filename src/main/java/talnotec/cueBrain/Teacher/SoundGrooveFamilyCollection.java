/*
 * Groups sound families by a lowercase character. cloneLiveRandomSubset builds a serializable copy
 * in which each family holds a small random draw from the original's sounds. The random source is
 * transient and recreated after deserialization.
 */
package talnotec.cueBrain.Teacher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class SoundGrooveFamilyCollection
	  implements Serializable
{
	private static final int MIN_SOUNDS_PER_LIVE_FAMILY = 1;
	private static final int MAX_SOUNDS_PER_LIVE_FAMILY =
		(MIN_SOUNDS_PER_LIVE_FAMILY + 2);

	private static final long serialVersionUID = -2953671573053636909L;
	
	private HashMap<Character, SoundGrooveFamily>
		m_families =
			new HashMap<Character, SoundGrooveFamily>();
	
	/**
	 * Transient because it is not stored; readObject recreates it.
	 */
	private transient IRandom
	m_random = new CueBrainRandom();

	/**
	 * 	The random source is not stored, so a read copy gets a new one.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		m_random = new CueBrainRandom();
	}

	/**
	 * 	@return	A copy holding every family of this collection,
	 * 			each with randomly chosen resource ids from the
	 * 			original family stored in it.
	 */
	public SoundGrooveFamilyCollection cloneLiveRandomSubset()
	{
		SoundGrooveFamilyCollection copy =
			new SoundGrooveFamilyCollection();
		
		Iterator<Character> it =
			m_families.keySet().iterator();
		
		SoundGrooveFamily
			thisFamily,
			familyCopy;
		
		int	thisFamilySize,
			desiredCopyFamilySize,
			resourceId;

		while (it.hasNext())
		{
			Character familyCharacter = it.next();
			
			thisFamily = m_families.get(familyCharacter);
			if (thisFamily != null)
			{
				familyCopy = new SoundGrooveFamily();
				copy.m_families.put(familyCharacter, familyCopy);
				
				thisFamilySize = thisFamily.size();
				// Computes 1 + nextInt(2). If nextInt(n) yields 0 to n-1 as in java.util.Random,
				// each copy gets 1 or 2 sounds, capped at the source family's size, so an empty
				// family stays empty.
				desiredCopyFamilySize =
					MIN_SOUNDS_PER_LIVE_FAMILY
					+
					m_random.nextInt(
							MAX_SOUNDS_PER_LIVE_FAMILY
							-
							MIN_SOUNDS_PER_LIVE_FAMILY
							);
				if (desiredCopyFamilySize > thisFamilySize)
				{
					desiredCopyFamilySize = thisFamilySize;
				}
				
				// Draws with replacement, so a copy can hold the same resource id twice.
				while (familyCopy.size() < desiredCopyFamilySize)
				{
					resourceId =
						thisFamily.getRandom(m_random);
					familyCopy.add(resourceId);
				}
			}
		}

		return copy;
	}
	
	/**
	 * Does not lowercase its argument the way add does, so callers must pass the lowercase
	 * character.
	 */
	public SoundGrooveFamily getFamily(char familyCharacter)
	{
		return m_families.get(familyCharacter);
	}
	
	public void add(char familyChar, int soundResourceId)
	{
		// Ids of zero or below are ignored, because 0 is the "no sound" value that
		// SoundGrooveFamily.get returns.
		if (soundResourceId > 0)
		{
			// Lowercasing makes 'A' and 'a' share one family.
			char
				lowerFamilyChar =
					Character.toLowerCase(familyChar);
			
			SoundGrooveFamily familyObject =
				m_families.get(lowerFamilyChar);
			
			if (familyObject == null)
			{
				familyObject = new SoundGrooveFamily();
				m_families.put(lowerFamilyChar, familyObject);
			}
			
			familyObject.add(soundResourceId);
		}
	}
}
