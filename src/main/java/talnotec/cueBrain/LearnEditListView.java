package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

//////////////////////////////////////////////////////////////////////////////////
// 
// List view of the cue cells, keeping track of focus and selection while
// its rows are laid out.
// 
//////////////////////////////////////////////////////////////////////////////////

public class LearnEditListView extends ListView implements ILearnEditCellListener, AbsListView.OnScrollListener
{
    private final String TAG = this.getClass().getSimpleName();

    private ILitePreviewAutoscrollTickListener   m_litePreviewAutoscrollTickListener = null;
    private Handler             m_litePreviewAutoscrollTimerHandler = new Handler();
    /**
     * Autoscroll tick. It reposts itself before advancing, so it keeps firing every second until
     * autoscroll is turned off or the handler is nulled in onDestroy. The index is bumped before
     * setSelection. Starting from 0, the tick at 3 s selects item 1, the tick at 4 s selects
     * item 2, and so on.
     */
    private Runnable            m_litePreviewAutoscrollTask = new Runnable() 
    {
        public void run() 
        {
            if (m_litePreviewAutoscrollTimerHandler != null)
            {
                // Removing the task first leaves at most one pending copy, even if it was posted
                // twice.
                m_litePreviewAutoscrollTimerHandler.removeCallbacks(m_litePreviewAutoscrollTask);
                m_litePreviewAutoscrollTimerHandler.postDelayed(m_litePreviewAutoscrollTask, 1000);
                m_litePreviewAutoscrollItemIndex++;
                setSelection(m_litePreviewAutoscrollItemIndex);
                if (m_litePreviewAutoscrollTickListener != null)
                {
                    m_litePreviewAutoscrollTickListener.onLitePreviewAutoscrolledToSelectedItem(m_litePreviewAutoscrollItemIndex);
                }
            }
        }
    };

    Runnable      m_scrolledRunnable = null;
    
    /**
     * -1 means no selection is waiting. Any other value is applied and cleared by the next
     * layoutChildren.
     */
    private int   m_newCellToSelectIndex = -1;
    private int   m_litePreviewAutoscrollItemIndex = 0;
    private boolean    m_doingLayout = false;
    private boolean    m_litePreviewAutoscroll = false;
    
    private LearnEditFocusData m_focusData = new LearnEditFocusData();
    
