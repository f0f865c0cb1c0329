package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.OsUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base class for classes that create models from folders.
 */
public abstract class PickLeafModelAssembler implements IPickLeafModelAssembler  {
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;

    /**
     * Volatile because cancel is called from a different thread than the one scanning.
     */
    private volatile boolean m_cancelRequested = false;

    /**
     * Insertion sort: the leaf goes before the first entry it compares less than or equal to, so
     * it ends up ahead of existing equal entries. Each insert walks the list. Leaves rejected by
     * isLeafSupported are dropped without notice. On cancel the search stops and the leaf goes in
     * at the current position.
     */
    public void addLeafToListInSortedOrder(PickLeaf newLeaf, LinkedList<PickLeaf> leafList) {
        if (!isLeafSupported(newLeaf)) {
            newLeaf = null;
        }
        if (newLeaf != null && leafList != null) {
            if (!leafList.isEmpty()) {

                // Find out where I want to add the leaf in the list.

                int insertLocation = 0;
                Iterator<PickLeaf> it = leafList.iterator();

                while (it.hasNext() && !m_cancelRequested) {
                    PickLeaf thisLeaf = it.next();
                    if (newLeaf.compareTo(thisLeaf) <= 0) {
                        // I found it.
                        break;
                    }

                    // I didn't find it, I need to check the next entry.
                    insertLocation++;
                }

                // I have found the insert location I just need to add it.
                leafList.add(insertLocation, newLeaf);

            } else {

                // The first item goes straight in.
                leafList.add(newLeaf);
            }
        }
    }

    /**
     * Rejects a leaf when its source or target language code is "ar" and the OS cannot show
     * Arabic.
     */
    private boolean isLeafSupported(PickLeaf leaf) {
        boolean supported = true;
        
        if (supported) {
            String languageCode = leaf.GetLanguageCode();
            if (languageCode != null) {
                if (languageCode.equals("ar")) {
                    if (!OsUtility.doesOsSupportArabic()) {
                        supported = false;
                    }
                }
            }
        }
        
        if (supported) {
            String languageCode = leaf.GetTargetLanguageCode();
            if (languageCode != null) {
                if (languageCode.equals("ar")) {
                    if (!OsUtility.doesOsSupportArabic()) {
                        supported = false;
                    }
                }
            }
        }
        
        return supported;
    }

    @Override
    public void cancel() {
        m_cancelRequested = true;
    }
    
    @Override
    public boolean wasCanceled() {
        return m_cancelRequested;
    }
            
    // Template Method Pattern.
    @Override
    public abstract PickLeafModel createModel(Context context, PickLeaf parentLeaf);
}
