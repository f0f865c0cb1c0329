/*
 * Shows one row of a pick list: a leaf's name, a type icon, a zebra background and optional rank
 * and history-tally badges. A cell is built once with a listener and can be reused, since
 * display() rebinds it to a new leaf and index and then refreshes stats and clickability. Later,
 * updateUserStatsIfDisplayingLeaf() refreshes the badges when stats arrive for the leaf currently
 * shown, and plays appear and throb animations only when stats first show up. Click and long-click
 * are forwarded to the listener along with the current leaf and index.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.PickLeaf;
import talnotec.cueBrain.Teacher.PickLeaf.Type;
import talnotec.cueBrain.Utility.DelerateAndBounceInterpolator;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class PickLeafCell extends LinearLayout {
    private final String TAG = this.getClass().getSimpleName();
    
    /**
     * Root of the inflated row; it is one of the views handed to updateClickability.
     */
    private View m_view = null; // affords entire cell
    private TextView m_labelName = null;
    private ImageView m_labelIcon = null;
    
    private ViewGroup m_numericStatsView = null;
    private TextView m_rankStatic = null;
    private TextView m_historyTallyStatic = null;
    
    private Context m_context = null;
    private PickLeaf m_leaf = null;
    private int m_index = -1;
    
    private IPickLeafListener m_leafListener = null;
    
    /**
     * Stats presence at the previous check, so that updateUserStats can tell when stats first
     * arrive rather than merely being present.
     */
    private boolean m_hadStatsLastTimeChecked = false; //This is true if we have had stats for this leaf last time we checked and displayed the numeric stats (if any)
    
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    
    public PickLeafCell(Context context, IPickLeafListener listener) {
        super(context);
        m_context = context;
        
        // Inflates the row into this layout with attachToRoot set to true, so the findViewById
        // calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.pick_leaf_cell, this, true);
        
        m_view = findViewById(R.id.VIEW_LEAF);
        // Each lookup is checked so that a layout missing one of these ids fails here, not later
        // at the first display.
        checkView(m_view);
        
        m_labelName = (TextView)findViewById(R.id.STATIC_LEAF_NAME);
        checkView(m_labelName);
        
        m_numericStatsView = (ViewGroup)findViewById(R.id.VIEW_NUMERIC_STATS);
        checkView(m_numericStatsView);
        
        m_rankStatic = (TextView)findViewById(R.id.STATIC_RANK);
        checkView(m_rankStatic);
        
        m_historyTallyStatic = (TextView)findViewById(R.id.STATIC_HISTORY_TALLY);
        checkView(m_historyTallyStatic);
        
        m_labelIcon = (ImageView)findViewById(R.id.ICON_LEAF);
        checkView(m_labelIcon);
        
        m_leafListener = listener;
        setupListeners();
    }
    
    /**
     * Throws NullPointerException on a missing view, so the constructor aborts instead of leaving
     * a field null.
     */
    private void checkView(View view) {
        if(view == null) throw new NullPointerException();
    }

    private void setupListeners() {
        // Handlers are registered only when a listener was supplied at construction; a cell built
        // with null never reports clicks.
        if(m_leafListener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads m_leaf and m_index at click time, so a reused cell reports whatever
                    // display() last bound.
                    if(m_leafListener != null)
                        m_leafListener.onLeafClicked(m_leaf, m_index, false);
                }
            });
            
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns the listener's answer, so the long press counts as handled only when
                    // the listener says so.
                    boolean consumed = false;
                    if(m_leafListener != null)
                        consumed = m_leafListener.onLeafClicked(m_leaf, m_index, true);
                    return consumed;
                }
            });
        }
    }
    
    /**
     * Maps the leaf type to a drawable id, and returns 0 for a null leaf or a type without a case.
     */
    private int getIconIdForLeaf(PickLeaf leaf) {
        int iconId = 0;
        if(leaf != null){
            switch(leaf.GetType()){
            case Folder:
                iconId = getIconIdForLeafFolder(leaf);
                break;
                
            case CacheFolder:
                iconId = R.drawable.icon_cache_folder;
                break;
                
            case CueCards:
                iconId = R.drawable.icon_cards;
                break;

            case CueCardsLocked:
                iconId = R.drawable.icon_cards_locked;
                break;

            case CueCardsFacelocked:
                iconId = R.drawable.icon_cards_facelocked;
                break;

            default:
                //No icon by default
                break;
             }
        }
        return iconId;
    }

    //TODO: This should never need to construct all these Integers, just reference the appropriate known constants
    private int getIconIdForLeafFolder(PickLeaf leaf) {
        // Plain folder icon, kept whenever the leaf has no language code or the code has no entry
        // in the map.
        int iconId = R.drawable.icon_folder;

        if(leaf != null){
            String targetLanguageCode = leaf.GetTargetLanguageCode(); //may contain a variant
            if(targetLanguageCode != null){
                // Keeps the first two characters, so a code like "fr_CA" looks up "fr".
                targetLanguageCode = targetLanguageCode.substring(0, 2); //strip variant
                
                // Fills the shared static map on the first folder lookup by any cell; later calls
                // reuse it.
                if(m_folderIconIdsByTargetLanguageCode.isEmpty()){
                    m_folderIconIdsByTargetLanguageCode.put("ar", R.drawable.icon_folder_ar);
                    m_folderIconIdsByTargetLanguageCode.put("cs", R.drawable.icon_folder_cs);
                    m_folderIconIdsByTargetLanguageCode.put("de", R.drawable.icon_folder_de);
                    m_folderIconIdsByTargetLanguageCode.put("el", R.drawable.icon_folder_el);
                    m_folderIconIdsByTargetLanguageCode.put("en", R.drawable.icon_folder_en);
                    m_folderIconIdsByTargetLanguageCode.put("es", R.drawable.icon_folder_es);
                    m_folderIconIdsByTargetLanguageCode.put("fi", R.drawable.icon_folder_fi);
                    m_folderIconIdsByTargetLanguageCode.put("fr", R.drawable.icon_folder_fr);
                    m_folderIconIdsByTargetLanguageCode.put("ga", R.drawable.icon_folder_ga);
                    m_folderIconIdsByTargetLanguageCode.put("hi", R.drawable.icon_folder_hi);
                    m_folderIconIdsByTargetLanguageCode.put("hu", R.drawable.icon_folder_hu);
                    m_folderIconIdsByTargetLanguageCode.put("it", R.drawable.icon_folder_it);
                    m_folderIconIdsByTargetLanguageCode.put("ja", R.drawable.icon_folder_ja);
                    m_folderIconIdsByTargetLanguageCode.put("ko", R.drawable.icon_folder_ko);
                    m_folderIconIdsByTargetLanguageCode.put("nl", R.drawable.icon_folder_nl);
                    m_folderIconIdsByTargetLanguageCode.put("pl", R.drawable.icon_folder_pl);
                    m_folderIconIdsByTargetLanguageCode.put("pt", R.drawable.icon_folder_pt);
                    m_folderIconIdsByTargetLanguageCode.put("ro", R.drawable.icon_folder_ro);
                    m_folderIconIdsByTargetLanguageCode.put("ru", R.drawable.icon_folder_ru);
                    m_folderIconIdsByTargetLanguageCode.put("sk", R.drawable.icon_folder_sk);
                    m_folderIconIdsByTargetLanguageCode.put("sv", R.drawable.icon_folder_sv);
                    m_folderIconIdsByTargetLanguageCode.put("zh", R.drawable.icon_folder_zh);
                }
                
                Integer intObject = m_folderIconIdsByTargetLanguageCode.get(targetLanguageCode);
                if(intObject != null)
                    iconId = intObject.intValue();
            }
        }
        return iconId;
    }
    
    /**
     * Static, so a single map serves every cell.
     */
    private static HashMap<String, Integer> m_folderIconIdsByTargetLanguageCode = new HashMap<String, Integer>();
    
    public void display(int index, PickLeaf leaf) {
        // Keeps the previous leaf so the listener can be told what this cell showed before
        // rebinding.
        PickLeaf oldLeaf = m_leaf;
        m_leaf = leaf;
        m_index = index;
        m_labelName.setText(leaf.toString());
        
        try {
            // A failing icon lookup is shown through DialogUtility instead of aborting the rest of
            // the rebind.
            m_labelIcon.setImageResource(getIconIdForLeaf(leaf));
        } catch(Exception e) {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }
        
        if(BuildConfig.i_log)
            Log.i(this.getClass().getSimpleName(), "rendering index: " + index);
        
        setFocusable(true);
        
        Resources resources = m_context.getResources();
        if(resources != null) {
            Drawable drawable = null;
            try {
                // Alternates row backgrounds by index parity, e.g. index 3 gives zebra_list_item_1
                // and index 4 gives zebra_list_item_0.
                if(index % 2 == 1)
                    drawable = resources.getDrawable(R.drawable.zebra_list_item_1);
                else
                    drawable = resources.getDrawable(R.drawable.zebra_list_item_0);
            } catch(Exception e) {
                if(BuildConfig.i_log)
                    Log.e(TAG, "Cell could not retrieve zebra drawable");
            }
            
            if(drawable != null)
                setBackgroundDrawable(drawable);
                
            // Text colour precedence: a face-locked leaf gets silver, any other locked leaf gold,
            // an alien folder the alien colour, and everything else bright; none of it is applied
            // if resources are null.
            if(leaf.IsLocked()) {           
                if(leaf.GetType() == Type.CueCardsFacelocked)
                    m_labelName.setTextColor(resources.getColor(R.color.silver_text_dark_focused));
                else
                    m_labelName.setTextColor(resources.getColor(R.color.gold_text_dark_focused));
            } else if(leaf.isAlienFolder()){
                m_labelName.setTextColor(resources.getColor(R.color.alien_text_dark_focused));
            } else {
                m_labelName.setTextColor(resources.getColor(R.color.bright_text_dark_focused));
            }
        }
        
        // Type None rows have no icon at all, not just a blank one.
        if(leaf.GetType() == Type.None)
            m_labelIcon.setVisibility(GONE);
        else
            m_labelIcon.setVisibility(VISIBLE);
        
        // Stops any throb left over from the leaf this cell showed before.
        m_labelIcon.clearAnimation();
        
        // Passes false so that rebinding never plays the badge arrival animation; only
        // updateUserStatsIfDisplayingLeaf asks for it.
        updateUserStats(false);
        updateClickability();
        
        //Tell listener that we rendered a list item
        if(m_leafListener != null)
            m_leafListener.onLeafDisplayed(m_leaf, oldLeaf);
    }
    
    //Display new stats if we got some since last time
    //This gets called regularly as cue card files complete loading, potentially updating already displayed leaves
    //Return true if we just got some stats, so that we know if we need to bother doing a layout pass
    private boolean updateUserStats(boolean doNumericStatsAnimIfAppropriate) {
        // True only on the check where stats go from absent to present, so callers animate once
        // per arrival.
        boolean justGotStats = false;
        
        if(m_leaf != null) {
            boolean hadStatsLastTimeChecked = m_hadStatsLastTimeChecked;
            boolean hasStatsNow = m_leaf.hasUserStatsAlready();
            
            {//Update icon background color, showing time since last score
                // The icon background colour comes from the leaf and reflects how old its latest
                // accuracy score is.
                final int color = m_leaf.getMostRecentAccuracyAgeColor();
                m_labelIcon.setBackgroundColor(color);
            }
            
            boolean gotNumericStats = false;
            
            {//Update rank and 'histtally - ie. # of times this card has ever been in history'
                String rankString = "";
                int rankVisibility = View.GONE; //This gets chosen explicitly covering all possible states below
                
                {//Update rank
                    int rank = m_leaf.getLeaderboardRank();
                    // Rank 5 shows "#5"; rank 0 or a negative rank hides the rank text entirely.
                    if(rank > 0) { //Leaf has score, is on leaderboard
                        rankString = StringEx.format("#%d", rank);
                        rankVisibility = View.VISIBLE;
                        gotNumericStats = true;
                    }
                }
                m_rankStatic.setText(rankString); //Correctly shows nothing if 0
                m_rankStatic.setVisibility(rankVisibility);
                
                
                String tallyString = "";

                {//Update histtally
                    int tally = m_leaf.getHistoryTally();
                    // A tally of 3 shows "x3"; a tally of 0 or 1 leaves the text empty, though the
                    // view itself stays visible.
                    if(tally > 1) { //Card appears multiple times in the history
                        tallyString = StringEx.format("x%d", tally);
                        gotNumericStats = true;
                    }
                }
                m_historyTallyStatic.setText(tallyString); //Shows nothing unless the tally is above 1
                
                // The badge group is shown if either rank or tally produced text; the matching
                // hide happens further down.
                if(gotNumericStats)
                    m_numericStatsView.setVisibility(View.VISIBLE);
                
                if(!hadStatsLastTimeChecked && hasStatsNow) {
                    // The appear animation needs both a first arrival of stats and something to
                    // show, and only when the caller allows it.
                    if(gotNumericStats && doNumericStatsAnimIfAppropriate)
                        setupNumericStatsAppearAnimation(m_numericStatsView); //Launch numeric stats 'arrive' animation

                    justGotStats = true;
                }
            }
            
            m_hadStatsLastTimeChecked = hasStatsNow; //Whatever happened this time was the before for next time
            
            // Hides the whole badge group when neither rank nor tally qualified, including when
            // stats exist but are all below threshold.
            if(!gotNumericStats)
                m_numericStatsView.setVisibility(View.GONE);
        }
        
        return justGotStats;
    }
    
    private void setupNumericStatsAppearAnimation(ViewGroup viewGroup) {
        DelerateAndBounceInterpolator decelerateAndBounceInterpolator = new DelerateAndBounceInterpolator();
        
        AnimationSet set = new AnimationSet(true);
    
        {//Shrink text
            // Starts at three times full size and shrinks to normal, pivoting on the left edge at
            // half height.
            ScaleAnimation animation = new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(decelerateAndBounceInterpolator);
            animation.setDuration(500); //ms
            set.addAnimation(animation);
        }
        
        {//Fade in
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            set.addAnimation(animation);
        }
        
        // Installed as a layout animation on the group instead of being started directly, so it
        // applies to the group's children.
        LayoutAnimationController controller = new LayoutAnimationController(set);
        viewGroup.setLayoutAnimation(controller);
    }

    //We've got some UserStats attached to our currently displayed Leaf. Reflect that now in widgets.
    public void updateUserStatsIfDisplayingLeaf(PickLeaf leaf) {
        if(leaf != null) {
            if(m_leaf != null) {
                // Compared by reference, so a reused cell that has since been rebound to another
                // leaf ignores stats meant for its old leaf.
                if(leaf == m_leaf) {
                    boolean justGotStats = updateUserStats(true);
                    if(justGotStats) {
                        // The icon throbs only on the first arrival of stats, not on every
                        // refresh.
                        setupAnimation(m_labelIcon, R.anim.throb);
                    }
                }
            }
        }
    }
    
    private void setupAnimation(View view, int animationResId) {
        if(view != null) {
            // A resource id of 0 or an animation that fails to load clears the view's animation
            // instead of starting one.
            if(animationResId == 0)
                view.clearAnimation();
            else {
                Animation anim = AnimationUtils.loadAnimation(m_context, animationResId);
                if(anim == null)
                    view.clearAnimation();
                else
                    view.startAnimation(anim);
            }
        }
    }

    private void updateClickability() {
        // Computed once and passed to each view in the row, from the root down to the icon and
        // name.
        final boolean clickable = determineIfClickable();
        
        updateClickability(m_view, clickable);          //Highest level
        updateClickability(m_labelIcon, clickable);             //Lowest level 1
        updateClickability(m_labelName, clickable);             //Lowest level 2
        //TODO: more sub-views here probably if and when added to the cells
    }
    
    private void updateClickability(View view, boolean clickable) {
    }
    
    /**
     * False for a null leaf or a Type None row; every other type counts as clickable.
     */
    private boolean determineIfClickable() {
        boolean ret = false;
        
        if(m_leaf != null) {
            if(m_leaf.GetType() != Type.None) //All clickable entities are not type none (ie. screen padding cells)
                ret = true;
        }
        
        return ret;
    }

    public ImageView createImageView(int maxWidthPixels, int maxHeightPixels, int resId) {
        ImageView icon = new ImageView(m_context);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        // Each argument given as -1 leaves that property at its default: no max height, no max
        // width, or no image.
        if(maxHeightPixels != -1)
            icon.setMaxHeight(maxHeightPixels);

        if(maxWidthPixels != -1)
            icon.setMaxWidth(maxWidthPixels);
        
        if(resId != -1)
            icon.setImageResource(resId);
        
        return icon;
    }
}
