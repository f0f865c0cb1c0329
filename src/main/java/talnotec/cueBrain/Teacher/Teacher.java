/*
 * Runs a cue-card quiz and the editing of its card set. Each CueLine is stored once in
 * m_PhysicalLineMap under a generated key. m_UniqueCueKeysByOrderIndexMap gives those keys a dense
 * 0-based editing order, and m_LogicalLineList is the queue of keys still to be asked, with the
 * current cue always its last element. Answers pass through next and enter, which either advance
 * through nextCue and chooseRandomCue or requeue the cue through repeatCue. Each change rebuilds
 * the multiple-choice slots and reaches observers as an ITeacherObserver.cWhat hint. Timing,
 * scores and load key strings are delegated to ProgressGhostIoManager, while storeState and
 * restoreState serialize everything in a fixed field order.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.StreamUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class Teacher implements ITeacher, IProgressGhostIoParent
{
	@SuppressWarnings("unused")
	private static final UnusedFull  m_unusedFull  = null;
	@SuppressWarnings("unused")
	private static final Unused      m_unused      = null;
	@SuppressWarnings("unused")
	private static final UnusedDebug m_unusedDebug = null;

	/**
	 * Version5x marks data that starts directly with the load key list instead of a Version
	 * object; readObject relies on it to skip the fields that format lacks.
	 */
	private enum Version
	{
		Version5x,
		Current,
	}

	/**
	 * Extra copies of a wrongly answered key that repeatCue appends to the queue. With 2, a missed
	 * cue sits in the queue three times and must be answered correctly three times, or ignored,
	 * before it leaves.
	 */
	public static final int REPEAT_WRONG_COUNT = 2;

	/**
	 * Uses the default CueBrainRandom and runs the shared setup in construct.
	 */
	public Teacher( Context context )
	{
		m_context = context;
		construct();
	}

	// Unit test constructor.
	public Teacher( Context context, IRandom random )
	throws java.lang.Exception
	{
		// In a non-debug build this constructor always throws, so an injected IRandom can replace
		// m_random only in debug builds; a null random keeps the default.
		if ( false == BuildConfig.i_debug )
		{
			throw new java.lang.Exception( "Teacher unit testing constructor invoked during non-debug" );
		}

		m_context = context;
		if ( null != random )
		{
			m_random = random;
		}
		construct();
	}

	private void construct()
	{
		// Created first, because every progress, timer and load key call in this class goes
		// through the manager.
		m_progressGhostIoManager = new ProgressGhostIoManager( m_context, this );

		// Advances the key counter once before any cue is added; clearNoNotify repeats this step
		// on its fresh CueLineKey.
		m_nextKey.generateNextKey();

		// Fringe strings are passed to IsRightAnswer and IsRightAnswerEx, and isAcceptableAnswer
		// rejects an answer that equals any one of them exactly, such as a lone space or ".".
		final String space = " ";
		addFringe( space );
		addFringe( "\\" );
		addFringe( "'" );
		addFringe( "]" );
		addFringe( "/" );
		addFringe( "." );
		addFringe( ExclamationPoint );

		// The ignore chain is used only in type quiz mode, where enter passes it to
		// IsRightAnswerEx together with the fringe list.
		addTypeModeIgnore( "\\" );
		addTypeModeIgnore( "/" );
		addTypeModeIgnore( "." );
		addTypeModeIgnore( "," );
		addTypeModeIgnore( ExclamationPoint );
		addTypeModeIgnore( "?" );
		addTypeModeIgnore( "\u0161" ); // lower opened s
		addTypeModeIgnore( "\u0191" ); // opened f
	}

	private void addTypeModeIgnore( String ignore )
	{
		m_TypeModeIgnoreChain.add( ignore );
	}

	public void cancel()
	{
		m_progressGhostIoManager.cancel();
	}

	/**
	 * Observers are notified in registration order; registering the same observer twice makes it
	 * receive each hint twice.
	 */
	public void registerObserver( ITeacherObserver observer )
	{
		m_observers.addLast( observer );
	}

	public void unregisterObserver( ITeacherObserver observer )
	{
		m_observers.remove( observer );
	}

	/**
	 * Raw form without a prefix; it prefers the manager's loaded-files key string over the joined
	 * file names.
	 */
	public String getLoadKeyString()
	{
		final String prefixString = null;
		return getLoadKeyStringEx( prefixString, false );
	}

	public String getWindowTitleString( String prefixString )
	{
		return getLoadKeyStringEx( prefixString, true );
	}

	public String getFriendlyLoadKeyString()
	{
		final String prefixString = null;
		return getLoadKeyStringEx( prefixString, true );
	}

	/**
	 * In non-friendly mode this asks the manager first and joins file names itself only when the
	 * manager returns null or an empty string; friendly mode always joins the friendly names.
	 * Example: prefix "Cards", files "a" and "b", set modified gives "Cards * a, b". With no files
	 * loaded the result stays empty and the prefix is not added.
	 */
	private String getLoadKeyStringEx( final String prefixString, final boolean friendly )
	{
		String titleString = "";

		if ( false == friendly )
		{
			titleString = m_progressGhostIoManager.getLoadedFilesKeyString();
			if ( ( null == titleString ) )
			{
				titleString = "";
			}
		}

		if ( friendly || ( 0 == titleString.length() ) )
		{
			final int count = getNumCueFilesLoaded();
			if ( count > 0 )
			{
				for ( int index = 0; index < count; index++ )
				{
					if ( 0 != index )
					{
						titleString += ", ";
					}
					// A load key without a name adds only its ", " separator.
					final String filename = getCueNameStringEx( index, friendly );
					if ( null != filename )
					{
						titleString += filename;
					}
				}
			}
		}

		// A modified set is marked with " * ", an unmodified one with " - ".
		if ( ( null != prefixString ) && ( titleString.length() > 0 ) )
		{
			if ( m_modifiedWhileEditing )
			{
				titleString = prefixString + " * " + titleString;
			}
			else
			{
				titleString = prefixString + " - " + titleString;
			}
		}

		return titleString;
	}

	/**
	 * Observers receive a null hint here rather than a cWhat object.
	 */
	public void clear()
	{
		clearNoNotify();
		notifyObservers( null );
	}

	/**
	 * Resets the set to empty and editable. The file count is read before clearing so the manager
	 * learns how many files were unloaded. updateChoosableAnswers runs after the maps are emptied,
	 * so it only empties the choice map and sends its i_updateChoosableAnswers hint.
	 * restartNoNotify runs last, finds no keys and restarts progress.
	 */
	private void clearNoNotify()
	{
		final int numFilesLoadedBefore = m_LoadKeyList.size();

		m_LoadKeyList.clear();
		m_currentSavedEditableFilename = null;

		m_PhysicalLineMap.clear();
		m_UniqueCueKeysByOrderIndexMap.clear();
		updateChoosableAnswers();

		// Fresh key counter, so keys generated after a clear begin again as they did at
		// construction.
		m_nextKey = new CueLineKey();
		m_nextKey.generateNextKey();

		m_lastChosenRandomCueKey = null;
		m_canEdit = true;

		final String friendlyLoadKeyString = getFriendlyLoadKeyString();
		// Runs after the list is cleared, so the friendly string passed here is empty.
		m_progressGhostIoManager.onLoadKeysChanged( numFilesLoadedBefore, friendlyLoadKeyString );

		setModifiedWhileEditing( false );

		restartNoNotify();
	}

	private void recordProgress()
	{
		m_progressGhostIoManager.recordProgress();
	}

	/**
	 * Null or whitespace-only input is ignored and returns null without touching the queue.
	 * Otherwise the result is null for a right answer and the correct answer text for a wrong one;
	 * results are flagged once the queue has emptied.
	 */
	public String next( String answer )
	{
		String correctAnswerString = null;

		if ( ( null != answer ) && ( false == answer.trim().equals( "" ) ) )
		{
			correctAnswerString = enter( answer );
			final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
			hint.i_updateGeneric = true;
			hint.i_updateProgress = true;
			if ( 0 == getNumCuesLeft() )
			{
				hint.i_updateResults = true;
			}
			notifyObservers( hint );
		}
		return correctAnswerString;
	}

	public boolean canEdit()
	{
		return m_canEdit;
	}

	public String getCueNameString( int index )
	{
		return getCueNameStringEx( index, true );
	}

	private String getCueNameStringEx( int index, final boolean friendly )
	{
		String FoundFilename = null;
		// The index must lie in 0..getNumCueFilesLoaded()-1, since LinkedList.get throws outside
		// that range.
		final LoadKey loadKey = m_LoadKeyList.get( index );
		if ( null != loadKey )
		{
			if ( friendly )
			{
				FoundFilename = loadKey.GetFriendlyName();
			}
			else
			{
				FoundFilename = loadKey.GetName();
			}
		}

		return FoundFilename;
	}

	public CueLine getCueLine()
	{
		CueLine line = GetCurrentCue();
		// Return a copy so the stored line stays unmodified.
		if ( null != line )
		{
			line = new CueLine( line );
		}

		return line;
	}

	// Returns the current number of choosable answers.
	public int getNumChoosableAnswers()
	{
		return m_numChoosableAnswers;
	}

	/**
	 * The choice slots depend on this count, so a change restarts the whole run; setting the same
	 * value does nothing.
	 */
	public void setNumChoosableAnswers( int num )
	{
		if ( num != m_numChoosableAnswers )
		{
			m_numChoosableAnswers = num;
			restart();
		}
	}

	/**
	 * Moves a random queued key to the end of m_LogicalLineList, which makes it the current cue.
	 * It tries up to min(10, size) random indices and rejects the key it chose last time; with 4
	 * queued keys, for example, it makes 4 tries. If no try succeeds, the queue order is left as
	 * it is. With 0 or 1 keys the method does nothing.
	 */
	private void chooseRandomCue()
	{
		CueLineKey foundKey = null;
		final int listSize = m_LogicalLineList.size();
		if ( listSize > 1 )
		{
			int numAttemptsLeft = 10;
			if ( numAttemptsLeft > listSize )
			{
				numAttemptsLeft = listSize;
			}

			int randomIndex = -1;
			while ( numAttemptsLeft > 0 )
			{
				try
				{
					// Any exception in this block is caught below and simply uses up one attempt.
					randomIndex = m_random.nextInt( listSize );
					foundKey = m_LogicalLineList.get( randomIndex );
					if ( null != foundKey )
					{
						if ( null == m_lastChosenRandomCueKey )
						{
							break;
						}
						if ( false == foundKey.equals( m_lastChosenRandomCueKey ) )
						{
							break;
						}
						foundKey = null;
					}
				}
				catch ( java.lang.Exception exc )
				{
					// Do nothing for now.
				}

				numAttemptsLeft--;
			}

			if ( null != foundKey )
			{
				// randomIndex is still the index that produced foundKey, because the loop stops
				// right after a success.
				m_LogicalLineList.remove( randomIndex );
				m_LogicalLineList.add( foundKey );

				// Remembered so the next call avoids the same key; it is also serialized by
				// writeObject.
				m_lastChosenRandomCueKey = foundKey;
			}
		}
	}

	/**
	 * Slots that updateChoosableAnswers left unfilled have no key and return null.
	 */
	public String getChoosableAnswer( int choosableIndex )
	{
		String choosableAnswer = null;
		final CueLineKey key = m_choosableAnswerByIndexMap.get( choosableIndex );
		if ( null != key )
		{
			final CueLine cueLine = getCue( key );
			if ( null != cueLine )
			{
				choosableAnswer = cueLine.GetAnswer();
			}
		}

		return choosableAnswer;
	}

	/**
	 * Adds the slot index to the number of queued cues; for example, 5 cues left and slot 2 give
	 * 7.
	 */
	public int getChoosableAnswerHashIndex( int choosableIndex )
	{
		return getNumCuesLeft() + choosableIndex; // + numCues makes a unique identifier for this unique choosable answer.
	}

	/**
	 * Rebuilds the multiple-choice slots for the current cue. Each wrong slot gets up to 20 random
	 * unique cues and takes the first whose answer differs from the correct one and from answers
	 * already placed; if all 20 fail, the slot stays empty. Observers are notified even when the
	 * map ends up empty.
	 */
	private void updateChoosableAnswers()
	{
		m_choosableAnswerByIndexMap.clear();

		int uniqueCount = m_UniqueCueKeysByOrderIndexMap.size();
		if ( ( m_numChoosableAnswers > 0 )
				&& ( uniqueCount > 0 )
				&& ( getNumCuesLeft() > 0 )
		   )
		{
			final HashSet<String> answersSoFar = new HashSet<String>();
			final CueLine line = GetCurrentCue();
			if ( null != line )
			{
				final String correctAnswer = line.GetAnswer();

				// The correct slot is kept below the number of distinct cues. Example: 3 unique
				// cues and 4 slots put the correct answer in slot 0, 1 or 2, and because at most
				// two other answers exist, at least one slot stays empty.
				final int randomCount = Math.min( uniqueCount, m_numChoosableAnswers );
				final int correctIndex = m_random.nextInt( randomCount ); // This is the index of the correct answer.
				for ( int index = 0; index < m_numChoosableAnswers; index++ )
				{
					if ( index == correctIndex )
					{
						answersSoFar.add( correctAnswer );
						// The slot stores the current key rather than the text, so deleteUniqueCue
						// can find and drop it.
						m_choosableAnswerByIndexMap.put( index, getCurrentKey() );
					}
					else
					{
						int numTimesLeftToTry = 20;
						do
						{
							final int wrongIndex = m_random.nextInt( uniqueCount );
							final CueLineKey wrongKey = getUniqueKeyByIndex( wrongIndex );
							if ( null != wrongKey )
							{
								final CueLine wrongLine = getCue( wrongKey );
								if ( null != wrongLine )
								{
									final String wrongAnswer = wrongLine.GetAnswer();
									// Compared by answer text, so two cues that share an answer
									// never both appear as choices.
									if ( ( ! wrongAnswer.equals( correctAnswer ) ) && ( ! answersSoFar.contains( wrongAnswer ) ) )
									{
										answersSoFar.add( wrongAnswer );
										m_choosableAnswerByIndexMap.put( index, wrongKey );
										// One found and one updated, go to next answer.
										break;
									}
								}
							}
						} while ( --numTimesLeftToTry > 0 );
					}
				}
			}
		}

		final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
		hint.i_updateChoosableAnswers = true;
		notifyObservers( hint );
	}

	public UUID getCurrentProgressSessionUuid()
	{
		return m_progressGhostIoManager.getCurrentProgressSessionUuid();
	}

	/**
	 * Formats the manager's elapsed milliseconds through Properties.getTimeMinSecString.
	 */
	public String getProgressTime()
	{
		final long currentTicks = getProgressTimeMs();
		return getTimeAsString( currentTicks );
	}

	public String getFastestTime()
	{
		final long fastestTickCount = getFastestElapsedTimeMs();
		return getTimeAsString( fastestTickCount );
	}

	public int getNumCueFilesLoaded()
	{
		return m_LoadKeyList.size();
	}

	/**
	 * Counts stored lines, however many of them remain queued.
	 */
	public int getNumUniqueCues()
	{
		return m_PhysicalLineMap.size();
	}

	public String getUniqueCueStringByIndex( int index )
	{
		String returnValue = null;
		final CueLine line = getUniqueCueByIndex( index );
		if ( null != line )
		{
			returnValue = line.GetCue();
		}

		return returnValue;
	}

	public String getUniqueAnswerStringByIndex( int index )
	{
		String returnValue = null;
		final CueLine line = getUniqueCueByIndex( index );
		if ( null != line )
		{
			returnValue = line.GetAnswer();
		}

		return returnValue;
	}

	public String getUniqueKeyStringByIndex( int index )
	{
		String keyString = null;
		final CueLineKey key = getUniqueKeyByIndex( index );
		if ( null != key )
		{
			keyString = key.toString();
		}

		return keyString;
	}

	/**
	 * An index with no entry in the map, such as one past the last card, gives null.
	 */
	private CueLineKey getUniqueKeyByIndex( int index )
	{
		return m_UniqueCueKeysByOrderIndexMap.get( index );
	}

	public CueLine getArchivedMistake( final int mistakeHashIndex )
	{
		createAndRestoreMistakeArchiveIfNull();
		return m_mistakeArchive.getMistake( mistakeHashIndex );
	}

	/**
	 * Lazy setup: the first caller triggers restoreState from the context, and later calls reuse
	 * the same instance.
	 */
	private void createAndRestoreMistakeArchiveIfNull()
	{
		if ( null == m_mistakeArchive )
		{
			m_mistakeArchive = new MistakeArchive();
			m_mistakeArchive.restoreState( m_context );
		}
	}

	public CueLine getUniqueCueByIndex( int index )
	{
		CueLine line = null;
		final CueLineKey key = getUniqueKeyByIndex( index );
		if ( null != key )
		{
			line = m_PhysicalLineMap.get( key );
		}

		return line;
	}

	/**
	 * Becomes true on the first edit and false again on a save, a clear or a read-only load.
	 */
	public boolean needsToSaveAfterModifiedWhileEditing()
	{
		return m_modifiedWhileEditing;
	}

	public boolean setCueWhileEditing( int uniqueCueIndex, String stringValue )
	{
		return setElementWhileEditing( uniqueCueIndex, stringValue, CueLine.CueElement.elementCue );
	}

	/**
	 * Null codes become empty strings, so one call can blank every line's languages. Every stored
	 * line gets both codes. The set is marked modified only if at least one line actually changed,
	 * and no observer is notified here.
	 */
	public boolean setCueAnswerLanguageThroughout( String cueLanguageCode, String answerLanguageCode )
	{
		if ( null == cueLanguageCode )
		{
			cueLanguageCode = "";
		}
		if ( null == answerLanguageCode )
		{
			answerLanguageCode = "";
		}

		boolean modified = false;
		final Collection<CueLine> values = m_PhysicalLineMap.values();
		for ( Iterator<CueLine> it = values.iterator(); it.hasNext(); )
		{
			final CueLine cueLine = it.next();
			if ( cueLine != null )
			{
				final String thisCueLanguageCode = cueLine.getCueLanguage();
				if ( ! thisCueLanguageCode.equals( cueLanguageCode ) )
				{
					cueLine.setCueLanguage( cueLanguageCode );
					modified = true;
				}

				final String thisAnswerLanguageCode = cueLine.getAnswerLanguage();
				if ( ! thisAnswerLanguageCode.equals( answerLanguageCode ) )
				{
					cueLine.setAnswerLanguage( answerLanguageCode );
					modified = true;
				}
			}
		}

		if ( modified )
		{
			setModifiedWhileEditing( true );
		}

		return modified;
	}

	public boolean setAnswerWhileEditing( int uniqueCueIndex, String stringValue )
	{
		return setElementWhileEditing( uniqueCueIndex, stringValue, CueLine.CueElement.elementAnswer );
	}

	/**
	 * Edits one element of the card at an order index, only when the set is editable and the value
	 * is non-null. The text is trimmed and tidied first, and an empty result becomes the element's
	 * placeholder. The line changes, and observers are told to check for duplicates, only when the
	 * new text differs from the old; the return value reports whether that happened.
	 */
	private boolean setElementWhileEditing( int uniqueCueIndex, String stringValue, CueLine.CueElement whichElement )
	{
		boolean changed = false;
		if ( ( null != stringValue ) && canEdit() )
		{
			stringValue = trimAndPrettyUpNewTextWhileEditing( stringValue, whichElement );

			if ( StringEx.IsEmpty( stringValue ) )
			{
				stringValue = getPlaceholderString( whichElement );
			}

			final CueLineKey key = m_UniqueCueKeysByOrderIndexMap.get( uniqueCueIndex );
			if ( null != key )
			{
				final CueLine line = m_PhysicalLineMap.get( key );
				if ( null != line )
				{
					final String oldStringValue = line.GetElement( whichElement );
					if ( false == stringValue.contentEquals( oldStringValue ) )
					{
						line.SetElement( whichElement, stringValue  );
						changed = true;
						final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
						hint.i_checkForDuplicates = true;
						setModifiedWhileEditing( true, hint );
						notifyObservers( hint );
					}
				}
			}
		}

		return changed;
	}

	private void setModifiedWhileEditing( boolean modified )
	{
		setModifiedWhileEditing( modified, null );
	}

	public Filename getCurrentSavedEditableFilename()
	{
		return m_currentSavedEditableFilename;
	}

	/**
	 * Untitled means editable with no saved editable filename, as after edits to a set built from
	 * several files or from scratch.
	 */
	public boolean isUntitled()
	{
		boolean untitled = false;
		if ( m_canEdit && ( null == getCurrentSavedEditableFilename() ) )
		{
			untitled = true;
		}
		return untitled;
	}

	/**
	 * Tracks the modified flag and fills the optional hint. Going from modified to unmodified
	 * requests a file list refresh, and the first switch to modified also flags progress and
	 * generic updates. Setting true while already modified only marks i_modifiedWhileEditing. The
	 * manager is told in every case, even when the flag did not change.
	 */
	private void setModifiedWhileEditing( boolean modified, ITeacherObserver.cWhat returnedHint )
	{
		if ( m_modifiedWhileEditing && ! modified )
		{
			m_modifiedWhileEditing = false;
			if ( null != returnedHint )
			{
				returnedHint.i_updateCueFilesList = true;
			}
		}
		else
		{
			if ( modified )
			{
				if ( null != returnedHint )
				{
					returnedHint.i_modifiedWhileEditing = true;
				}

				if ( ! m_modifiedWhileEditing )
				{
					m_modifiedWhileEditing = true;

					// Not saved anywhere yet: replace the load key list with a single untitled entry.
					if ( null == getCurrentSavedEditableFilename() )
					{
						m_LoadKeyList.clear();
						final LoadKey loadKey = new LoadKey();
						// The untitled name comes from the app's string resources.
						final String untitledString = m_context.getString( R.string.IDST_UNTITLED_CUE_CARDS_SET_NAME_WHILE_EDITING );
						loadKey.SetName( untitledString );
						m_LoadKeyList.add( loadKey );
					}
					if ( null != returnedHint )
					{
						returnedHint.i_updateCueFilesList = true;
						returnedHint.i_updateProgress = true;
						returnedHint.i_updateGeneric = true;
					}
				}
			}
		}
		m_progressGhostIoManager.onModifiedWhileEditingChanged();
	}

	private String trimAndPrettyUpNewTextWhileEditing( final String originalNewText, final CueLine.CueElement whichElement )
	{
		return CueLine.TrimAndPrettyUp( originalNewText );
	}

	/**
	 * Maps each element to its placeholder getter; any other element gives null.
	 */
	public String getPlaceholderString( CueLine.CueElement whichElement )
	{
		String elementString = null;

		switch ( whichElement )
		{
			case elementCue:
			{
				elementString = getPlaceholderCueString();
				break;
			}

			case elementAnswer:
			{
				elementString = getPlaceholderAnswerString();
				break;
			}

			default:
				break;
		}

		return elementString;
	}

	public String getPlaceholderCueString()
	{
		return "";
	}

	public String getPlaceholderAnswerString()
	{
		return "";
	}

	/**
	 * Removes from the queue, without penalty, every stored line whose cue text equals any string
	 * in the duplicate list, and purges each of them from the mistake archive. The list holds both
	 * duplicated cues and duplicated answers, but only cue texts are compared here, so every line
	 * with a duplicated cue leaves the quiz while staying stored and editable. Choices are not
	 * rebuilt here, so addLines and restart call updateChoosableAnswers afterwards.
	 */
	private boolean ignoreDuplicates()
	{
		boolean someIgnored = false;
		final LinkedList<String> FoundDupes = new LinkedList<String>();
		checkForDuplicates( FoundDupes );

		Iterator< String > it = FoundDupes.iterator();
    	while ( it.hasNext() )
    	{
    		final String cue = it.next();
    		if ( null != cue )
    		{
    			Iterator< CueLineKey > physIt = m_PhysicalLineMap.keySet().iterator();
    	    	while ( physIt.hasNext() )
    	    	{
    	    		final CueLineKey cueLineKey = physIt.next();
    	    		if ( null != cueLineKey )
    	    		{
    	    			final CueLine cueLine = m_PhysicalLineMap.get( cueLineKey );
    	    			if ( ( null != cueLine ) && cueLine.GetCue().equals( cue ) )
    	    			{
    	    				ignore( cueLineKey, false, false );
    	    				someIgnored = true;
    	    			}
    	    		}
    	    	}
    		}
    	}

		return someIgnored;
	}

	// Fills the passed list with every cue or answer string that occurs more than once, each listed once.
	public void checkForDuplicates( LinkedList<String> FoundDupes )
	{
		if ( null != FoundDupes )
		{
			final HashMap< String, Integer > UniqueCues = new HashMap< String, Integer >();
			final HashMap< String, Integer > UniqueAnswers = new HashMap< String, Integer >();

			final Collection< CueLine > values = m_PhysicalLineMap.values();
			for (  Iterator< CueLine > it = values.iterator(); it.hasNext(); )
			{
				final CueLine cueLine = it.next();
				if ( cueLine != null )
				{
					final String cue = cueLine.GetCue();
					final String answer = cueLine.GetAnswer();
					checkForDuplicatesUpdateUniques( UniqueCues, cue, FoundDupes );
					checkForDuplicatesUpdateUniques( UniqueAnswers, answer, FoundDupes );
				}
			}
		}
	}

	// Builds a status bar description of the duplicates found.
	public String checkForDuplicatesAndReturnUiString()
	{
		String statusBarText = "";

		LinkedList<String> FoundDupes = new LinkedList<String>();
		checkForDuplicates( FoundDupes );

		if ( false == FoundDupes.isEmpty() )
		{
			if ( false == StringEx.IsEmpty( statusBarText ) )
			{
				statusBarText += "\n";
			}
			statusBarText += m_context.getString( R.string.IDST_DUPLICATE_CUE_CARD_ENTRIES_FOUND );
			statusBarText += ": ";

			int index = 0;
			final Iterator< String > iterator = FoundDupes.iterator();
			while ( iterator.hasNext() )
			{
				if ( index > 0 )
				{
					statusBarText += ", ";
				}

				final String dupe = iterator.next();
				statusBarText += "\"";
				statusBarText += dupe;
				statusBarText += "\"";
				index++;
			}
			statusBarText += ".";
		}

		return statusBarText;
	}

	/**
	 * The count stops at 2, so a third "cat" finds 2 and is not added again.
	 */
	private void checkForDuplicatesUpdateUniques( HashMap< String, Integer > Uniques, String string, LinkedList<String> FoundDupes )
	{
		if ( string != null && Uniques != null && FoundDupes != null )
		{
			// Update uniques hashmap for this cue string.
			Integer count = Uniques.get( string );
			if ( count == null )
			{
				count = 1;
			}
			else if ( count == 1 ) // Found the very first duplicate, enter it.
			{
				count = 2; // Update count to 2 to avoid a second insertion into the FoundDupes list if another of these is found.
				FoundDupes.add( string );
			}
			Uniques.put( string, count );
		}
	}

	/**
	 * The index advances only after a card is kept, because deleteUniqueCue shifts later cards
	 * down into the freed slot.
	 */
	public void killAnyEmptyCuesIfAppropriate()
	{
		int cueIndex = 0;
		while ( cueIndex < getNumUniqueCues() )
		{
			boolean killIt = false;
			if  ( isUniqueCueEmpty( cueIndex ) )
			{
				killIt = true;
			}

			if ( killIt )
			{
				deleteUniqueCue( cueIndex );
			}
			else
			{
				cueIndex++;
			}
		}
	}

	/**
	 * Empty means no line at all, a line for which CueLine.IsEmpty is true, or a cue and an answer
	 * that are both null or equal to their placeholders. A card with an empty cue but a filled
	 * answer does not count as empty.
	 */
	public boolean isUniqueCueEmpty( final int cueIndex )
	{
		boolean isEmpty = false;
		final CueLine cueLine = getUniqueCueByIndex( cueIndex );
		if ( ( null == cueLine ) || ( cueLine.IsEmpty() ) )
		{
			isEmpty = true;
		}
		else
		{
			boolean cueEmpty = false;
			final String placeholderStringCue = getPlaceholderString( CueLine.CueElement.elementCue );
			final String cueString = cueLine.GetCue();

			if ( ( null == cueString ) || ( cueString.contentEquals( placeholderStringCue ) ) )
			{
				cueEmpty = true;
			}

			if ( cueEmpty )
			{
				boolean answerEmpty = false;
				final String placeholderStringAnswer = getPlaceholderString( CueLine.CueElement.elementAnswer );
				final String answerString = cueLine.GetAnswer();

				if ( ( null == answerString ) || ( answerString.contentEquals( placeholderStringAnswer ) ) )
				{
					answerEmpty = true;
				}

				if ( cueEmpty && answerEmpty )
				{
					isEmpty = true;
				}
			}
		}

		return isEmpty;
	}

	public int addUniqueCue()
	{
		return addUniqueCue( null, null );
	}

	/**
	 * Appends by inserting before the current card count.
	 */
	public int addUniqueCue( String cueString, String answerString )
	{
		final int beforeIndex = m_UniqueCueKeysByOrderIndexMap.size();
		return insertUniqueCueBefore( beforeIndex, cueString, answerString );
	}

	public int insertUniqueCueBefore( int beforeIndex )
	{
		return insertUniqueCueBefore( beforeIndex, null, null );
	}

	/**
	 * Inserts a new card at an order position and returns its index, or -1 when the set is not
	 * editable or nothing was added. Negative positions become 0, and positions at or past the end
	 * append. Languages are copied from the card just before the position, or from card 0 when
	 * inserting at the front.
	 */
	public int insertUniqueCueBefore( int beforeIndex, String cueString, String answerString )
	{
		int newIndex = -1;
		if ( canEdit() )
		{
			// zero based indices.
			if ( beforeIndex < 0 )
			{
				beforeIndex = 0;
			}

			final CueLine cue = new CueLine();
			if ( null != cueString )
			{
				cue.SetCue( cueString );
			}
			if ( null != answerString )
			{
				cue.SetAnswer( answerString );
			}

			final int numUniquesBeforeAdd = m_UniqueCueKeysByOrderIndexMap.size();

			setupNewCueLanguages( cue, beforeIndex - 1 );
			final CueLineKey newKey = addUniqueCueInternal( cue );
			final int numUniquesAfterAdd = m_UniqueCueKeysByOrderIndexMap.size();

			// Example: with cards A, B and C at 0..2, inserting before 1 first places the new key
			// at 3. The loop then moves C from 2 to 3 and B from 1 to 2, and the new key is put at
			// 1, giving A, new, B, C.
			if ( numUniquesBeforeAdd < numUniquesAfterAdd )
			{
				// Need to move up all other cue keys to make room for this new one.
				if ( beforeIndex < ( numUniquesAfterAdd - 1 ) )
				{
					// Have to make room. Start at end since last index will definitely be open.
					for ( int oldIndex = numUniquesBeforeAdd - 1; oldIndex >= beforeIndex; oldIndex-- )
					{
						final CueLineKey shiftKey = m_UniqueCueKeysByOrderIndexMap.get( oldIndex );
						m_UniqueCueKeysByOrderIndexMap.put( oldIndex + 1, shiftKey );
					}
					m_UniqueCueKeysByOrderIndexMap.put( beforeIndex, newKey );
				}
				else // numUniquesAfterAdd > numUniquesBeforeAdd exactly by one entry. They are adding at last location.
				{
					// addUniqueCueInternal already placed the key at the last index, so only the
					// returned index is set.
					beforeIndex = numUniquesAfterAdd - 1;
				}

				newIndex = beforeIndex;

				final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
				setModifiedWhileEditing( true, hint );
				hint.i_updateUniqueCues = true;
				hint.i_updateProgress = true;
				hint.i_updateGeneric = true;
				notifyObservers( hint );
			}
		}

		return newIndex;
	}

	/**
	 * Copies cue and answer languages from the card at cloneCueIndex, raised to 0 when negative;
	 * if no card is found there, the new line keeps its own languages.
	 */
	private void setupNewCueLanguages( final CueLine cueLine, int cloneCueIndex )
	{
		if ( null != cueLine )
		{
			final int numCues = getNumUniqueCues();
			if ( -1 != numCues )
			{
				if ( cloneCueIndex < 0 )
				{
					cloneCueIndex = 0;
				}
				else if ( cloneCueIndex > numCues )
				{
					cloneCueIndex = ( numCues - 1 );
				}

				final CueLine cloneCue = getUniqueCueByIndex( cloneCueIndex );
				if ( null != cloneCue )
				{
					final String cueLanguage = cloneCue.getCueLanguage();
					cueLine.setCueLanguage( cueLanguage );

					final String answerLanguage = cloneCue.getAnswerLanguage();
					cueLine.setAnswerLanguage( answerLanguage );
				}
			}
		}
	}

	/**
	 * Removes the card at an order index from every structure. Example: with 4 cards, deleting 1
	 * removes B, moves C from 2 to 1 and D from 3 to 2, then drops entry 3 so the indices stay
	 * dense. Every queue copy of the key and any choice slot that holds it are removed too.
	 * Deleting the last card calls clear, which resets everything and notifies with a null hint.
	 */
	public void deleteUniqueCue( int uniqueCueIndex )
	{
		if ( canEdit() )
		{
			final int numUniquesBeforeDelete = m_UniqueCueKeysByOrderIndexMap.size();
			final CueLineKey removedKey = m_UniqueCueKeysByOrderIndexMap.remove( uniqueCueIndex );

			if ( ( uniqueCueIndex >= 0 ) && ( uniqueCueIndex < numUniquesBeforeDelete ) )
			{
				for ( int oldIndex = uniqueCueIndex + 1; oldIndex < numUniquesBeforeDelete; oldIndex++ )
				{
					final CueLineKey shiftKey = m_UniqueCueKeysByOrderIndexMap.get( oldIndex );
					m_UniqueCueKeysByOrderIndexMap.put( oldIndex - 1, shiftKey );
				}
				m_PhysicalLineMap.remove( removedKey ); // removedKey could be null, that is ok since remove() handles it.
				m_UniqueCueKeysByOrderIndexMap.remove( numUniquesBeforeDelete - 1 ); // Should be unused, lets remove this space.

				// Drop the removed key from the logical list and the choosable answers.
				Iterator< CueLineKey > it = m_LogicalLineList.iterator();
				while ( it.hasNext() )
				{
					final CueLineKey thisKey = it.next();
					if ( thisKey.equals( removedKey ) )
					{
						it.remove();
					}
				}

				it = m_choosableAnswerByIndexMap.values().iterator();
				while ( it.hasNext() )
				{
					final CueLineKey thisKey = it.next();
					if ( thisKey.equals( removedKey ) )
					{
						it.remove();
					}
				}

				if ( 0 == getNumUniqueCues() )
				{
					clear();
				}
				else
				{
					final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
					setModifiedWhileEditing( true, hint );
					hint.i_updateUniqueCues = true;
					hint.i_updateProgress = true;
					hint.i_updateGeneric = true;
					hint.i_checkForDuplicates = true;
					notifyObservers( hint );
				}
			}
		}
	}

	public boolean isDone()
	{
		boolean done = false;
		if ( 0 == getNumCuesLeft() )
		{
			done = true;
		}
		return done;
	}

	/**
	 * Includes the repeated copies of missed cues, so it can exceed getNumUniqueCues.
	 */
	public int getNumCuesLeft()
	{
		return m_LogicalLineList.size();
	}

	public int getProgress()
	{
		return m_progressGhostIoManager.getProgress();
	}

	public Results getResults()
	{
		return m_progressGhostIoManager.getResults();
	}

	/**
	 * Skips the current cue: all of its copies leave the queue with a penalty each, then progress
	 * is recorded and observers are notified, with results flagged once the queue is empty.
	 */
	public void ignore()
	{
		final CueLineKey currentKey = getCurrentKey();

		ignore( currentKey, true, true );
		recordProgress();

		final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
		hint.i_updateGeneric = true;
		hint.i_updateProgress = true;
		if ( 0 == getNumCuesLeft() )
		{
			hint.i_updateResults = true;
		}
		notifyObservers( hint );
	}

	/**
	 * Removes every occurrence of the key from the queue by identity. With penalize set, the timer
	 * starts first and each removed occurrence is penalized once, so a missed cue that still holds
	 * three copies costs three penalties. The line's mistake is also purged from the archive. The
	 * timer stops whenever the queue ends up empty, and choices are rebuilt only when something
	 * was removed and the caller asked for it.
	 */
	private void ignore( final CueLineKey ignoreKey, final boolean penalize, final boolean updateChoosableAnswers )
	{
		boolean removed = false;
		if ( ( null != ignoreKey ) && ignoreKey.isValid() )
		{
			if ( penalize )
			{
				startProgressTimerIfNotAlready();
			}

			purgeMistakeFromArchiveByKey( ignoreKey );

			final Iterator< CueLineKey > it = m_LogicalLineList.iterator();
			while ( it.hasNext() )
			{
				final CueLineKey thisKey = it.next();
				if ( thisKey == ignoreKey ) // Identity check: the logical list holds the same key objects as the maps.
				{
					it.remove();
					removed = true;
					if ( penalize )
					{
						m_progressGhostIoManager.penalizeForIgnore();
					}
				}
			}
		}

		if ( m_LogicalLineList.isEmpty() )
		{
			stopProgressTimerIfNotAlready();
		}

		if ( removed && updateChoosableAnswers )
		{
			updateChoosableAnswers();
		}
	}

	public boolean isAcceptableAnswer( String Answer )
	{
		boolean acceptable = false;
		// Null or empty input is never acceptable.
		if ( ( Answer != null ) && ( Answer.length() > 0 ) )
		{
			acceptable = true;
			Iterator< String > it = m_FringeList.iterator();
			while ( it.hasNext() )
			{
				final String Fringe = it.next();
				if ( Answer.equals( Fringe ) )
				{
					acceptable = false;
					break;
				}
			}
		}

		return acceptable;
	}

	/**
	 * Replaces or extends the loaded lines: properties with m_more false clear the set first,
	 * while null properties append. Lines are added, cues with duplicated text are dropped from
	 * the queue, a random current cue is chosen and the choices are rebuilt. Read-only sets turn
	 * editing off and clear the modified flag. Nothing after the optional clear runs when lines is
	 * null or empty or loadKey is null.
	 */
	public void addLines( LinkedList< CueLine > lines, Filename loadedFilename, final LoadKey loadKey, final CueStreamProperties properties )
	{
		if  ( ( null != properties ) && ( ! properties.m_more ) )
		{
			clear();
		}

		if ( ( null != lines ) && (! lines.isEmpty() ) && ( null != loadKey ) )
		{
			final int numFilesLoadedBefore = m_LoadKeyList.size();

			final Iterator< CueLine > it = lines.iterator();
			while ( it.hasNext() )
			{
				final CueLine cue = it.next();
				if ( cue != null )
				{
					addUniqueCueInternal( cue );
				}
			}

			final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
			hint.SetAll();

			if ( ignoreDuplicates() )
			{
				hint.i_duplicateCuesIgnored = true;
			}

			chooseRandomCue();
			updateChoosableAnswers();

			if ( ( null != properties ) && ( ! properties.m_canEdit ) )
			{
				m_canEdit = false;
				setModifiedWhileEditing( false );
			}

			addLoadKeyToListInSortedOrder( loadKey, m_LoadKeyList );

			final int numFilesLoadedNow = m_LoadKeyList.size();

			final String friendlyLoadKeyString = getFriendlyLoadKeyString();
			m_progressGhostIoManager.onLoadKeysChanged( numFilesLoadedBefore, friendlyLoadKeyString );

			// An editable filename is kept only when exactly one file is loaded, the set is
			// editable and a filename was given.
			if ( numFilesLoadedNow > 1 )
			{
				m_currentSavedEditableFilename = null;
			}
			else
			{
				if ( ( true == m_canEdit ) && ( null != loadedFilename ) )
				{
					m_currentSavedEditableFilename = new Filename( loadedFilename );
				}
				else
				{
					m_currentSavedEditableFilename = null;
				}
			}

			notifyObservers( hint );
		}
	}

	/**
	 * Inserts before the first key that compares greater than or equal to the new one, so an equal
	 * key goes ahead of the existing one. Example: adding c to b, d gives b, c, d.
	 */
	private static void addLoadKeyToListInSortedOrder( final LoadKey newLoadKey, final LinkedList< LoadKey > list )
	{
		if  ( ( null != newLoadKey ) && ( null != list ) )
		{
			if ( ! list.isEmpty() )
			{
				// Insert at the sorted location.
				int insertLocation = 0;
				{
					final Iterator< LoadKey > it = list.iterator();
					while ( it.hasNext() )
					{
						final LoadKey thisKey = it.next();
						if ( newLoadKey.compareTo( thisKey ) <= 0 )
						{
							break;
						}
						insertLocation++;
					}
				}
				list.add( insertLocation, newLoadKey );
			}
			else
			{
				list.add( newLoadKey );
			}
		}
	}

	public void storeState( OutputStream stream )
	throws IOException
	{
		final ObjectOutputStream oos = new ObjectOutputStream( stream );
		writeObject( oos );
		oos.flush();
		// Closing the ObjectOutputStream also closes the stream that was passed in.
		oos.close();
	}

	/**
	 * After reading, queued keys whose line is missing from the stored map are dropped, so the
	 * queue names only stored lines.
	 */
	public void restoreState( InputStream stream )
	throws IOException, ClassNotFoundException
	{
		final ObjectInputStream ois = new ObjectInputStream( stream );
		readObject( ois );

		final Iterator< CueLineKey > it = m_LogicalLineList.iterator();
		while ( it.hasNext() )
		{
			final CueLineKey key = it.next();
			final CueLine line = getCue( key );
			if ( null == line )
			{
				it.remove();
			}
		}
	}

	/**
	 * Turns a null read into ClassNotFoundException, so a missing part aborts the restore.
	 */
	private void checkReadThrow( Object object )
	throws ClassNotFoundException
	{
		if ( null == object )
		{
			throw new ClassNotFoundException();
		}
	}

	/**
	 * The order of writes must match readObject exactly. The version goes first so that a reader
	 * can tell this format from 5.x data.
	 */
	private void writeObject(ObjectOutputStream stream)
	throws IOException
	{
		m_version = Version.Current; // Make 100% sure we write the current version.

		stream.writeObject( m_version );

		stream.writeObject( m_LoadKeyList );
		stream.writeObject( m_LogicalLineList );
		stream.writeObject( m_PhysicalLineMap );
		stream.writeObject( m_UniqueCueKeysByOrderIndexMap );
		stream.writeObject( m_choosableAnswerByIndexMap );
		stream.writeInt( m_numChoosableAnswers );
		stream.writeObject( m_nextKey );

		stream.writeBoolean( m_canEdit );
		stream.writeBoolean( m_modifiedWhileEditing );
		StreamUtility.writeNullableObject( stream, m_currentSavedEditableFilename );

		StreamUtility.writeNullableObject( stream, m_lastChosenRandomCueKey );

		m_progressGhostIoManager.storeState( stream );
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException
	{
		// The first object tells the two formats apart.
		final Object firstObject = stream.readObject();

		// Version 5.x data has no version; its first object is the load key list.
		if ( firstObject instanceof Version )
		{
			m_version = (Version)firstObject;

			m_LoadKeyList = (LinkedList<LoadKey>)stream.readObject();
			checkReadThrow( m_LoadKeyList );
		}
		else
		{
			m_version = Version.Version5x;

			m_LoadKeyList = (LinkedList<LoadKey>)firstObject;
			checkReadThrow( m_LoadKeyList );
		}

		m_LogicalLineList	= (LinkedList<CueLineKey>)stream.readObject();
		checkReadThrow( m_LogicalLineList );

		m_PhysicalLineMap	= (HashMap<CueLineKey, CueLine>)stream.readObject();
		checkReadThrow( m_PhysicalLineMap );

		// Backwards compatibility code for supporting cue line speech parameters on reading previous versions.
		disableSpeechInCueLinesIfReadingVersion5x();

		m_UniqueCueKeysByOrderIndexMap	= (HashMap<Integer, CueLineKey>)stream.readObject();
		checkReadThrow( m_UniqueCueKeysByOrderIndexMap );

		m_choosableAnswerByIndexMap	= (HashMap<Integer, CueLineKey>)stream.readObject();
		checkReadThrow( m_choosableAnswerByIndexMap );

		m_numChoosableAnswers		= stream.readInt();

		m_nextKey					= (CueLineKey)stream.readObject();
		checkReadThrow( m_nextKey );

		m_canEdit					= stream.readBoolean();
		m_modifiedWhileEditing		= stream.readBoolean();
		m_currentSavedEditableFilename		= (Filename)StreamUtility.readNullableObject( stream );

		// 5.x data has no last chosen key, so the field keeps its current value.
		if ( m_version != Version.Version5x )
		{
			m_lastChosenRandomCueKey	= (CueLineKey)StreamUtility.readNullableObject( stream );
		}

		// The manager reads its own part last, matching the order in storeState.
		m_progressGhostIoManager.restoreState( stream );
	}

	/**
	 * Lines read from 5.x data get speech disabled.
	 */
	private void disableSpeechInCueLinesIfReadingVersion5x()
	{
		if ( ( m_version == Version.Version5x ) && ( null != m_PhysicalLineMap ) )
		{
			final Collection< CueLine > values = m_PhysicalLineMap.values();
			for ( Iterator< CueLine > it = values.iterator(); it.hasNext(); )
			{
				final CueLine cueLine = it.next();
				if ( cueLine != null )
				{
					cueLine.disableSpeech();
				}
			}
		}
	}

	/**
	 * Throws when the set is untitled; otherwise it saves to the current filename.
	 */
	public void saveLines()
	throws java.lang.Exception
	{
		final Filename filename = getCurrentSavedEditableFilename();
		if ( null == filename )
		{
			throw new java.lang.Exception( "GetCurrentSavedEditableFilename() is null" );
		}

		saveLinesAs( filename );
	}

	/**
	 * Writes every card as UTF-8 text in editing order through an 8 KB buffer and closes the
	 * writer even when writing fails. Empty sets and null names throw before any file is opened.
	 * Only after a successful write does the set become titled with this file: the load key list
	 * is reduced to one key for it and the modified flag is cleared.
	 */
	public void saveLinesAs( Filename filename )
	throws java.lang.Exception
	{
		if ( getNumUniqueCues() == 0 )
		{
			throw new java.lang.Exception( "No cues to save." );
		}
		if ( null == filename )
		{
			throw new java.lang.Exception( "filename passed in null." );
		}

		final FileOutputStream stream = new FileOutputStream( filename.toString() );
		final BufferedOutputStream fileOutputStream = new BufferedOutputStream( stream, 8 * 1024 );
		final OutputStreamWriter textStream = new OutputStreamWriter( fileOutputStream, "UTF-8" );

		try
		{
			saveLinesToStream( textStream );

			textStream.flush();
		}
		finally
		{
			textStream.close();
		}

		m_currentSavedEditableFilename = new Filename( filename );

		final LoadKey newLoadKey = new LoadKey();
		newLoadKey.SetName( filename );

		m_LoadKeyList.clear();
		addLoadKeyToListInSortedOrder( newLoadKey, m_LoadKeyList );

		final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
		hint.i_updateGeneric = true;
		hint.i_updateCueFilesList = true;
		setModifiedWhileEditing( false, hint );
		notifyObservers( hint );
	}

	private void saveLinesToStream( OutputStreamWriter stream )
	throws Exception
	{
		// Both Language objects are shared across all lines in order, so each WriteAsTextTo call
		// sees whatever the earlier lines left in them.
		final Language previousCueLanguage = new Language();
		final Language previousAnswerLanguage = new Language();

		final int numUniqueCues = getNumUniqueCues();
		for ( int index = 0; index < numUniqueCues; index++ )
		{
			final CueLine cueLine = getUniqueCueByIndex( index );
			cueLine.WriteAsTextTo( stream, previousCueLanguage, previousAnswerLanguage );
		}
	}

	/**
	 * Stores a line under a new key, gives it the next order index and puts the key at the front
	 * of the queue, so the current cue (the last element) stays the same unless the queue was
	 * empty. An empty cue or answer text is replaced by a placeholder first.
	 */
	private CueLineKey addUniqueCueInternal( CueLine Cue )
	{
		CueLineKey newKey = null;
		if ( Cue != null )
		{
			if ( StringEx.IsEmpty( Cue.GetCue() ) )
			{
				Cue.SetCue( getPlaceholderAnswerString() );
			}
			if ( StringEx.IsEmpty( Cue.GetAnswer() ) )
			{
				Cue.SetAnswer( getPlaceholderAnswerString() );
			}

			newKey = generateNewKey();
			m_PhysicalLineMap.put( newKey, Cue );

			// Extends the order map only when the stored map has grown past it, which keeps the
			// indices 0..n-1 dense.
			if ( m_PhysicalLineMap.size() > m_UniqueCueKeysByOrderIndexMap.size() )
			{
				final int orderIndex = m_UniqueCueKeysByOrderIndexMap.size();
				m_UniqueCueKeysByOrderIndexMap.put( orderIndex, newKey );
			}

			m_LogicalLineList.addFirst( newKey );
		}

		return newKey;
	}

	/**
	 * Full restart: requeues all cards, drops cues with duplicated text, rebuilds the choices and
	 * notifies.
	 */
	public void restart()
	{
		restartNoNotify();

		ignoreDuplicates();
		updateChoosableAnswers();

		final ITeacherObserver.cWhat hint = new ITeacherObserver.cWhat();
		hint.i_updateGeneric = true;
		hint.i_updateProgress = true;
		notifyObservers( hint );
	}

	/**
	 * Requeues every stored card in order-index order. addFirst leaves card 0 at the end, but
	 * nextCue(false) then picks a random current cue without removing anything. Progress is
	 * restarted afterwards.
	 */
	private void restartNoNotify()
	{
		m_LogicalLineList.clear();

		final int uniqueCount = m_UniqueCueKeysByOrderIndexMap.size();
		for ( int index = 0; index < uniqueCount; index++ )
		{
			final CueLineKey key = m_UniqueCueKeysByOrderIndexMap.get( index );
			final CueLine cueLine = m_PhysicalLineMap.get( key );
			if ( null != cueLine )
			{
				m_LogicalLineList.addFirst( key );
			}
		}

		nextCue( false );

		m_progressGhostIoManager.restartProgress();
	}

	/**
	 * Checks the entry against the current cue and returns the correct answer text when it is
	 * wrong, otherwise null. Empty lines count as correct and simply advance.
	 */
	private String enter( String entryString )
	{
		String correctAnswerString = null;
		final CueLine Line = GetCurrentCue();

		boolean correct = true;

		if ( ! Line.IsEmpty() ) // Empty lines are just like skips.
		{
			if ( m_progressGhostIoManager.getActiveQuizMode() == QUIZ_MODE_TYPE )
			{
				correct = Line.IsRightAnswerEx( entryString, m_FringeList, m_TypeModeIgnoreChain, true );
			}
			else
			{
				correct = Line.IsRightAnswer( entryString, m_FringeList );
			}

			// Under this debug flag every answer is also penalized as if it had been ignored.
			if ( BuildConfig.i_debugRewardForWrongAnswers )
			{
				// Debug setting: swap right and wrong answers.
				if ( correct )
				{
					correct = false;
				}
				else
				{
					correct = true;
				}
				m_progressGhostIoManager.penalizeForIgnore();
			}

			// The current key stays current, now with REPEAT_WRONG_COUNT more copies at the end of
			// the queue.
			if ( ! correct )
			{
				correctAnswerString = new String( Line.GetAnswer() ); // Need a copy because Line will change.
				repeatCue();
				recordProgress();
				recordMistake( Line );
			}
		}

		if ( correct )
		{
			nextCue();
		}

		return correctAnswerString;
	}

	/**
	 * Each mistake is stored in the archive straight away.
	 */
	private void recordMistake( final CueLine line )
	{
		m_progressGhostIoManager.recordMistake();
		createAndRestoreMistakeArchiveIfNull();
		m_mistakeArchive.addMistake( line );
		m_mistakeArchive.storeState( m_context );
	}

	/**
	 * Only non-empty lines are purged, and the archive is stored after the purge.
	 */
	private void purgeMistakeFromArchiveByKey( final CueLineKey ignoreKey )
	{
		final CueLine line =  getCue( ignoreKey );
		if ( ( null != line ) && ( ! line.IsEmpty() ) )
		{
			createAndRestoreMistakeArchiveIfNull();
			m_mistakeArchive.purgeMistake( line );
			m_mistakeArchive.storeState( m_context );
		}
	}

	private void addFringe( String Fringe )
	{
		m_FringeList.addLast( Fringe );
	}

	/**
	 * Never returns null: without a valid current key it returns a fresh CueLine, which enter
	 * treats as a skip when it is empty.
	 */
	private CueLine GetCurrentCue()
	{
		final CueLineKey key = getCurrentKey();
		CueLine Cue = null;
		if ( ( null != key ) && key.isValid() )
		{
			Cue = getCue( key );
		}

		if ( null == Cue )
		{
			Cue = new CueLine();
		}

		return Cue;
	}

	private CueLine getCue( CueLineKey key )
	{
		return m_PhysicalLineMap.get( key );
	}

	private void nextCue()
	{
		nextCue( true );
	}

	/**
	 * removeLast drops the current key after a correct answer, while restart passes false to keep
	 * the queue whole. The timer starts on the first advance and stops once the queue empties;
	 * otherwise a new random current cue is chosen.
	 */
	private void nextCue( final boolean removeLast )
	{
		if ( ! m_LogicalLineList.isEmpty() )
		{
			startProgressTimerIfNotAlready();

			if ( removeLast )
			{
				m_LogicalLineList.removeLast();
			}

			recordProgress();

			if ( m_LogicalLineList.isEmpty() )
			{
				stopProgressTimerIfNotAlready();
			}
			else
			{
				chooseRandomCue();
			}

			updateChoosableAnswers();
		}
	}

	/**
	 * The copies go to the end of the queue, so the key remains the current cue.
	 */
	private void repeatCue()
	{
		final CueLineKey thisKey = getCurrentKey();
		if ( ( null != thisKey ) && thisKey.isValid() )
		{
			for (int repeat = 0; repeat < REPEAT_WRONG_COUNT; repeat++ )
			{
				m_LogicalLineList.add( thisKey );
			}
		}
	}

	private String getTimeAsString( long ticks )
	{
		return Properties.getTimeMinSecString( ticks );
	}

	private CueLineKey getCurrentKey()
	{
		CueLineKey key = null;
		if ( ! m_LogicalLineList.isEmpty() )
		{
			key = m_LogicalLineList.getLast();
		}

		return key;
	}

	/**
	 * Returns a copy of the counter and then advances it, so later key generation leaves the
	 * returned key unchanged.
	 */
	private CueLineKey generateNewKey()
	{
		CueLineKey nextKey = new CueLineKey( m_nextKey );
		m_nextKey.generateNextKey();

		return nextKey;
	}

	public void setActiveIdentity( int userId, String userName )
	{
		m_progressGhostIoManager.setActiveIdentity( userId, userName );
	}

	public void setActiveQuizMode( final int QuizMode )
	{
		m_progressGhostIoManager.setActiveQuizMode( QuizMode );
	}

	public void setActiveCompeteRadius( String competeRadius )
	{
		m_progressGhostIoManager.setActiveCompeteRadius( competeRadius );
	}

	public void setActiveShareMyLocation( boolean shareMyLocation )
	{
		m_progressGhostIoManager.setActiveShareMyLocation( shareMyLocation );
	}

	public void setAllUserIds( String allUserIds )
	{
		m_progressGhostIoManager.setAllUserIds( allUserIds );
	}

	public LinkedList<LoadKey> getLoadKeyList()
	{
		return m_LoadKeyList;
	}

	public int getFastestGhostProgress()
	{
		return m_progressGhostIoManager.getFastestGhostProgress();
	}

	public long getFastestElapsedTimeMs() // return a number of ticks.
	{
		return m_progressGhostIoManager.getFastestElapsedTimeMs();
	}

	public long getProgressTimeMs()  // return a number of ticks.
	{
		return m_progressGhostIoManager.getProgressTimeMs();
	}

	public void deleteFastestTimesFile()
	{
		m_progressGhostIoManager.debugDeleteFastestTimesFile();
	}

	private void startProgressTimerIfNotAlready()
	{
		m_progressGhostIoManager.startProgressTimerIfNotAlready();
	}

	private void stopProgressTimerIfNotAlready()
	{
		m_progressGhostIoManager.stopProgressTimerIfNotAlready();
	}

	public String getFastestUserLocation( boolean verbose )
	{
		return m_progressGhostIoManager.getFastestUserLocation( verbose );
	}

	public String getFastestUserName( boolean htmlOk )
	{
		return m_progressGhostIoManager.getFastestUserName( htmlOk );
	}

	private void notifyObservers( ITeacherObserver.cWhat hint )
	{
		final Iterator<ITeacherObserver> it = m_observers.iterator();
		while ( it.hasNext() )
		{
			final ITeacherObserver observer = it.next();
			observer.OnTeacherUpdate( hint );
		}
	}

	/**
	 * Null until the first mistake lookup, record or purge creates and restores it.
	 */
	MistakeArchive m_mistakeArchive = null;

	/**
	 * Number of multiple-choice slots; 0 leaves the choice map empty.
	 */
	private int m_numChoosableAnswers = 0;

	// Keys of the choosable answers by choosable index.
	private HashMap<Integer, CueLineKey> m_choosableAnswerByIndexMap = new HashMap<Integer, CueLineKey>();

	private Version m_version = Version.Current;
	private ProgressGhostIoManager m_progressGhostIoManager = null;

	private static final String ExclamationPoint = "!";

	private LinkedList< String > m_FringeList = new LinkedList< String >();
	private LinkedList< String > m_TypeModeIgnoreChain = new LinkedList< String >();

	/**
	 * Loaded files in LoadKey.compareTo order; after an edit to an unsaved set it holds one
	 * untitled entry.
	 */
	private LinkedList< LoadKey > m_LoadKeyList = new LinkedList< LoadKey >();
	/**
	 * Quiz queue of keys: the last element is the current cue, and a key appears more than once
	 * after misses.
	 */
	private LinkedList< CueLineKey > m_LogicalLineList = new LinkedList< CueLineKey >();
	/**
	 * All stored lines by key; the order map, the queue and the choice map reach lines only
	 * through these keys.
	 */
	private HashMap< CueLineKey, CueLine > m_PhysicalLineMap = new HashMap< CueLineKey, CueLine >();

	// index to key map for use with unique cues.
	private HashMap< Integer, CueLineKey > m_UniqueCueKeysByOrderIndexMap = new HashMap< Integer, CueLineKey >();

	/**
	 * Counter for new keys; generateNewKey hands out copies of it.
	 */
	private CueLineKey m_nextKey = new CueLineKey();

	/**
	 * Replaced only through the debug constructor.
	 */
	private IRandom m_random = new CueBrainRandom();

	private LinkedList<ITeacherObserver> m_observers = new LinkedList<ITeacherObserver>();

	private Context m_context = null;

	// Last randomly chosen cue, so the same cue is not chosen twice in a row.
	CueLineKey m_lastChosenRandomCueKey = null;

	/**
	 * Set to false by read-only loads and back to true by clear; the editing methods do nothing
	 * while it is false.
	 */
	boolean m_canEdit = true;
	boolean m_modifiedWhileEditing = false;
	/**
	 * Set only when a single editable file was loaded or a save succeeded; null means untitled.
	 */
	private Filename m_currentSavedEditableFilename = null;
}
