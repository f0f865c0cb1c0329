/*
 * Holds one message (title, body, id, language code and minimum app version) parsed from a single
 * text line shaped like an XML element named message. readFromXml(ITextInputStream) reads lines
 * until one parses. readFromXml(String) finds the opening tag, properties and matching closing
 * tag. readFromDoMessage then applies the body and each property through the setters.
 * checkVersionOkToShow and isLanguageCurrent let callers filter messages against the running app.
 * Setters and getters copy title, message and language strings.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.ITextInputStream;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.util.Log;

public class WebMessage
{
    ///// BEGIN CLASS SPECIFIC CODE /////

    ///// END CLASS SPECIFIC CODE /////

    ///// BEGIN UTILITY CODE /////

    private static final Unused m_unused     = null;
    private static final UnusedFull m_unusedFull = null;
    private static final UnusedDebug   m_unusedDebug = null;

    ///// END UTILITY CODE /////

    ///// BEGIN MEMBERS /////

    private String m_title              = "";
    private String m_message            = "";
    /**
     * Null means no language was given; setLanguageCode turns an empty value into null too.
     */
    private String m_languageCode       = null;
    private int    m_id                 = 0;
    /**
     * With the 0.0 default, any current version of 0 or higher passes checkVersionOkToShow.
     */
    private float  m_minAppVersion      = 0.0f;

    final private String TAG = getClass().getSimpleName();

    ///// END MEMBERS /////

    ///// BEGIN CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    public WebMessage()
    {
        super();
    }

    public WebMessage(WebMessage webMessage)
    {
        super();
        // Copies all five fields. Title and message are copied as new strings, and the language
        // reference is reused.
        m_title   = new String(webMessage.m_title);
        m_message = new String(webMessage.m_message);
        m_id      = webMessage.m_id;
        m_languageCode = webMessage.m_languageCode;
        m_minAppVersion = webMessage.m_minAppVersion;
    }

    ///// END CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    ///// BEGIN OPERATIONS /////

    public boolean checkVersionOkToShow(Context context)
    {
        boolean ok = false;
        float currentVersion = CueBrain.getCurrentVersion(context);
        // A plain float comparison: a minimum of 1.5 against a current version of 1.4 gives false,
        // and equal values give true.
        if (currentVersion >= m_minAppVersion)
        {
            ok = true;
        }
        return ok;
    }

    public void setMessage(String message)
    {
        // Null becomes "", so getMessage and the copy constructor always find a string.
        if (message == null)
        {
            m_message = "";
        }
        else
        {
            m_message = new String(message);
        }
    }

    public String getMessage()
    {
        return new String(m_message);
    }

    public void setTitle(String title)
    {
        if (title == null)
        {
            m_title = "";
        }
        else
        {
            m_title = new String(title);
        }
    }

    public String getTitle()
    {
        return new String(m_title);
    }

    public void setLanguageCode(String languageCode)
    {
        // The emptiness check runs before trimming, so the stored code is the trimmed input.
        if (StringEx.IsEmpty(languageCode))
        {
            m_languageCode = null;
        }
        else
        {
            m_languageCode = new String(languageCode);
            m_languageCode = m_languageCode.trim();
        }
    }

    public String getLanguageCode()
    {
        // Null is passed through unchanged, so callers must handle a missing language.
        String returnValue = null;
        if (m_languageCode != null)
        {
            returnValue = new String(m_languageCode);
        }
        return returnValue;
    }

    public void setId(int id)
    {
        m_id = id;
    }

    public int getId()
    {
        return m_id;
    }

    public void setMinAppVersion(float minAppVersion)
    {
        m_minAppVersion = minAppVersion;
    }

    public float getMinAppVersion()
    {
        return m_minAppVersion;
    }

    public boolean isLanguageCurrent()
    {
        boolean current = false;
        // Passes the possibly null code straight to CueBrain.isLanguageCurrent; the lower-casing
        // done while parsing happens before this.
        if (CueBrain.isLanguageCurrent(m_languageCode))
        {
            current = true;
        }
        return current;
    }

    ///// END OPERATIONS /////

    ///// BEGIN PROTECTED /////

    public boolean readFromXml(ITextInputStream textInputStream)
    {
        boolean success = false;

        // Keep trying to read all the lines in the stream until we get a good one
        // or hit the end of the stream.
        while (   (success == false)
               && (textInputStream.AtEnd() == false))
        {
            String nextLine = textInputStream.ReadNextLine();
            success = readFromXml(nextLine);
        }

        return success;
    }

    ///// END PROTECTED /////

    ///// BEGIN PRIVATE /////

    public boolean readFromXml(String xmlLine)
    {
        boolean success = false;

        // Reset the values before reading.
        m_title           = "";
        m_message         = "";
        m_languageCode    = null;
        m_id              = 0;
        m_minAppVersion   = 0.0f;

        if (StringEx.IsEmpty(xmlLine) == false)
        {
            // Assume that we may have multiple definitions on a single line, and that some lines may be empty.
            // Currently, we can only successfully read one definition.

            // Check for '<style' like start of a tag.
            int xmlStartPos_OpenTag = xmlLine.indexOf('<');
            int xmlEndPos_OpenTag   = xmlLine.indexOf('>');
            if (   (xmlStartPos_OpenTag != -1)
                && (xmlEndPos_OpenTag   != -1)
                && (xmlStartPos_OpenTag < xmlEndPos_OpenTag))
            {
                // Check for a space, which ends the tag name.
                int xmlStartPos_EndTagName = xmlLine.indexOf(' ', xmlStartPos_OpenTag + 1);
                // The tag name must be followed by a space before '>', so a tag with no
                // properties, like "<message>text</message>", is rejected.
                if (   (xmlStartPos_EndTagName != -1)
                    && (xmlStartPos_EndTagName > xmlStartPos_OpenTag)
                    && (xmlStartPos_EndTagName < xmlEndPos_OpenTag))
                {
                    String tagName = StringEx.Mid(xmlLine, xmlStartPos_OpenTag + 1, xmlStartPos_EndTagName - xmlStartPos_OpenTag - 1);
                    tagName = tagName.trim();

                    // Now look for '</style>' like ending of a tag.
                    StringBuffer terminatingTagName = new StringBuffer();
                    terminatingTagName.append("</");
                    terminatingTagName.append(tagName);
                    terminatingTagName.append(">");
                    // Trace for "<message id=3>Hi</message>": '<' is at 0, the space at 8, '>' at
                    // 13 and "</message>" at 16. That gives the properties "id=3" (text between
                    // the space and '>') and the contents "Hi" (text between '>' and the closing
                    // tag).
                    int xmlStartPos_CloseTag = xmlLine.indexOf(terminatingTagName.toString());
                    if (xmlStartPos_CloseTag != -1)
                    {
                        // The closing tag must come after the opening tag's '>', otherwise the
                        // contents span would be negative.
                        if (xmlStartPos_CloseTag > xmlEndPos_OpenTag)
                        {
                            // Extract the properties.
                            String tagProperties = StringEx.Mid(xmlLine, xmlStartPos_EndTagName + 1, xmlEndPos_OpenTag - xmlStartPos_EndTagName - 1);
                            tagProperties = tagProperties.trim();

                            // Extract the contents.
                            String tagContents = StringEx.Mid(xmlLine, xmlEndPos_OpenTag + 1, xmlStartPos_CloseTag - xmlEndPos_OpenTag - 1);
                            tagContents = tagContents.trim();

                            // Set the tag values into this object.
                            if (tagName.contentEquals("message"))
                            {
                                success = readFromDoMessage(tagProperties, tagContents);
                            }
                            else if (BuildConfig.i_log) { Log.e(TAG, "Unknown tag: " + tagName.toString()); }
                        }
                    }
                }
            }
        }

        return success;
    }

    private boolean readFromDoMessage(String tagProperties, String tagContents)
    {
        // Starts true, so only an unknown property makes the parse fail.
        boolean success = true;

        // The body is stored before the properties are read, so it is kept even when a property is
        // rejected.
        setMessage(tagContents);

        int currentPos = 0;
        PropertyValuePair pvp = new PropertyValuePair();
        // Stops when ReadFromXml returns -1. Pairs reported as empty or with an empty property
        // name are skipped.
        while (currentPos != -1)
        {
            // Pull off the next property value.
            currentPos = pvp.ReadFromXml(tagProperties, currentPos);
            if (pvp.IsEmpty() == false)
            {
                // Get the property and its value.
                String property = pvp.GetProperty();
                String value = pvp.GetValue();
                if (StringEx.IsEmpty(property) == false)
                {
                    if (property.contentEquals("id"))
                    {
                        // A non-numeric id or version makes the Integer or Float constructor throw
                        // NumberFormatException, which leaves readFromXml as an exception rather
                        // than a false result.
                        Integer intValue = new Integer(value);
                        setId(intValue);
                    }
                    else if (property.contentEquals("version"))
                    {
                        Float floatValue = new Float(value);
                        setMinAppVersion(floatValue);
                    }
                    else if (property.contentEquals("title"))
                    {
                        setTitle(value);
                    }
                    else if (property.contentEquals("language"))
                    {
                        // Lower-cased here and trimmed in setLanguageCode, so "EN " and "en" are
                        // stored the same way.
                        String lowerValue = value.toLowerCase();
                        setLanguageCode(lowerValue);
                    }
                    else
                    {
                        if (BuildConfig.i_log) { Log.e(TAG, "Unknown property: " + property.toString()); }
                        success = false;
                        // An unknown property stops the loop, so later properties on the line are
                        // not applied and the whole line counts as failed.
                        break;
                    }
                }
            }
        }

        return success;
    }

    ///// END PRIVATE /////

    ///// BEGIN INNER CLASSES /////

    ///// END INNER CLASSES /////

    ///// BEGIN HELPER FUNCTIONS /////

    ///// END HELPER FUNCTIONS /////

}
