/*
 * Reads the voice asset once, in the constructor, into a list of Voice objects that getList then
 * hands out. The asset is never read again, so a changed asset shows only in a new instance.
 */
package com.nornetra.classic.catalog;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The voices listed in the asset svoc.dat. Its first line is the ignore list read by
 * Voices.removeIgnored and is skipped here. Every later line is one voice, its fields separated by
 * ';' in the order of Voice's constructor:
 * svoxname;publicname;twocharisolangcode;isolangcode;isocountrycode;langname;gender;age;packageName
 * Lines with fewer fields are skipped.
 */
public class SupportedVoicesList {

	private static final String VOICE_FILE_NAME = "svoc.dat";
	private static final int NUM_FIELDS = 9;

	private ArrayList<Voice> m_list = new ArrayList<Voice>();

	public SupportedVoicesList(Context context) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(VOICE_FILE_NAME), "UTF-8"));
		try {
			// the ignore list
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				// String.split drops trailing empty fields, so "a;b;c;d;e;f;g;h;" gives 8 fields
				// and the line is skipped. Fields beyond the ninth are ignored.
				String[] fields = line.split(";");
				if (fields.length >= NUM_FIELDS) {
					m_list.add(new Voice(context, fields[0], fields[1], fields[2], fields[3], fields[4],
							fields[5], fields[6], fields[7], fields[8]));
				}
			}
		} finally {
			reader.close();
		}
	}

	public ArrayList<Voice> getList() {
		// Returns the live list, not a copy, so callers' changes show here.
		return m_list;
	}
}
