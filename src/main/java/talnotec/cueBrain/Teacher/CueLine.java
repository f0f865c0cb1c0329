/*
 * Holds one cue and answer pair, with optional per-side language codes and spoken text, and
 * converts it to and from a line-oriented text format. Reading pulls lines from an
 * ICueInputStream. Whole-line tags set the load key's guid or the languages, and lines without '='
 * are reported as partial cues. The first line that splits into a non-empty cue and answer fills
 * the pair, after inline <speak> tags are extracted and the pair is inverted if the stream
 * properties ask for it. Writing emits a language tag line only when a side's language differs
 * from the previous line's, followed by the toString form. IsRightAnswerEx checks a typed answer
 * against the stored one, with optional case folding, ignore strings and fringe suffixes.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.StringEx;

import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Structure containing a cue and answer pair
 * that represents one line from a .cue file
 * 
 */
public class CueLine implements Serializable
{
	////////////////////////////////////////////////////////////
	//
	// constants
	//
	////////////////////////////////////////////////////////////
	static private final long serialVersionUID = 8862404063547562008L;

	
	////////////////////////////////////////////////////////////
	//
	// data types
	//
	////////////////////////////////////////////////////////////
	public enum CueElement
	{
		/**
		 * Selects which half of the pair the element-based accessors and setters act on.
		 */
		elementCue,
		elementAnswer
	}

	private enum Version
	{
		Current
	}

	
	////////////////////////////////////////////////////////////
	//
	// members
	//
	////////////////////////////////////////////////////////////
	private Version			m_version = Version.Current;
	/**
	 * These start as empty strings rather than null, because GetCue and GetAnswer copy them with
	 * new String, and length() is called on them directly.
	 */
	private String			m_Cue = "";
	private String			m_Answer = "";
	/**
	 * Language codes, compared against Language.toString() when writing; an empty string means no
	 * language is set.
	 */
	private String m_cueLanguage = "";
	private String m_answerLanguage = "";
	/**
	 * Empty means "speak the shown text": getSpeakCue and getSpeakAnswer fall back to the cue or
	 * the answer.
	 */
	private String m_speakCue = "";
	private String m_speakAnswer = "";

	
	////////////////////////////////////////////////////////////
	//
	// core public methods
	//
	////////////////////////////////////////////////////////////
	public CueLine()
	{}
	
	/**
	 * Delegates to copyFrom, so a null source produces an empty line.
	 */
	public CueLine( CueLine other )
	{
		this.copyFrom( other );
	}

	/**
	 * Wipes first so that a null source leaves all six text fields empty instead of keeping their
	 * old values.
	 */
	public void copyFrom( CueLine other )
	{
		this.wipe();
		if ( other != null )
		{
			this.m_Cue = other.m_Cue;
			this.m_Answer = other.m_Answer;
			this.m_cueLanguage = other.m_cueLanguage;
			this.m_answerLanguage = other.m_answerLanguage;
			this.m_speakCue = other.m_speakCue;
			this.m_speakAnswer = other.m_speakAnswer;
		}
	}
	
	/**
	 * Compares through the getters, so speak text is compared by its effective value. For example,
	 * cue "dog" with an empty speak cue equals cue "dog" with speak cue "dog".
	 */
	@Override
	public boolean equals( Object otherObject )
	{
		boolean equal = false;
		
        if ( this == otherObject )
        {
        	equal = true;
        }
        else if ( otherObject instanceof CueLine )
        {
        	CueLine other = ( CueLine ) otherObject;
        	if (
        		this.GetCue().equals( other.GetCue() ) &&
        		this.GetAnswer().equals( other.GetAnswer() ) &&
        		this.getCueLanguage().equals( other.getCueLanguage() ) &&
        		this.getAnswerLanguage().equals( other.getAnswerLanguage() ) &&
        		this.getSpeakCue().equals( other.getSpeakCue() ) &&
        		this.getSpeakAnswer().equals( other.getSpeakAnswer() )
        	)
        	{
        		equal = true;
        	}
        }
        
        return equal;
	}

