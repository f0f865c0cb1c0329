/*
 * Adapts the three-method TextWatcher to a one-method listener. Only onTextChanged forwards, and
 * it passes the stored EditText rather than the changed text.
 */
package talnotec.cueBrain.Utility;

import talnotec.cueBrain.IOnSimpleTextWatcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reports every text change of one EditText to a listener, passing the EditText itself so the
 * listener can tell its edits apart by identity.
 */
public class SimpleTextWatcher implements TextWatcher {
	private IOnSimpleTextWatcher m_listener = null;
	private EditText m_sender = null;

	public SimpleTextWatcher(IOnSimpleTextWatcher listener, EditText sender) {
		m_listener = listener;
		m_sender = sender;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A null listener makes every change a no-op. The listener reads the text from the
		// EditText, which already holds the change.
		if (m_listener != null) {
			m_listener.onTextChanged(m_sender);
		}
	}
}
