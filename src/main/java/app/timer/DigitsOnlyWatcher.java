/*
 * Keeps an EditText digits-only by saving the text before each change and restoring it whenever
 * the new text contains a non-digit.
 */
package app.timer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DigitsOnlyWatcher implements TextWatcher {

    protected String previousText;
    protected EditText editText;

    public DigitsOnlyWatcher(EditText editText) {
        this.editText = editText;
    }

    /**
     * Returns true for an empty sequence.
     */
    protected boolean isDigitsOnly(CharSequence source) {
        for (int i = 0; i < source.length(); i++) {
            if (!Character.isDigit(source.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!isDigitsOnly(s)) {
            // Putting back the saved text undoes the whole edit. The cursor is then placed where
            // the rejected change began.
            editText.setText(previousText);
            editText.setSelection(start);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
