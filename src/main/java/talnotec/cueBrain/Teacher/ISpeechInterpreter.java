/*
 * Interprets a language code and text for speech; InterpretInfo carries both, each defaulting to
 * an empty string.
 */
package talnotec.cueBrain.Teacher;

public interface ISpeechInterpreter
{
	public void interpret(InterpretInfo interpretInfo);
	public String interpretLanguageCode(String languageCode);


	public static class InterpretInfo
	{
		public String m_languageCode = "";
		public String m_text = "";
	}
}
