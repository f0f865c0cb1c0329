/*
 * Holds one name/value pair, with both parts trimmed and never null, and can read a single
 * name="value" attribute out of a tag's attribute text. ReadFromXml returns the position after the
 * closing quote, so a caller can step through several attributes by feeding that position back in.
 * toString writes the pair back out in the same name="value" form.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.StringEx;

import android.util.Log;

import java.io.Serializable;

public class PropertyValuePair implements Serializable
{
    /**
     * Fixed so that stored instances are still read as this class when the class changes in
     * compatible ways.
     */
    private static final long serialVersionUID = 142926435590524707L;

    private enum Version
    {
        Current
    }

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Kept with the pair's state so that serialized objects carry their format version.
     */
    private Version m_version = Version.Current;

    private String m_Property = "";
    private String m_Value = "";

    public PropertyValuePair()
    {

    }

    public PropertyValuePair(PropertyValuePair other)
    {
        // Copies through the setters, so the values are trimmed again and nulls become "".
        SetProperty(other.GetProperty());
        SetValue(other.GetValue());
    }

    public PropertyValuePair(String property, String value)
    {
        SetProperty(property);
        SetValue(value);
    }

    public String GetProperty()
    {
        return m_Property;
    }

    public String GetValue()
    {
        return m_Value;
    }

    @Override
    public String toString()
    {
        // A pair with an empty name prints as "" even if it has a value; ("size", "10") prints as
        // size="10", and quotes in the value are not escaped.
        String string = new String();
        if (!StringEx.IsEmpty(m_Property))
        {
            string += m_Property;
            string += "=\"";
            string += m_Value;
            string += '"';
        }
        return string;
    }

    public boolean IsEmpty()
    {
        // Only the name decides emptiness; a pair with a value but no name still counts as empty.
        boolean empty = true;
        if (!StringEx.IsEmpty(m_Property))
        {
            empty = false;
        }
        return empty;
    }

    public void Clear()
    {
        // Passing null through the setters leaves both fields as "" rather than null.
        SetProperty(null);
        SetValue(null);
    }

    // returns the position of the next trailing character, else -1 if error
    public int ReadFromXml(String tagProperties, int startPos)
    {
        // -1 is returned both on malformed input and when the pair ends exactly at the end of the
        // text. For example, with text ` a="1" b="2"` and start 0: '=' is at 2 and the quotes are
        // at 3 and 5, giving name "a" after trimming and value "1", and 6 is returned for the next
        // call.
        int newPos = -1;

        // Clears first so that any failed parse leaves an empty pair rather than stale data.
        Clear();

        if (
                    (tagProperties != null)
                &&  (startPos >= 0)
                &&  (startPos < tagProperties.length())
           )
        {
            int equalsPos = tagProperties.indexOf('=', startPos);
            if (equalsPos >= startPos)
            {
                int valueStartPos = tagProperties.indexOf('"', equalsPos);
                if (valueStartPos > equalsPos)
                {
                    int valueEndPos = tagProperties.indexOf('"', valueStartPos + 1);
                    if (valueEndPos > valueStartPos)
                    {
                        // read the property
                        String property = StringEx.Mid(
                                tagProperties,
                                startPos,
                                equalsPos - startPos);

                        // A quote in the name means the start position was not at an attribute
                        // boundary; the pair stays empty, and the error is logged only when
                        // BuildConfig.i_log is set.
                        if (property.indexOf('"') != -1)
                        {
                            // there shouldn't be a quote here, so something is wrong
                            if (BuildConfig.i_log)
                            {
                                Log.e(TAG, "Bad property string (contains quote): " +
                                        property.toString());
                            }
                        }
                        else
                        {
                            SetProperty(property);

                            // read the value
                            String value = StringEx.Mid(
                                    tagProperties,
                                    valueStartPos + 1,
                                    valueEndPos - valueStartPos - 1);
                            SetValue(value);
                        }

                        // The position still advances past the value after a bad name, so a
                        // caller's loop can move on to the next attribute.
                        newPos = valueEndPos + 1;
                        if (newPos >= tagProperties.length())
                        {
                            // Reaching the end of the text is reported as -1, the same value as an
                            // error.
                            newPos = -1;
                        }
                    }
                }
            }
        }
        return newPos;
    }

    public void SetProperty(String NewProperty)
    {
        // Null becomes "" and other input is trimmed, so the name is never null.
        if (NewProperty == null)
        {
            m_Property = "";
        }
        else
        {
            m_Property = NewProperty;
            m_Property = m_Property.trim();
        }
    }

    public void SetValue(String NewValue)
    {
        // Same rule as the name: null becomes "" and anything else is trimmed.
        if (NewValue == null)
        {
            m_Value = "";
        }
        else
        {
            m_Value = NewValue;
            m_Value = m_Value.trim();
        }
    }

    public void setValueInt(int intValue)
    {
        String value = StringEx.format("%d", intValue);
        SetValue(value);
    }

    public void setValueDouble(double doubleValue)
    {
        String value = StringEx.format("%f", doubleValue);
        SetValue(value);
    }

    public void setValueBoolean(boolean boolValue)
    {
        // Stores "true" or "false".
        SetValue(boolValue ? "true" : "false");
    }
}
