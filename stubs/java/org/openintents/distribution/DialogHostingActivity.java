// Stand-in for DialogHostingActivity of the OpenIntents distribution library: a save dialog that
// takes the extras "dialog_id" (1 = save) and "initial_filename", lets the user edit the name and
// returns it as a file:// Uri, or RESULT_CANCELED.
package org.openintents.distribution;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class DialogHostingActivity extends Activity {
	public static final String EXTRA_DIALOG_ID = "dialog_id";
	public static final String EXTRA_INITIAL_FILENAME = "initial_filename";
	public static final int DIALOG_ID_SAVE = 1;

	private EditText m_filenameEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// only the save dialog is hosted
		if (intent.getIntExtra(EXTRA_DIALOG_ID, 0) != DIALOG_ID_SAVE) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		m_filenameEdit = new EditText(this);
		String initial = intent.getStringExtra(EXTRA_INITIAL_FILENAME);
		if (initial != null) {
			m_filenameEdit.setText(initial);
		}

		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.setData(Uri.fromFile(new File(m_filenameEdit.getText().toString())));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(m_filenameEdit);
		layout.addView(ok);
		layout.addView(cancel);
		setContentView(layout);
	}
}
