package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.DialogUtility;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Plays raw resources through a lazily created SoundPool. Each resource is loaded once and its
 * pool sound id is cached.
 */
public class SoundPlayer implements ISoundPlayer
{
    private SoundPool m_soundPool = null;
    private AudioManager m_audioManager = null;
    private HashMap<Integer, Integer> m_loadedSounds = new HashMap<Integer, Integer>();
    private Context m_context = null;
    
    public SoundPlayer(Context context)
    {
        m_context = context;
        m_audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    @Override
    protected void finalize() { cancel(); }
    
    /**
     * Cached sound ids belong to the released pool, so they are cleared with it. The audio manager
     * is dropped too, and fetched again with the next pool.
     */
    public synchronized void cancel()
    {
        if (m_soundPool != null)
        {
            m_soundPool.release();
            m_soundPool = null;
        }
        m_loadedSounds.clear();
        m_audioManager = null;
    }

    @Override
    public boolean play(int resourceId)
    {
        return playEx(resourceId, 1.0f, 0.0f, 1.0f, 0);
    }

    @Override
    /// <summary>
    /// resourceId: 
    /// 	The resource ID of the resource to play, 0 to play nothing
    /// volumePercent: 1.0 - 0.0 
    /// 	100% to 0% of the resource's normal volume
    /// pan: -1.0 - 1.0
    /// 	-1.0: only left channel gets 100% maximum total volume
    /// 	1.0: only right channel gets 100% maximum total volume
    ///  rate: 0.5 - 2.0
    ///  	1.0: don't change
    ///  	0.5: play 50% normal speed
    ///  	2.0: play sound at 200% normal speed
    /// millisecondsBeforeNextSound: silence between sounds
    /// </summary> 
    public synchronized boolean playEx(int resourceId, float volumePercent, float pan, float rate, long millisecondsBeforeNextSound)
    {
		// Returns true when nothing was asked for (resource 0) or when the stream volume is 0.
		boolean playedSound = true;
		
		if (resourceId != 0)
        {
	        if (m_soundPool == null)
	        {
	            // The pool is created on demand, including again after cancel, and the audio
	            // manager with it. It allows at most 4 simultaneous streams.
	            m_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	            m_audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
	        }
	    	// First apply the global volume
            float leftVolume = volumePercent, rightVolume = volumePercent;
            float globalVolume = 1;
	        if (m_audioManager != null)
	        {
	            // Scales by the device music volume, for example 7 of 15 gives 0.47.
	            globalVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	            int maxVolume = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	            if (maxVolume == 0) // probably won't happen, but just in case
	            	globalVolume = 1;
	            else
	                globalVolume /= maxVolume;
	        }
	        if (globalVolume > 0)
	        {
	    		// And set the volume on the local resource
	            if (pan < 0)
	            {
                	if (pan < -1) 
                		pan = -1.0f;
	                // Panning only ever attenuates the far side. A pan of -0.5 keeps the left
	                // channel full and halves the right.
	                rightVolume = (float)(rightVolume * (1.0 + pan));
	            }
	            else if (pan > 0)
	            {
                	if (pan > 1) 
                		pan = 1.0f;
	                leftVolume = (float)(leftVolume * (1.0 - pan));
	            }
	            leftVolume *= globalVolume;
	            rightVolume *= globalVolume;
	            int soundId = getLoadedSoundIdByResourceId(resourceId);
	            // SoundPool loads asynchronously, so the first play of a freshly loaded sound may
	            // return stream 0 and report false.
	            int streamId = m_soundPool.play(soundId, leftVolume, rightVolume, 1, 0, rate);
	            
	            playedSound = streamId != 0;
	        }
        }
        return playedSound;
    }

    @Override
    public synchronized void endSound()
    {
        // Stops what is playing but keeps the pool, so the sounds loaded in it stay ready to play.
        if (m_soundPool != null)
            m_soundPool.autoPause();
    }
    
    synchronized public void unloadAllSounds()
    {
        if (m_soundPool != null)
        {
            Iterator<Integer> iter = m_loadedSounds.keySet().iterator();
            while (iter.hasNext())
            {
                int resourceId = iter.next();
                Integer soundIdInteger = m_loadedSounds.get(resourceId);
                if (soundIdInteger != null)
                {
                    int soundId = soundIdInteger;
                    m_soundPool.unload(soundId);
                }
            }
        }
        m_loadedSounds.clear();
    }
    
    synchronized private int getLoadedSoundIdByResourceId(int resourceId)
    {
        int soundId = 0;
        Integer soundIdInt = m_loadedSounds.get(resourceId);
        if (soundIdInt != null)
            soundId = soundIdInt;
        else
            try
            {
                // If loading throws, nothing is cached and 0 is returned.
                soundId = m_soundPool.load(m_context, resourceId, 1);
                m_loadedSounds.put(resourceId, soundId);
            }
            catch (Exception e)
            {
                DialogUtility.showExceptionDialogIfDebug(m_context, e);
            }
        return soundId;
    }

}
