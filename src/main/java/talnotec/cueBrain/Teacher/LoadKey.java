/*
 * Identifies a loaded cue set by a name, an optional GUID and an inverted flag, and turns these
 * into a key string containing only letters, digits, braces and '-'. The key string is cached;
 * setters that change its inputs reset the cache to null, and the next toString rebuilds it.
 * compareTo orders keys by that string. The name's text before its first and second '-' is parsed
 * and validated as the cue and answer language codes. The friendly name is for display and gains a
 * '!' prefix when the inverted flag differs from the natural inversion.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.StringEx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class LoadKey implements Serializable, Comparable<LoadKey>
{
    private static final long serialVersionUID = -6181517228904440877L;
    public static final String INVERTED_PREFIX = "-";
    /**
     * Any character not in this set is replaced with '_' when a key string is built.
     */
    private static final String m_ValidLoadedFilesKeyChars = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789{}-");
    private String m_name = "";
    private String m_guid = "";
    private boolean m_inverted = false;
    /**
     * Null marks the cache as stale, so toString must rebuild it.
     */
    private String m_cachedKeyString = null;
    private String m_friendlyName = "";
    private boolean m_naturallyInverted = false;

    @Override
    public String toString()
    {
        if (null == m_cachedKeyString)
        {
            GenerateCachedKeyString();
        }
        // Returns a copy of the cached string.
        return new String(m_cachedKeyString);
    }

    @Override
    public int compareTo(LoadKey another)
    {
        // Compares built key strings, so inverted keys are ordered by their leading '-'.
        return toString().compareTo(another.toString());
    }

    public void SetName(Filename filename)
    {
        String filenameString = filename.GetNameWithoutExtension();
        SetName(filenameString);
    }
    public void SetName(String name)
    {
        m_name = name;
        // Setting the name also resets the friendly name to the same text.
        m_friendlyName = name;
        m_cachedKeyString = null;
    }
    public String GetName()
    {
        return new String(m_name);
    }

    public void SetFriendlyName(String name)
    {
        // Null becomes empty, which makes GetFriendlyName fall back to the name. The cache is not
        // cleared because the friendly name is not part of the key.
        if (name == null) name = "";
        m_friendlyName = name;
    }
    public String GetFriendlyName()
    {
        String name;
        if (m_friendlyName != null && m_friendlyName.length() > 0)
        {
            name = m_friendlyName;
        }
        else
        {
            name = GetName();
        }
        // Adds '!' when exactly one of inverted and naturally inverted is true.
        if ((m_inverted && !m_naturallyInverted) ||
            (!m_inverted && m_naturallyInverted))
        {
            name = "!" + name;
        }
        return name;
    }

    public void SetGuid(String guid)
    {
        m_guid = guid;
        m_cachedKeyString = null;
    }
    public String GetGuid()
    {
        return m_guid;
    }

    public void Invert()
    {
        // Clears the cache so the next key string gains the '-' prefix.
        m_inverted = true;
        m_cachedKeyString = null;
    }

    private void GenerateCachedKeyString()
    {
        m_cachedKeyString = GenerateKeyString(m_name);
    }

    public String GenerateOld5xKeyString()
    {
        // Builds the key from the GUID when it is non-empty and from the name otherwise, using the
        // same sanitizing and prefix rules.
        String result = m_guid;
        if (m_guid == null || m_guid.contentEquals("")) result = m_name;
        return GenerateKeyString(result);
    }

    /**
     * The result is one character per input character, plus a leading '-' when inverted. Example:
     * an inverted key named "en-fr my list" gives "-en-fr_my_list".
     */
    private String GenerateKeyString(String LoadedString)
    {
        String key = new String();
        if (m_inverted)
        {
            key += "-";
        }

        if (null != LoadedString)
        {
            for (int loadedPos = 0; loadedPos < LoadedString.length(); loadedPos++)
            {
                char thisChar = StringEx.GetAt(LoadedString, loadedPos);
                if (m_ValidLoadedFilesKeyChars.indexOf(thisChar) == -1)
                {
                    key += "_";
                }
                else
                {
                    key += thisChar;
                }
            }
        }
        return key;
    }

    public void setFromCacheHeader(CacheHeader cacheHeader)
    {
        if (cacheHeader != null)
        {
            String friendlyName = cacheHeader.getFriendlyName();
            if (friendlyName != null && friendlyName.length() > 0)
            {
                SetFriendlyName(friendlyName);
            }
        }
    }

    /**
     * Accepts a two-letter lowercase code such as "en", or a five-character code with '_' followed
     * by two uppercase letters, such as "pt_BR". A five-character code without '_' fails because
     * that branch requires length 2.
     */
    private boolean validateLoadKeyLanguageCode(String languageCode)
    {
        boolean ok = false;
        int length = languageCode.length();
        if (languageCode != null && (length == 2 || length == 5))
        {
            int separatorIndex = languageCode.indexOf('_');
            if (separatorIndex == -1)
            {
                if (length == 2 && languageCode.toLowerCase().contentEquals(languageCode))
                {
                    ok = true;
                }
            }
            else
            {
                String majorString = languageCode.substring(0, separatorIndex);
                if (majorString.toLowerCase().contentEquals(majorString))
                {
                    String minorString = languageCode.substring(separatorIndex + 1, Math.min(separatorIndex + 3, length));
                    if (minorString.length() == 2 && minorString.toUpperCase().contentEquals(minorString))
                    {
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }
    public String getCueLanguage()
    {
        String cueLanguage = null;
        // The cue language is the text before the first '-'. "en-fr-words" gives "en", and a name
        // with no '-' gives null.
        int cueSeparatorIndex = m_name.indexOf('-');
        if (cueSeparatorIndex != -1)
        {
            String cue = m_name.substring(0, cueSeparatorIndex);
            if (validateLoadKeyLanguageCode(cue))
            {
                cueLanguage = cue;
            }
        }
        return cueLanguage;
    }
    public String getAnswerLanguage()
    {
        String answerLanguage = null;
        int cueSeparatorIndex = m_name.indexOf('-');
        if (cueSeparatorIndex != -1)
        {
            // The answer language needs a second '-' to close it. "en-fr-words" gives "fr", while
            // "en-fr" gives null.
            int answerSeparatorIndex = m_name.indexOf('-', cueSeparatorIndex + 1);
            if (answerSeparatorIndex != -1)
            {
                String answer = m_name.substring(cueSeparatorIndex + 1, answerSeparatorIndex);
                if (validateLoadKeyLanguageCode(answer))
                {
                    answerLanguage = answer;
                }
            }

        }
        return answerLanguage;
    }

    public boolean isTest()
    {
        boolean test = false;
        // Matches "test" on the friendly name, ignoring case. The static overload applies the same
        // check to a given string.
        if (m_friendlyName != null && m_friendlyName.compareToIgnoreCase("test") == 0)
        {
            test = true;
        }
        return test;
    }

    public static boolean isTest(String loadKeyName)
    {
        boolean test = false;
        if (loadKeyName != null && loadKeyName.compareToIgnoreCase("test") == 0)
        {
            test = true;
        }
        return test;
    }

    public static String getLoadKeyStringWithoutInvertPrefix(String loadKeyString)
    {
        // Null or empty input gives "". Otherwise exactly one leading INVERTED_PREFIX is removed,
        // and other strings are returned unchanged.
        String returnedString = "";
        if (loadKeyString != null && loadKeyString.length() > 0)
        {
            returnedString = loadKeyString;
            if (loadKeyString.startsWith(INVERTED_PREFIX))
            {
                int length = INVERTED_PREFIX.length();
                returnedString = loadKeyString.substring(length);
            }
        }
        return returnedString;
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException
    {
        // After default deserialization, the friendly name is made non-null and the cached key is
        // dropped, so the key is rebuilt from the restored fields.
        objectInputStream.defaultReadObject();
        if (m_friendlyName == null) m_friendlyName = "";
        m_cachedKeyString = null;
    }
}
