/*
 * Builds the app's release-notes text once, in the constructor, from string resources and literal
 * English notes. add formats each note as a "* " bullet line in a pending block. completeVersion
 * puts the version header on that block and places it in front of everything gathered so far, so
 * versions listed oldest first end up newest first. Notes must therefore be added before the
 * completeVersion call for their version, since a block only enters the text when completed.
 * Literal notes go through addIfEnglish and appear only when the current language is English.
 * toString returns the finished text.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

public class ReleaseNotesAssembler
{
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;
    /**
     * Finished text; each completed version is placed in front, so the newest is at the top.
     */
    private String m_releaseNotes = "";
    private Context m_context = null;
    /**
     * Bullets for the version being built; completeVersion empties it.
     */
    private String m_currentVersionReleaseNotes = "";

    public ReleaseNotesAssembler(
            Context context
            )
    {
        // Must be set before any add call, since every resource lookup goes through this context.
        m_context = context;

        // versions are added oldest first; completeVersion prepends each one,
        // so the newest version ends up at the top of the notes

        addX(R.string.IDST_RELNOTE_XAPPNAME_MOVE_TO_SDCARD, R.string.IDST_APP_NAME);
        add(R.string.IDST_RELNOTE_FASTER_FROM_FILE_BROWSING);
        // This first block ends up at the very bottom of the finished notes.
        completeVersion("5.11.005");

        add(R.string.IDST_RELNOTE_IMPROVED_MENU_NAVIGATION);
        completeVersion("5.11.006");

        add(R.string.IDST_RELNOTE_SPEECH_SUPPORT_MENTIONS_SVOX);
        add(R.string.IDST_RELNOTE_GLOBAL_LEADERBOARD);
        add(R.string.IDST_RELNOTE_QUIZ_HISTORY);
        add(R.string.IDST_RELNOTE_COLORING_CUE_CARD_SET_ICONS);
        add(R.string.IDST_RELNOTE_MULTIPLE_IDENTITIES);
        add(R.string.IDST_RELNOTE_USER_FRIENDLY_CACHE);
        add(R.string.IDST_RELNOTE_IMPROVED_MENU_NAVIGATION);
        add(R.string.IDST_RELNOTE_PERSISTENT_CACHE);
        add(R.string.IDST_RELNOTE_CACHE_THIS_FOLDER);
        add(R.string.IDST_RELNOTE_ALIEN_LANGUAGES_GREEN);
        add(R.string.IDST_RELNOTE_COUNTRY_FLAGS_ON_FOLDERS);
        add(R.string.IDST_RELNOTE_ADDED_AND_IMPROVED_ICONS);
        completeVersion("6.00.016");

        add(R.string.IDST_RELNOTE_USER_INTERFACE_TRANSLATIONS);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.00.023");

        // Resource notes may repeat across versions; each completed block keeps its own copy,
        // since nothing removes duplicates.
        add(R.string.IDST_RELNOTE_IMPROVED_MENU_NAVIGATION);
        add(R.string.IDST_RELNOTE_RESULTS_IMPROVED_ADDED_ACCURACY);
        add(R.string.IDST_RELNOTE_RESULTS_LEADERBOARD_SHOWS_ONLY_UNIQUE_USERS);
        add(R.string.IDST_RELNOTE_LEADERBOARD_EXPIRY_AGE);
        add(R.string.IDST_RELNOTE_RESULTS_PINYIN_SUPPORT_ADDED);
        add(R.string.IDST_RELNOTE_USER_INTERFACE_TRANSLATIONS);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.01.011");

        add(R.string.IDST_RELNOTE_SVOX_CATALOG);
        completeVersion("6.01.014");

        add(R.string.IDST_RELNOTE_USER_STATS_NUMERICS);
        completeVersion("6.01.015");

        add(R.string.IDST_RELNOTE_LANDSCAPE_FULLSCREEN);
        add(R.string.IDST_RELNOTE_USER_INTERFACE_TRANSLATIONS);
        completeVersion("6.01.017");

        add(R.string.IDST_RELNOTE_USER_INTERFACE_TRANSLATIONS);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.01.018");

        add(R.string.IDST_RELNOTE_SPEECH_LANGUAGE);
        add(R.string.IDST_RELNOTE_SPEECH_HELP);
        add(R.string.IDST_RELNOTE_USER_INTERFACE_TRANSLATIONS);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.02.002");

        add(R.string.IDST_RELNOTE_IMPROVED_SCALING);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.02.007");

        add(R.string.IDST_RELNOTE_ADDED_SHARE_MY_LOCATION_OPTION);
        add(R.string.IDST_RELNOTE_ADDED_SPLASH_SCREEN);
        add(R.string.IDST_RELNOTE_GRAPHICS_IMPROVEMENTS);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.03.000");

        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.03.001");

        add(R.string.IDST_RELNOTE_IMPROVED_TYPE_MODE);
        completeVersion("6.03.003");

        add(R.string.IDST_RELNOTE_IMPROVED_RESULT_SOUNDS);
        add(R.string.IDST_RELNOTE_HIDING_VERUS_ALSO_HIDES_GHOST_PROGRESS);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.03.004");

        add(R.string.IDST_RELNOTE_WIDGET);
        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.03.006");

        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        completeVersion("6.03.007");

        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        // These literal strings are not translated, so they are included only when the current
        // language is English.
        addIfEnglish("Cue card sets are now sorted without being biased by capitalization");
        addIfEnglish("Fixed broken progress ghost feature for custom cue cards");
        addIfEnglish("From File/From Web/From Cache now remember different last loaded locations");
        addIfEnglish("Fixed bug where sometimes result sounds do not play after a quiz is completed");
        addIfEnglish("Results view now shows number of milliseconds away from the best time when < 2 seconds");
        completeVersion("6.03.008");

        addIfEnglish("Improved appearance of skinned buttons on tablets");
        completeVersion("6.03.009");

        add(R.string.IDST_RELNOTE_GRAPHICS_IMPROVEMENTS);
        completeVersion("6.04.000");

        add(R.string.IDST_RELNOTE_MINOR_BUG_FIXES);
        // This note is included only in the lite build.
        if (BuildConfig.i_lite)
        {
            addIfEnglish("You can now unlock more cue card sets for free by liking us on Facebook!");
        }
        addIfEnglish("Fixed bug where spellcheck was showing red lines under some cues/answers");
        addIfEnglish("Fixed bug where sometimes long cues/answers were getting clipped");
        completeVersion("6.04.001");
    }

    /**
     * Returns the text built in the constructor; nothing changes it afterward.
     */
    public String toString()
    {
        return m_releaseNotes;
    }

    private void addIfEnglish(int stringResourceId)
    {
        // Resolves the resource text before applying the English-only check.
        String releaseNote = m_context.getString(stringResourceId);
        addIfEnglish(releaseNote);
    }

    private void addIfEnglish(String releaseNote)
    {
        // The language is checked on every call, so the result depends on the language at
        // construction time.
        if (CueBrain.isLanguageCurrent("en"))
        {
            add(releaseNote);
        }
    }

    private void add(int stringResourceId)
    {
        String releaseNote = m_context.getString(stringResourceId);
        add(releaseNote);
    }

    private void add(String releaseNote)
    {
        // Each note becomes one line of the form "* note" ending in a newline.
        String note = "* ";
        note += releaseNote;
        note += "\n";
        m_currentVersionReleaseNotes += note;
    }

    private void addX(int stringResourceIdFormatter, int argResourceId)
    {
        // The first resource is a format string and the second resource's text is inserted into
        // it, for example the app name.
        String formatter = m_context.getString(stringResourceIdFormatter);
        String arg = m_context.getString(argResourceId);
        String releaseNote = StringEx.format(formatter, arg);
        add(releaseNote);
    }

    /**
     * Example: after notes A and B, the first call finds the text empty and sets it to
     * "5.11.005\n* A\n* B\n". After note C, the next call adds a trailing blank line, since the
     * text is no longer empty, prepends "5.11.006\n", and puts the block in front of the older
     * text. A version with no notes still gets its header.
     */
    private void completeVersion(String version)
    {
        if (m_releaseNotes.length() > 0)
        {
            m_currentVersionReleaseNotes += "\n";
        }
        m_currentVersionReleaseNotes = version + "\n" + m_currentVersionReleaseNotes;
        m_releaseNotes = m_currentVersionReleaseNotes + m_releaseNotes;
        // Reset so that the notes of the next version start a fresh block.
        m_currentVersionReleaseNotes = "";
    }
}
