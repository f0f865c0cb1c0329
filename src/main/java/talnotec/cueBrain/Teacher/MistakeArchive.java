/*
 * Keeps a bounded, newest-first list of missed cue lines and saves it to a private app file by
 * Java serialization. addMistake refreshes an entry with the same cue and answer or inserts a copy
 * at the front, dropping the last entry when full; purgeMistake removes the matching entry.
 * getMistake picks an entry by an index taken modulo the count and hands back a copy. storeState
 * writes the whole object, and restoreState adopts only the saved list.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.DialogUtility;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class MistakeArchive implements Serializable
{
 private enum Version	{	Current };
 
 private static final long serialVersionUID = 6205447212417497747L;
	private Version m_version = Version.Current;
 private LinkedList<CueLine>	m_mistakes = new LinkedList<CueLine>();
 
 private final int DEFAULT_MAX_ENTRIES	= 24;
 /**
  * Being transient, the limit is not saved; it comes from the constructor, and restoreState falls
  * back to the default when it is not positive.
  */
 private transient int m_maxEntries = DEFAULT_MAX_ENTRIES;

// ===============================================================================================================================================
public MistakeArchive()
{
 m_maxEntries = DEFAULT_MAX_ENTRIES;
}

// ===============================================================================================================================================
public MistakeArchive(int maxEntries)
{
 m_maxEntries = maxEntries;
}

//===============================================================================================================================================
public CueLine getMistake(int mistakeHashIndex)
{
 CueLine returnedMistake = null;

 if (!m_mistakes.isEmpty())
 {
  // The remainder keeps the sign of the hash, so it is flipped: with 5 entries, -7 gives -2 and
  // then 2, while 12 gives 2.
  int mistakeIndex = mistakeHashIndex % m_mistakes.size();
  if (mistakeIndex < 0) 
   mistakeIndex = -mistakeIndex; 	// Math.abs()
  
  returnedMistake = m_mistakes.get(mistakeIndex);
 }

 // Always returns a CueLine: a copy of the chosen entry, or an empty line when the archive holds
 // none.
 if (returnedMistake != null)
  returnedMistake = new CueLine(returnedMistake);
 else
  returnedMistake = new CueLine();
 
	return returnedMistake;
}

//===============================================================================================================================================
public void addMistake(CueLine mistake)
{
 addOrPurgeMistake(mistake, true);
}

// ===============================================================================================================================================
public void purgeMistake(CueLine mistake)
{
 addOrPurgeMistake(mistake, false);
}

// ===============================================================================================================================================
private void addOrPurgeMistake(CueLine mistake, boolean add)
{
 // Null and empty lines are ignored for both adding and purging.
 if (mistake != null && mistake.IsEmpty() == false)
 {
  String newCue = mistake.GetCue();
  String newAnswer = mistake.GetAnswer();
   
  boolean found = false;
  Iterator<CueLine> it = m_mistakes.iterator();
  while (it.hasNext())
  {
   CueLine thisMistake = it.next();
   
    String thisCue = thisMistake.GetCue();
    String thisAnswer = thisMistake.GetAnswer();

    // Entries match on exact cue and answer text; a re-added match is updated in place and keeps
    // its position.
    if (thisCue.equals(newCue) && thisAnswer.equals(newAnswer))
    {
     if (add)
      thisMistake.copyFrom(mistake);	// Copy the new line's data onto the existing entry.
     else
      it.remove();

     found = true;
     break;
    }  
  }

  if (!found && add == true) 
  {
   // When full, the last entry, the one added longest ago, is evicted before the new copy goes to
   // the front.
   if (m_mistakes.size() >= m_maxEntries) 
    m_mistakes.removeLast();
   
   CueLine newMistake	= new CueLine(mistake);
   m_mistakes.addFirst(newMistake);
  }
 }
}

//===============================================================================================================================================
public int getCount()
{
 return m_mistakes.size();
}

// ===============================================================================================================================================
public void storeState(Context context)
{
 // Failures are handed to DialogUtility and otherwise ignored, leaving any earlier saved file.
 try (FileOutputStream fs = context.openFileOutput(EngineDefs.RESTORE_MISTAKE_ARCHIVE_STATE_FILENAME, Context.MODE_PRIVATE))
 {
  ObjectOutputStream os = new ObjectOutputStream(fs);

  os.writeObject(this);
  os.flush();
  os.close();
 }
 catch (Exception e)
 {
  DialogUtility.showExceptionDialogIfDebug(context, e);
 }
}

// ===============================================================================================================================================
public boolean restoreState(Context context)
{
 boolean success = false;

 try (FileInputStream fs = context.openFileInput(EngineDefs.RESTORE_MISTAKE_ARCHIVE_STATE_FILENAME))
 {
  ObjectInputStream is = new ObjectInputStream(fs);

  MistakeArchive savedArchive = (MistakeArchive)is.readObject();
  is.close();

  // Only the list is taken from the saved object; this archive's own limit stays, since the
  // transient field was not saved.
  m_mistakes = savedArchive.m_mistakes;
  success = true;
 }
 catch (Exception e)
 {
 }

 // A non-positive limit falls back to the default, whether or not the restore succeeded.
 if (m_maxEntries <= 0)
  m_maxEntries = DEFAULT_MAX_ENTRIES;


 return success;
}

}
