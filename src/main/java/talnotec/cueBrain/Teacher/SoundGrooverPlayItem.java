/*
 * Plain data for one sound request: resource, volume, pan, playback rate and the silence before
 * the next sound. The copy constructor duplicates all five fields.
 */
package talnotec.cueBrain.Teacher;

public class SoundGrooverPlayItem
{
    public int m_resourceId = 0;
    public float m_volume = 1f;
    public float m_pan = 0f;
    public float m_rate = 0f;
    public static final long DEFAULT_MS_BEFORE_NEXT_SOUND = 300;
    /**
     * Longer gap that SoundGroover requests for its wrong-answer and result licks.
     */
    public static final long MAJOR_MS_BEFORE_NEXT_SOUND = 2000;
    public long m_millisecondsBeforeNextSound = DEFAULT_MS_BEFORE_NEXT_SOUND;
    
    public SoundGrooverPlayItem()
    {
        
    }
    
    public SoundGrooverPlayItem(SoundGrooverPlayItem copy)
    {
        m_resourceId = copy.m_resourceId;
        m_volume = copy.m_volume;
        m_pan = copy.m_pan;
        m_rate = copy.m_rate;
        m_millisecondsBeforeNextSound = copy.m_millisecondsBeforeNextSound;
    }

}
