/*
 * Answers what progress-ghost I/O asks of its owner: load keys, cue counts, editability, untitled
 * state and pending saves.
 */
package talnotec.cueBrain.Teacher;

import java.util.LinkedList;

public interface IProgressGhostIoParent
{
	public boolean canEdit();
	public LinkedList<LoadKey> getLoadKeyList();
	public int getNumCuesLeft();
	public int getNumUniqueCues();
	public boolean isUntitled();
	public boolean needsToSaveAfterModifiedWhileEditing();
}
