/*
 * Shows a two-button dialog saying that speech data is not installed, then reports the user's
 * choice to the starting activity as a result code. The left button returns RESULT_OK to accept
 * installing the data, and the right button returns RESULT_DISABLE_SPEECH. Either choice finishes
 * the activity at once.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Utility.DialogActivity;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class InstallSpeechDataActivity extends DialogActivity {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	/**
	 * A custom result code kept apart from the standard Activity results, so the caller can tell a
	 * disable request from RESULT_OK.
	 */
	public static final int RESULT_DISABLE_SPEECH = 333;
	
	private static final int BUT_YES = R.id.buttonLeft;
	private static final int BUT_NO = R.id.buttonRight;
	
	private Context m_context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// configure ui
		this.setupButton(BUT_YES, (String)m_context.getText(R.string.IDST_MENUITEM_INSTALL_DATA));
		this.setupButton(BUT_NO, (String)m_context.getText(R.string.IDST_MENUITEM_DISABLE_SPEECH));
		
		this.setTitle((String)m_context.getText(R.string.IDST_TITLE_SPEECH_DATA));
		this.setMessage((String)m_context.getText(R.string.IDST_SPEECH_DATA_NOT_INSTALLED));
	}
	
	@Override
	protected void onClickButton(int id) {
		// Ids that match neither button are ignored and leave the dialog open.
		switch(id) {
		case BUT_NO:
			this.onNo();
			break;
		case BUT_YES:
			this.onYes();
			break;
		}
	}

	// implementation
	private void onNo() {
		this.setResult(RESULT_DISABLE_SPEECH);
		this.finish();
	}
	
	private void onYes() {
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
	
}
