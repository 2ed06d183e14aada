package com.cymetec.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups the whole part of the field's number with ',' as it is typed, e.g. "1234567.5" becomes
 * "1,234,567.5". The '.' and anything after it are kept as typed. StringUtil.getInt/getDouble and
 * NumberUtil read the text back.
 */
public class NumberTextWatcher implements TextWatcher {
    private final EditText mEditText;

    // True while this watcher rewrites the text, so the change it makes is not handled again.
    private boolean mFormatting = false;

    public NumberTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) return;

        String text = s.toString();
        String plain = text.replace(",", "");
        int dot = plain.indexOf('.');
        String whole = (dot < 0) ? plain : plain.substring(0, dot);
        String rest = (dot < 0) ? "" : plain.substring(dot);

        StringBuilder grouped = new StringBuilder(whole);
        for (int i = whole.length() - 3; i > 0; i -= 3) {
            grouped.insert(i, ',');
        }
        String formatted = grouped.append(rest).toString();
        if (formatted.equals(text)) return;

        // The cursor keeps its distance from the end, so typing in the middle stays in place.
        int selection = mEditText.getSelectionEnd();
        int fromEnd = (selection < 0) ? 0 : text.length() - selection;

        mFormatting = true;
        s.replace(0, s.length(), formatted);
        mFormatting = false;

        int position = s.length() - fromEnd;
        mEditText.setSelection(Math.max(0, Math.min(position, s.length())));
    }
}