	/**
	 * Consistent with equals, so it hashes through the same getters.
	 */
	@Override
	public int hashCode()
	{
		// Folds the same six effective values in the same order that equals compares them,
		// multiplying by 31 between steps.
		int hash = this.GetCue().hashCode();
		hash = 31 * hash + this.GetAnswer().hashCode();
		hash = 31 * hash + this.getCueLanguage().hashCode();
		hash = 31 * hash + this.getAnswerLanguage().hashCode();
		hash = 31 * hash + this.getSpeakCue().hashCode();
		hash = 31 * hash + this.getSpeakAnswer().hashCode();
		return ( hash );
	}

	public String GetElement( CueElement whichElement )
	{
		String elementString = null;
		
		switch ( whichElement )
		{
		case elementCue:
			elementString = this.GetCue();
			break;

		case elementAnswer:
			elementString = this.GetAnswer();
			break;
		}
		
		return ( elementString );
	}
	
	
	/**
	 * Routes through SetCue or SetAnswer, so the new text is normalised by TrimAndPrettyUp.
	 */
	public String SetElement( CueElement whichElement, String newString )
	{
		String elementString = null;
		
		switch ( whichElement )
		{
		case elementCue:
			this.SetCue( newString );
			break;

		case elementAnswer:
			this.SetAnswer( newString );
			break;
		}
		
		return ( elementString );
	}

	
	public String GetAnswer()
	{
		return ( new String( this.m_Answer ) );
	}
	
	
	public String GetCue()
	{
		return ( new String( this.m_Cue ) );
	}
	

	public String getSpeakElement( CueElement whichElement )
	{
		String speak = "";
	
		switch ( whichElement )
		{
		case elementCue:
			speak = this.getSpeakCue();
			break;

		case elementAnswer:
			speak = this.getSpeakAnswer();
			break;
		}
		
		return ( speak );
	}
	
	
	/**
	 * Returns the stored speak text, or the cue itself when that text is null or empty.
	 */
	public String getSpeakCue()
	{
		String speak = m_speakCue;
		if ( speak == null || speak.length() == 0 )
		{
			speak = this.GetCue();
		}
		
		return ( speak );
	}
	

	public String getSpeakAnswer()
	{
		String speak = m_speakAnswer;
		if ( speak == null || speak.length() == 0 )
		{
			speak = this.GetAnswer();
		}
		
		return ( speak );
	}
	
	
	public void setSpeakElement( CueElement whichElement, String speak )
	{
		switch ( whichElement )
		{
		case elementCue:
			this.setSpeakCue( speak );
			break;

		case elementAnswer:
			this.setSpeakAnswer( speak );
			break;
		}
	}
	
	
	/**
	 * An input that normalises to an empty string restores the fallback to the cue text.
	 */
	public void setSpeakCue( String speak )
	{
		m_speakCue = TrimAndPrettyUp( speak );
	}

	
	public void setSpeakAnswer( String speak )
	{
		m_speakAnswer = TrimAndPrettyUp( speak );
	}
	
	
	/**
	 * Produces the file form, using the raw speak fields so fallback text is never written. With
	 * cue "chien" and answer "dog" it gives "chien=dog"; with speak cue "shee en" it gives
	 * "chien<speak>shee en</speak>=dog". The answer's speak tag comes before the answer text, and
	 * parseElementXml accepts a tag at either position.
	 */
	@Override
	public String toString()
	{
		String string = this.GetCue();
		
		if ( m_speakCue != null && m_speakCue.length() > 0 )
		{
			string = string + "<speak>" + m_speakCue + "</speak>";
		}
		string = string + '=';
		if ( m_speakAnswer != null && m_speakAnswer.length() > 0 )
		{
			string = string + "<speak>" + m_speakAnswer + "</speak>";
		}
		string = string + this.GetAnswer();
		
		return ( string );
	}
	
	
	/**
	 * Character count of the longer side; for example, cue "cat" and answer "chat" give 4.
	 */
	public int GetLargestElementStringLength()
	{
		int length = m_Answer.length();
		
		int otherLength = m_Cue.length();
		if ( otherLength > length ) { length = otherLength; }
		
		return ( length );
	}
	
	
	/**
	 * True only when both cue and answer are empty; language and speak fields are ignored.
	 */
	public boolean IsEmpty()
	{
		boolean empty = false;
		
		if (
				( this.m_Answer == null || this.m_Answer.length() == 0 ) &&
				( this.m_Cue == null || this.m_Cue.length() == 0 )
		   )
		{
			empty = true;
		}
		
		return ( empty );
	}
	

