/*
 * Turns romaji speech text into hiragana for Japanese language codes. Any code starting with "ja"
 * is normalized to "ja". On first use, a static map from romaji strings to replacements is loaded
 * from a raw resource of cue lines. translateRomajiIntoHiragana then applies it by greedy longest
 * match.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.HashMap;

public class RomajiSpeechInterpreter implements ISpeechInterpreter
{
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;
	private static final Unused m_unused = null;

	public RomajiSpeechInterpreter(Context context) {
		m_context = context;
	}

	/**
	 * Static, so every instance shares one table, loaded once.
	 */
	private static HashMap<String, String>
		m_romajiMap = new HashMap<String, String>();

	@Override
	public String interpretLanguageCode(String originalLanguageCode) {
		// For example, "ja_JP" becomes "ja"; other codes, and null, are returned as given.
		if (originalLanguageCode != null
			&&
			originalLanguageCode.startsWith("ja"))
		{
			return "ja";
		}
		
		return originalLanguageCode;
	}

	@Override
	public void interpret(InterpretInfo interpretInfo) {
		if (interpretInfo != null
			&&
			interpretInfo.m_languageCode != null
			&&
			interpretInfo.m_languageCode.startsWith("ja"))
		{
			interpretInfo.m_languageCode = "ja";
			if (interpretInfo.m_text != null
				&&
				interpretInfo.m_text.length() != 0)
			{
				// Loads the table only now, so non-Japanese text never pays for the load.
				initialize();
				
				interpretInfo.m_text =
					translateRomajiIntoHiragana(interpretInfo.m_text);
			}
		}
	}

	private Context m_context = null;

	/**
	 * Greedy longest match: at each position 4, 3, 2, then 1 characters are tried and the first
	 * hit wins. Text with no match comes back unchanged. Unmapped characters are kept as they
	 * are.
	 */
	private String translateRomajiIntoHiragana(String text) {
		
		boolean gotSomething = false;
		String	newText = text,
				checkString,
				newString;
		
		int	length = text.length(),
			pos,
			checkLength,
			checkLengthStart;
		
		// For example, with a map holding only "ka", the text "xkay" leaves "x" unmatched, then
		// matches "ka" and copies the prefix "x". It appends the mapped value, then appends "y",
		// so the result is "x" plus the mapping plus "y".
		for (pos = 0; pos < length; ++pos)
		{
			checkLengthStart = 4;
			if (checkLengthStart > length - pos)
			{
				checkLengthStart = length - pos;
			}
			
			for (checkLength = checkLengthStart; checkLength > 0; --checkLength)
			{
				checkString =
					text.substring(pos, pos + checkLength);
				
				newString =
					m_romajiMap.get(checkString);
				
				if (newString != null)
				{
					// Characters before the first hit were never appended, so they are copied in
					// one go here.
					if (!gotSomething)
					{
						gotSomething = true;
						newText =
							text.substring(0, pos);
					}
					newText += newString;
					// Subtracts one because the outer loop's ++pos moves past the rest of the
					// match.
					pos += checkLength - 1;
					break;
				}
			}
			// checkLength reaches 0 only when no length matched; before the first hit nothing is
			// appended.
			if (checkLength == 0 && gotSomething)
			{
				newText += text.charAt(pos);
			}
		}
		
		return newText;
	}
	
	private void initialize() {
		
		// An empty map triggers a load, so a failed or empty load is retried on the next call.
		if (m_romajiMap.size() == 0)
		{
			CueInputStream stream = new CueInputStream();
			try
			{
				Filename loadFilename = new Filename();
				loadFilename.SetResourceFilename(
						R.raw.romaji_interpreter
						, "romaji_interpreter.dat"
						);
					
				stream.Open(loadFilename.toString(), m_context);
				
				LoadKey loadKey = new LoadKey();
				loadKey.SetName(new Filename(loadFilename));
				
				CueLineReadResultInfo resultInfo = new CueLineReadResultInfo();
				
				while (true)
				{
					if (stream.AtEnd())
					{
						break;
					}
					
					CueLine cue = new CueLine();
					// Lines the reader rejects are skipped.
					if (!cue.ReadFromEx(stream, loadKey, resultInfo))
					{
						continue;
					}
					
					String
						cueText = cue.GetCue()
						, answerText = cue.GetAnswer();
					
					// Cue text is the romaji key and answer text its replacement; a later
					// duplicate cue overwrites an earlier one.
					m_romajiMap.put(cueText, answerText);
				}
			}
			catch (Exception e)
			{
				DialogUtility.showExceptionDialogIfDebug(m_context, e);
			}
			finally
			{
				if (stream != null)
				{
					stream.Close();
				}
			}
		}
	}
}
