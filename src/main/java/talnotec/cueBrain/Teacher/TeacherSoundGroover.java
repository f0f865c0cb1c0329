/*
 * Builds a fixed master set of drum sound resources keyed by one-letter family codes and a small
 * table of rhythm pattern strings. For each new session it picks a random subset of sounds and a
 * random pattern and passes them to a SoundGroover. The constructor's order matters: the sound
 * player is created, both tables are filled, the player thread is started, and only then is the
 * SoundGroover built around that running thread. Correct, wrong and done events reach the groover
 * only when the matching Options flag is set. ignoreCue and state storage are always passed
 * through, and cancel stops the player thread.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class TeacherSoundGroover
{
    ///// BEGIN CLASS SPECIFIC CODE /////

    ///// END CLASS SPECIFIC CODE /////

    ///// BEGIN UTILITY CODE /////

    private static final Unused    m_unused     = null;
    private static final UnusedFull    m_unusedFull = null;
    private static final UnusedDebug   m_unusedDebug = null;

    ///// END UTILITY CODE /////

    ///// BEGIN MEMBERS /////

    private Context m_context = null;
    /**
     * Filled once by the constructor and never played directly; each new session draws its sounds
     * from a clone made by cloneLiveRandomSubset.
     */
    private SoundGrooveFamilyCollection m_masterCollection           = new SoundGrooveFamilyCollection();
    /**
     * Keys must run 0..size-1 with no gaps, because updateCurrentSessionUuid uses a random index
     * below size() directly as the key.
     */
    private HashMap<Integer, String>    m_patternCollection          = new HashMap<Integer, String>();

    private SoundGroover                m_groover                    = null;
    private SoundPlayer                 m_soundPlayer                = null;
    private SoundGrooverPlayerThread    m_soundGrooverPlayerThread   = null;
    private IRandom                     m_random                     = new CueBrainRandom();
    /**
     * All three flags default to true, so every event is forwarded until setOptions supplies
     * something else.
     */
    private Options                     m_options                    = new Options();

    ///// END MEMBERS /////

    ///// BEGIN CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    public TeacherSoundGroover(Context context)
    {
        super();
        m_context = context;
        m_soundPlayer = new SoundPlayer(m_context);
        // Both tables must be filled before any session starts, since updateCurrentSessionUuid
        // reads them.
        initMasterCollection();
        initPatternCollection();

        // The thread shares m_soundPlayer and is started before the groover is created, so the
        // groover receives an already running thread.
        m_soundGrooverPlayerThread = new SoundGrooverPlayerThread(m_context, m_soundPlayer);
        m_soundGrooverPlayerThread.start();

        m_groover = new SoundGroover(m_context, m_soundGrooverPlayerThread);
        SoundGroover.initWrongFamily();
    }

    @Override
    protected void finalize()
    {
        // Stops the player thread when the object is collected; calling cancel directly avoids
        // waiting on garbage collection.
        cancel();
        m_soundGrooverPlayerThread = null;
    }

    public void setOptions(Options options)
    {
        // A null argument keeps the current options instead of clearing them.
        if (options != null)
        {
            m_options = options;
        }
    }

    ///// END CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    ///// BEGIN OPERATIONS /////

    public void cancel()
    {
        // Only the player thread is stopped; loaded sounds stay in m_soundPlayer until the next
        // session reinitialises.
        m_soundGrooverPlayerThread.cancel();
    }

    public void updateCurrentSessionUuid(UUID currentSessionUuid)
    {
        // Check to see if we are starting a new session.
        boolean needsReinit = m_groover.updateCurrentSessionUuid(currentSessionUuid);
        // Runs only when the groover reports a new session id, so repeated calls with the same
        // session keep the current sounds and pattern. For example, with the two patterns here,
        // nextInt(2) must give 0 or 1 for get to find a pattern.
        if (needsReinit)
        {
            // Release any old sounds.
            m_soundPlayer.unloadAllSounds();

            // Create a random working collection that we will randomly play onto.
            // This may be an entirely different subset for every session.
            SoundGrooveFamilyCollection liveCollection = m_masterCollection.cloneLiveRandomSubset();

            // Choose a random pattern.
            int numPatterns = m_patternCollection.size();
            int patternIndex = m_random.nextInt(numPatterns);
            String pattern = m_patternCollection.get(patternIndex);

            // Assign the pattern to the sounds in our liveCollection.
            m_groover.init(liveCollection, pattern);
        }
    }

    public void correctAnswer(float panning)
    {
        // Each flag gates only its own event; turning off i_correct still lets wrong and done
        // events through.
        if (m_options.i_correct)
        {
            m_groover.correctAnswer(panning);
        }
    }

    public void wrongAnswer(float panning)
    {
        if (m_options.i_wrong)
        {
            m_groover.wrongAnswer(panning);
        }
    }

    public void done(ITeacher.Results results)
    {
        if (m_options.i_done)
        {
            m_groover.done(results);
        }
    }

    public void ignoreCue()
    {
        // Not gated by Options, unlike the three answer events.
        m_groover.ignoreCue();
    }

    public void storeState(OutputStream outputStream) throws IOException
    {
        // Only the groover's state is written; the sound and pattern tables are rebuilt by the
        // constructor and are not stored.
        m_groover.storeState(outputStream);
    }

    public void restoreState(InputStream inputStream) throws IOException, ClassNotFoundException
    {
        m_groover.restoreState(inputStream);
    }

    ///// END OPERATIONS /////

    ///// BEGIN PROTECTED /////

    ///// END PROTECTED /////

    ///// BEGIN PRIVATE /////

    private void initMasterCollection()
    {
        // Add all of the bass drum sounds to the master collection.
        m_masterCollection.add('b', R.raw.s01_32_bdrum);
        m_masterCollection.add('b', R.raw.s01_01_bdrum);
        m_masterCollection.add('b', R.raw.s01_02_bdrum);
        m_masterCollection.add('b', R.raw.s01_03_bdrum);
        m_masterCollection.add('b', R.raw.s01_06_bdrum);
        m_masterCollection.add('b', R.raw.s01_08_bdrum);
        m_masterCollection.add('b', R.raw.s01_13_bdrum);
        m_masterCollection.add('b', R.raw.s01_14_bdrum);
        m_masterCollection.add('b', R.raw.s01_15_bdrum);
        m_masterCollection.add('b', R.raw.s01_17_bdrum);
        m_masterCollection.add('b', R.raw.s01_18_bdrum);
        m_masterCollection.add('b', R.raw.s01_19_bdrum);
        m_masterCollection.add('b', R.raw.s01_21_bdrum);
        m_masterCollection.add('b', R.raw.s01_22_bdrum);
        m_masterCollection.add('b', R.raw.s01_23_bdrum);
        m_masterCollection.add('b', R.raw.s01_25_bdrum);
        m_masterCollection.add('b', R.raw.s01_27_bdrum);
        m_masterCollection.add('b', R.raw.s01_28_bdrum);
        m_masterCollection.add('b', R.raw.s01_29_bdrum);
        m_masterCollection.add('b', R.raw.s01_31_bdrum);

        // Add all of the hi hat sounds to the master collection.
        m_masterCollection.add('h', R.raw.s07_10_hihat);
        m_masterCollection.add('h', R.raw.s07_01_hihat);
        m_masterCollection.add('h', R.raw.s07_03_hihat);
        m_masterCollection.add('h', R.raw.s07_04_hihat);
        m_masterCollection.add('h', R.raw.s07_07_hihat);
        m_masterCollection.add('h', R.raw.s07_08_hihat);
        m_masterCollection.add('h', R.raw.s07_09_hihat);

        // Add all of the snare sounds to the master collection.
        m_masterCollection.add('s', R.raw.s12_39_snare);
        m_masterCollection.add('s', R.raw.s12_01_snare);
        m_masterCollection.add('s', R.raw.s12_02_snare);
        m_masterCollection.add('s', R.raw.s12_03_snare);
        m_masterCollection.add('s', R.raw.s12_04_snare);
        m_masterCollection.add('s', R.raw.s12_05_snare);
        m_masterCollection.add('s', R.raw.s12_06_snare);
        m_masterCollection.add('s', R.raw.s12_07_snare);
        m_masterCollection.add('s', R.raw.s12_08_snare);
        m_masterCollection.add('s', R.raw.s12_10_snare);
        m_masterCollection.add('s', R.raw.s12_11_snare);
        m_masterCollection.add('s', R.raw.s12_12_snare);
        m_masterCollection.add('s', R.raw.s12_13_snare);
        m_masterCollection.add('s', R.raw.s12_17_snare);
        m_masterCollection.add('s', R.raw.s12_23_snare);
        m_masterCollection.add('s', R.raw.s12_28_snare);
        m_masterCollection.add('s', R.raw.s12_36_snare);

        // Add all of the ride and rim sounds to the master collection.
        m_masterCollection.add('r', R.raw.s09_03_rim);
        m_masterCollection.add('r', R.raw.s08_01_ride);
        m_masterCollection.add('r', R.raw.s08_03_ride);
        m_masterCollection.add('r', R.raw.s09_01_rim);
    }

    /**
     * Keys come from index++, so the two patterns get keys 0 and 1. The letters in the strings are
     * the family codes b, h, s and r used in initMasterCollection, in both lower and upper case.
     */
    private void initPatternCollection()
    {
        int index = 0;
        m_patternCollection.put(index++, "bbBsbbhSbbbSbbBsbbhSbbbSbbBsbbhSbbbSr");
        m_patternCollection.put(index++, "bbhBbbsBbbSsbhbhbbHhbbhBbbsBbbSsbhbhbbhBr");
    }

    ///// END PRIVATE /////

    ///// BEGIN INNER CLASSES /////

    public static class Options
    {
        public boolean i_correct = true;
        public boolean i_wrong   = true;
        public boolean i_done    = true;

        /**
         * True when any one of the three flags is set and false only when all three are off.
         */
        public boolean isEnabled()
        {
            boolean isEnabled = false;
            if (   i_correct
                || i_wrong
                || i_done)
            {
                isEnabled = true;
            }
            return isEnabled;
        }
    }

    ///// END INNER CLASSES /////

    ///// BEGIN HELPER FUNCTIONS /////

    ///// END HELPER FUNCTIONS /////

}
