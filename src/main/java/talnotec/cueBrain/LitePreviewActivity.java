/*
 * Shows a read-only preview on top of the editing activity, then closes itself once autoscroll has
 * reached the end of the cues. Before the base creation runs, it passes the launching intent to
 * the load request as a result and forces the "editing" extra to false. After it, a header with
 * purchase and close buttons is added and the list view's autoscroll is started with this activity
 * as tick listener. Each tick calls onLitePreviewAutoscrolledToSelectedItem, which decides whether
 * to finish. Base hooks for the list header, state storing, options menu, title, status text and
 * gesture hint are overridden to suit the preview.
 */
package talnotec.cueBrain;

import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

public class LitePreviewActivity extends LearnEditActivity implements ILitePreviewAutoscrollTickListener
{
    //////////////////////////////////////////////////////////////////////////////////
    // 
    // This activity previews the cue file, and auto-scrolls through it until
    // it has reached the end.
    //
    //////////////////////////////////////////////////////////////////////////////////
    
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;
    
    public LitePreviewActivity()
    {
        return;
    }
    
    /**
     * The load request and the intent extra are set first so they are in place when the base
     * creation runs; the header and autoscroll use the main panel and list view, so they come
     * after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Hand the incoming intent to the load request.
        
        LoadRequest loadRequest = getLoadRequest();
        if (loadRequest != null)
        {
            // The launching intent goes to the load request's result handler with request code 100
            // and RESULT_OK.
            loadRequest.onActivityResult(100, Activity.RESULT_OK, this.getIntent());
        }
        
        // Force the intent to ask for not editing.
        Intent intent = this.getIntent();
        if (intent != null)
        {
            intent.putExtra("editing", false);
        }
        
        // Okay, go create the content view
        
        super.onCreate(savedInstanceState);
        
        createPurchaseMeHeader();
        
        setupListView();
        
        return;
    }
    
    /**
     * Both buttons use this activity as their click listener; the header is placed in the top
     * static area, which is then made visible.
     */
    private void createPurchaseMeHeader()
    {
        View header = LayoutInflater.from(this).inflate(R.layout.purchase_me_header, null);
        
        Button purchaseButton = (Button)header.findViewById(R.id.BUT_PURCHASE);
        if (purchaseButton != null)
        {
            purchaseButton.setOnClickListener(this);
            purchaseButton.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.purchase_me_button));
            purchaseButton.setTextAppearance(m_context, R.style.cue_minor);
        }
        
        View closeButton = header.findViewById(R.id.BUT_CLOSE);
        if (closeButton != null)
        {
            closeButton.setOnClickListener(this);
        }
        
        LinearLayout topStaticView = (LinearLayout)this.getMainPanel().findViewById(R.id.VIEW_TOP_STATIC);
        topStaticView.addView(header);
        topStaticView.setVisibility(View.VISIBLE);
        
        return;
    }
    
    private void setupListView()
    {
        // Autoscroll's first tick comes 3 seconds later and then one each second, each one
        // reported back to this activity.
        this.getListView().setLitePreviewAutoscroll(true, this);
        return;
    }
    
    /**
     * Left empty so that no header is added to the list.
     */
    protected void createListHeader(ListView listView)
    {
        // I do not want the listview header
    }

    protected void storeState()
    {
        // This is a no-op
    }
    
    @Override
    protected void updateWindowTitle()
    {
        String titleString = getString(R.string.IDST_FULL_VERSION_ONLY_TITLE);
        setWindowTitle(titleString, getListView());
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // The base still prepares the menu, but returning false keeps it from being shown.
        super.onPrepareOptionsMenu(menu);
        
        // No options menu in the preview.
        
        return false;
    }
    
    @Override
    protected String assembleStatusBarText(String statusBarText)
    {
        // The status bar text is always empty here.
        return "";
    }

    @Override
    protected boolean shouldShowGestureHintPanel()
    {
        return false;
    }
    
    /**
     * Finishes right away when there are no cues or no list view. With 10 cues where rows 6 to 9
     * are on screen, lastVisible 9 equals numCues - 1, and a tick at item 7 (above firstVisible 6)
     * finishes the activity. When all the cues fit on screen, the first tick, at item 1, already
     * ends the preview.
     */
    public void onLitePreviewAutoscrolledToSelectedItem(int itemIndex)
    {
        int numCues = this.getTeacher().getNumUniqueCues();
        boolean finishIt = false;
        if (numCues == 0)
        {
            finishIt = true;   
        }
        else
        {
            ListView listView = this.getListView();
            if (listView == null)
            {
                finishIt = true;   
            }
            else
            {
                int lastVisible = listView.getLastVisiblePosition();
                if (lastVisible == (numCues - 1))
                {
                    int firstVisible = listView.getFirstVisiblePosition();
                    if (itemIndex > firstVisible || itemIndex == lastVisible)
                    {
                        finishIt = true;
                    }
                }
            }
        }

        if (finishIt == true)
        {
            this.finish();
        }
    }
}
