/*
 * Keeps the stack of PickLeafModels a user has moved through and saves or restores it, together
 * with the current model, in app-private files using Java object serialization. Each saved stream
 * holds, in order, an int version, the current language code, the stack and the current model.
 * Saving can go to the general file, to a file picked by the root leaf type (the type of the
 * stack's bottom model), or to a separate web root file. restoreState() falls back from the
 * general file to the web root file and then to a bundled raw resource. Any restore replaces this
 * object's stack and returns the saved current model. Failures are swallowed (a dialog appears
 * only in debug builds), so callers see only a missing write or a null model.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Stack;

public class PickLeafModelStack
{ 
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;
    final private String TAG = this.getClass().getSimpleName();
    /**
     * Index 0 is the oldest model and is treated as the root; restoreState(InputStream, boolean)
     * replaces the whole object rather than its contents.
     */
    private Stack<PickLeafModel> m_modelStack = new Stack<PickLeafModel>();
    private Context m_context = null;
    
    private static final String RESTORE_PICK_STATE_FILENAME = "cue-brain-pick-state.dat";
    private static final String RESTORE_PICK_STATE_FILENAME_FROM_WEB = "cue-brain-pick-state-from-web.dat";
    private static final String RESTORE_PICK_STATE_FILENAME_FROM_CACHE = "cue-brain-pick-state-from-cache.dat";
    private static final String RESTORE_PICK_STATE_FILENAME_FROM_FILE = "cue-brain-pick-state-from-file.dat";
    private static final String RESTORE_FROM_WEB_ROOT_PICK_STATE_FILENAME = "cue-brain-web-root-pick-state.dat";
    
    public PickLeafModelStack(Context context)
    {
        m_context = context;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Stack accessors

    public void add(PickLeafModel previousModel)
    {
        // Null models are dropped, so every entry in the stack is non-null.
        if (previousModel != null)
            m_modelStack.add(previousModel);
    }

    public void clear()
    {
        m_modelStack.clear();
    }

    public boolean empty()
    {
        return m_modelStack.empty();
    }

    /**
     * java.util.Stack.pop throws EmptyStackException on an empty stack, so callers check empty()
     * first.
     */
    public PickLeafModel pop()
    {
        return m_modelStack.pop();
    }

    //////////////////////////////////////////////////////////////////////
    // Save and Restore

    public void storeState(PickLeafModel currentModel)
    {
        storeStateEx(currentModel, RESTORE_PICK_STATE_FILENAME);
    }

    public void storeStateByRootLeafType(PickLeafModel currentModel)
    {
        PickLeaf.Type rootType = getRootLeafType(currentModel);
        String filename = getStoreFilenameByRootLeafType(rootType);
        storeStateEx(currentModel, filename);
    }

    /**
     * Only the three root types get their own file; every other type, such as Folder or
     * CacheFolder, shares the general file. For example, FromCache maps to the from-cache file,
     * while CacheFolder maps to the general one.
     */
    private String getStoreFilenameByRootLeafType(PickLeaf.Type rootType)
    {
        String filename = RESTORE_PICK_STATE_FILENAME;
        switch (rootType)
        {
            case FromWeb: filename = RESTORE_PICK_STATE_FILENAME_FROM_WEB;
                break;
            case FromCache: filename = RESTORE_PICK_STATE_FILENAME_FROM_CACHE;
                break;
            case FromFile: filename = RESTORE_PICK_STATE_FILENAME_FROM_FILE;
                break;
            default: break;
        }
        return filename;
    }

    /**
     * The root is the bottom of the stack, or the current model when the stack is empty; its
     * parent leaf's type is returned. FromWeb is the default when there is no model or no parent
     * leaf. For example, with an empty stack and a current model whose parent leaf is FromFile,
     * the result is FromFile.
     */
    private PickLeaf.Type getRootLeafType(PickLeafModel currentModel)
    {
        PickLeaf.Type rootType = PickLeaf.Type.FromWeb;
        PickLeafModel rootModel = currentModel;
        if (m_modelStack != null)
        {
            if (!m_modelStack.empty())
                rootModel = m_modelStack.get(0);
        }
        if (rootModel != null)
        {
            PickLeaf leaf = rootModel.getParentLeaf();
            if (leaf != null)
                rootType = leaf.GetType();
        }
        return rootType;
    }

    /**
     * If the file cannot be opened or an object fails to serialize, the exception is only shown in
     * a debug dialog and the state is not saved.
     */
    private void storeStateEx(PickLeafModel currentModel, String filename)
    {
        try
        {
            FileOutputStream os = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
            storeState(os, currentModel);
            if (BuildConfig.i_log)
                Log.v(TAG, "Stored pick leaf state to " + filename);
        }
        catch (Exception ex)
        {
            DialogUtility.showExceptionDialogIfDebug(m_context, ex);
        }
    }

    public void storeWebRootState(PickLeafModel currentModel)
    {
        try
        {
            FileOutputStream os = m_context.openFileOutput(RESTORE_FROM_WEB_ROOT_PICK_STATE_FILENAME, Context.MODE_PRIVATE);
            storeState(os, currentModel);
            if (BuildConfig.i_log)
                Log.v(TAG, "Stored pick leaf state to " + RESTORE_FROM_WEB_ROOT_PICK_STATE_FILENAME);
        }
        catch (Exception ex)
        {
            DialogUtility.showExceptionDialogIfDebug(m_context, ex);
        }
    }

    /**
     * The write order must match the read order in restoreState(InputStream, boolean). Closing the
     * object stream also closes the file stream passed in.
     */
    private void storeState(OutputStream stream, PickLeafModel currentModel) throws IOException
    {
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        final int version = 0;
        oos.writeInt(version);
        String languageCode = CueBrain.getCurrentLanguageCode();
        oos.writeObject(languageCode);
        oos.writeObject(m_modelStack);
        oos.writeObject(currentModel);
        oos.flush();
        oos.close();
    }

    /**
     * Unlike restoreState(), this has no fallback: a missing or mismatched file gives null.
     */
    public PickLeafModel restoreStateByRootLeafType(PickLeaf.Type rootType)
    {
        String filename = getStoreFilenameByRootLeafType(rootType);
        return restoreStateEx(filename); 
    }

    public PickLeafModel restoreState()
    {
        PickLeafModel model = restoreStateEx(RESTORE_PICK_STATE_FILENAME);
        if (model == null)
            model = restoreWebRootState();
        return model;
    }
    
    public PickLeafModel restoreStateEx(String filename)
    {
        return restoreStateFromPrivateFile(filename);
    }

    public PickLeafModel restoreWebRootState()
    {
       PickLeafModel model = restoreStateFromPrivateFile(RESTORE_FROM_WEB_ROOT_PICK_STATE_FILENAME);
       if (model == null)
           model = restoreDefaultStateFromResource();
       return model;
    }

    /**
     * A missing file is the normal first-run case and gives null without a dialog. A language
     * mismatch or a corrupt file also gives null, after a debug-only dialog.
     */
    private PickLeafModel restoreStateFromPrivateFile(String filename)
    {
        PickLeafModel model = null;
        try (FileInputStream is = m_context.openFileInput(filename))
        {
            model = restoreState(is, true);
            if (model != null)
            {
                if (BuildConfig.i_log)
                    Log.v(TAG, "Restored pick leaf state from " + filename);
            }
        }
        catch (FileNotFoundException ex)
        {
            ; // not an error
        }
        catch (Exception ex)
        {
            DialogUtility.showExceptionDialogIfDebug(m_context, ex);
        }
        return model;
    }

    /**
     * Passes false so the bundled default is accepted whatever language it was saved under. This
     * is the last fallback in the restore chain.
     */
    public PickLeafModel restoreDefaultStateFromResource()
    {
        PickLeafModel model = null;
        try (InputStream is = m_context.getResources().openRawResource(R.raw.default_pick_leaf_model))
        {
            model = restoreState(is, false);
            if (model != null)
            {
                if (BuildConfig.i_log)
                    Log.v(TAG, "Restored pick leaf state from resource");
            }
        }
        catch (Exception ex)
        {
            DialogUtility.showExceptionDialogIfDebug(m_context, ex);
        }
        return model;
    }

    @SuppressWarnings("unchecked")
    private PickLeafModel restoreState(InputStream stream, boolean throwExceptionIfLanguageMismatch) throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(stream);
        // The version is read only to move past it; its value is not checked.
        ois.readInt(); // version

        String languageCode = (String)ois.readObject();
        // A state saved under another language is rejected by throwing, which the private-file
        // restore turns into a null result.
        if (throwExceptionIfLanguageMismatch && !CueBrain.isLanguageCurrent(languageCode))
            throw new IOException();

        Stack<PickLeafModel> modelStack = (Stack<PickLeafModel>)ois.readObject();
        PickLeafModel model = (PickLeafModel)ois.readObject();

        // The stack is replaced only after both objects have been read, so a read that fails part
        // way leaves the current stack as it was.
        m_modelStack = modelStack;
        ois.close();
        return model;
    }
}