	/**
	 * Resets to empty strings rather than null, which keeps the getters and the length() calls
	 * working.
	 */
	public void wipe()
	{
		this.m_Answer = "";
		this.m_Cue = "";
		this.m_cueLanguage = "";
		this.m_answerLanguage = "";
		this.m_speakCue = "";
		this.m_speakAnswer = "";
	}
	
	                     
	/**
	 * Case-sensitive check with no ignore list.
	 */
	public boolean IsRightAnswer( String AnswerRaw, LinkedList< String > FringeChain )
	{
		return ( this.IsRightAnswerEx( AnswerRaw, FringeChain, null, false ) );
	}
	
	
	/**
	 * Runs up to three checks, each only while the answer is still wrong: a plain comparison, a
	 * comparison with ignore strings removed, and a comparison with a fringe suffix removed. The
	 * fringe check sees the strings as the ignore step left them. Example: typed "dogs", fringe
	 * "s", correct "dog" gives true.
	 */
	public boolean IsRightAnswerEx(
			String							AnswerRaw,
			LinkedList< String >			FringeChain,
			LinkedList< String >			IgnoreChain,
			boolean							ignoreCase
		)
	{
		boolean right = false;
				
		// A null typed answer is treated as empty.
		String Answer = new String( AnswerRaw == null ? "" : AnswerRaw );

		// Normalises the typed text the same way SetAnswer normalised the stored answer, so
		// spacing and stripped delimiters do not cause a mismatch.
		Answer = CueLine.TrimAndPrettyUp( Answer );
		
		String CorrectAnswer = this.m_Answer;

		// Only the local copies are lowercased; m_Answer keeps its case.
		if ( ignoreCase == true )
		{
			Answer = Answer.toLowerCase();
			CorrectAnswer = CorrectAnswer.toLowerCase();
		}
		if ( Answer.equals( CorrectAnswer ) )
		{
		  	right = true;
		}
		
		//	Check Ignore chain
		if (
				( right == false ) &&
				( IgnoreChain != null ) &&
				( IgnoreChain.size() > 0 )
			)
		{
			// Removes every occurrence of each ignore string from both sides, then normalises
			// again to close the gaps. Example: ignore "the ", typed "the dog", correct "dog",
			// both become "dog".
			Iterator< String > it = IgnoreChain.iterator();
			while ( it.hasNext() != false )
			{
				String ignore = it.next();
								
				Answer = Answer.replace( ignore, "" );
				CorrectAnswer = CorrectAnswer.replace( ignore, "" );
			}
			Answer = CueLine.TrimAndPrettyUp( Answer );
			CorrectAnswer = CueLine.TrimAndPrettyUp( CorrectAnswer );
			if ( Answer.equals( CorrectAnswer ) )
			{
			  	right = true;
			}
		}
		
		//	If answer is wrong then check for fringe errors
		if ( ( right == false ) && ( FringeChain != null ) && ( FringeChain.size() > 0 ) )
		{
			// charPos counts matching characters from the end of both strings; a mismatch sets it
			// to -1 so that this fringe is rejected.
			Iterator< String > it = FringeChain.iterator();
			while ( it.hasNext() != false )
			{
				String Fringe = it.next();
				int fringeLength = Fringe.length();
				int answerLength = Answer.length();
				int charPos = 0;
				for ( charPos = 0; ( charPos < fringeLength ) && ( charPos < answerLength ); ++charPos )
				{
					if (
							StringEx.GetAt( Fringe, fringeLength - charPos - 1 ) !=
							StringEx.GetAt( Answer, answerLength - charPos - 1 )
					   )
					{
						charPos = -1;
						break;
					}
				}
				// Excludes the mismatch case (-1) and an empty fringe or answer (0).
				if ( charPos > 0 )
				{
					// Drops the matched suffix; the first fringe whose remainder equals the
					// correct answer decides the result.
					String UnfringedAnswer = StringEx.Left( Answer, answerLength - charPos );
					if ( UnfringedAnswer.equals( CorrectAnswer ) )
					{
						right = true;
						break;
					}
				}
			}
		}
		
		return ( right );
	}
	

