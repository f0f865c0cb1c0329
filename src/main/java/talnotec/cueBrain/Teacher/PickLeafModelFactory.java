/*
 * Builds the PickLeafModel for a pick leaf by sending the leaf to one of three assemblers, held
 * per factory, chosen by the leaf's type. The web, cache and file assemblers each build a model
 * from the context and the leaf. Some types get no assembly and instead get a bare model that
 * carries only the leaf and a flag: a purchase prompt for file leaves in the lite build, and a
 * lite preview for locked card leaves. cancel() fans out to all three assemblers and also sets a
 * flag of its own that wasCanceled() reports.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.io.File;

public class PickLeafModelFactory
{
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;
    /**
     * Volatile so that a cancel() made on one thread is seen by another thread that polls
     * wasCanceled().
     */
    private volatile boolean m_cancelRequested = false;
    private IPickLeafModelAssembler m_cacheModelAssembler = new PickLeafCacheModelAssembler();
    private IPickLeafModelAssembler m_fileModelAssembler = new PickLeafFileModelAssembler();
    private IPickLeafModelAssembler m_webModelAssembler = new PickLeafWebModelAssembler();
    
    /**
     * The flag is set before the assemblers are told, and nothing shown clears it again, so once a
     * factory is cancelled, wasCanceled() keeps returning true.
     */
    public void cancel()
    {
        m_cancelRequested = true;
        m_fileModelAssembler.cancel();
        m_webModelAssembler.cancel();
        m_cacheModelAssembler.cancel();
    }

    public boolean wasCanceled()
    {
        return m_cancelRequested;
    }

    /**
     * Returns null for the CueCards type and for any type that has no case below, so callers must
     * handle a null model.
     */
    public PickLeafModel create(Context context, PickLeaf leaf)
    {
        PickLeafModel model = null;
        // A null leaf is replaced by a FromWeb leaf titled from the string resource, so passing
        // null builds the web root model.
        if (leaf == null)
        {
            leaf = new PickLeaf(context, PickLeaf.Type.FromWeb, context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_WEB));
        }

        switch (leaf.GetType())
        {
        case FromWeb:
            {
                model = m_webModelAssembler.createModel(context, leaf);
            }
            break;

        // Both cache leaf types share the cache assembler; the leaf itself tells that assembler
        // which one it got.
        case FromCache:
        case CacheFolder:
            {
                model = m_cacheModelAssembler.createModel(context, leaf);
            }
            break;

        case FromFile:
            {
                // The lite build never assembles a file model; it returns a model holding just the
                // leaf, flagged so the caller shows the purchase dialog instead.
                final boolean is_lite = BuildConfig.i_lite;
                if (is_lite)
                {
                    model = new PickLeafModel(leaf);
                    model.setShouldJustShowPurchaseDialog(true);
                }
                else
                    model = m_fileModelAssembler.createModel(context, leaf);
            }
            break;

        case Folder:
            {
                // A folder whose full path is an http URL goes to the web assembler; any other
                // folder, including one with a null path, goes to the file assembler.
                Filename fullPathFilename = leaf.GetFullPathFilename();
                if (fullPathFilename != null && fullPathFilename.IsHttpUrl())
                    model = m_webModelAssembler.createModel(context, leaf);
                else
                    model = m_fileModelAssembler.createModel(context, leaf);
            }
            break;

        case CueCardsLocked:
        case CueCardsFacelocked:
            {
                // Locked and face-locked card leaves get a leaf-only model flagged to open the
                // lite preview rather than the cards.
                model = new PickLeafModel(leaf);
                model.setShouldOpenLitePreview(true);
            } 
            break;

        // CueCards leaves build no model here, so create() returns null for them.
        case CueCards:
            break;
        }

        return model;
    }

    private boolean doesFolderHaveCueCardsInside(File testFile, int maxDepthToSearch)
    {
        boolean has = false;

        try
        {
            if (testFile != null)
            {
                File[]fileList = testFile.listFiles();
                if (fileList != null)
                {
                    for (int fileIndex = 0; fileIndex < fileList.length && !m_cancelRequested; ++fileIndex)
                    {
                        File file = fileList[fileIndex];
                        if (file != null)
                        {
                            if (file.isDirectory())
                            {
                                if (maxDepthToSearch == 0)
                                {
                                    has = true;
                                    break;
                                }
                                
                                has = doesFolderHaveCueCardsInside(file, maxDepthToSearch - 1);
                                if (has)
                                    break;
                            }
                            else // is file
                            {
                                String testName = file.getName();
                                if (testName.toLowerCase().endsWith(".cuebrain"))
                                {
                                    has = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ;
        }

        return has;
    }
}
