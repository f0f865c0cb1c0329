/*
 * Turns a timing result into display text, an icon resource id and an ARGB colour. evaluate first
 * resets all three and then sets them from the result's What value. Beat and Slow share
 * evaluateSlowBeatVerboseText, which chooses a one-second message, a whole-seconds message or a
 * milliseconds message. The getters return whatever the latest evaluate left behind, so call
 * evaluate before reading them.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

// This is the time-based encouragement class.
public class TimeEncouragement
{
    ///// BEGIN CLASS SPECIFIC CODE /////

    ///// END CLASS SPECIFIC CODE /////

    ///// BEGIN UTILITY CODE /////

    private static final Unused m_unused     = null;
    private static final UnusedFull m_unusedFull = null;
    private static final UnusedDebug   m_unusedDebug = null;

    ///// END UTILITY CODE /////

    ///// BEGIN MEMBERS /////

    private String m_verboseText = "";
    /**
     * Zero means no icon or colour was chosen. Colours are ARGB ints, and the 0xFF top byte makes
     * them fully opaque.
     */
    private int    m_iconId      = 0;
    private int    m_color       = 0;

    private Context m_context = null;

    ///// END MEMBERS /////

    ///// BEGIN CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    public TimeEncouragement(Context context)
    {
        super();
        m_context = context;
    }

    ///// END CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    ///// BEGIN OPERATIONS /////

    public void evaluate(ITeacher.Results results)
    {
        // The reset means a null result or an unlisted What value leaves empty text, icon 0 and
        // colour 0, not the previous result's values.
        m_verboseText = "";
        m_iconId      = 0;
        m_color       = 0;

        if (results != null)
        {
            ITeacher.Results.What what = results.getWhat();
            switch (what)
            {
                case FirstTime:
                {
                    m_verboseText = m_context.getString(R.string.IDST_RESULTS_FIRST_TIME_GO_BACK);
                    m_iconId      = R.drawable.results_first_time;
                    m_color       = 0xFF94D7F8;
                    break;
                }
                case Matched:
                {
                    m_verboseText = m_context.getString(R.string.IDST_RESULTS_MATCHED);
                    m_iconId      = R.drawable.results_matched;
                    m_color       = 0xFFC9D0D0;
                    break;
                }
                case Beat:
                {
                    // Evaluate the verbose text to say.
                    evaluateSlowBeatVerboseText(results);

                    // Evaluate the icon and color to show.
                    m_iconId = R.drawable.smiley;
                    m_color  = 0xFF72B549;
                    break;
                }
                case Slow:
                {
                    // Evaluate the verbose text to say.
                    evaluateSlowBeatVerboseText(results);

                    // Evaluate the icon and color to show.
                    m_iconId = R.drawable.results_slow;
                    m_color  = 0xFFFF0000;
                    break;
                }
                // Any other What value keeps the reset defaults.
                default:
                    break;
            }
        }
    }

    private void evaluateSlowBeatVerboseText(ITeacher.Results results)
    {
        // Evaluate the verbose text to say.
        ITeacher.Results.What what = results.getWhat();
        // Worked cases: 1000 ms gives 1.0 and the one-second string. 2500 ms gives 2.5, which is
        // above 2, so Beat shows 2 (truncated) and Slow shows 3 (rounded up). 1500 ms and exactly
        // 2000 ms are not above 2, so they use the milliseconds message with the raw value.
        float secondsFloat = results.getByHowManyMilliseconds() / 1000.0f;
        if (secondsFloat == 1.0f)
        {
            m_verboseText = m_context.getString((what == ITeacher.Results.What.Beat) ? R.string.IDST_RESULTS_BEAT_BY_1_SECOND : R.string.IDST_RESULTS_SLOW_BY_1_SECOND);
        }
        else if (secondsFloat > 2.0f)
        {
            long seconds;
            if (what == ITeacher.Results.What.Beat)
            {
                // Truncate the seconds.
                seconds = (long)secondsFloat;
            }
            else
            {
                // Round the seconds up.
                seconds = (long)Math.ceil(secondsFloat);
            }
            String formatString = m_context.getString((what == ITeacher.Results.What.Beat) ? R.string.IDST_RESULTS_BEAT_BY_XNUM_SECONDS : R.string.IDST_RESULTS_SLOW_BY_XNUM_SECONDS);
            m_verboseText = StringEx.format(formatString, seconds);
        }
        else
        {
            String formatString = m_context.getString((what == ITeacher.Results.What.Beat) ? R.string.IDST_RESULTS_BEAT_BY_XNUM_MILLISECONDS : R.string.IDST_RESULTS_SLOW_BY_XNUM_MILLISECONDS);
            // Passes the original integer milliseconds, not the float, so no rounding happens in
            // this branch.
            m_verboseText = StringEx.format(formatString, results.getByHowManyMilliseconds());
        }
    }

    /**
     * Empty until evaluate finds a known result.
     */
    public String getVerboseText()
    {
        return m_verboseText;
    }

    public int getIconId()
    {
        return m_iconId;
    }

    public int getColor()
    {
        return m_color;
    }

    ///// END OPERATIONS /////

    ///// BEGIN PROTECTED /////

    ///// END PROTECTED /////

    ///// BEGIN PRIVATE /////

    ///// END PRIVATE /////

    ///// BEGIN INNER CLASSES /////

    ///// END INNER CLASSES /////

    ///// BEGIN HELPER FUNCTIONS /////

    ///// END HELPER FUNCTIONS /////

}
