/*
 * Speaks the text of cue elements through Android TextToSpeech when their language is not the
 * current one, or always when native speech is on. speak flushes anything playing and enqueue
 * appends; both go through speakEx. speakEx filters bubble cues, rewrites the language code with
 * the interpreter chain, builds a Locale and checks that the engine supports it. It then cleans
 * the text and sets language, pitch and rate before speaking. canSpeak repeats the same checks
 * without speaking. end waits for the current utterance to finish when onInit registered
 * completion callbacks, and cancel shuts the engine down.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.Teacher.CueLine.CueElement;
import talnotec.cueBrain.Teacher.ISpeechInterpreter.InterpretInfo;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class Speecher implements ISpeecher, OnInitListener, OnUtteranceCompletedListener
{
    /**
     * Also the utterance id of every utterance, so completion callbacks cannot tell one utterance
     * from another.
     */
    private final String TAG = this.getClass().getSimpleName();
	private TextToSpeech m_textToSpeech = null;
	private Type m_type = Type.Woman;
	private boolean m_speakNative = false;
	private boolean m_speakCustomCues = false;
	/**
	 * Set only in onInit when the completion listener registers; end uses it to decide whether
	 * waiting for completion is possible.
	 */
	private boolean m_willGetNotifiedOnUtteranceCompleted = false;
	/**
	 * Once true, the next utterance completion shuts the engine down.
	 */
	private boolean m_ending = false;
	private OnInitListener m_onInitListener = null;
	
	/**
	 * Passed with every speak call: the music stream and a fixed utterance id, without which the
	 * engine would not report completion.
	 */
	HashMap<String,String> m_params = new HashMap<String,String>();
	/**
	 * Languages that last passed the availability check. Only these are stopped before a flushing
	 * speak, and a failed check removes the language.
	 */
	HashSet<String> m_languagesLastKnownAvailable = new HashSet<String>();
	/**
	 * Maps language_country codes to three-letter forms before the Locale is built; filled once by
	 * the constructor.
	 */
	HashMap<String,String> m_complexLanguageCodeRemap = new HashMap<String,String>();
	LinkedList<ISpeechInterpreter> m_interpreters = new LinkedList<ISpeechInterpreter>();
    /**
     * Read by isLocaleAvailable to decide whether a language-only match is enough.
     */
    boolean m_countryStrict = false;

	/**
	 * countryStrict Means that the country in the Locale 
	 * must match exactly as reported by 
	 * TextToSpeech.isLanguageAvailable()
	 */
	public Speecher(Context context, OnInitListener onInitListener, boolean countryStrict)
	{
	    if (BuildConfig.i_log)
	        Log.v(TAG, "Constructor");
	    m_context = context;
		m_onInitListener = onInitListener;
		m_countryStrict = countryStrict;
	    initRemapComplexLanguageCodeMap();
	    
	    // If construction throws, m_textToSpeech stays null, so canSpeak returns false and speakEx
	    // does nothing; otherwise the engine reports readiness later through onInit.
	    try
        {
            m_textToSpeech = new TextToSpeech(m_context, this);
        }
        catch (Exception e)
        {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }
	    m_params.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
	    m_params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);
	    // The romaji interpreter is the one interpreter added here, so it alone rewrites language
	    // codes and text.
	    m_interpreters.add(new RomajiSpeechInterpreter(m_context));
	}

	@Override
    public void speak(CueLine cueLine, CueElement cueElement, boolean isBubbleCue)
	{
	    if (BuildConfig.i_log)
	        Log.v(TAG, StringEx.format("speak(\"%s\", %s)", cueLine.toString(), cueElement.toString()));
		speakEx(cueLine, cueElement, isBubbleCue, false);
	}
	
	@Override
    public void enqueue(CueLine cueLine, CueElement cueElement, boolean isBubbleCue)
	{

	    if (BuildConfig.i_log)
	        Log.v(TAG, StringEx.format("enqueue(\"%s\", %s)", cueLine.toString(), cueElement.toString()));
		speakEx(cueLine, cueElement, isBubbleCue, true);
	}

	private Context m_context = null;
	
	@Override
	public boolean canSpeak(CueLine cueLine, CueElement cueElement, boolean isBubbleCue)
	{
	    // Uses the same filters as speakEx. A bubble cue needs custom cues enabled, the text must
	    // be non-empty, the language must be non-current unless native speech is on, and the
	    // engine must report the locale available.
	    boolean canSpeak = false;
	    
	    if (!(isBubbleCue && !m_speakCustomCues) 
	            && cueLine != null && m_textToSpeech != null)
	    {
	        String textToSpeak = cueLine.getSpeakElement(cueElement);
	        if (textToSpeak != null && textToSpeak.length() > 0)
	        {
	            String language = cueLine.getElementLanguage(cueElement);
	            
	            // interpret the language code
	            language = interpretLanguageCode(language);
	            
	            if (m_speakNative 
	                    || !CueBrain.isLanguageCurrent(language))
                {
	                Locale locale = determineLocale(language);
	                if (isLocaleAvailable(locale))
	                    canSpeak = true;
	            }
	        }
	    }
	    return canSpeak;
	}
	
	/**
	 * Each interpreter receives the previous one's output, so the order of m_interpreters matters.
	 */
	private String interpretLanguageCode(String language)
	{
	    for (ISpeechInterpreter interpreter : m_interpreters)
	    {
	        if (interpreter != null)
	            language = interpreter.interpretLanguageCode(language);
	    }
	    return language;
	}
	
    /**
     * Interpreters may change both fields of the shared InterpretInfo, but only the text is
     * returned.
     */
    private String interpret(String text, String languageCode)
    {
        InterpretInfo info = new InterpretInfo();
        info.m_text = text;
        info.m_languageCode = languageCode;
        for (ISpeechInterpreter interpreter : m_interpreters)
        {
            if (interpreter != null)
                interpreter.interpret(info);
        }
        return info.m_text;
    }

	private void speakEx(CueLine cueLine, CueElement cueElement, boolean isBubbleCue, boolean queue)
	{
	    try
	    {
            if (!(isBubbleCue && !m_speakCustomCues) 
                    && cueLine != null && m_textToSpeech != null)
            {
                String textToSpeak = cueLine.getSpeakElement(cueElement);
                if (textToSpeak != null && textToSpeak.length() > 0)
                {
                    // determine the language
                    String language = cueLine.getElementLanguage(cueElement);
                    // The untranslated code is kept because interpret receives the original, while
                    // the locale checks use the interpreted one.
                    String languageOriginal = language;
                    
                    // interpret the language code
                    language = interpretLanguageCode(language);
                    
                    // In flush mode the engine is stopped only for a language already known to
                    // work, so a request that then fails the availability check does not cut off
                    // speech already playing.
                    if (m_speakNative 
                            || !CueBrain.isLanguageCurrent(language))
                    {
                        // first thing to do is stop anything that may still be running...
                        if (!queue && m_languagesLastKnownAvailable.contains(language))
                            m_textToSpeech.stop();
                        
                        Locale locale = determineLocale(language);
                        if (isLocaleAvailable(locale))
                        {
                            m_languagesLastKnownAvailable.add(language);
                            // speak slashes as pauses and collapse repeated punctuation
                            textToSpeak = textToSpeak.replace("/", ". ").replace('_', ' ').replace('~', ' ').replace("...", ".").replace("..", ".");
                            // The cleaning above turns "a/b...c" into "a. b...c" and then "a.
                            // b.c", and turns underscores and tildes into spaces.
                            textToSpeak = interpret(textToSpeak, languageOriginal);
                            
                            // Language, pitch and rate are set for each utterance, since each call
                            // may use another language and setType may have changed the voice.
                            m_textToSpeech.setLanguage(locale);
	            			setupPitchAndRate();
                            if (BuildConfig.i_log)
                                Log.v(TAG, StringEx.format("speakEx(\"%s\"), enqueue=%s", textToSpeak, queue ? "true" : "false"));
                            m_textToSpeech.speak(textToSpeak, queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, m_params);
                        }
                        else
                            m_languagesLastKnownAvailable.remove(language);
	                }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        DialogUtility.showExceptionDialogIfDebug(m_context, e);
	    }
	}

    /**
     * With countryStrict, only LANG_COUNTRY_AVAILABLE counts; otherwise any result other than
     * missing data or not supported counts. An exception from the engine counts as unavailable.
     */
    private boolean isLocaleAvailable(Locale locale)
    {
        boolean isAvailable = false;
        try
        {
            int result = m_textToSpeech.isLanguageAvailable(locale);
            if (result != TextToSpeech.LANG_MISSING_DATA 
                    && result != TextToSpeech.LANG_NOT_SUPPORTED)
            {
                if (m_countryStrict)
                {
                    if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE)
                        isAvailable = true;
                }
                else
                {
                    isAvailable = true;
                }
            }
        }
        catch (Exception e)
        {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }

        return isAvailable;
    }

    /**
     * Null or empty gives the default locale. Codes longer than three characters are split at '_':
     * "en_US" gives language "en" and country "US", and "zh_HK" is first remapped to "zho_HKG".
     * Without '_', the whole code is the language. Shorter codes get the current language's
     * country only when they are the current language.
     */
    private Locale determineLocale(String language)
    {
        Locale locale = null;
        if (language == null || language.length() == 0)
            locale = Locale.getDefault();
        else
        {
            // remove any language codes that android doesn't understand
            language = remapComplexLanguageCode(language);
            
            if (language.length() > 3)
            {
                int delimPos = language.indexOf('_');
                if (delimPos == -1 && delimPos < (language.length() - 1))
                    locale = new Locale(language);
                else
                {
                    String languageCode = language.substring(0, delimPos);
                    String countryCode = language.substring(delimPos + 1);
                    locale = new Locale(languageCode, countryCode);
                }
            }
            else
            {
                if (CueBrain.isLanguageCurrent(language))
                {
                    String countryCode = CueBrain.getCurrentLanguageCountryCode();
                    locale = new Locale(language, countryCode);
                }
                else
                    locale = new Locale(language);
            }
        }
        if (locale == null)
            locale = Locale.getDefault();
        return locale;
    }
	
	private void initRemapComplexLanguageCodeMap()
    {
        m_complexLanguageCodeRemap.put("zh_HK", "zho_HKG");
        m_complexLanguageCodeRemap.put("zh_CN", "zho_CHN");
        m_complexLanguageCodeRemap.put("zh_TW", "zho_CHN");
        m_complexLanguageCodeRemap.put("zh_MN", "zho_CHN");
    }
    
    /**
     * Returns the input unchanged when it has no mapping.
     */
    private String remapComplexLanguageCode(String complexLanguageCode)
    {
        String languageCode = m_complexLanguageCodeRemap.get(complexLanguageCode);
        if (languageCode == null || languageCode.length() == 0)
            languageCode = complexLanguageCode;
        return languageCode;
    }
    
    @Override
    public void setType(Type type)
    {
    	m_type = type;
    }

	/**
	 * Types not listed in the switch keep pitch and rate at 1.0.
	 */
	private void setupPitchAndRate()
	{
		if (m_textToSpeech != null)
		{
	        float pitch = 1.0f;
	        float rate = pitch;
	        switch (m_type)
	        {
	        case Woman:
	            pitch = 1.0f;
	            rate = 1.0f;
	            break;
	        case Man:
	            pitch = 0.5f;
	            rate = 1.0f;
	            break;
	        case Ogre:
	            pitch = 0.01f;
	            rate = 0.3f;
	            break;
	        case Elf:
	            pitch = 2.00f;
	            rate = 1.5f;
	            break;
	        }
	        
            try
            {
	            m_textToSpeech.setPitch(pitch);
	            m_textToSpeech.setSpeechRate(rate);
            }
            catch (Exception e)
            {
                DialogUtility.showExceptionDialogIfDebug(m_context, e);
            }
		}
	}

    @Override
    public void setSpeakNative(boolean speakNative)
    {
        m_speakNative = speakNative;
    }
    
    @Override
    public void setSpeakCustomCues(boolean speakCustomCues)
    {
        m_speakCustomCues = speakCustomCues;
    }
    
    /**
     * After shutdown the field is nulled, so later speak, canSpeak and end calls do nothing;
     * nothing in this class creates the engine again.
     */
    @Override
    public void cancel()
    {
        if (BuildConfig.i_log)
            Log.v(TAG, "cancel()");
        if (m_textToSpeech != null)
        {
            if (BuildConfig.i_log)
                Log.v(TAG, "cancel(), m_textToSpeech.shutdown()");
            try
            {
                m_textToSpeech.shutdown();
            }
            catch (Exception e)
            {
                DialogUtility.showExceptionDialogIfDebug(m_context, e);
            }
            m_textToSpeech = null;
        }
    }
    
    @Override
    public void end()
    {
        if (BuildConfig.i_log)
            Log.v(TAG, "end()");
        if (m_textToSpeech != null)
        {
            try
            {
	            // Waits only when the completion listener is registered and something is speaking,
	            // since otherwise no callback would ever arrive to call cancel.
	            if (m_willGetNotifiedOnUtteranceCompleted 
		            && m_textToSpeech.isSpeaking())
	            {
	                if (BuildConfig.i_log)
	                    Log.v(TAG, "end(), ending...");
	                m_ending = true;
	            }
	            else
	            {
	                if (BuildConfig.i_log)
	                    Log.v(TAG, "end(), canceling...");
	                cancel();
	            }
            }
            catch (Exception e)
            {
                DialogUtility.showExceptionDialogIfDebug(m_context, e);
            }
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId)
    {
        if (BuildConfig.i_log)
            Log.v(TAG, StringEx.format("onUtteranceCompleted(%s)", utteranceId));
        // Completions before end are ignored; the first one after end shuts the engine down.
        if (m_ending)
        {
            if (BuildConfig.i_log)
                Log.v(TAG, StringEx.format("onUtteranceCompleted(%s), ending...", utteranceId));
            cancel();
        }
    }

    @Override
    public void onInit(int status)
    {
        if (BuildConfig.i_log)
            Log.v(TAG, StringEx.format("onInit(%d)", status));
        // The caller's listener hears the status before the completion listener is set up.
        if (m_onInitListener != null)
            m_onInitListener.onInit(status);
        m_willGetNotifiedOnUtteranceCompleted = false;
        // If registration throws, the method returns with the flag still false, and the finally
        // block still logs.
        try
        {
            if (m_textToSpeech.setOnUtteranceCompletedListener(this) == TextToSpeech.SUCCESS)
                m_willGetNotifiedOnUtteranceCompleted = true;
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            if (BuildConfig.i_log)
                Log.v(TAG, StringEx.format("onInit(%d), m_willGetNotifiedOnUtteranceCompleted=%s", status, m_willGetNotifiedOnUtteranceCompleted ? "true" : "false"));
        }
    }
}
