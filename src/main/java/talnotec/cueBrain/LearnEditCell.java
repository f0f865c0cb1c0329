/*
 * A single list row with two side-by-side edit fields, one for a cue and one for its answer,
 * backed by an ITeacher that owns the cue data. display() fills the row for one index and skins
 * its backgrounds; in editing mode, text changes are written back to the teacher and focus changes
 * are reported through the listener's shared LearnEditFocusData. Outside editing mode, fields
 * become clickable only when the speecher can speak them, and a click speaks that element.
 * m_cueIndex doubles as a guard: while it is -1, text and focus callbacks do nothing, which
 * display() relies on while it sets text.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.ISpeecher;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.SkinServer;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.SimpleTextWatcher;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LearnEditCell extends LinearLayout implements View.OnFocusChangeListener, IOnSimpleTextWatcher,  TextView.OnEditorActionListener, View.OnClickListener {
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    /**
     * Per-instance log tag taken from the runtime class name, so subclasses log under their own
     * name.
     */
    private final String TAG = getClass().getSimpleName();
    private ITeacher m_teacher = null;
    private boolean m_editing = false;
    /**
     * Index of the displayed cue in the teacher, or -1 when none is set; display() also sets it to
     * -1 briefly so the text watcher ignores its own setText calls.
     */
    private int m_cueIndex = -1;
    /**
     * Cached value from the skin server; adjustHashIndexBasedOnTextLength() compares against it to
     * tell whether a re-skin is needed.
     */
    private int m_skinHashIndex = -1; // skin hash index, adjusted by text length
    private SkinServer m_skinServer = null;
    private ISpeecher m_speecher = null;
    /**
     * Copy of the displayed line used for speaking and for skin clickability; stays null when no
     * speecher was given, which makes onClick a no-op.
     */
    private CueLine m_cueLineToSpeak = null;
    /**
     * Receives focus-data requests and the index of a newly created cell to select; may be null,
     * and most callers check for that.
     */
    ILearnEditCellListener m_listener;
    private Context m_context;
    private EditText m_editCue;
    private EditText m_editAnswer;

    private TextView m_debugText; 

    public LearnEditCell(Context context, boolean editing, ITeacher teacher, ILearnEditCellListener listener) {
    	
        super(context);
        
        if (BuildConfig.i_log) Log.v(TAG, "Creating LearnEditCell");

        m_context = context;
        // Must be stored before setupEdit() runs below, because setupEdit() reads it to decide
        // whether to attach focus and text listeners.
        m_editing = editing;
        m_teacher = teacher;
        m_listener = listener;

        // Inflate our UI from its XML layout description.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.learn_edit_cell, this, true);

        // get controls within our layout
        m_editCue = (EditText) findViewById(R.id.EDIT_CUE);
        setupEdit(m_editCue);
        m_editAnswer = (EditText) findViewById(R.id.EDIT_ANSWER);
        setupEdit(m_editAnswer);
    }

    /**
     * Releases drawables and references when the cell is discarded. Afterwards both edit fields
     * are null, so the cell should not be displayed or measured again.
     */
    public void onDestroy(){
    	// release backgrounds and edits
    	if (m_editAnswer != null){
    		m_editAnswer.setBackgroundDrawable(null);
    		m_editAnswer = null;
    	}
    	if (m_editCue != null){
    		m_editCue.setBackgroundDrawable(null);
    		m_editCue = null;
    	}
    	
    	// release remaining references
    	m_context = null;
    	m_listener = null;
    	m_skinServer = null;
    	m_teacher = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures both edits at exactly half the offered width with unconstrained height, then
        // gives both the taller height so cue and answer line up. For example, cue measuring 40px
        // and answer 90px gives both 90px; the layout params are set before super.onMeasure() so
        // the LinearLayout pass uses them.
        final int unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int halfWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec)/2, MeasureSpec.EXACTLY);
        m_editCue.measure(halfWidthSpec, unspecifiedHeightSpec);
        m_editAnswer.measure(halfWidthSpec, unspecifiedHeightSpec);

        int heightA = m_editCue.getMeasuredHeight();
        int heightB = m_editAnswer.getMeasuredHeight();
        int height = Math.max(heightA, heightB);

        { ViewGroup.LayoutParams lp = m_editCue.getLayoutParams(); lp.height = height; m_editCue.setLayoutParams(lp);}
        { ViewGroup.LayoutParams lp = m_editAnswer.getLayoutParams(); lp.height = height; m_editAnswer.setLayoutParams(lp);}

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every edit gets the editor-action listener, but focus and text-change listeners are attached
     * only in editing mode, so a read-only cell never writes back to the teacher.
     */
    private void setupEdit(EditText edit){
        edit.setOnEditorActionListener(this);
        if (m_editing){
            edit.setOnFocusChangeListener(this);
            edit.addTextChangedListener(new SimpleTextWatcher(this, edit));
        }
    }

    /**
     * Asks the skin server for a hash index for this cue and its longest text, stores it, and
     * returns true only when the value differs from the cached one. Without a skin server it
     * returns false and leaves the cache unchanged.
     */
    private boolean adjustHashIndexBasedOnTextLength(int cueIndex, int largestTextLength){
        boolean changed = false;

        if (m_skinServer != null){
            int hashIndex = m_skinServer.adjustHashIndexBasedOnTextLength(cueIndex, largestTextLength);
            if (hashIndex != m_skinHashIndex) { m_skinHashIndex = hashIndex; changed = true; }
        }
        
        return changed;
    }
    
    /**
     * Shows the given line at the given index. The speakable copy is refreshed first so that
     * displayString() and skin() judge clickability against current data; skins are reapplied only
     * when the index changed, and requestLayout() makes onMeasure() equalize heights for the new
     * text.
     */
    public void display (int index, CueLine cueLine, boolean highlight, SkinServer skinServer, ISpeecher speecher) {
        if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Displaying index %d", index));

        m_skinServer = skinServer;
        m_speecher = speecher;

        if (m_speecher != null)
            m_cueLineToSpeak = new CueLine(cueLine);
        else
            m_cueLineToSpeak = null;

        boolean indexChanged = false;
        if (m_cueIndex != index) { indexChanged = true; }

        int largestTextLength = cueLine.GetLargestElementStringLength();
        // The returned flag is ignored here; a changed index triggers skinMe() below anyway, and
        // the updated hash is what skin() will read.
        adjustHashIndexBasedOnTextLength(index, largestTextLength);

        m_cueIndex = -1; // make sure onTextChanged() doesn't do anything while the strings are displayed
        {
            displayString(cueLine, CueLine.CueElement.elementCue, m_editCue);
            displayString(cueLine, CueLine.CueElement.elementAnswer, m_editAnswer);
        }
        m_cueIndex = index;

        setHighlight(highlight);
        
        if (indexChanged){
            skinMe();
        }
        
        // Only when a debug text view exists does the row also show its index and the teacher's
        // unique key, as in "7 - key".
        if (m_debugText != null){
            String cueKey = m_teacher.getUniqueKeyStringByIndex(index);
            String text = StringEx.format("%d - %s", index, cueKey);
            m_debugText.setText(text);
        }

        requestLayout();
    }

    @Override
    public String toString(){
        String ss = "";
        if (m_editCue != null) ss += m_editCue.getText().toString();
        ss += "=";
        if (m_editAnswer != null) ss += m_editAnswer.getText().toString();
        return ss;
    }

    private void skinMe(){
        skin(CueLine.CueElement.elementCue);
        skin(CueLine.CueElement.elementAnswer);
    }

    /**
     * Picks one of four skin drawables by element and clickability, so a non-clickable cue gets
     * CueNotSelectable. A null drawable leaves the current background in place. With no skin
     * server, only non-clickable edits get a background, one that keeps disabled fields from
     * looking greyed out.
     */
    private void skin(CueLine.CueElement which){
        EditText edit = getEditTextByWhichElement(which);
        boolean clickable = determineIfClickable(m_cueLineToSpeak, which);

        // Margins are adjusted whether or not a skin exists; the flags say whether skinning is on
        // and whether this is the answer or the cue edit.
        BetterActivity.fixSkinnedMarginsLeftRightStatic
        	( edit
        	, m_skinServer != null
            , which == CueLine.CueElement.elementAnswer
            , which == CueLine.CueElement.elementCue
        );

        // we are told to skin and we have skin
		if (m_skinServer != null) {
	        SkinServer.Which whichSkin;
			if (which == CueLine.CueElement.elementCue) {
	            if (clickable)	whichSkin = SkinServer.Which.Cue;
	            else			whichSkin = SkinServer.Which.CueNotSelectable;
	        }
			else {
	            if (clickable)	whichSkin = SkinServer.Which.Answer;
	            else			whichSkin = SkinServer.Which.AnswerNotSelectable;
	        }
	        Drawable drawable = m_skinServer.get(whichSkin, m_skinHashIndex);
	        if (drawable != null) {
	            // set background for the edit to the new drawable
	            edit.setBackgroundDrawable(drawable);
	        }
		}
		// we are told to skin, and we don't have skin
		else {
			// keep non-clickable edits looking enabled
			if (!clickable) {
				edit.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.edit_text_always_looks_enabled));
			}
		}
    }

    /**
     * Focuses the chosen edit and places its cursor at textSelectionIndex, or at the end of the
     * text when that is -1 or cannot be applied. A null element does nothing; focus is requested
     * only when the edit does not already have it.
     */
    public void requestElementFocus(CueLine.CueElement whichElement, int textSelectionIndex){
        if (whichElement != null) {

            EditText edit = null;

            switch (whichElement) {
                case elementCue:
                    if (m_editCue.hasFocus()) {
                        if (BuildConfig.i_log) Log.v(TAG, "requestElementFocus() whichElement=elementCue, no change");
                    } else {
                        if (BuildConfig.i_log) Log.v(TAG, "requestElementFocus() whichElement=elementCue");
                        m_editCue.requestFocus();
                    }
                    edit = m_editCue;
                    break;
                case elementAnswer:
                    if (m_editAnswer.hasFocus()) {
                        if (BuildConfig.i_log) Log.v(TAG, "requestElementFocus() whichElement=elementAnswer, no change");
                    } else {
                        if (BuildConfig.i_log) Log.v(TAG, "requestElementFocus() whichElement=elementAnswer");
                        m_editAnswer.requestFocus();
                    }
                    edit = m_editAnswer;
                    break;
                default:
                    break;
            }

            if (edit != null) {

            	if (textSelectionIndex != -1){
            		try {
	                    // use Selection.setSelection() rather than setSelection()
	                    Selection.setSelection(edit.getText(), textSelectionIndex);
            		}
            		catch (Exception e){
            			if (BuildConfig.i_log) Log.v(TAG, "requestElementFocus() Selection.setSelection() failed");
            			// Falling back to -1 sends the cursor to the end of the text below rather
            			// than leaving it unset.
            			textSelectionIndex = -1;
            		}
            	}

            	if (textSelectionIndex == -1) {
                	// when requestFocus() sets the cursor, it sets it at the end of the text; we mimic that
                    Selection.moveToRightEdge(edit.getText(), edit.getLayout());
                    // Moves down line by line to reach the last line of multi-line text; the
                    // counter, starting at the text length, bounds the loop so it cannot spin
                    // forever.
                    for(int i = edit.getText().length(); Selection.moveDown(edit.getText(), edit.getLayout()) && i>0; i--) {} 
            	}
            }
        }
    }

    /**
     * Copies one element of the line into the edit, showing a null or placeholder string as empty,
     * then sets enabled, clickable and focusable states from determineIfClickable(). The caller
     * must ensure callbacks are harmless, as display() does by clearing m_cueIndex.
     */
    public void displayString(CueLine cueLine, CueLine.CueElement whichElement, EditText edit) {
    	
        String newString = null;

        if (cueLine != null) newString = cueLine.GetElement(whichElement);

        String placeholderString = "";
        if (m_teacher != null) {
            String teacherPlaceholder = m_teacher.getPlaceholderString(whichElement);
            if (teacherPlaceholder != null) placeholderString = teacherPlaceholder;
        }

        if (newString == null) newString = "";
        // The teacher's placeholder text is never shown in the field; the user sees an empty edit
        // instead.
        if (newString.contentEquals(placeholderString)) newString = "";

        String oldString = edit.getText().toString();

        // update text only if it actually changed
        if (oldString != null){
            // Calling setText() only on a real change avoids firing the text watcher and resetting
            // the cursor for text that is already shown.
            if (!newString.contentEquals(oldString)) {
            	
                if (BuildConfig.i_log) Log.v(TAG, StringEx.format("String changed from %s to %s", oldString, newString));
                
            	edit.setText(newString);
            } 
        }

        //
        // Set up some properties.
        //

        edit.setOnClickListener(this);
        // The cursor is visible only while editing; in read-only mode the field may still be
        // clickable for speech.
        edit.setCursorVisible(m_editing);

        boolean clickable = determineIfClickable(cueLine, whichElement);
        edit.setEnabled(clickable);
        edit.setClickable(clickable);
        edit.setFocusable(clickable);
        edit.setFocusableInTouchMode(clickable);
    }

    /**
     * In editing mode every element is clickable. Otherwise an element is clickable only when a
     * speecher exists and reports it can speak that element, given whether the teacher allows
     * editing.
     */
    private boolean determineIfClickable(CueLine cueLine, CueLine.CueElement whichElement){

        boolean clickable = m_editing;

        if (!m_editing && m_speecher != null){
            if (m_speecher.canSpeak(cueLine, whichElement, m_teacher.canEdit())){
                clickable = true;
            }
        }

        return clickable;
    }

    /**
     * Speaks the element of the stored line copy that matches the clicked edit; a view that is
     * neither edit maps to a null element, which is passed on as is.
     */
    public void onClick(View view){

        if (m_speecher != null) {
            if (view != null && m_cueLineToSpeak != null) {
                if (view instanceof TextView) {
                    CueLine.CueElement which = getWhichElementByEditText(view);
                    m_speecher.speak(m_cueLineToSpeak, which, m_teacher.canEdit());
                }
            }
        }
    }

    private void setHighlight(boolean highlight){
        // Highlighted rows use the orange resource color, all others plain black.
        if (highlight) setBackgroundColor(m_context.getResources().getColor(R.color.orange_highlight));
        else setBackgroundColor(Color.BLACK);
    }

    /* implements IOnSimpleTextWatcher */
    public void onTextChanged(Object sender) {
        // Each guard must hold: editing mode, a real index (not the -1 set during display) and a
        // teacher; otherwise the change is ignored.
        if (m_editing) {
            if (m_cueIndex != -1) {
                if (m_teacher != null) {

                    if (sender == m_editCue) {
                        String s = m_editCue.getText().toString();
                        m_teacher.setCueWhileEditing(m_cueIndex, s);
                        onCurrentItemChanged(m_editCue);

                    } else if (sender == m_editAnswer) {
                        String s = m_editAnswer.getText().toString();
                        m_teacher.setAnswerWhileEditing(m_cueIndex, s);
                        onCurrentItemChanged(m_editAnswer);
                    }

                    if (m_skinServer != null) {
                        // Re-skins only when the longest of the two texts moves the hash index;
                        // for example, a 3-character cue with a 12-character answer uses 12.
                        int cueTextLength = m_editCue.getText().toString().length();
                        int answerTextLength = m_editAnswer.getText().toString().length();
                        int largestTextLength = cueTextLength;
                        if (answerTextLength > largestTextLength) largestTextLength = answerTextLength;
                        boolean skinInfluencingTextLengthChanged = adjustHashIndexBasedOnTextLength(m_cueIndex, largestTextLength);
                        if (skinInfluencingTextLengthChanged == true){
	                        skinMe();
                        }
                    }

                }
            }
        }
    }

    // implements OnFocusChangeListener
    public void onFocusChange(View v, boolean focus) {
        if (focus) onFocusChangeGainedFocus(v);
        else onFocusChangeLostFocus(v);
    }

    private void onFocusChangeGainedFocus(View v) {
        onCurrentItemChanged(v);
    }

    /**
     * Records this cell and the given edit's element as the current item in the listener's shared
     * focus data. setCurrentItemIndex() resets the stored cursor to -1, so the cursor is saved
     * again only when index and element match the previous values, as on a second text change in
     * the same field.
     */
    private void onCurrentItemChanged(View v) {
        if (m_cueIndex != -1) {
            if (m_listener != null){
                LearnEditFocusData focusData = m_listener.onCurrentItemChangedSoGimmeFocusData();
                if (focusData != null) {

                    // store old state
                    int                 old_cueIndex           = focusData.getCurrentItemIndex();
                    CueLine.CueElement  old_whichElement       = focusData.getCurrentItemElement();

                    // save the focused index and element
                    focusData.setCurrentItemIndex(m_cueIndex);
                    CueLine.CueElement whichElement = getWhichElementByEditText(v);
                    focusData.setCurrentItemElement(whichElement);

                	// still on the same item and element, so remember the text selection
                	if (m_cueIndex == old_cueIndex) {
                		if (whichElement == old_whichElement) {
		                    try {
			                    TextView tv = (TextView)v;
			                    int selectionIndex = Selection.getSelectionStart(tv.getText());
			                    focusData.setCurrentItemTextSelectionIndex(selectionIndex);
			                    
		                    } catch (Exception e) {
		                    	// If reading the selection fails, the stored cursor is reset so
		                    	// requestElementFocus() will place it at the end; the dialog
		                    	// appears only in debug builds.
		                    	focusData.setCurrentItemTextSelectionIndex(-1);
		                    	DialogUtility.showExceptionDialogIfDebug(m_context, e);
		                    }
                		}
                	}
                	
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("onFocusChangeGainedFocus(), focusData.m_currentItemIndex=%d, textSelectionIndex=%d", focusData.getCurrentItemIndex(), focusData.getCurrentItemTextSelectionIndex()));
                }
            }
        }
    }
    
    /**
     * On losing focus in editing mode, refreshes the field from the teacher's stored text, but
     * only for one of this cell's own edits and when an index is set.
     */
    private void onFocusChangeLostFocus(View v) {
        CueLine.CueElement whichElement = getWhichElementByEditText(v);
        if (m_cueIndex != -1) {
            if (m_editing) {
                if (whichElement != null) {
                    trimAndPrettyUpTextAfterFocusChange(whichElement);
                }
            }
        }
    }

    /**
     * Returns null for any view other than the two edits; callers rely on this to skip foreign
     * views.
     */
    private CueLine.CueElement getWhichElementByEditText(View v){
        CueLine.CueElement whichElement = null;
        if (v == m_editCue) whichElement = CueLine.CueElement.elementCue;
        else
        if (v == m_editAnswer) whichElement = CueLine.CueElement.elementAnswer;
        return whichElement;
    }

    private EditText getEditTextByWhichElement(CueLine.CueElement whichElement){
        EditText edit = null;
        // A null element would throw here, since switching on a null enum fails.
        switch (whichElement){
            case elementCue:
                edit = m_editCue;
                break;
            case elementAnswer:
                edit = m_editAnswer;
                break;
            default:
                break;
        }
        return edit;
    }

    /**
     * Reloads the element's text from the teacher's stored cue and shows a placeholder value as
     * empty, writing the field only if it differs. It is skipped while the shared focus data still
     * names this cell as current, so moving between cue and answer of one row leaves the text
     * alone.
     */
    private void trimAndPrettyUpTextAfterFocusChange(CueLine.CueElement whichElement){
    	
        if (m_editing){
            if (m_cueIndex != -1){

            	// skip while this cell is still the current item
            	boolean okDoIt = true;
            	{
            		LearnEditFocusData focusData = m_listener.getFocusData();
            		if (focusData != null){
	                    int currentItemIndex = focusData.getCurrentItemIndex();
	                    if (currentItemIndex != -1){
	                    	if (currentItemIndex == m_cueIndex){
	                    		okDoIt = false;
	                    	}
	                    }
            		}
            	}
            	if (okDoIt==true){
	                EditText edit = getEditTextByWhichElement(whichElement);
	                if (edit != null) {
	                    boolean isPlaceholder = false;
	
	                    String oldString = edit.getText().toString();
	
	                    String newString = "";
	                    // Reads the teacher's stored version, which may differ from the edit's raw
	                    // text.
	                    CueLine cueLine = m_teacher.getUniqueCueByIndex(m_cueIndex);
	                    if (cueLine != null) {
	                        String fromCueLine = cueLine.GetElement(whichElement);
	                        String placeholderString = m_teacher.getPlaceholderString(whichElement);
	                        if (placeholderString.contentEquals(fromCueLine)) isPlaceholder = true;
	
	                        if (isPlaceholder) newString = "";
	                        else newString = fromCueLine;
	
	                        if (!newString.contentEquals(oldString)) {
	                            edit.setText(newString);
	                        }
	                    }
	                }
            	}
            }
        }
    }

    /* implements OnEditorActionListener */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles the Enter action (IME_NULL) only in editing mode, and then always consumes it,
        // even when the field is empty and nothing happens. Enter on a non-empty cue moves to the
        // answer; Enter on a non-empty answer starts the next cue.
        boolean rc = false;
        if (actionId == EditorInfo.IME_NULL) {
            if (m_editing) {
                if (v != null) {

                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("onEditorAction() %d, m_cueIndex=%d", actionId, m_cueIndex));

                    rc = true;

                    if (v == m_editCue) {
                        Editable editable = m_editCue.getText();
                        if (editable.length() == 0) {
                            if (BuildConfig.i_log) Log.v(TAG, "onEditorAction() ignored; cue is empty");
                        } else {
                            if (BuildConfig.i_log) Log.v(TAG, "onEditorAction() moving to answer");
                            m_editAnswer.requestFocus();
                            trimAndPrettyUpTextAfterFocusChange(CueLine.CueElement.elementCue);
                        }
                    } else {
                        if (v == m_editAnswer) {
                            Editable editable = m_editAnswer.getText();
                            if (editable.length() == 0) {
                                if (BuildConfig.i_log) Log.v(TAG, "onEditorAction() ignored; answer is empty");
                            } else {
                                if (BuildConfig.i_log) Log.v(TAG, "onEditorAction() calling onInsertAfter()");
                                onInsertAfter();
                            }
                        }
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Chooses the cue to select after Enter on an answer. With no index, a new cue is appended and
     * becomes this cell's index. Otherwise, if the next cue exists and is empty or the
     * placeholder, it is reused. For example, at index 3 of 5 cues with cue 4 blank, index 4 is
     * selected without inserting; at index 4 of 5 there is no next cue, so a new one is inserted.
     */
    private void onInsertAfter() {
        if (m_teacher.canEdit()) {
            if (BuildConfig.i_log) Log.v(TAG, StringEx.format("onInsertAfter() m_cueIndex=%d", m_cueIndex));

            if (m_cueIndex == -1) {
                m_cueIndex = m_teacher.addUniqueCue();
                if (m_listener != null) m_listener.setNewCellToSelectIndex(m_cueIndex);
            } else {
                boolean add = true;

                // check next cue, if exists
                int numUniqueCues = m_teacher.getNumUniqueCues();
                // numUniqueCues equal to m_cueIndex + 1 means this is the last cue, so no
                // neighbour is checked and a new cue is always added.
                if (numUniqueCues != (m_cueIndex + 1)) {
                    // there is a "next" cue, check to see if it is blank
                    String s = m_teacher.getUniqueCueStringByIndex(m_cueIndex + 1);
                    if (s != null) {
                        // got next cue, check it against placeholder
                        String placeholderString = m_teacher.getPlaceholderString(CueLine.CueElement.elementCue);
                        if (s.length() == 0 || s.equals(placeholderString)) {
                            // the next cue is empty, don't add a new one
                            add = false;
                        }
                    }
                }

                int newCellToSelectIndex;
                if (add) {
                    // insert a new cue after this one
                    newCellToSelectIndex = m_teacher.insertUniqueCueBefore(m_cueIndex + 1);
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("onInsertAfter() added unique cue after index %d, with new index %d", m_cueIndex, newCellToSelectIndex));

                } else {
                    if (BuildConfig.i_log) Log.v(TAG, StringEx.format("onInsertAfter() didn't add unique cue after index %d, because there was already an empty one there (will still set focus to it though)", m_cueIndex));
                    newCellToSelectIndex = m_cueIndex + 1;
                }

                if (m_listener != null) m_listener.setNewCellToSelectIndex(newCellToSelectIndex);
            }
        }
    }
    
    /**
     * Returns -1 for a cell with no cue, or while display() is setting its text.
     */
    public int getCueIndex(){
    	return m_cueIndex;
    }
}
