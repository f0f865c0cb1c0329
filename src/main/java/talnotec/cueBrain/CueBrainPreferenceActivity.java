/*
 * Builds the settings screen from XML resources when it is created, then prunes one entry
 * depending on build flags. It keeps no state of its own.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrainLite.R;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

/**
 * The settings screen, with the debug settings added in debug builds. The entry that gets speech
 * voices is removed where the voice store is not available.
 */
public class CueBrainPreferenceActivity extends PreferenceActivity {

	private static final String PREF_SPEECH = "speech";
	private static final String PREF_GET_SPEECH_VOICES = "get_speech_voices";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		if (BuildConfig.i_debug) {
			// Loaded after the main file, so the debug entries appear below the regular ones.
			addPreferencesFromResource(R.xml.debug_preferences);
		}
		if (!BuildConfig.isSvoxAvailableInMarket()) {
			PreferenceGroup speech = (PreferenceGroup)findPreference(PREF_SPEECH);
			Preference getVoices = findPreference(PREF_GET_SPEECH_VOICES);
			// Either lookup can be null if its key is absent from the loaded XML; nothing is
			// removed then.
			if ((speech != null) && (getVoices != null)) {
				speech.removePreference(getVoices);
			}
		}
	}
}
