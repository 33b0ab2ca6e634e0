package app.model;

import android.widget.CompoundButton;

import state.AppState;

/**
 * Check box listener of the settings screens: passes the box's id and new state to the settings.
 */
public class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Also fires for setChecked calls from code, not only for user taps.
        AppState.getSettings().onCheckChanged(buttonView.getId(), isChecked);
    }
}
