package de.bravonor.customclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Input field that tells a listener when the user closes the keyboard with the back key, so that the typed value
 * can be taken over.
 */
public class EditBox extends EditText {

    /**
     * Told when the back key closes the keyboard.
     */
    public interface BackPressListener {
        /**
         * @param focused whether the field still has the focus (false: the input is finished)
         */
        void onBack(boolean focused);
    }

    private BackPressListener listener = null;

    public EditBox(Context context) {
        super(context);
    }

    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(BackPressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Taking only ACTION_UP gives one call per back press. The check runs before the keyboard
        // sees the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Focus is cleared before the listener runs, so isFocused() tells it whether the field
            // kept the focus.
            clearFocus();
            if (listener != null) {
                listener.onBack(isFocused());
            }
        }
        // The event is passed on, so the keyboard still handles the back key and closes.
        return super.onKeyPreIme(keyCode, event);
    }
}
