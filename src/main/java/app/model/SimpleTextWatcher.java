package app.model;

import android.text.TextWatcher;

/**
 * A text watcher for callers that only react to the changed text ({@code afterTextChanged}).
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    /**
     * Empty, so subclasses implement only afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
