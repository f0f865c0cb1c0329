/*
 * Holds the inputs and outputs of CueLine.ReadFromEx: the caller supplies lists to collect partial
 * cues and bad tags, and the read fills in the line's languages.
 */
package talnotec.cueBrain.Teacher;

import java.util.LinkedList;

public class CueLineReadResultInfo
{
	public LinkedList< String >		m_returnedPartialCues = null;
	public LinkedList< String >		m_returnedBadTags = null;

	public String m_cueLanguage = "";
	public String m_answerLanguage = "";
}
