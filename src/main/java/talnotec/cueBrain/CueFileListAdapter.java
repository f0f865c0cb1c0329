package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.LoadKey;
import talnotec.cueBrain.Teacher.PickLeaf;
import talnotec.cueBrain.Teacher.PickLeafModel;
import talnotec.cueBrain.Utility.Filename;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Adapter that shows the leaves of a PickLeafModel in a ListView. A null model reads as an empty
 * list: count 0 and null items.
 */
public class CueFileListAdapter extends BaseAdapter
{
    private Context m_context;

    // the model
    private PickLeafModel m_model = null;

    // listener
    private IPickLeafListener m_leafListener = null;

    /**
     * Fields are assigned before the adapter binds itself to the list view, because binding lets
     * the ListView query getCount right away.
     */
    public CueFileListAdapter(Context context, ListView listView, PickLeafModel model, IPickLeafListener leafListener)
    {
        super();

        m_context = context;

        // set the model
        m_model = model;

        // set the listener
        m_leafListener = leafListener;

        // tell the list view to use us
        listView.setAdapter(this);

        // log
        if(BuildConfig.i_log)
        {
            Log.i(getClass().getSimpleName(), "loading data set, creating list model, and binding to listview");
        }
    }

    @Override
    public int getCount()
    {
        int count = 0;
        if(m_model != null)
        {
            count = m_model.getCount();
        }
        return count;
    }

    public PickLeaf getLeafByIndex(int index)
    {
        PickLeaf leaf = null;
        try
        {
            // Any failure from the model or the cast is swallowed and yields null.
            leaf = (PickLeaf)this.getItem(index);
        }
        catch(Exception e)
        {
            // any failure yields a null leaf
        }
        return leaf;
    }

    public PickLeaf getLeafByLoadKey(String loadKey)
    {
        PickLeaf leaf = null;
        if(m_model != null)
        {
            leaf = m_model.getLeafByLoadKey(loadKey);
        }
        return leaf;
    }

    @Override
    //
    // return the node for the given index
    public Object getItem(int index)
    {
        PickLeaf leaf = null;
        if(m_model != null)
        {
            leaf = m_model.getLeaf(index);
        }
        return leaf;
    }

    @Override
    //
    // return the selectable Id of the given index (just return that index)
    public long getItemId(int index)
    {
        // The id is the position, so ids do not follow a leaf when the model is swapped.
        return index;
    }

    @Override
    //
    // return a view for the given index, reusing the recycled cell if there is one
    public View getView(int index, View cellRendererViewParameter, ViewGroup parent)
    {
        PickLeafCell cellRendererView = null;
        if(cellRendererViewParameter == null)
        {
            if(BuildConfig.i_log) { Log.i(this.getClass().getSimpleName(), "creating a cell object"); }

            cellRendererView = new PickLeafCell(m_context, m_leafListener);
        }
        else
        {
            // Recycled views are cast straight to PickLeafCell, because this adapter only ever
            // creates that view type.
            cellRendererView = (PickLeafCell)cellRendererViewParameter;
        }

        PickLeaf leaf = (PickLeaf)this.getItem(index);

        cellRendererView.display(index, leaf);

        return cellRendererView;
    }

    public PickLeafModel getModel()
    {
        return m_model;
    }

    public PickLeafModel setModel(PickLeafModel model)
    {
        PickLeafModel previousModel = null;
        // Reference comparison: passing the current model again does not trigger a refresh. The
        // return value is null both when nothing changed and when there was no previous model.
        if(m_model != model)
        {
            // get the previous model
            previousModel = m_model;

            // set the new new model
            m_model = model;

            // update the result set, we are sure model is indeed changed
            this.notifyDataSetChanged();
        }
        return previousModel;
    }
    /**
     * Carries user stats from the current model's leaves over to the new model before swapping.
     * Leaves are matched by load key with the invert prefix removed, so an inverted leaf's stats
     * land on the plain leaf of the new model. If either model is null, nothing is copied but the
     * new model is still set.
     */
    public void setModelKeepUserStats(PickLeafModel model)
    {
        // copy stats and update the model from the current one
        if(m_model != null && model != null)
        {
            // copy stats
            int count = m_model.getCount();
            for(int i=0;i<count;++i)
            {
                PickLeaf oldLeaf = m_model.getLeaf(i);
                if(oldLeaf != null && oldLeaf.hasUserStatsAlready())
                {
                    String oldLoadKeyString = oldLeaf.getLoadKeyString();

                    // find the same path in the new model
                    String trimmedLoadKeyString = LoadKey.getLoadKeyStringWithoutInvertPrefix(oldLoadKeyString);

                    // test
                    if(trimmedLoadKeyString != null && trimmedLoadKeyString.length() > 0)
                    {
                        PickLeaf newLeaf = model.getLeafByLoadKey(trimmedLoadKeyString);

                        // test
                        if(newLeaf != null)
                        {
                            // now copy the data
                            newLeaf.copyUserStatsFrom(oldLeaf);
                        }
                    }
                }
            }
        }

        // now set the new model
        setModel(model);
    }
    public Filename getCurrentFriendlyPath()
    {
        Filename friendly = null;
        if(m_model != null)
        {
            friendly = m_model.getFriendlyPath();
        }
        return friendly;
    }
}
