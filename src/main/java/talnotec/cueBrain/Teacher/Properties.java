/*
 * Keeps string name/value settings in a map that can be filled from "name=value&name=value" text
 * or from XML lines, read back as text, int, bool or double, and saved to or loaded from an
 * app-private file with Java object serialization. Saving writes the version enum and then the
 * map, and loading reads them back in that same order, so the two must change together. For
 * sending, cloneForPosting copies every entry into a new object and hands that copy to the
 * prepareForPosting hook, which subclasses can override. getPropertiesToPostAsString then turns a
 * map into a "?a=1&b=2" query string.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Md5Encryptor;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrain.Utility.UnicodeUrlEncoder;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Properties
{
    /**
     * Written to the stream ahead of the map, so restoreState must read it first.
     */
    private enum Version
    {
        Current
    }

    private Version m_version = Version.Current;
    /**
     * Created in the constructor and replaced wholesale by restoreState; setProperty recreates it
     * if it is ever null.
     */
    private HashMap<String, String> m_properties = null;

    public Properties()
    {
        m_properties = new HashMap<String, String>();
    }

    /**
     * Returns the live map itself, so changes through it act directly on this object.
     */
    public HashMap<String, String> getProperties()
    {
        return m_properties;
    }

    public void clear()
    {
        m_properties.clear();
    }

    public void storeState(Context context, String filename)
    {
        try
        {
            // With MODE_PRIVATE, any file of the same name is replaced rather than appended to.
            FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            storeState(os);
        }
        catch (Exception e)
        {
            // Failures reach the user only through the debug dialog helper; the caller gets no
            // signal.
            DialogUtility.showExceptionDialogIfDebug(context, e);
        }
    }

    /**
     * Writes the version first and the map second; restoreState depends on exactly this order.
     */
    private void storeState(OutputStream stream) throws IOException
    {
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        oos.writeObject(m_version);
        // Goes through an overridable method so subclasses can choose which map gets saved.
        oos.writeObject(getPropertiesForStoring());
        oos.flush();
        // Closing the object stream also closes the file stream beneath it.
        oos.close();
    }

    protected HashMap<String, String> getPropertiesForStoring()
    {
        return m_properties;
    }

    public void restoreState(Context context, String filename)
    {
        // The try-with-resources block closes the file whether or not the read succeeds.
        try (FileInputStream is = context.openFileInput(filename))
        {
            restoreState(is);
        }
        catch(FileNotFoundException e)
        {
            //this is okay, may never have saved before, just swallow it quietly
        }
        catch(Exception e)
        {
            DialogUtility.showExceptionDialogIfDebug(context, e);
        }
    }

    private void restoreState(InputStream stream) throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(stream);
        // Overwrites the in-memory version with whatever the file held.
        m_version = (Version) ois.readObject();
        // Replaces the whole map, so entries set before the restore are dropped rather than
        // merged.
        m_properties = (HashMap<String, String>)ois.readObject();
    }

    public Properties cloneForPosting()
    {
        // Values are copied through getProperty, so a null value or an empty key comes across as
        // "" in the copy.
        Properties other = new Properties();

        // base class stuff
        if (m_properties != null)
        {
            Iterator<String> it = m_properties.keySet().iterator();
            while (it.hasNext())
            {
                String property = it.next();
                String value = getProperty(property);
                other.setProperty(property, value);
            }
        }

        // child class stuff
        prepareForPosting(other);

        // Returns the copy after the hook has run on it, leaving this object's own entries to
        // whatever the override does.
        return other;
    }

    /**
     * Entries with an empty value are left out, the first kept entry gets "?" and later ones "&",
     * and no encoding is applied; for example, {a="1", b="", c="x"} gives "?a=1&c=x", with the
     * order set by HashMap iteration. A null or empty map gives "".
     */
    public static String getPropertiesToPostAsString(HashMap<String, String> propertiesToPost)
    {
        String result = "";
        if ((propertiesToPost != null) && !propertiesToPost.isEmpty())
        {
            Iterator<String> it = propertiesToPost.keySet().iterator();
            while (it.hasNext())
            {
                String property = it.next();
                String value = propertiesToPost.get(property);
                if (value.length() > 0)
                {
                    // if it's the first parameter
                    if (result.length() == 0)
                    {
                        result += "?";
                    }
                    else
                    {
                        result += "&";
                    }
                    result += property;
                    result += "=";
                    result += value;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Each non-null line is parsed into this object in turn, so a key seen in a later line
     * overwrites the earlier value; an exception stops the remaining lines and is only shown
     * through the debug dialog.
     */
    public void extractFromLines(Context context, LinkedList<String> lines)
    {
        try
        {
            if (lines != null)
            {
                Iterator<String> it = lines.iterator();
                while (it.hasNext())
                {
                    String propertiesString = it.next();
                    if (propertiesString != null)
                    {
                        parseProperties(propertiesString);
                    }
                }
            }
        }
        catch(Exception e)
        {
            DialogUtility.showExceptionDialogIfDebug(context, e);
        }
    }

    /********************************************************************************
     *                        Property Setters and Getters
     ********************************************************************************/

    protected void prepareForPosting(Properties properties)
    {
        // by default do nothing
        // only special classes that want to do something different need to override this
    }

    /**
     * Replaces the value under the same key with its encoded form; empty or missing values are
     * left as they are.
     */
    protected void encodePropertyUnicodeUrl(String property)
    {
        String rawValue = getProperty(property);
        if ((rawValue != null) && (rawValue.length() != 0))
        {
            String value = UnicodeUrlEncoder.encode(rawValue);
            setProperty(property, value);
        }
    }

    /**
     * Reads from one key and writes the decoded text to another, so the encoded entry stays in
     * place.
     */
    protected void decodePropertyUnicodeUrl(String encodedProperty, String decodedProperty)
    {
        String encodedValue = getProperty(encodedProperty);
        if ((encodedValue != null) && (encodedValue.length() != 0))
        {
            String decodedValue = UnicodeUrlEncoder.decode(encodedValue);
            setProperty(decodedProperty, decodedValue);
        }
    }

    /**
     * Replaces the value with its MD5 form in place, so calling it twice hashes the hash.
     */
    protected void encodePropertyMd5(String property)
    {
        String rawValue = getProperty(property);
        if ((rawValue != null) && (rawValue.length() != 0))
        {
            String value = Md5Encryptor.encryptString(rawValue);
            setProperty(property, value);
        }
    }

    /**
     * Splits on '&' and then on the first '=' of each segment, so "k=a=b" stores k as "a=b". A
     * segment with no '=' or an empty name is skipped. An empty segment ends parsing: "a=1&&b=2"
     * stores only a, because the segment between the two '&' is empty.
     */
    protected void parseProperties(String propertiesString)
    {
        if (propertiesString != null)
        {
            int pos = 0;
            String propertyAndValue;
            do
            {
                int nextMarker = propertiesString.indexOf('&', pos);
                if (nextMarker == -1)
                {
                    propertyAndValue = propertiesString.substring(pos);
                    // -1 marks the last segment and ends the loop after this pass.
                    pos = -1;
                }
                else
                {
                    propertyAndValue = propertiesString.substring(pos, nextMarker);
                    pos = nextMarker + 1;
                }
                if (propertyAndValue.length() == 0)
                {
                    break;
                }
                int equalsPos = propertyAndValue.indexOf('=');
                if (equalsPos != -1)
                {
                    String name = propertyAndValue.substring(0, equalsPos);
                    String value = propertyAndValue.substring(equalsPos+1);
                    if (name.length() > 0)
                    {
                        setProperty(name, value);
                    }
                }
            }
            while(pos != -1);
        }
    }

    /**
     * A missing or empty value, or one Integer.valueOf rejects such as "1.5" or "abc", yields 0.
     */
    public int getPropertyAsInt(String property)
    {
        int returnValue = 0;
        String valueString = getProperty(property);
        if ((valueString != null) && (valueString.length() > 0))
        {
            try
            {
                Integer integer = Integer.valueOf(valueString);
                returnValue = integer;
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        return returnValue;
    }

    public boolean getPropertyAsBool(String property)
    {
        boolean returnValue = false;
        String valueString = getProperty(property);

        if ((valueString != null) && (valueString.length() > 0))
        {
            // "1" counts as true; otherwise Boolean.valueOf gives true only for "true" in any
            // case, so "yes" gives false.
            if (valueString.compareToIgnoreCase("1") == 0)
            {
                returnValue = true;
            }
            else
            {
                try
                {
                    Boolean booValue = Boolean.valueOf(valueString);
                    returnValue = booValue;
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
        }

        return returnValue;
    }

    /**
     * Missing or unparsable values yield 0.0.
     */
    public double getPropertyAsDouble(String property)
    {
        double returnValue = 0.0;
        String valueString = getProperty(property);
        if ((valueString != null) && (valueString.length() > 0))
        {
            try
            {
                Double doubleObject = Double.valueOf(valueString);
                returnValue = doubleObject;
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        return returnValue;
    }

    public void setProperty(String property, String value)
    {
        if (m_properties == null)
        {
            m_properties = new HashMap<String, String>();
        }
        m_properties.put(property, value);
    }

    public void setPropertyInt(String property, int intValue)
    {
        // Written as text through StringEx.format; getPropertyAsInt parses it back.
        String value = StringEx.format("%d", intValue);
        setProperty(property, value);
    }

    public void setPropertyDouble(String property, double doubleValue)
    {
        String value = StringEx.format("%f", doubleValue);
        setProperty(property, value);
    }

    public void setPropertyBool(String property, boolean boolValue)
    {
        // Writes "true" or "false", which getPropertyAsBool reads back correctly.
        setProperty(property, boolValue ? "true" : "false");
    }

    /**
     * Never returns null: a null or empty name, a missing key and a null stored value all come
     * back as "".
     */
    public String getProperty(String property)
    {
        String value = null;
        if ((property != null) && (property.length() > 0))
        {
            value = m_properties.get(property);
        }
        if (value == null)
        {
            value = "";
        }
        return value;
    }

    public void setPropertyAndTrim(String property, String value)
    {
        // Trims surrounding whitespace; a null value is stored as null, which getProperty later
        // reports as "".
        setProperty(property, value != null ? value.trim() : value);
    }

    /**
     * Treats ticks as milliseconds and gives minutes and seconds, each padded to two digits;
     * 125000 gives 2 minutes and 5 seconds, and minutes are not capped at 59. Zero or negative
     * input gives "".
     */
    public static String getTimeMinSecString(long ticks)
    {
        String timeString = "";
        if (ticks > 0)
        {
            int minutes = (int)(ticks/1000)/60;
            int seconds = (int)(ticks/1000)%60;
            timeString = StringEx.format("%02d:%02d", minutes, seconds);
        }
        return timeString;
    }

    public void parsePropertyFromXml(String property, String openTag, String xmlLine)
    {
        // Stores the result even when the tag is not found, so the property is overwritten with
        // "".
        String value = getPropertyFromXml(openTag, xmlLine);
        setProperty(property, value);
    }

    /**
     * Derives the close tag by turning "<" into "</" (for example "<name>" becomes "</name>") and
     * searches for it from the start of the open tag. It passes the text from the open tag through
     * the end of the close tag to StringEx.readXmlTag. If either tag is absent, the result is "".
     */
    public String getPropertyFromXml(String openTag, String xmlLine)
    {
        String foundProperty = "";

        int startPos = xmlLine.indexOf(openTag);
        if (startPos != -1)
        {
            String closeTag = openTag.replace("<", "</");
            int endPos = xmlLine.indexOf(closeTag, startPos);
            if (endPos != -1)
            {
                int closeTagLength = closeTag.length();
                String tagLine = xmlLine.substring(startPos, endPos + closeTagLength);
                foundProperty = StringEx.readXmlTag(tagLine, openTag);
            }
        }
        return foundProperty;
    }
}