    public LearnEditListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        commonConstruct();
    }
    
    public LearnEditListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonConstruct();
    }

    public LearnEditListView(Context context)
    {
        super(context);
        commonConstruct();
    }

    public void setScrolledRunnable(Runnable runnable)
    {
        m_scrolledRunnable = runnable;
        return;
    }
    
    private void commonConstruct()
    {
        this.setOnScrollListener(this);
        return;
    }

    /**
     * Destroys every on-screen cell and stops the autoscroll. Once the handler is null, the task's
     * null check prevents any further reposting.
     */
    public void onDestroy()
    {
        m_focusData = null;
        m_litePreviewAutoscrollTickListener = null;
        
        int childCount = this.getChildCount();
        
        for (int childIndex = 0; childIndex < childCount; childIndex++)
        {
            View itemView = this.getChildAt(childIndex);
            if (itemView != null)
            {
                LearnEditCell itemCell = null;
                // A child that is not a LearnEditCell throws ClassCastException here. The
                // exception is swallowed, itemCell stays null and that child is skipped.
                try
                {
                    itemCell = (LearnEditCell)itemView;
                }
                catch (Exception exception) {}
            
                if (itemCell != null)
                {
                    itemCell.onDestroy();
                }
            }
        }
        
        if (m_litePreviewAutoscrollTimerHandler != null)
        {
            m_litePreviewAutoscrollTimerHandler.removeCallbacks(m_litePreviewAutoscrollTask);
            m_litePreviewAutoscrollTimerHandler = null;
        }
        
        return;
    }
    
    /**
     * The index becomes the current item right away, but the list selection only moves during the
     * next layout.
     */
    public void setNewCellToSelectIndex(int index)
    {
        if (BuildConfig.i_log) Log.v(TAG, StringEx.format("setNewCellToSelectIndex(%d)", index));
        m_focusData.setCurrentItemIndex(index);
        m_newCellToSelectIndex = index;
        return;
    }
    
    // Exposes the focus data to callers that need it.
    
    public LearnEditFocusData getFocusData()
    {
        return m_focusData;
    }
    
    public int getCurrentItemIndex()
    {
        return m_focusData.getCurrentItemIndex();
    }

    public boolean highlightCurrentItemIndex(boolean highlight)
    {
        // If we are highlighting, then its the current item, otherwise,
        // its -1 (no item).
        
        boolean changed = false;
        int currentItemIndex = -1;
        
        if (highlight == true)
        {
            currentItemIndex = m_focusData.getCurrentItemIndex();
        }
        
        if (m_focusData.setItemToHighlight(currentItemIndex) == true)
        {
            changed = true;
        }
        
        return changed;
    }
    
    protected void layoutChildren()
    {
        // While the layout runs, m_doingLayout is set so that focus changes
        // reported by the cells are ignored.
        
        if (BuildConfig.i_log) Log.v(TAG, "layoutChildren() starting");
        
        m_doingLayout = true;
        
        // The request is read and cleared before any work, so it is applied once even if the
        // layout throws.
        int newCellToSelectIndex = m_newCellToSelectIndex;
        m_newCellToSelectIndex = -1;
        
        try
        {
            if (newCellToSelectIndex != -1)
            {
                int currentSelectedIndex = this.getSelectedItemPosition();
                // When the row is already selected, the element focus is left alone. Otherwise the
                // focus moves to the cue element of the new row.
                if (currentSelectedIndex == newCellToSelectIndex)
                {
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("layoutChildren() ignoring selection to %d (unchanged)", newCellToSelectIndex));
                }
                else
                {
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("layoutChildren() setting selection to %d", newCellToSelectIndex));
                    m_focusData.setCurrentItemElement(CueLine.CueElement.elementCue);
                    this.setSelection(newCellToSelectIndex);
                }
            }
            
            if (BuildConfig.i_log) Log.v(TAG, "super.layoutChildren() starting");
            super.layoutChildren();
            if (BuildConfig.i_log) Log.v(TAG, "super.layoutChildren() finished");
        }
        finally
        {
            // Cleared in finally so that an exception in layout cannot leave focus data withheld
            // for good.
            m_doingLayout = false;
        }
        
        // Give the focus back to the element of the new or current cell.
        
        restoreFocusIfNeeded(newCellToSelectIndex);
        
        if (BuildConfig.i_log) Log.v(TAG, "layoutChildren() finished");
        
        return;
    }
    
    /**
     * Returns null while a layout is running, so callers must handle null.
     */
    public LearnEditFocusData onCurrentItemChangedSoGimmeFocusData()
    {
        // Focus data is only handed out when no layout is in progress.
        
        LearnEditFocusData data = null;
        
        if (m_doingLayout == true)
        {
            if (BuildConfig.i_log) Log.v(TAG, "onCurrentItemChanged(), IGNORED! (m_doingLayout == true)");
        }
        else
        {
            if (BuildConfig.i_log) Log.v(TAG, "onCurrentItemChanged(), will pass back focus data");
            data = m_focusData;
        }
        
        return data;
    }
    
    private void restoreFocusIfNeeded(int focusItem)
    {
        // Without an explicit item, fall back to the current item of the
        // focus data.
        
        if (focusItem == -1 && m_focusData != null)
        {
            focusItem = m_focusData.getCurrentItemIndex();
        }
        
        if (BuildConfig.i_log) Log.v(TAG, StringEx.format("restoreFocusIfNeeded() focusItem=%d", focusItem));
        
        if (focusItem != -1) 
        {
            // getChildAt() counts from the first visible child, so the item
            // position has to be turned into a child index.
            
            int firstPos = this.getFirstVisiblePosition();
            
            int headerViewsCount = this.getHeaderViewsCount(); 
            
            // For example, item 12 with first visible position 10 and one header gives child index
            // 3. An index outside the visible children makes getChildAt return null.
            int childIndex = (focusItem - firstPos) + headerViewsCount;
            
            if (BuildConfig.i_log) Log.v(TAG, StringEx.format("restoreFocusIfNeeded() focusItem=%d, childIndex=%d", focusItem, childIndex));
            
            View itemView = this.getChildAt(childIndex);
            if (itemView == null)
            {
                if (BuildConfig.i_log) Log.v(TAG, StringEx.format("restoreFocusIfNeeded() focusItem=%d, childIndex=%d, no child found here", focusItem, childIndex));
            }
            else
            {
                LearnEditCell itemCell = null;
                try
                {
                    itemCell = (LearnEditCell)itemView;
                }
                catch (Exception exception) {}
                
                if (itemCell == null)
                {
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("restoreFocusIfNeeded() focusItem=%d, childIndex=%d, no cell found here", focusItem, childIndex));
                }
                else
                {
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("restoreFocusIfNeeded() focusItem=%d, cell=%s", focusItem, itemCell.toString()));
                    CueLine.CueElement whichElement = m_focusData.getCurrentItemElement();
                    int selectionIndex = m_focusData.getCurrentItemTextSelectionIndex();
                    itemCell.requestElementFocus(whichElement, selectionIndex);
                }
            }
        }
        
        return;
    }
    
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        return;
    }
    
    //////////////////////////////////////////////////////////////////////////////////
    // 
    // onScrollStateChanged(AbsListView view, int scrollState)
    //
    // When the list starts scrolling, the on-screen keyboard is hidden and
    // the scrolled runnable is run.
    // 
    //////////////////////////////////////////////////////////////////////////////////
    
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Touch scrolling and flinging both act here. Returning to idle does nothing.
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE)
        {
            // Hide the keyboard, but don't show it again when scrolling stops.
            
            InputMethodManager ime = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ime != null)
            {
                ime.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
            }
            
            if (m_scrolledRunnable != null)
            {
                // Exceptions from the runnable are swallowed so that scroll handling carries on.
                try
                {
                    m_scrolledRunnable.run();
                }
                catch (Exception exception) {}
            }
        }
        
        return;
    }
    
    /**
     * Passing true posts the first tick 3000 ms later and restarts the index at 0. Passing false
     * clears the flag and removes any posted tick.
     */
    public void setLitePreviewAutoscroll(boolean litePreviewAutoscroll, ILitePreviewAutoscrollTickListener tickListener)
    {
        m_litePreviewAutoscroll = litePreviewAutoscroll;
        if (m_litePreviewAutoscroll == true)
        {
            m_litePreviewAutoscrollTimerHandler.postDelayed(m_litePreviewAutoscrollTask, 3000);
            m_litePreviewAutoscrollItemIndex = 0; 
            m_litePreviewAutoscrollTickListener = tickListener;
        }
        else
        {
            m_litePreviewAutoscrollTimerHandler.removeCallbacks(m_litePreviewAutoscrollTask);
        }
    }
}