	/**
	 * The previous-language objects are updated in place, so passing the same objects across
	 * successive lines writes tag lines only where the language changes. A null previous language
	 * writes no tag for that side.
	 */
	public void WriteAsTextTo( OutputStreamWriter stream, Language previousCueLanguage, Language previousAnswerLanguage ) throws Exception
	{
		String lineString = "";
		
		lineString += this.getElementLanguageTagsAsText( previousCueLanguage, CueElement.elementCue );
		lineString += this.getElementLanguageTagsAsText( previousAnswerLanguage, CueElement.elementAnswer );
		lineString += this.toString();
		lineString += "\n";
		
		stream.write( lineString );
	}
	


	/**
	 * Example: previous "en", this "fr" gives "<cueLanguage>fr</cueLanguage>\n" and sets previous
	 * to fr; a following "fr" line then writes nothing.
	 */
	private String getElementLanguageTagsAsText( Language previousLanguage, CueElement which )
	{
		String lineString = "";
		
		if ( previousLanguage != null )
		{
			String previousLanguageCode = previousLanguage.toString();
			String thisLanguageCode = this.getElementLanguage( which );
			
			if ( previousLanguageCode.equals( thisLanguageCode ) == false )
			{
				lineString += ( which == CueElement.elementCue ) ? "<cueLanguage>" : "<answerLanguage>";
				lineString += thisLanguageCode;
				lineString += ( which == CueElement.elementCue ) ? "</cueLanguage>" : "</answerLanguage>";
				lineString += "\n";
				
				previousLanguage.setFromCode( thisLanguageCode );
			}
		}
		
		return ( lineString );
	}


	/**
	 * Same as ReadFromEx without collecting partial cues, bad tags or languages.
	 */
	public boolean ReadFrom(
			ICueInputStream						Stream,
			LoadKey								NewLoadKey
		)
	{
		return ( this.ReadFromEx( Stream, NewLoadKey, null ) );
	}
	
	
	/**
	 * Consumes lines until one gives a non-empty cue and answer, then returns true; it returns
	 * false if the stream ends first. Language fields are not cleared here, so a language from an
	 * earlier tag line or call stays in force until a new tag line arrives.
	 */
	public boolean ReadFromEx(
			ICueInputStream						Stream,
			LoadKey								NewLoadKey,
			CueLineReadResultInfo				resultInfo
		)
	{
		boolean success = false;
	
		this.m_Cue = "";
		this.m_Answer = "";
		this.m_speakCue = "";
		this.m_speakAnswer = "";
		
		CueStreamProperties properties = Stream.GetProperties();

		while ( Stream.AtEnd() == false )
		{
			String Line = Stream.ReadNextLine();
			if ( StringEx.IsEmpty( Line ) )
				continue;

			// Tag-only lines update state and are skipped.
			boolean xmlFound = this.ReadFromDoXml( Line, NewLoadKey );
			if ( xmlFound == true )
			{
				continue;
			}
			
			// Splits at the first '='. Any later '=' is stripped by SetAnswer, so "a=b=c" gives
			// cue "a" and answer "bc".
			int pos = Line.indexOf( '=' );
			if ( pos == -1 )
			{
				// Text lines without '=' are collected only when the caller supplied a list.
				if ( ( resultInfo != null ) && ( resultInfo.m_returnedPartialCues != null ) )
				{
					String partial = CueLine.TrimAndPrettyUp( Line );
					if ( partial.length() > 0 )
					{
						resultInfo.m_returnedPartialCues.add( partial );
					}
				}
				continue;
			}
			
			String Cue = StringEx.Left( Line, pos );
			String Answer = StringEx.Mid( Line, pos + 1 );


			// A bare "=" line is skipped.
			if ( StringEx.IsEmpty( Cue ) && StringEx.IsEmpty( Answer ) )
			{
				continue;
			}

			// Tags must be pulled out before SetCue and SetAnswer, because those strip '<' and '>'
			// and would leave the tag names mixed into the text.
			Cue = this.parseElementXml( CueElement.elementCue, Cue, resultInfo );
			Answer = this.parseElementXml( CueElement.elementAnswer, Answer, resultInfo );
			
			this.SetCue( Cue );
			this.SetAnswer( Answer );
			// The languages are recorded before any inversion, so they reflect the file rather
			// than the loaded orientation.
			if ( resultInfo != null )
			{
				resultInfo.m_cueLanguage = this.getCueLanguage();
				resultInfo.m_answerLanguage = this.getAnswerLanguage();
			}
			
			// Inverts when exactly one of the two flags is set; when both are set they cancel out.
			if (
				( properties != null ) &&
				(
					( properties.m_loadInverted && !properties.m_naturallyInverted ) ||
					( !properties.m_loadInverted && properties.m_naturallyInverted )
				)
			   )
			{
				this.Invert();
			}
			
			// If one side is empty the loop keeps reading, and the half-filled values remain if
			// the stream ends.
			if (
				( this.m_Cue != null ) && ( this.m_Cue.length() > 0 ) &&
				( this.m_Answer != null ) && ( this.m_Answer.length() > 0 )
			)
			{
				success = true;
				break;
			}
		}
		
		return ( success );
	}


