/*
 * Turns a run of correct answers into a growing rhythmic groove, and plays one-off licks for wrong
 * answers and for session results. init supplies a family collection and a pattern string. Each
 * correctAnswer walks the pattern, maps each character to a family of sound resource ids and plays
 * them through the injected ISoundPlayer, while a multiplier makes later answers in a streak play
 * more steps. wrongAnswer, ignoreCue and any lick played by done stop playback and reset the
 * streak. storeState and restoreState carry the pattern position, multiplier and last sound, and a
 * session UUID lets callers tell whether stored state belongs to the current session.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.StreamUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

public class SoundGroover implements Serializable
{
    private static final long serialVersionUID = 8840383049048756839L;
    
    /**
     * storeState does not write the player or the context, so they come only from the constructor.
     */
    private ISoundPlayer m_player = null;
    public SoundGroover(Context context, ISoundPlayer player)
    {
        m_player = player;
        m_context = context;
    }
    
    private SoundGrooveFamilyCollection m_liveCollection = null;
    private String m_soundPattern = null;
    private int m_soundPatternPos = 0;
    private Context m_context = null;
    /**
     * Reused while the pattern repeats the same character, so a run like "kk" plays one randomly
     * chosen sound twice rather than two different ones.
     */
    private int m_lastSoundResourceIdPlayed = 0;
    /**
     * resetVars does not clear this, so after a reset the first pattern character keeps the
     * previous sound when it matches the last one played.
     */
    char m_lastCharacter;
    /**
     * Grows by 0.75 per correct answer, starting from 0; correctAnswer plays one pattern step for
     * each whole number below it.
     */
    private float m_multiplier = 0.0f;
    private static final float MAX_MULTIPLIER = 10.0f;
    
    /**
     * Must be called before correctAnswer, which reads both the collection and the pattern; it
     * also restarts the pattern and the streak.
     */
    public void init(SoundGrooveFamilyCollection collection, String soundPattern)
    {
        m_liveCollection = collection;
        m_soundPattern = soundPattern;
        resetVars();
    }
    
    /**
     * Steps played per answer follow the multiplier: 0 and 0.75 play nothing, 1.5 plays two steps
     * (0 and 1 are below 1.5), and 2.25 plays three. The increment stops once the value reaches
     * 10, so the multiplier tops out at 10.5 and plays eleven steps.
     */
    public void correctAnswer(float pan)
    {
        if (m_multiplier > 1)
            for (int multiple = 0; multiple < m_multiplier; multiple++)
                correctAnswerSingleMultiple(pan);
        if (m_multiplier < MAX_MULTIPLIER)
            m_multiplier += .75;
    }
    
    /**
     * Plays the pattern step at the current position and advances, wrapping to 0 after the last
     * character, so pattern "Kss" cycles through positions 0, 1, 2, 0. A family is looked up only
     * when the character changes. When no family matches, the previous resource id is replayed. An
     * empty family sets the id to 0, which SoundPlayer.playEx treats as nothing to play.
     */
    public void correctAnswerSingleMultiple(float pan)
    {
        float volume = 1.0f;
        char character = StringEx.GetAt(m_soundPattern, m_soundPatternPos);
        // Upper case characters in the pattern play loud, lower case ones softer
        boolean bIsLoud = true;
        char lowercaseCharacter = Character.toLowerCase(character);
        // Characters with no case, such as digits, equal their lower case form and so play soft.
        if (character == lowercaseCharacter)
            bIsLoud = false;
        character = lowercaseCharacter;
        // Find a new random sound
        if (character != m_lastCharacter)
        {
            SoundGrooveFamily family = m_liveCollection.getFamily(character);
            if (family != null)
            {
                int soundCount = family.size();
                if (soundCount <= 0)
                    m_lastSoundResourceIdPlayed = 0;
                else
                {
                    int soundIndex = m_random.nextInt(soundCount);
                    m_lastSoundResourceIdPlayed = family.get(soundIndex);
                }
            }
            m_lastCharacter = character;
        }
        // Soft steps get a random volume from 0.5 upward; loud ones keep 1.0.
        if (!bIsLoud)
            volume = getRandomRateBetween(0.5f, 0.8f);
        m_player.playEx(m_lastSoundResourceIdPlayed, volume, pan, 1.0f, 0);
        // Advance
        m_soundPatternPos++;
        if (m_soundPatternPos >= m_soundPattern.length())
            m_soundPatternPos = 0;
    }
    
    private IRandom m_random = new CueBrainRandom();
    
    /**
     * Picks a value in hundredths. For 0.5 and 0.8, delta is 30 and the result is 0.5 plus
     * nextInt(30) divided by 100. When delta is 0 or negative, 1 is returned, so equal bounds give
     * 1 rather than the bound.
     */
    private float getRandomRateBetween(float smallNumber, float bigNumber)
    {
        float rate = 1;
        int delta = (int)((bigNumber - smallNumber) * 100.0);
        if (delta > 0)
            rate = (float)(m_random.nextInt(delta) / 100.0) + smallNumber;
        return rate;
    }
    
    /**
     * Shared by every instance and empty until initWrongFamily fills it; the size check keeps
     * repeated calls from adding the three licks again.
     */
    static private SoundGrooveFamily m_wrongFamily = new SoundGrooveFamily();
    
    static public void initWrongFamily()
    {
        if (m_wrongFamily.size() == 0)
        {
            m_wrongFamily.add(R.raw.lick_wrong1);
            m_wrongFamily.add(R.raw.lick_wrong2);
            m_wrongFamily.add(R.raw.lick_wrong3);
        }
    }
    
    /**
     * Relies on initWrongFamily having run, since the static family starts empty.
     */
    public void wrongAnswer(float pan)
    {
        int wrongResourceId = m_wrongFamily.getRandom(m_random);
        playMajorSoundEvent(wrongResourceId, pan);
    }

    /**
     * Stops the current sound and clears the streak first, so the lick is not mixed into the
     * groove. The lick plays at 0.8 to 1 volume and a random rate from 1 to 1.5, with a 2000 ms
     * gap requested before the next sound.
     */
    private void playMajorSoundEvent(int majorResourceId, float pan)
    {
        m_player.endSound();
        resetVars();
        float volume = getRandomRateBetween(0.8f, 1.0f);
        float rate = getRandomRateBetween(1f, 1.5f);
        m_player.playEx(majorResourceId, volume, pan, rate, SoundGrooverPlayItem.MAJOR_MS_BEFORE_NEXT_SOUND);
    }
    
    /**
     * Null results play nothing. A lick id of 0 from the evaluation also plays nothing and leaves
     * the streak untouched. Any lick plays centered, at pan 0.
     */
    public void done(ITeacher.Results results)
    {
        if (results != null)
        {
            // Accuracy
            float accuracy = results.getAccuracy();
            AccuracyEncouragement encouragement = new AccuracyEncouragement(m_context);
            encouragement.evaluate(accuracy, null);
            
            // Lick
            int accuracyLickId = encouragement.getAccuracyLickId();
            if (accuracyLickId != 0)
                playMajorSoundEvent(accuracyLickId, 0.0f);
        }
    }
    
    public void ignoreCue()
    {
        m_player.endSound();
        // Not in the middle of a pattern
        resetVars();
    }
    
    private void resetVars()
    {
        m_soundPatternPos = 0;
        m_multiplier = 0;
    }
    
    
    private UUID m_sessionUid = null;
    
    /**
     * Stores the id and returns true only when it differs from the stored one; two nulls count as
     * the same session.
     */
    public boolean updateCurrentSessionUuid(UUID sessionUid)
    {
        boolean isNewUid = false;
        if (!isSameSessionAs(sessionUid))
        {
            m_sessionUid = sessionUid;
            isNewUid = true;
        }
        return isNewUid;
    }
    
    public boolean isSameSessionAs(UUID sessionUid)
    {
        boolean isSameSession = false;
        if (m_sessionUid == null)
        {
            if (sessionUid == null)
                isSameSession = true;
        }
        else
        {
            if (sessionUid != null && m_sessionUid.equals(sessionUid))
                isSameSession = true;
        }
        return isSameSession;
    }
    
    /**
     * Closing the object stream also closes the given OutputStream, so the caller cannot write to
     * it afterwards.
     */
    public void storeState(OutputStream out) throws IOException
    {
        ObjectOutputStream objectStream = new ObjectOutputStream(out);
        writeObject(objectStream);
        objectStream.flush();
        objectStream.close();
    }
    
    /**
     * Reads fields in the order writeObject writes them, so the two must be changed together; the
     * InputStream is left open.
     */
    public void restoreState(InputStream in) throws IOException, ClassNotFoundException
    {
        ObjectInputStream objectStream = new ObjectInputStream(in);
        readObject(objectStream);
    }
    
    /**
     * Being private with this signature, this is also the hook Java serialization calls for this
     * class; only the fields listed here are written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Live collection
        StreamUtility.writeNullableObject(out, m_liveCollection);
        StreamUtility.writeNullableObject(out, m_soundPattern);
        StreamUtility.writeNullableObject(out, m_sessionUid);
        out.writeInt(m_soundPatternPos);
        out.writeInt(m_lastSoundResourceIdPlayed);
        out.writeFloat(m_multiplier);
        out.writeChar(m_lastCharacter);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Live collection
        m_liveCollection = (SoundGrooveFamilyCollection)StreamUtility.readNullableObject(in);
        m_soundPattern = (String)StreamUtility.readNullableObject(in);
        m_sessionUid = (UUID)StreamUtility.readNullableObject(in);
        m_soundPatternPos = in.readInt();
        m_lastSoundResourceIdPlayed = in.readInt();
        m_multiplier = in.readFloat();
        m_lastCharacter = in.readChar();
    }
    
    @SuppressWarnings("unused")
    private static final Unused m_unused = null;
    @SuppressWarnings("unused")
    private static final UnusedDebug m_unusedDebug = null;
    @SuppressWarnings("unused")
    private static final UnusedFull m_unusedFull = null;
}
