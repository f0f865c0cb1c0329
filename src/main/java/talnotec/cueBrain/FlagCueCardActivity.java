/*
 * Composes an email flagging a cue card, hands it to a chooser, and finishes at once. The load key
 * and cue come from intent extras. Without extras the email still has a recipient and subject, but
 * its body is empty. In languages other than English, each body label is followed by its English
 * wording in brackets.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FlagCueCardActivity extends BetterActivity {
	
	@SuppressWarnings("unused")
	private static final Unused m_unused = null;
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;
	
	private Context m_context;

	public FlagCueCardActivity() {
		//Initialise Variables
		m_context = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The message/rfc822 type set below steers the chooser toward email apps for this send
		// intent.
		Intent i = new Intent(Intent.ACTION_SEND);

		String to = m_context.getString(R.string.IDST_FLAG_SUPPORT_EMAIL_ADDRESS);
		String subject = "FLAG_CUE_CARD - " + m_context.getString(R.string.IDST_FLAG_EMAIL_SUBJECT);
		String emailText = "";
		
		boolean isEnglish;
		
		//check extra
		Intent activityFlagCueCard = getIntent();
		if (activityFlagCueCard != null) {
			//get bundle
			Bundle flagCueCardExtras = activityFlagCueCard.getExtras();
			if (flagCueCardExtras != null) {
				//get loadKey
				String loadKey = flagCueCardExtras.getString("loadKey");
				
				//get cue
				String cue = flagCueCardExtras.getString("cue");
				// A missing or empty cue becomes the localized prompt, upper-cased and wrapped in
				// angle brackets.
				if (cue == null || cue.length() == 0) {
					cue = "<";
					cue += m_context.getString(R.string.IDST_FLAG_EMAIL_ENTER_CUE_NAME_HERE);
					cue += ">";
					cue = cue.toUpperCase();
				}
				
				//true when the current language is English; otherwise the untranslated English labels are added in brackets
				isEnglish = false;
				if (CueBrain.getCurrentLanguageCode().equals("en")) {
					isEnglish = true;
				}
				
				//populate email text with grammatical load key text
				emailText = m_context.getString(R.string.IDST_FLAG_EMAIL_BODY_LOAD_KEY);
				// In another language a body line reads "label (English label) value" followed by
				// a newline; in English it is just "label value".
				if (isEnglish != true) {
					emailText += " (";
					emailText += m_context.getString(R.string.IDST_FLAG_EMAIL_BODY_LOAD_KEY_UNTRANSLATED_ENGLISH);
					emailText += ")";
				}
				emailText += " ";
				// loadKey is not checked; if the extra is missing, string concatenation adds the
				// text "null".
				emailText += loadKey;
				emailText += "\n";
				
				//populate email text with grammatical cue
				emailText += m_context.getString(R.string.IDST_FLAG_EMAIL_BODY_CUE);
				if (isEnglish != true) {
					emailText += " (";
					emailText += m_context.getString(R.string.IDST_FLAG_EMAIL_BODY_CUE_UNTRANSLATED_ENGLISH);
					emailText += ")";
				}
				emailText += " ";
				emailText += cue;
				emailText += "\n";
			}
		}
		
		// EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		i.putExtra(Intent.EXTRA_TEXT, emailText);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.setType("message/rfc822");
		startActivity(Intent.createChooser(i, m_context.getString(R.string.IDST_MENUTITLE_FLAG)));
		
		// Finishing right after starting the chooser means this activity shows no screen of its
		// own.
		finish();
	}
	
}