	/**
	 * Repeatedly removes the first <tag>value</tag> pair, passes the tag and value to
	 * processElementXmlTag, and returns the remaining text. For example, "chien<speak>shee
	 * en</speak>" returns "chien" and sets the speak text. An open tag with no close tag is
	 * removed and reported while its value stays in the text; a '<' with no '>' reports the rest
	 * and stops. The loop runs at most 100 times.
	 */
	private String parseElementXml( CueElement which, String elementString, CueLineReadResultInfo resultInfo )
	{
		//	look for all xml and idiomatically take the right action
		int safetyCount = 100;
		while ( safetyCount > 0 )
		{
			--safetyCount;
			if ( BuildConfig.i_debug && ( safetyCount == 0 ) )
			{
				throw new NullPointerException( "parseElementXml() stuck in infinite loop" );
			}
			
			int startBracket = elementString.indexOf( '<' );
			if ( startBracket == -1 ) { break; }
			int endBracket = elementString.indexOf( '>', startBracket );
			if ( endBracket != -1 )
			{
				String openTag = elementString.substring( startBracket, endBracket + 1 );

				// The value starts where the open tag began, because the tag has just been
				// deleted.
				int startValuePos = startBracket;
				elementString = StringEx.deleteSubstring( elementString, startBracket, endBracket + 1 );
				
				// "<speak>" becomes "</speak>".
				String closeTag = openTag.replace( "<", "</" );
				int closeTagPos = elementString.indexOf( closeTag );
				if ( closeTagPos == -1 )
				{
					if ( ( resultInfo != null ) && ( resultInfo.m_returnedBadTags != null ) )
					{
						resultInfo.m_returnedBadTags.add( openTag );
					}
					continue;
				}
				
				String value = elementString.substring( startValuePos, closeTagPos );
				// Deletes from the start of the value through the end of the close tag.
				elementString = StringEx.deleteSubstring( elementString, startValuePos, closeTag.length() + closeTagPos );
				
				//	process the value for the tag
				String tag = openTag.substring( 1, openTag.length() - 1 );
				this.processElementXmlTag( which, tag, value );
			}
			else
			{
				if ( ( resultInfo != null ) && ( resultInfo.m_returnedBadTags != null ) )
				{
					String badTag = elementString.substring( startBracket );
					resultInfo.m_returnedBadTags.add( badTag );
				}
				
				break;
			}
		}
		
		return ( elementString );
	}


	
	/**
	 * Only "speak" is acted on; values of other tags are already removed from the text and are
	 * dropped. The value is normalised by the speak setters.
	 */
	private void processElementXmlTag( CueElement which, String tag, String value )
	{
		if ( tag.equals( "speak" ) )
			this.setSpeakElement( which, value );
	}


	/**
	 * Callers treat null as "tag not present"; a found value is normalised.
	 */
	private String ReadXmlTag(
			String LineRaw,
			String OpenTag
		)
	{
		String returnValue = StringEx.readXmlTag( LineRaw, OpenTag );
		if ( returnValue != null )
		{
			returnValue = TrimAndPrettyUp( returnValue );
		}
		
		return ( returnValue );
	}
	

