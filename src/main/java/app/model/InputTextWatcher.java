package app.model;

import android.text.Editable;

import state.AppState;

/**
 * Passes the text of a settings input field (server address, port) to the settings.
 */
public class InputTextWatcher extends SimpleTextWatcher {

    private final int viewId;

    /**
     * @param viewId the id of the watched field, e.g. {@code R.id.edit_ServerAdress}
     */
    public InputTextWatcher(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Called on every keystroke, so the settings receive each intermediate value, not only the
        // finished input.
        AppState.getSettings().onEditTextChanged(viewId, s);
    }
}
