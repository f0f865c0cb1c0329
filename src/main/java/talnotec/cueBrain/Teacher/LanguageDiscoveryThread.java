/*
 * Builds, in the background, a LanguageModel of the languages that text-to-speech can speak. The
 * constructor creates a Speecher whose init callback sets m_speechInitialized. runInternal waits
 * for that flag, probes each available Locale through isLanguageSupported, and publishes the model
 * through getDiscoveredModel unless the thread was canceled. The handler and message id are passed
 * on to BetterThread.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.BetterThread;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.HashSet;
import java.util.Locale;

public class LanguageDiscoveryThread extends BetterThread {

	public LanguageModel getDiscoveredModel() {
		return m_discoveredModel;
	}
	private LanguageModel m_discoveredModel = null;


	private Context m_context;

	private Speecher m_speecher = null;

    /**
     * Volatile because the text-to-speech init callback writes it on a different thread from
     * runInternal, which polls it.
     */
    private volatile boolean m_speechInitialized = false;
	private TextToSpeech.OnInitListener m_onSpeechInitListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status){
			m_speechInitialized = true;
		}
	};



	public LanguageDiscoveryThread(Context i_context, Handler i_handler, int i_messageOnDone, int i_activeUserId) {
		super(i_handler, i_messageOnDone);

		boolean i_country_strict = true;
		
		m_speecher = new Speecher(i_context, m_onSpeechInitListener, i_country_strict);
		m_speecher.setSpeakCustomCues(true);

		// The Speecher gets the Context as passed, while createModel uses the application context
		// kept here.
		m_context = i_context.getApplicationContext();
	}



	@Override
	protected void runInternal() throws Exception {

    	// Waits at most 50 × 100 ms, about 5 seconds; if initialization has not finished by then,
    	// probing goes ahead anyway.
    	for (int i=0; i<50; i++) {
    		if (this.m_speechInitialized) {
    			break;
    		}
    		SystemClock.sleep(100);
    	}
    	

		LanguageModel tmp_model = this.createModel();
		// A canceled run leaves m_discoveredModel null, and so does a cancel during createModel,
		// which then returns null.
		if (this.wasCanceled()==false) {
			m_discoveredModel = tmp_model;
		}
		// Stops the Speecher whether or not the run was canceled.
		m_speecher.cancel();
	}




	private LanguageModel createModel() {

		LanguageModel tmp_model = new LanguageModel(m_context);
		// Tracks added items by Language.equals, so locales that map to the same code pair, such
		// as variants of one language and country, are probed only once.
		HashSet<Language> already = new HashSet<Language>();
		CueLine reusable_cue_line = new CueLine();
		reusable_cue_line.SetCue("whatever");



		// Always add the current language option being used as the first item.
		Language item_language = new Language();
		// The empty Language is the current-language item, and the disabled item follows it;
		// neither is probed.
		tmp_model.add(item_language);
		already.add(item_language);




		// Always add the disabled item.
		item_language = new Language();
		item_language.setToDisabled();
		tmp_model.add(item_language);
		already.add(item_language);





		// Loop through all languages, just adding the
		// ones that succeed for using Text to Speech.
		Locale[] possible_values = Locale.getAvailableLocales();
		for (int i=0; i<possible_values.length; i++) {
			Locale loc = possible_values[i];
			if (loc!=null) {
				Language item = new Language();
				item.setLanguageCode(loc.getLanguage());
				item.setCountryCode(loc.getCountry());

				if (already.contains(item)==false) {
					boolean is_supported = this.isLanguageSupported(item, reusable_cue_line);
					if (is_supported) {
						tmp_model.add(item);
						already.add(item);
					}
				}
			}



			// Checked once per locale, so a cancel ends the loop within one probe and discards the
			// partial model.
			if (this.wasCanceled()) {
				tmp_model = null;
				break;
			}
		}


		return tmp_model;
	}









	
	// Uses Text To Speech to attempt to "speak"
	// a valid word in the specified language.
	//
	// If the operation succeeds, returns true.
	//
	// Otherwise returns false.
	//
	private boolean isLanguageSupported(Language language, CueLine i_reusable_cue_line) {
	   	boolean is_supported = false;


		try {
	    	// If initialization never completed, every locale is treated as supported; any
	    	// exception thrown during the probe leaves the result false.
	    	if (m_speechInitialized && m_speecher!=null) {
	    		i_reusable_cue_line.setCueLanguage(language.toString());


	    		boolean can_speak = m_speecher.canSpeak(i_reusable_cue_line, CueLine.CueElement.elementCue, true);
	    		if (can_speak) {
	    			is_supported = true;
	    		}
	    	}
	    	else {
	    		// If still initializing, just assume true.  Still better
	    		// to show this language than nothing at all.
	    		is_supported = true;
	    	}
		}
		catch(Exception e) {
		}


    	return is_supported;
	}





}