	/**
	 * A line starting with '<' counts as markup even if no known tag matches, so the caller skips
	 * it. At most one of guid, cueLanguage and answerLanguage is taken per line, checked in that
	 * order.
	 */
	private boolean ReadFromDoXml( String Line, LoadKey NewLoadKey )
	{
		boolean xmlFound = false;
		if ( StringEx.GetAt( Line, 0 ) == '<' )
		{
			//	Assume if first char is '<' then Line contains no data,
			//	just tagged elements, ie. xml.
			xmlFound = true;
		}
		
		String value = ReadXmlTag( Line, "<guid>" );
		if ( value != null )
		{
			NewLoadKey.SetGuid( value );
			xmlFound = true;
		}
		else
		{
			value = ReadXmlTag( Line, "<cueLanguage>" );
			if ( value != null )
			{
				this.setCueLanguage( value );
				xmlFound = true;
			}
			else
			{
				value = ReadXmlTag( Line, "<answerLanguage>" );
				if ( value != null )
				{
					this.setAnswerLanguage( value );
					xmlFound = true;
				}
			}
		}
		return ( xmlFound );
	}
	
	
	/**
	 * Null becomes empty, '=', '<' and '>' are removed, and each listed whitespace character
	 * becomes a plain space. Each double-space pass shrinks a run of spaces to half its length
	 * rounded up, so runs of up to eight spaces become one (8 → 4 → 2 → 1) before the trim.
	 */
	public static String TrimAndPrettyUp( String originalText )
	{
		String newText = new String( originalText == null ? "" : originalText );
		
		newText = newText.replaceAll( "[=<>]", "" );
		newText = newText.replaceAll( "[\\s\u00a0 \u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]", " " );

		newText = newText.replace( "  ", " " );
		newText = newText.replace( "  ", " " );
		newText = newText.replace( "  ", " " );
		
		newText = newText.trim();
		
		return ( newText );
	}


	public void SetAnswer( String NewAnswer )
	{
		this.m_Answer = CueLine.TrimAndPrettyUp( NewAnswer );
	}
	

	public void SetCue( String NewCue )
	{
		this.m_Cue = CueLine.TrimAndPrettyUp( NewCue );
	}
	
	
	/**
	 * Swaps language and speak text along with the text, so each stays attached to its side.
	 */
	public void Invert()
	{
		String x = this.m_Cue;
		this.m_Cue = this.m_Answer;
		this.m_Answer = x;

		String xLanguage = this.m_cueLanguage;
		this.m_cueLanguage = this.m_answerLanguage;
		this.m_answerLanguage = xLanguage;
		
		String xSpeak = this.m_speakCue;
		this.m_speakCue = this.m_speakAnswer;
		this.m_speakAnswer = xSpeak;
	}
	
	
	public String getElementLanguage( CueElement whichElement )
	{
		String elementString = null;
		
		switch ( whichElement )
		{
		case elementCue:
			elementString = this.getCueLanguage();
			break;

		case elementAnswer:
			elementString = this.getAnswerLanguage();
			break;
		}
		
		return ( elementString );
	}
	
	
	public String setElementLanguage( CueElement whichElement, String newString )
	{
		String elementString = null;
		
		switch ( whichElement )
		{
		case elementCue:
			this.setCueLanguage( newString );
			break;

		case elementAnswer:
			this.setAnswerLanguage( newString );
			break;
		}
		
		return ( elementString );
	}

	
	public String getAnswerLanguage()
	{
		return ( ( m_answerLanguage != null ) ? m_answerLanguage : "" );
	}
	
	
	public String getCueLanguage()
	{
		return ( ( m_cueLanguage != null ) ? m_cueLanguage : "" );
	}
	
	
	/**
	 * Null becomes empty; language codes are not trimmed or normalised.
	 */
	public void setAnswerLanguage( String newLanguage )
	{
		m_answerLanguage = ( newLanguage != null ) ? newLanguage : "";
	}


	public void setCueLanguage( String newLanguage )
	{
		m_cueLanguage = ( newLanguage != null ) ? newLanguage : "";
	}
	
	
	/**
	 * Puts Language.DISABLED_CODE on both sides in place of their language codes.
	 */
	public void disableSpeech()
	{
		this.setCueLanguage( Language.DISABLED_CODE );
		this.setAnswerLanguage( Language.DISABLED_CODE );
	}
}
