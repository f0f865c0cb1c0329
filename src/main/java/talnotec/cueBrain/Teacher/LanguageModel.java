/*
 * Keeps Language items in a linked list sorted by Language.compareTo, inserting each new one at
 * its sorted position. getIndexByLanguageAddIfDoesntExist finds a language by equals or adds it,
 * and returns its position. areAnyLanguagesAvailable reports whether any item other than the
 * current and disabled ones exists. m_context is only handed to compareTo so it can resolve
 * display names.
 */
package talnotec.cueBrain.Teacher;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

public class LanguageModel {

	private Context m_context;

	private LinkedList<Language> m_data = new LinkedList<Language>();

	public LanguageModel(Context context) {
		super();

		m_context = context;
	}




	public int getCount() {
		return m_data.size();
	}


	public Language getLanguage(int i_index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getCount()-1.
		return m_data.get(i_index);
	}

	public int getIndexByLanguageAddIfDoesntExist(String i_languageCode) {
		Language language = new Language();
		// Parses a code such as "de_DE" first, so "" and null both map to the empty
		// current-language item.
		language.setFromCode(i_languageCode);
		return getIndexByLanguageAddIfDoesntExist(language);
	}

	// Searches for the specified item in the list, and returns
	// its index if found.
	//
	// If not found, adds it and returns its new index.
	// Returns 0 (the default language index) for a null or empty language.
	//
	public int getIndexByLanguageAddIfDoesntExist(Language i_language) {
		int index = 0;

		if (i_language==null)
			return index;

        int count = 0;
        boolean found = false;
		Iterator<Language> it = m_data.iterator();
		while(it.hasNext()){
			Language loop_language = it.next();

			if (loop_language!=null && loop_language.equals(i_language)) {
				found = true;
				index = count;
				break;
			}

			count++;
		}


		// If we didn't find it and it is NOT
		// the auto language item, then add it.
		//
		if (found==false) {
			String item_string = i_language.toString();
			// An empty toString marks the current-language item, or a code with no language part.
			// Such an item is not added, and 0 is returned, which is where the current-language
			// item sorts in a discovered model.
			if (item_string.length()>0) {
				// Adds a copy, so later changes to i_language do not affect the listed item.
				Language new_item = new Language(i_language);
				index = this.add(new_item);
			}
		}


		return index;
	}




    /**
     * Returns the position of the inserted item, or 0 if newItem is null. For example, with
     * [current, disabled, "English", "French"], adding "German" compares greater than all four, so
     * it goes in at index 4. An item equal to one already listed is inserted before it; duplicates
     * are not rejected.
     */
    public int add(Language newItem) {
    	int index = 0;
    	
    	if (newItem==null || m_data==null)
    		return index;

    	if (!m_data.isEmpty()) {



    		int insert_location = 0;
			Iterator<Language> it = m_data.iterator();
			while(it.hasNext()){
				Language loop_language = it.next();

				int compare_result = newItem.compareTo(loop_language, m_context);
				if (compare_result<=0) {
					break;
				}

				insert_location++;
			}
    		m_data.add(insert_location, newItem);
    		index = insert_location;
    		
    		
    	}
    	else {
    		m_data.add(newItem);
    	}
    	
    	return index;
    }
	
	

	public boolean areAnyLanguagesAvailable() {
		boolean any_available = false;
		
		Iterator<Language> it = m_data.iterator();
		while(it.hasNext()){
			Language loop_language = it.next();
			
			if (loop_language==null)
				continue;

			String language_code = loop_language.toString();
			// The disabled item's toString is exactly "xx" because its country is empty, so it is
			// skipped here along with the empty current-language item.
			if (language_code==null || language_code.length()<=0 || language_code.equals(Language.DISABLED_CODE))
				continue;
			
			// If there's anything with a length and it isn't
			// the disabled language, then we know 
			// something is available.
			any_available = true;
			break;
		}
		
		return any_available;
	}


}
