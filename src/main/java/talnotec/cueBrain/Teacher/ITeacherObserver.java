/*
 * Observer that ITeacher calls through OnTeacherUpdate with a cWhat whose flags say which parts of
 * the teacher's state changed.
 */
package talnotec.cueBrain.Teacher;

public interface ITeacherObserver
{
	public static class cWhat
	{
		public boolean i_checkForDuplicates;
		public boolean i_duplicateCuesIgnored;
		public boolean i_modifiedWhileEditing;
		public boolean i_updateCueFilesList;
		public boolean i_updateChoosableAnswers;
		public boolean i_updateFastestGhostProgress;
		public boolean i_updateGeneric;
		public boolean i_updateProgress;
		public boolean i_updateResults;
		public boolean i_updateUniqueCues;

		/**
		 * All ten flags start false, so a fresh cWhat reports no change.
		 */
		public cWhat()
		{
			i_updateGeneric = false;
			i_updateProgress = false;
			i_updateResults = false;
			i_updateFastestGhostProgress = false;
			i_updateCueFilesList = false;
			i_checkForDuplicates = false;
			i_updateUniqueCues = false;
			i_duplicateCuesIgnored = false;
			i_updateChoosableAnswers = false;
			i_modifiedWhileEditing = false;
		}

		/**
		 * Raises the eight update and check flags but leaves i_duplicateCuesIgnored and
		 * i_modifiedWhileEditing untouched, so those stay false unless set separately.
		 */
		public void SetAll()
		{
			i_updateGeneric = true;
			i_updateCueFilesList = true;
			i_checkForDuplicates = true;
			i_updateUniqueCues = true;
			i_updateChoosableAnswers = true;
			i_updateProgress = true;
			i_updateResults = true;
			i_updateFastestGhostProgress = true;
		}
	}

	public void OnTeacherUpdate(cWhat what);
}
