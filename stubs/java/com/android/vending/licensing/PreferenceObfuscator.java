// Stand-in for PreferenceObfuscator of Google's License Verification Library: shared preferences
// whose values go through an Obfuscator.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
	private SharedPreferences m_preferences;
	private Obfuscator m_obfuscator;
	private SharedPreferences.Editor m_editor = null;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		m_preferences = sp;
		m_obfuscator = o;
	}

	public void putString(String key, String value) {
		if (m_editor == null) {
			m_editor = m_preferences.edit();
		}
		m_editor.putString(key, m_obfuscator.obfuscate(value, key));
	}

	// The default is returned when nothing is stored or the value cannot be read back.
	public String getString(String key, String defValue) {
		String result = defValue;
		String value = m_preferences.getString(key, null);
		if (value != null) {
			try {
				// Catches any Exception, where the library catches only ValidationException.
				result = m_obfuscator.unobfuscate(value, key);
			} catch (Exception e) {
				result = defValue;
			}
		}
		return result;
	}

	public void commit() {
		if (m_editor != null) {
			m_editor.commit();
			m_editor = null;
		}
	}
}
