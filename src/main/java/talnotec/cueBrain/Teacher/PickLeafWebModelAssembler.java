/*
 * Builds a pick model for a web-hosted folder of cards. createModel chooses the index file to
 * read, falling back to a built-in default index when the leaf has no path. createWebLeafList
 * parses that index into leaves whose paths are resolved against the index location.
 * createWebModelFromLeafList then wraps those leaves in a model and gives each a display path.
 * Both loops stop early once wasCanceled reports a cancel, and an empty result yields a null
 * model.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.TextInputStream;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

public class PickLeafWebModelAssembler extends PickLeafModelAssembler
{
	@SuppressWarnings("unused") private static final UnusedFull m_unusedFull = null;
	@SuppressWarnings("unused") private static final UnusedDebug m_unusedDebug = null;
	@SuppressWarnings("unused") private static final Unused m_unused = null;

	////////////////////////////////////////////////////////////
	// PickLeafModelAssembler
	////////////////////////////////////////////////////////////

	@Override
	public PickLeafModel createModel(Context context, PickLeaf leaf)
	{
		// WEB HTTP ---- If there is no next level, then create a default index file from web source
		{
			// Set the default location to the web index
			Filename webRemoteFilename = leaf.GetFullPathFilename();

			// A leaf without a path falls back to the fixed default index address built from the
			// two literal parts below.
			if (webRemoteFilename == null)
			{
				String defaultFullPathFilename = new String();
				defaultFullPathFilename += "http://www.cardhost.example/cue-brain-cards/"; 
				defaultFullPathFilename += "index-6x.cuebrainfolder";
				
				webRemoteFilename = new Filename(defaultFullPathFilename);
			}

			// Create list of PickLeafs

			LinkedList<PickLeaf> leafList = createWebLeafList(context,webRemoteFilename);
			
			// Create the model 
			return createWebModelFromLeafList(context,leaf,leafList);
		}			
	}


	/**
	 * Reads consecutive XML leaf entries from the index until the stream ends or a cancel is seen;
	 * any exception ends reading, and the leaves read so far are returned.
	 */
	private LinkedList<PickLeaf> createWebLeafList(Context context, Filename leafFullFilename)
	{
		LinkedList<PickLeaf> leafList = new LinkedList<PickLeaf>();
		
		// Read all the leafs
			
		TextInputStream stream = new TextInputStream();
		try
		{
			stream.Open(leafFullFilename.toString(),context);
			// Counts only entries that were read successfully, so each leaf records its position
			// in the index even though the list itself is filled through sorted insertion.
			int orderIndex = 0;
			PickLeaf newLeaf = new PickLeaf(context);
			while (!stream.AtEnd() && !wasCanceled())
			{
				if (newLeaf.ReadFromXml(stream))
				{
					// The leaf's stored path is relative. Start from the index file's own
					// location, append the leaf's path and swap in its file name; a leaf with no
					// path keeps the index filename itself.
					Filename newLeafFullFilename = new Filename(leafFullFilename);
					
					Filename readLeafFullFilename = newLeaf.GetFullPathFilename();
					
					if (readLeafFullFilename != null)
					{
						newLeafFullFilename.AddToPath(readLeafFullFilename.GetPath());
						newLeafFullFilename.SetFilenameOnlyWithExtension(readLeafFullFilename.GetNameWithExtension());
					}

					newLeaf.SetFullPathFilename(newLeafFullFilename);					
					newLeaf.SetOrderIndex(orderIndex);
					addLeafToListInSortedOrder(newLeaf,leafList);
					orderIndex++;
					// A fresh object is needed for each entry because the previous one is now held
					// by the list.
					newLeaf = new PickLeaf(context);
				}
			}
		}
		catch (Throwable ex) {}
		finally
		{
			if (stream != null)
				stream.Close();
		}

		
		return leafList;
	}


	/**
	 * Returns null when no leaves were read; otherwise returns a model for leaf holding every
	 * listed leaf up to a cancel.
	 */
	private PickLeafModel createWebModelFromLeafList(Context context, PickLeaf leaf, LinkedList<PickLeaf> leafList)
	{
		PickLeafModel model = null;
		
		if (!leafList.isEmpty())
		{
			model = new PickLeafModel(leaf);

			// Set friendly path
			Filename friendlyPath = leaf.getFriendlyPath();
			// Without a stored friendly path, the leaf's name serves as the root of every child's
			// path.
			if (friendlyPath == null)
				friendlyPath = new Filename(leaf.GetName());
			model.setFriendlyPath(friendlyPath);
			
			// Set friendly path for leafs and add them
			String fromWebSlash = fromWebSlash(context);
			Iterator<PickLeaf> itLeaf = leafList.iterator();
			while(itLeaf.hasNext() && !wasCanceled())
			{
				PickLeaf thisLeaf = itLeaf.next();

				// Calculate the friendly path
				String thisFriendlyPath = friendlyPath.toString();
				// Folders extend the parent path, so parent "<web label>/Spanish" and folder
				// "Verbs" give "<web label>/Spanish/Verbs". Other leaves take the parent path with
				// only a leading web label removed, giving "Spanish".
				if (thisLeaf.GetType() == PickLeaf.Type.Folder)
				{
					thisFriendlyPath += "/";
					thisFriendlyPath += thisLeaf.GetName();
				}
				else
				{
					// Leafs should NOT show the load from web string in their friendly path
					if (thisFriendlyPath.indexOf(fromWebSlash) == 0)
						thisFriendlyPath = thisFriendlyPath.substring(fromWebSlash.length());
				}
				thisLeaf.setFriendlyPath(thisFriendlyPath);
				
				model.add(thisLeaf);
			}
		}
		
		return model;
	}


	/**
	 * Returns the localized load-from-web label plus a trailing slash, which is the prefix
	 * stripped from non-folder friendly paths.
	 */
	public static String fromWebSlash(Context context)
	{
		String returnedString;
		returnedString = context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_WEB);
		returnedString += "/";
		return returnedString;
	}
	
}
