/*
 * Turns a folder listing into a PickLeafModel: subfolders and files with a chosen extension become
 * leaves kept in sorted order, and an empty result becomes a single message leaf.
 * createFileModelGeneric holds the scan and is shared with subclasses. Subclasses choose the
 * folder, extension and folder type, and can rewrite, drop or replace each matching file through
 * processNewLeafReadyToBeAdded. The file iterator is the only source of entries, and cancel from
 * the base class stops the scan between entries.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Creates a model from a folder.
 */
public class PickLeafFileModelAssembler extends PickLeafModelAssembler {
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;

    /**
     * Shared across scans: begin resets it at the start of each scan, so one assembler must not
     * run two scans at once.
     */
    private IPickLeafFileIterator m_fileIterator = null;
    
    public PickLeafFileModelAssembler() {
        m_fileIterator = new PickLeafFileIterator();        
    }

    /**
     * This constructor allows the file iterator to be injected for unit testing.
     * @param fileIterator is the file iterator to use. It must not be null.
     * @throws Exception when this constructor is used during a non-debug build.
     */
    public PickLeafFileModelAssembler(IPickLeafFileIterator fileIterator) throws Exception {
        if (!BuildConfig.i_debug) {
            throw new Exception("PickLeafFileModelAssembler unit testing constructor invoked during non-debug");
        }
        m_fileIterator = fileIterator;         
    }
    
    @Override
    public PickLeafModel createModel(Context context, PickLeaf parentLeaf) {
        Filename pathWhereILook = parentLeaf.GetFullPathFilename();
        // Lists .cuebrain files and the subfolders of the parent's own folder.
        return createFileModelGeneric(context, parentLeaf, pathWhereILook, ".cuebrain", PickLeaf.Type.Folder, true);
    }    
    
    protected PickLeafModel createFileModelGeneric(Context context, PickLeaf parentLeaf, Filename pathWhereILook, String extensionWithDot, PickLeaf.Type newFolderType, boolean allowFolders) {
        PickLeafModel model = null;

        // With no path, the scan falls back to /sdcard/.
        if (pathWhereILook == null) {
            pathWhereILook = new Filename("/sdcard/");
        }
        
        m_fileIterator.begin(pathWhereILook.toString());

        LinkedList<PickLeaf> leafList = new LinkedList<PickLeaf>();

        // Passed to the hook so subclasses can avoid adding the same synthetic folder twice in one
        // scan.
        HashSet<String> existingFriendlyFolders = new HashSet<String>();
        
        // A cancel stops the scan, but the entries found so far still become a model below.
        while (!m_fileIterator.eof() && !wasCanceled()) {

            PickLeaf newLeaf = null;

            Filename newLeafFullFilename;
            
            if (pathWhereILook == null) {
                newLeafFullFilename = new Filename();
            } else {
                newLeafFullFilename = new Filename(pathWhereILook);
            }

            String newName = m_fileIterator.getCurrentName();
            
            // Unreadable entries are skipped entirely.
            if (m_fileIterator.isCurrentFileReadable()) {
                if (m_fileIterator.isCurrentFileAFolder()) {
                    // A subfolder becomes a leaf of newFolderType named after the folder, with the
                    // folder name appended to the path. The hook is not called for folders.
                    if (allowFolders) {
                        newLeafFullFilename.AddToPath(newName);
                        newLeaf = new PickLeaf(context, newFolderType, newName);
                    }
                } else {
                    String lcasefile = newName.toLowerCase();

                    // The match ignores the case of the file name, so Verbs.CueBrain matches
                    // .cuebrain; the extension passed in must be lowercase for this to work.
                    if (lcasefile.endsWith(extensionWithDot)) {
                        newLeafFullFilename.SetFilenameOnlyWithExtension(newName);
                        newLeaf = new PickLeaf(context, PickLeaf.Type.CueCards, newLeafFullFilename.GetNameWithoutExtension());

                        // The hook may return null to drop the leaf, possibly after inserting
                        // other leaves into leafList itself.
                        newLeaf = processNewLeafReadyToBeAdded(context, newLeaf, newLeafFullFilename, parentLeaf, leafList, existingFriendlyFolders);
                    }
                }
            }

            if (newLeaf != null) {
                newLeaf.SetFullPathFilename(newLeafFullFilename);
            }
            if (newLeaf != null) {
                addLeafToListInSortedOrder(newLeaf, leafList);
                newLeaf = new PickLeaf(context);
            }

            m_fileIterator.next();                    
        }
        
        // An empty folder still gets a model with one None-type leaf that holds a message. The
        // cache wording is used when the parent is the cache root. PickLeafModel.isPopulated
        // reports such a model as not populated.
        if (leafList.isEmpty()) {
            String name = "";
            
            if (parentLeaf != null && parentLeaf.GetType() == PickLeaf.Type.FromCache) {
                name = context.getString(R.string.IDST_CACHE_IS_EMPTY);
                name += "\n\n";
                name += context.getString(R.string.IDST_ANY_CARDS_LOAD_FROM_WEB_APPEAR_IN_THIS_FOLDER);                    
            } else {
                name = context.getString(R.string.IDST_NO_CUE_CARDS_FOUND);                    
            }
            
            PickLeaf newLeaf = new PickLeaf(context, PickLeaf.Type.None, name);
            leafList.add(newLeaf);
        }

        // The list is never empty here, so every scan returns a model.
        if (!leafList.isEmpty()) {

            // The friendly path starts as the scanned folder; subclasses may overwrite it
            // afterwards.
            model = new PickLeafModel(parentLeaf);

            if (pathWhereILook != null) {
                model.setFriendlyPath(pathWhereILook);
            }

            Iterator<PickLeaf> it = leafList.iterator();
            while (it.hasNext()) {
                PickLeaf thisLeaf = it.next();

                model.add(thisLeaf);
            }
        }
        
        return model;
    }

    // Hook for derived classes; returning null drops the leaf.
    protected PickLeaf processNewLeafReadyToBeAdded(Context context, PickLeaf newLeaf,  
            Filename newLeafFullFilename, PickLeaf parentLeaf, LinkedList<PickLeaf> leafList, HashSet<String> existingFriendlyFolders) {
        return newLeaf;
    }
}
