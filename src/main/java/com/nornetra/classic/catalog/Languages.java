/*
 * Groups voices by exact language name into Language entries sorted by that name, and exposes them
 * by index. The first voice seen for a name supplies that entry's ISO country and language codes;
 * later voices with the same name only join its voice list.
 */
package com.nornetra.classic.catalog;

import java.util.ArrayList;
import java.util.Collections;

public class Languages {

	public Languages(ArrayList<Voice> suppVoices){
		for(int i=0;i<suppVoices.size();i++){
			
			boolean hasIt=false;
			// The field initializer of lang runs before this constructor body, so the list exists
			// here even though it is declared below.
			for(int j=0; j<lang.size(); j++){
				if(lang.get(j).langName.equals(suppVoices.get(i).langname())){
					hasIt=true;
					(lang.get(j).voices).add(suppVoices.get(i));
					break;
				}
			}
			if(hasIt == false){
				Language newLang = new Language(suppVoices.get(i).langname(), suppVoices.get(i).isocountrycode(), suppVoices.get(i).isolangcode());
				newLang.voices.add(suppVoices.get(i));
				lang.add(newLang);
			}
		}
		// Sorts with compareTo, a case-sensitive comparison of names, so every index callers use
		// refers to this sorted order.
		Collections.sort(lang);
	}

	public int getCount() { return lang.size(); }

	public String getLangName(int i) { return lang.get(i).langName; }

	public String getIsoCountryCode(int i) { return lang.get(i).isoCountryCode; }

	public String getIsoLangCode(int i) { return lang.get(i).isoLangCode; }

	public ArrayList<Voice> getVoices(int i) { return lang.get(i).voices; }


	private ArrayList<Language> lang = new ArrayList<Language>();


	private class Language implements Comparable<Language> {
		Language(String LangName, String IsoCountryCode, String IsoLangCode){
			langName = LangName;
			isoCountryCode = IsoCountryCode;
			isoLangCode = IsoLangCode;
		}

		ArrayList<Voice> voices = new ArrayList<Voice>();
		String langName;
		String isoCountryCode;
		String isoLangCode;

		public int compareTo(Language another) {
			return this.langName.compareTo(another.langName);
		}
	}

	
	/**
	 * Returns the index of the first language in l, not in this object, whose country code
	 * matches; when none matches it returns 0, the first language.
	 */
	public int findLanguage(String iso, Languages l) {
		for (int i=0;i<l.getCount();++i)
			if (l.getIsoCountryCode(i).equals(iso)) return i;
		return 0;
	}
	
}
