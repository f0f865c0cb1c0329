/*
 * Manages the text-to-speech speecher for one activity. loadPreferences creates or drops it
 * according to the "speak" preference, and createSpeecher sets its voice type and speaking options
 * from preferences. Because this object is passed to Speecher as the init listener, onInit runs
 * the create handler on success and drops the speecher on failure. Pause and destroy end or cancel
 * it and release the reference. The create handler has to be set before loadPreferences for it to
 * run after initialisation.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ISpeecher;
import talnotec.cueBrain.Teacher.Speecher;
import talnotec.cueBrain.Utility.StringEx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class SpeechRequest
  implements
    TextToSpeech.OnInitListener
{
  private final String TAG = getClass().getSimpleName();

  private Context m_context = null;
  private Activity m_activity = null;

  // Speecher, which can be killed and restarted, depending on the current
  // activity's preference.
  private ISpeecher m_speecher = null;

  private Runnable m_onCreateHandler;

  public SpeechRequest(Activity activity) {
    if (BuildConfig.i_log) {
      Log.v(TAG, "Constructor");
    }
    m_context = activity;
    m_activity = activity;
    // The check comes after the assignments, so a null activity throws at construction.
    if (m_context == null || m_activity == null) {
      throw new NullPointerException();
    }
  }

  public void onDestroy() {
    if (BuildConfig.i_log) {
      Log.v(TAG, "onDestroy()");
    }
    // loadPreferences and createSpeecher read m_activity, so they must not be called after this.
    m_context = null;
    m_activity = null;
    if (m_speecher != null) {
      m_speecher.cancel();
      m_speecher = null;
    }
  }

  public void onPause() {
    if (BuildConfig.i_log) {
      Log.v(TAG, "onPauseEx()");
    }
    onPauseEx(false);
  }

  /**
   * A soft pause ends the speecher and a hard pause cancels it. Either way the reference is
   * dropped, so the next loadPreferences builds a new one.
   */
  public void onPauseEx(boolean softPause) {
    if (BuildConfig.i_log) {
      Log.v(TAG, StringEx.format("onPauseEx(%s)", softPause ? "true" : "false"));
    }
    if (m_speecher != null) {
      if (softPause) {
        m_speecher.end();
      }
      else {
        m_speecher.cancel();
      }
      m_speecher = null;
    }
  }

  public void setOnCreateHandler(Runnable handler) {
    m_onCreateHandler = handler;
  }

  public void loadPreferences() {
    if (BuildConfig.i_log) {
      Log.v(TAG, "loadPreferences()");
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
    // Speech counts as enabled whenever a speecher is held.
    boolean speecherCurrentlyEnabled = m_speecher != null ? true : false;
    boolean speecherEnabled = prefs.getBoolean("speak", true);
    if (speecherEnabled) {
      if (!speecherCurrentlyEnabled) {
        createSpeecher();
      }
    }
    else {
      if (m_speecher != null) {
        m_speecher.cancel();
        m_speecher = null;
      }
    }
  }

  /**
   * Called when the text-to-speech engine has initialised. On success the
   * create handler is run; otherwise the speecher is dropped.
   * 
   * @see talnotec.cueBrain.Teacher.Speecher
   */
  public void onInit(int status) {
    if (BuildConfig.i_log) {
      Log.v(TAG, StringEx.format("onInit(%s)", status));
    }
    if (status == TextToSpeech.SUCCESS) {
      // The handler runs only while a speecher is still held, so a success reported after a pause
      // or cancel does nothing.
      if (m_speecher != null && m_onCreateHandler != null) {
        m_onCreateHandler.run();
      }
    }
    else {
      if (m_speecher != null) {
        m_speecher.cancel();
        m_speecher = null;
      }
    }
  }

  private void createSpeecher() {
    if (BuildConfig.i_log) {
      Log.v(TAG, "createSpeecher()");
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
    if (m_speecher == null) {
      boolean countryStrict = false;
      // This object is the init listener that receives onInit; country matching is not strict.
      m_speecher = new Speecher(m_activity, this, countryStrict);
    }
    // Woman is the default and also covers any unrecognised preference string.
    ISpeecher.Type desiredType = ISpeecher.Type.Woman;
    String typeString = prefs.getString("speech_character", "speech_character_woman");
    if (typeString.equals("speech_character_elf")) {
      desiredType = ISpeecher.Type.Elf;
    }
    else if (typeString.equals("speech_character_woman")) {
      desiredType = ISpeecher.Type.Woman;
    }
    else if (typeString.equals("speech_character_man")) {
      desiredType = ISpeecher.Type.Man;
    }
    else if (typeString.equals("speech_character_ogre")) {
      desiredType = ISpeecher.Type.Ogre;
    }
    m_speecher.setType(desiredType);
    // Both options default to true when unset.
    boolean speakNative = prefs.getBoolean("speak_native", true);
    m_speecher.setSpeakNative(speakNative);
    boolean speakCustomCues = prefs.getBoolean("speak_custom_cues", true);
    m_speecher.setSpeakCustomCues(speakCustomCues);
  }

  /**
   * Returns null while speech is off, after a pause, or after a failed initialisation.
   */
  ISpeecher getSpeecher() {
    return m_speecher;
  }
}
