package com.qualenor.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Whole numbers only, like DecimalEditText: an edit that leaves text Integer.parseInt rejects is
 * undone. Empty text stays valid.
 */
public class IntEditText extends EditText {

	public IntEditText(Context context) {
		super(context);
		this.addTextChangedListener(new TextWatcher() {
			String CurrentWord;

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				CurrentWord = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					return;
				}
				try {
					Integer.parseInt(s.toString());
				} catch (NumberFormatException ex) {
					// The restored text passes, so the watcher runs once more and stops.
					IntEditText.this.setText(CurrentWord);
					IntEditText.this.setSelection(start);
				}
			}

		});
	}
}
