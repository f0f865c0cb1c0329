/*
 * Remembers the last licensed or not-licensed server answer in private shared preferences and lets
 * access through unless that answer was not licensed. The constructor reads the stored answer once
 * into m_lastResponse, processServerResponse updates both the field and the stored copy, and
 * allowAccess looks only at the field, so it reflects the newest answer without rereading
 * preferences.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class LaxPolicy implements Policy {
    private static final String TAG = "LaxPolicy";

    // The shared preferences key for our last received server response code.
    private static final String PREF_LAST_RESPONSE = "lastResponseInt";

    // The shared preferences file used for saving the server response.
    private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";

    // Our one backend we use for saving the server response.
    private PreferenceObfuscator m_preferences;
    private int m_lastResponse;

    public LaxPolicy(Context context, Obfuscator obfuscator) {
    	SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        m_preferences = new PreferenceObfuscator(sp, obfuscator);

        // Grab the last server response code we saw, and parse it to an integer.  
    	// Default to the "not licensed" response code.
        String lastResponseString = m_preferences.getString(PREF_LAST_RESPONSE, String.format("%d", -1000));
        // A missing value and unparseable stored text both end as -1000, so with no saved answer
        // access is denied until a licensed answer arrives.
        m_lastResponse = -1000;
        try {
        	m_lastResponse = Integer.parseInt(lastResponseString);
        }
        catch ( Exception e ) {
        }
    }

    // Access is allowed unless the last saved response was "not licensed".
    @Override
    public boolean allowAccess() {
        boolean allow = true;
        if ( m_lastResponse == -1000 ) {
            allow = false;
        }
        return allow;
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {

        // Only "licensed" (1000) and "not licensed" (-1000) responses are cached.
        boolean saveLastResponse = false;
        // Any other code leaves m_lastResponse unchanged, so a stored licensed answer keeps access
        // open across such responses.
        if ( response == 1000 ) {
        	m_lastResponse = response;
            saveLastResponse = true;
        }
        else if ( response == -1000 ) {
        	m_lastResponse = response;
            saveLastResponse = true;
        }
        if ( saveLastResponse ) {
        	m_preferences.putString(PREF_LAST_RESPONSE, String.format("%d", m_lastResponse));
        }
        m_preferences.commit();
    }

}
