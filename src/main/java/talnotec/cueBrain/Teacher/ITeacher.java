/*
 * Declares the teacher that loads cue lines, runs a quiz over the unique cues in choose or type
 * mode, supports editing and saving them, tracks progress and fastest times, and notifies
 * registered ITeacherObserver instances of changes. Results holds the outcome of one run: its
 * time, the fastest other time, the margin between them, the mistake and cue counts, and a What
 * verdict set by evaluate. Results can be copied, serialized, and written to or read from an
 * Android Bundle under fixed keys.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.UUID;

public interface ITeacher
{
	/**
	 * Quiz mode values for setActiveQuizMode; IdentityDataFilenameProperties leaves CHOOSE out of
	 * file names and writes any other mode.
	 */
	public static final int QUIZ_MODE_CHOOSE = 0;
	public static final int QUIZ_MODE_TYPE = 1;

	public void addLines(LinkedList<CueLine> cueLines, Filename filename, LoadKey loadKey, CueStreamProperties cueStreamProperties);
	public int addUniqueCue();
	public int addUniqueCue(String cueString, String answerString);
	public boolean canEdit();
	public void cancel();
	public void checkForDuplicates(LinkedList<String> strings);
	public String checkForDuplicatesAndReturnUiString();
	public void clear();
	public void deleteUniqueCue(int uniqueCuesIndex);
	public CueLine getArchivedMistake(int index);
	public String getChoosableAnswer(int index);
	public int getChoosableAnswerHashIndex(int index);
	public CueLine getCueLine();
	public String getCueNameString(int index);
	public UUID getCurrentProgressSessionUuid();
	public Filename getCurrentSavedEditableFilename();
	public long getFastestElapsedTimeMs();
	public int getFastestGhostProgress();
	public String getFastestTime();
	public String getFastestUserLocation(boolean allowMetaData);
	public String getFastestUserName(boolean allowMetaData);
	public String getFriendlyLoadKeyString();
	public String getLoadKeyString();
	public int getNumChoosableAnswers();
	public int getNumCueFilesLoaded();
	public int getNumCuesLeft();
	public int getNumUniqueCues();
	public String getPlaceholderAnswerString();
	public String getPlaceholderCueString();
	public String getPlaceholderString(CueLine.CueElement cueElement);
	public int getProgress();
	public String getProgressTime();
	public long getProgressTimeMs();
	public Results getResults();
	public String getUniqueAnswerStringByIndex(int index);
	public CueLine getUniqueCueByIndex(int index);
	public String getUniqueCueStringByIndex(int index);
	public String getUniqueKeyStringByIndex(int index);
	public String getWindowTitleString(String prefixString);
	public void ignore();
	/**
	 * Inserts a new cue line before the given uniqueCuesIndex
	 * and returns the new index of that empty cue line
	 *
	 * @param	uniqueCuesIndex
	 * @return	empty cue index
	 */
	public int insertUniqueCueBefore(int uniqueCuesIndex);
	public int insertUniqueCueBefore(int uniqueCuesIndex, String cueString, String answerString);
	public boolean isAcceptableAnswer(String acceptableAnswerString);
	public boolean isDone();
	public boolean isUniqueCueEmpty(int uniqueCuesIndex);
	public boolean isUntitled();
	public void killAnyEmptyCuesIfAppropriate();
	public boolean needsToSaveAfterModifiedWhileEditing();
	public String next(String advanceAnswerString);
	public void registerObserver(ITeacherObserver observer);
	public void restart();
	public void restoreState(InputStream inputStream) throws IOException, ClassNotFoundException;
	public void saveLines() throws Exception;
	public void saveLinesAs(Filename filename) throws Exception;
	public void setActiveCompeteRadius(final String competeRadius);
	public void setActiveIdentity(int userId, String name);
	public void setActiveQuizMode(int quizMode);
	public void setActiveShareMyLocation(boolean value);
	public void setAllUserIds(String userIdsString);
	public boolean setAnswerWhileEditing(int uniqueCuesIndex, String answerString);
	public boolean setCueAnswerLanguageThroughout(String cueLanguageCode, String answerLanguageCode);
	public boolean setCueWhileEditing(int uniqueCuesIndex, String cueString);
	public void setNumChoosableAnswers(int numChoosableAnswers);
	public void storeState(OutputStream outputStream) throws IOException;
	public void unregisterObserver(ITeacherObserver observer);

	public static class Results implements Serializable
	{
		public static enum What
		{
			None,
			FirstTime,
			Matched,
			Beat,
			Slow
		}

		/**
		 * Shared by readFromBundle and writeToBundle; renaming a key means a later read no longer
		 * finds values written under the old name.
		 */
		private static final String BUN_BY_HOW_MANY_MILLISECONDS = "resultsByHowManyMilliseconds";
		private static final String BUN_FASTEST_OTHER_TIME_IN_MS = "resultsFastestOtherTimeInMs";
		private static final String BUN_NUM_MISTAKES = "resultsNumMistakes";
		private static final String BUN_NUM_UNIQUE_CUES = "resultsNumUniqueCues";
		private static final String BUN_TIME_IN_MS = "resultsTimeInMs";
		private static final String RESULTS_WHAT = "resultsWhat";
		/**
		 * Changing this makes previously serialized Results fail to deserialize.
		 */
		private static final long serialVersionUID = -7791964819918227241L;

		/**
		 * Set only by the Slow and Beat branches of evaluate, so after FirstTime or Matched it
		 * keeps whatever value it had before.
		 */
		private long m_byHowManyMilliseconds = 0;
		private long m_fastestOtherTimeMs = 0;
		private int m_numMistakes = 0;
		private int m_numUniqueCues = 0;
		private long m_timeMs = 0;
		private What m_what = What.None;

		public Results()
		{
		}
		
		/**
		 * Copies every field; a null argument leaves the same defaults as the no-argument
		 * constructor, What.None and zeros.
		 */
		public Results(Results results)
		{
			if( null != results )
			{
				m_what = results.m_what;
				m_byHowManyMilliseconds = results.m_byHowManyMilliseconds;
				m_timeMs = results.m_timeMs;
				m_fastestOtherTimeMs = results.m_fastestOtherTimeMs;
				m_numMistakes = results.m_numMistakes;
				m_numUniqueCues = results.m_numUniqueCues;
			}
		}
		
		/**
		 * Restores what writeToBundle stored; a null bundle leaves every field unchanged.
		 */
		public void readFromBundle(Bundle bundle)
		{
			if( null != bundle )
			{
				// A missing key keeps the current field value, since that value is passed as the
				// default.
				m_byHowManyMilliseconds = bundle.getLong(BUN_BY_HOW_MANY_MILLISECONDS, m_byHowManyMilliseconds);
				// No default is passed here, so a missing time key yields 0 instead of the current
				// value.
				m_timeMs = bundle.getLong(BUN_TIME_IN_MS);
				m_fastestOtherTimeMs = bundle.getLong(BUN_FASTEST_OTHER_TIME_IN_MS, m_fastestOtherTimeMs);
				m_numMistakes = bundle.getInt(BUN_NUM_MISTAKES, m_numMistakes);
				m_numUniqueCues = bundle.getInt(BUN_NUM_UNIQUE_CUES, m_numUniqueCues);

				// A missing name makes valueOf throw NullPointerException and an unknown one
				// IllegalArgumentException; both are caught and fall back to None.
				try
				{
					m_what = What.valueOf(bundle.getString(RESULTS_WHAT));
				}
				catch(Exception ex)
				{
					m_what = What.None;
				}
			}
		}

		/**
		 * What is stored by its enum name so readFromBundle can turn it back with valueOf; a null
		 * bundle writes nothing.
		 */
		public void writeToBundle(Bundle bundle)
		{
			if( null != bundle )
			{
				bundle.putLong(BUN_BY_HOW_MANY_MILLISECONDS, m_byHowManyMilliseconds);
				bundle.putLong(BUN_TIME_IN_MS, m_timeMs);
				bundle.putLong(BUN_FASTEST_OTHER_TIME_IN_MS, m_fastestOtherTimeMs);
				bundle.putInt(BUN_NUM_MISTAKES, m_numMistakes);
				bundle.putInt(BUN_NUM_UNIQUE_CUES, m_numUniqueCues);
				bundle.putString(RESULTS_WHAT, m_what.toString());
			}
		}

		/**
		 * Classifies timeMs against fastestOtherTimeMs, where 0 means there is no other time; for
		 * example 12000 against 10000 gives Slow by 2000, and 9000 against 10000 gives Beat by
		 * 1000.
		 */
		public void evaluate(long timeMs, long fastestOtherTimeMs)
		{
			m_timeMs = timeMs;
			m_fastestOtherTimeMs = fastestOtherTimeMs;

			// Tested first, so a zero other time always gives FirstTime, even when timeMs is also
			// 0.
			if(fastestOtherTimeMs == 0)
			{
				m_what = What.FirstTime;
			}
			else if (timeMs == fastestOtherTimeMs)
			{
				m_what = What.Matched;
			}
			else if (timeMs > fastestOtherTimeMs)
			{
				m_what = What.Slow;
				m_byHowManyMilliseconds = timeMs - fastestOtherTimeMs;
			}
			else
			{
				m_what = What.Beat;
				m_byHowManyMilliseconds = fastestOtherTimeMs - timeMs;
			}
		}

		public long getTimeMs()
		{
			return m_timeMs;
		}

		public long getFastestOtherTimeMs()
		{
			return m_fastestOtherTimeMs;
		}

		/**
		 * Only stored here; getAccuracy passes both to AccuracyAgeUtility.calculate.
		 */
		public void setAccuracyVars(int numMistakes, int numUniqueCues)
		{
			m_numMistakes = numMistakes;
			m_numUniqueCues = numUniqueCues;
		}

		public float getAccuracy()
		{
			return AccuracyAgeUtility.calculate(m_numMistakes, m_numUniqueCues);
		}

		public int getNumUniqueCues() {
			return m_numUniqueCues;
		}

		public int getNumMistakes() {
			return m_numMistakes;
		}

		public What getWhat()
		{
			return m_what;
		}

		public long getByHowManyMilliseconds()
		{
			return m_byHowManyMilliseconds;
		}
	}
}
