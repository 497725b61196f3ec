/*
 * EditText that rejects any edit whose result is not empty, a lone dot, or text that
 * Double.parseDouble accepts. A watcher saves the text before each change and puts it back when
 * the new text fails that check.
 */
package com.qualenor.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class DecimalEditText extends EditText {

	public DecimalEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setNumericOnly();
	}

	public DecimalEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumericOnly();
	}

	public DecimalEditText(Context context) {
		super(context);
		setNumericOnly();
	}

	private void setNumericOnly() {
		this.addTextChangedListener(new TextWatcher() {
			String CurrentWord;

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Snapshot taken before every change so that a rejected edit can be undone.
				CurrentWord = s.toString();
			}

			private boolean IsValid(CharSequence str) {
				if (str.length() == 0) {
					return true;
				} else if (str.length() == 1 && str.charAt(0) == '.') {
					return true;
				} else {
					boolean isNumeric = true;
					try {
						Double.parseDouble(str.toString());
					} catch (Exception ex) {
						isNumeric = false;
					}
					return isNumeric;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!IsValid(s)) {
					// Restoring the text re-enters this watcher with the saved text, and the
					// cursor goes back to where the edit began; for example, a lone "-" is rolled
					// back here because Double.parseDouble rejects it.
					DecimalEditText.this.setText(CurrentWord);
					DecimalEditText.this.setSelection(start);
				}
			}

		});
	}
}
