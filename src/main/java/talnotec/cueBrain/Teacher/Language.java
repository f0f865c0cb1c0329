/*
 * Represents a speech language as a language code plus a country code, either of which may be
 * empty. Both codes empty means the current language, and "xx" with no country means speech is
 * disabled. getFriendlyName turns the pair into a display name and a sort rank and caches both
 * until a setter clears the cache; compareTo orders by that rank, then by name. equals and
 * hashCode use only the two codes, so instances can serve as HashSet members and lookup keys.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.Locale;

public class Language {

	private String m_languageCode = "";
	private String m_countryCode = "";


	/**
	 * Transient so they are left out of Java serialization. m_cachedSortIndex is only meaningful
	 * once getFriendlyName has filled m_cachedFriendlyName.
	 */
	private transient String m_cachedFriendlyName;
	private transient int m_cachedSortIndex = 0;

	
	public static final String DISABLED_CODE = "xx";


	private static final Unused m_unused = null;
	private static final UnusedDebug m_unused_debug = null;
	private static final UnusedFull m_unused_full = null;



	public Language() {
		super();
	}

	public Language(Language o) {
		super();

		this.copyFrom(o);
	}


	public void copyFrom(Language o) {
		if (o==null || this==o)
			return;

		this.setLanguageCode(o.m_languageCode);
		this.setCountryCode(o.m_countryCode);
	}


	
	public void setToDisabled() {
		this.setLanguageCode(DISABLED_CODE);
		this.setCountryCode("");
		
		this.invalidateCachedFriendly();
	}



	/**
	 * Null becomes "", so the getters never return null after any setter.
	 */
	public void setLanguageCode(String i_language_code) {
		if (i_language_code==null)
			m_languageCode = "";
		else
			m_languageCode = new String(i_language_code);

		this.invalidateCachedFriendly();
	}
	public String getLanguageCode() {
		String language_code = "";
		if (m_languageCode!=null)
			language_code = m_languageCode;
		return language_code;
	}


	public void setCountryCode(String i_country_code) {
		if (i_country_code==null)
			m_countryCode = "";
		else
			m_countryCode = new String(i_country_code);

		this.invalidateCachedFriendly();
	}
	public String getCountryCode() {
		String country_code = "";
		if (m_countryCode!=null)
			country_code = m_countryCode;
		return country_code;
	}



	public String getFriendlyName(Context context) {
		String friendly_name;
		
		// An empty cached name counts as no cache, so an empty result is recomputed on every call.
		// The ranks are 0 for the current language, 1 for disabled and 2 for any real locale.
		if (m_cachedFriendlyName==null || m_cachedFriendlyName.length()<=0) {
			if (this.getLanguageCode().length()==0 && this.getCountryCode().length()==0) {
				friendly_name = context.getString(R.string.IDST_CURRENT_LANGUAGE);
				m_cachedSortIndex = 0;
			}
			else if (this.getLanguageCode().equals(DISABLED_CODE) && this.getCountryCode().length()==0) {
				friendly_name = context.getString(R.string.IDST_DISABLE_SPEECH);
				m_cachedSortIndex = 1;
			}
			else {
				// For example, ("fr", "CA") gives that Locale's display name in the device's
				// default locale.
				Locale loc = new Locale(this.getLanguageCode(), this.getCountryCode());
				friendly_name = loc.getDisplayName();
				m_cachedSortIndex = 2;
			}
			
			m_cachedFriendlyName = friendly_name;
		}
		else {
			friendly_name = m_cachedFriendlyName;
		}
		
		return friendly_name;
	}



	@Override
	public boolean equals(Object o) {
		boolean are_equal = false;

		if(this == o) {
			are_equal = true;
		}
		else if (o instanceof Language) {
			Language other = (Language)o;
			String other_language_code = other.getLanguageCode();
			String other_country_code = other.getCountryCode();

			if (this.getLanguageCode().equals(other_language_code)) {
				if (this.getCountryCode().equals(other_country_code)) {
					are_equal = true;	
				}
			}
		}

		return are_equal;
	}



	@Override
	public int hashCode() {
		// Sums the two hashes, which is consistent with equals since both use only the codes; a
		// null field counts as 0.
		return (m_languageCode!=null ? m_languageCode.hashCode() : 0) +
			   (m_countryCode!=null ? m_countryCode.hashCode() : 0);
	}




	// Returns the code in the format xx_yy
	@Override
	public String toString() {
		// Gives "en_US", or "en" when the country is empty. It gives "" whenever the language code
		// is empty, even if a country is set, and LanguageModel treats that empty result as the
		// current-language item.
		String text = this.getLanguageCode();
		if (text!=null && text.length()>0) {
			if (m_countryCode!=null && m_countryCode.length()>0) {
				text += "_";
				text += m_countryCode;
			}
		}

		return text;
	}



	// If it returns <0, 0, or >0, then the current item is "less than",
	// "equal to" or "greater than" the item specified as the parameter.
	//
	public int compareTo(Language i_lang, Context i_context) {
		int return_value = 0;

		// Get ready for sorting.
		String friendly_name1 = this.getFriendlyName(i_context);
		// Reading the rank right after getFriendlyName ensures it matches the cached name. For
		// example, current (0) sorts before disabled (1), which sorts before every locale (2); two
		// locales are compared with String.compareTo on their names, which is case-sensitive.
		int sort_index1 = m_cachedSortIndex;
		// i_lang must not be null.
		String friendly_name2 = i_lang.getFriendlyName(i_context);
		int sort_index2 = i_lang.m_cachedSortIndex;

		// These are special items, so you have to go in order first.
		if (sort_index1<sort_index2) {
			return_value = -1;
		}
		else if (sort_index1>sort_index2) {
			return_value = +1;
		}
		// If they're the same order (i.e. both normal),
		// then just sort as strings.
		else {
			return_value = friendly_name1.compareTo(friendly_name2);
		}

		return return_value;
	}






	// Gets the language code and the country code from a string
    // in the format en_US.
	//
	public void setFromCode(String i_code) {
		// Splits at the first underscore only: "en_US" gives "en" and "US", "sr_Latn_RS" gives
		// "sr" and "Latn_RS", and null or "" clears both codes.
		m_languageCode = "";
		m_countryCode = "";

	    if (i_code!=null && i_code.length()>0) {
	    	int underscore_pos = i_code.indexOf('_');

	    	if (underscore_pos==-1) {
				m_languageCode = i_code;
			}
			else {
				m_languageCode = i_code.substring(0,underscore_pos);
				m_countryCode = i_code.substring(underscore_pos+1, i_code.length());
			}
	    }
	    
	    this.invalidateCachedFriendly();
	}














	private void invalidateCachedFriendly() {
		m_cachedFriendlyName = null;
	}


}
