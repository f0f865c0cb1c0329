/*
 * Feeds the teacher's unique cues into the list view as rows, building or reusing LearnEditCell
 * views and drawing each with its highlight state from the list view's focus data. The constructor
 * binds this adapter to the list view and has the speech request refresh the list once its
 * speecher is created. notifyDataSetChanged is overridden so that a focus index the cue count no
 * longer covers is cleared, and the keyboard hidden, before the normal refresh. Highlight changes
 * and teacher swaps both refresh through that override. The list view must not be null, since
 * several methods use it without a check.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.SkinServer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;

public class LearnEditListAdapter extends BaseAdapter
{
    /**
     * Log tag is the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    
    private Context m_context = null;
    private ITeacher m_teacher = null;
    private boolean m_editing = false;
    private SkinServer m_skinServer = null;
    private SpeechRequest m_speechRequest = null;
    private LearnEditListView m_listView = null;
    
    public LearnEditListAdapter(Context context, LearnEditListView listView, ITeacher teacher, SkinServer skinServer, SpeechRequest speechRequest, boolean editing)
    {
        m_context = context;
        m_teacher = teacher;
        m_editing = editing;
        m_skinServer = skinServer;
        
        // Runs when the speech request creates its speecher; the refresh redraws rows, so getView
        // passes the new speecher from getSpeecher to each cell.
        Runnable speecherOnCreateHandler = new Runnable()
        {
            public void run()
            {
                notifyDataSetChanged();
            }
        };
        m_speechRequest = speechRequest;
        m_speechRequest.setOnCreateHandler(speecherOnCreateHandler);
        
        m_listView = listView;
        // Every field used by getCount and getView is assigned before this binding, since the list
        // view may query the adapter as soon as it is attached.
        m_listView.setAdapter(this);
        
        if (BuildConfig.i_log) Log.i(TAG, "Loading data set, creating list model, and binding to listview");
        
        return;
    }
    
    /**
     * With no teacher, for example after setTeacher(null), the list has 0 rows.
     */
    public int getCount()
    {
        int count = 0;
        if (m_teacher != null)
        {
            count = m_teacher.getNumUniqueCues();
        }
        return count;
    }
    
    /**
     * -1 means no current item, and is also returned when there is no list view.
     */
    public int getCurrentItemIndex()
    {
        int index = -1;
        if (m_listView != null)
        {
            index = m_listView.getCurrentItemIndex();
        }
        return index;
    }
    
    public void notifyDataSetChanged()
    {
        // The cue set may have changed, so the current item index may no
        // longer be valid.
        
        LearnEditFocusData focusData = m_listView.getFocusData();
        if (focusData != null)
        {
            int index = focusData.getCurrentItemIndex();
            if (index != -1)
            {
                // An index beyond the cues that remain (any index once the set is empty) is
                // reset.
                int numOfCues = (m_teacher != null) ? m_teacher.getNumUniqueCues() : 0;
                // With 5 cues and current index 4, removing two cues leaves 3, so 4 >= 3 resets
                // the index to -1; index 2 would be kept.
                if (index >= numOfCues)
                {
                    // Index out of range, which is not -1, so its needs to
                    // be returned to the -1 state.
                    
                    focusData.setCurrentItemIndex(-1);
                    
                    // Since the focused row is gone, hide the keyboard.
                    
                    InputMethodManager ime = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (ime != null && m_listView != null)
                    {
                        ime.hideSoftInputFromWindow(m_listView.getApplicationWindowToken(), 0);
                    }
                }
            } 
        }
        
        // The base notification comes after the focus index is corrected, so rows redrawn by
        // getView see the new index.
        super.notifyDataSetChanged();
        
        return;
    }
    
    /**
     * Reports which element of the current row holds focus, or null when there is no focus data.
     */
    public CueLine.CueElement getCurrentItemElement()
    {
        CueLine.CueElement whichElement = null;
        LearnEditFocusData focusData = m_listView.getFocusData();
        if (focusData != null)
        {
            whichElement = focusData.getCurrentItemElement();
        }
        return whichElement;
    }
    
    public void highlightCurrentItemIndex(boolean highlight)
    {
        // The list view sets the highlighted item to the current index, or to -1 when highlight is
        // false; the list is redrawn only when that value changed.
        boolean changed = m_listView.highlightCurrentItemIndex(highlight);
        if (changed == true)
        {
            notifyDataSetChanged();
        }
        return;
    }

    public Object getItem(int index)
    {
        Object object = null;
        if (m_teacher != null)
        {
            // Rows are CueLine objects fetched by position, which getView casts back.
            object = m_teacher.getUniqueCueByIndex(index);
        }
        return object;
    }

    public long getItemId(int index)
    {
        // The id is the row position itself, so it follows the position rather than the cue.
        return index;
    }

    public View getView(int index, View cellRenderer, ViewGroup parent)
    {
        LearnEditCell cellRendererView = null;
        if (cellRenderer == null)
        {
            if (BuildConfig.i_log) Log.i(TAG, "creating a LearnEditCell object");
            cellRendererView = new LearnEditCell(m_context, m_editing, m_teacher, m_listView);
        }
        else
        {
            // The cast holds because this adapter only ever creates LearnEditCell views.
            cellRendererView = (LearnEditCell)cellRenderer;
        }

        boolean highlight = false;
        LearnEditFocusData focusData = m_listView.getFocusData();
        if (focusData != null)
        {
            if (focusData.shouldItemBeHighlighted(index))
            {
                highlight = true;
            }
        }
        
        CueLine line = (CueLine)getItem(index); 
        // Without a teacher the line is null and the cell is returned as it was, without display.
        if (line != null)
        {
            cellRendererView.display(index, line, highlight, m_skinServer, m_speechRequest.getSpeecher());
        }
        
        return cellRendererView;
    }

    /**
     * Returns the replaced teacher, or null when the same teacher is passed (no refresh happens
     * then) or the previous one was null.
     */
    public ITeacher setTeacher(ITeacher teacher)
    {
        ITeacher previousTeacher = null;
        
        // The teacher may also be set to null; the list is refreshed either way.
        
        if (m_teacher != teacher)
        {
            previousTeacher = m_teacher;
            m_teacher = teacher;
            
            if (BuildConfig.i_log) Log.i(TAG, "Data set changed");
            
            notifyDataSetChanged();
        }
        
        return previousTeacher;
    }
}
