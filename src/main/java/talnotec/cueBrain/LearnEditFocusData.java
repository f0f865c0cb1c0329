/*
 * Shared record of which cue row and element has focus, the cursor position inside it and which
 * row is highlighted, passed between cells through the listener. A value of -1 means unset for
 * each index. Changing the current item index always clears the saved cursor, so a stale position
 * is never applied to another row. setItemToHighlight() reports whether the highlight moved,
 * letting callers redraw only on a change.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.CueLine;

public class LearnEditFocusData {
    private CueLine.CueElement  m_currentItemElement = null;
    private int                 m_currentItemIndex   = -1;
    private int                 m_currentItemTextSelectionIndex = -1;
    private int                 m_highlightedItemIndex = -1;

    public LearnEditFocusData(){
    }
    public LearnEditFocusData(LearnEditFocusData other){
        assignTo(other);
    }
    /**
     * Copies all four values from other; a null argument leaves this object unchanged.
     */
    public void assignTo(LearnEditFocusData other){
        if (other != null){
            m_currentItemIndex           = other.m_currentItemIndex;
            m_currentItemElement         = other.m_currentItemElement;
            m_currentItemTextSelectionIndex         = other.m_currentItemTextSelectionIndex;
            m_highlightedItemIndex       = other.m_highlightedItemIndex;
        }
    }
    public int getCurrentItemIndex(){
        return m_currentItemIndex;
    }
    public void setCurrentItemElement(CueLine.CueElement whichElement){
        m_currentItemElement = whichElement;        
    }
    public CueLine.CueElement getCurrentItemElement(){
        return m_currentItemElement;        
    }
    public void setCurrentItemIndex(int currentItemIndex){
        m_currentItemIndex = currentItemIndex;
        m_currentItemTextSelectionIndex = -1;
    }
    public int getCurrentItemTextSelectionIndex(){
    	return m_currentItemTextSelectionIndex;
    }
    public void setCurrentItemTextSelectionIndex(int textSelectionIndex){
    	m_currentItemTextSelectionIndex = textSelectionIndex;
    }

    /**
     * Returns true only when the highlighted index actually changes; setting the same index again
     * returns false.
     */
    public boolean setItemToHighlight(int currentItemIndex){
        boolean rc = false;
        if (m_highlightedItemIndex != currentItemIndex){
            rc = true;
            m_highlightedItemIndex = currentItemIndex;
        }
        return rc;
    }
    public boolean shouldItemBeHighlighted(int currentItemIndex){
        boolean highlight = false;
        if (m_highlightedItemIndex == currentItemIndex) {
            highlight = true;
        }
        return highlight;
    }
}
