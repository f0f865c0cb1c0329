/*
 * Renders one language entry as a single label, for normal rows and for drop-down rows. The layout
 * is inflated into the cell itself, and the label is made non-clickable and non-focusable. Each
 * display call stores the language, then sets the text to either a loading string or the
 * language's friendly name, then sets the vertical padding.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.Language;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LanguageCell extends LinearLayout {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	private final String TAG = this.getClass().getSimpleName();
	private TextView m_labelName = null;
	private int m_paddingToAdd = 0;
	private Context m_context = null;
	private Language m_language = null;

	public LanguageCell(Context context) {
		super(context);
		m_context = context;
		
		LayoutInflater.from(context).inflate(R.layout.language_cell, this, true);
		
		m_labelName = (TextView)this.findViewById(R.id.STATIC_LEAF_NAME);
		m_labelName.setClickable(false);
		m_labelName.setFocusable(false);
		m_labelName.setFocusableInTouchMode(false);
	}
	
	public void display(int index, Language language, boolean isDropDown, boolean isLoading) {
		m_language = language;
		
		// The language is not read while isLoading is true, so it may be null in that case.
		String label = isLoading?
			m_context.getString(R.string.IDST_LOADING) : language.getFriendlyName(m_context);
		m_labelName.setText(label);
		
		if(BuildConfig.i_log) Log.i(TAG, "rendering index: "+index);
		
		// The label's top padding from the layout is captured on the first display and reused for
		// drop-down rows, while other rows get zero vertical padding. If that padding is 0, it is
		// read again on each call.
		if(m_paddingToAdd==0) m_paddingToAdd = m_labelName.getPaddingTop();
		int paddingToUse = isDropDown ? m_paddingToAdd : 0;
		m_labelName.setPadding(m_labelName.getPaddingLeft(), paddingToUse, 
							   m_labelName.getPaddingRight(), paddingToUse);
	}
}
