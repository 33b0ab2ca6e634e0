package app.model;

import android.app.ProgressDialog;
import android.content.Context;

import de.bravonor.baumobil.R;

/**
 * Wait dialog shown while a screen loads its data in the background; it can't be cancelled by the user.
 */
@SuppressWarnings("deprecation")
public class ProgressDialog2 extends ProgressDialog {

    public ProgressDialog2(Context context) {
        super(context);
        setIndeterminate(true);
        // Neither back nor an outside touch closes the dialog; the owner must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setMessage(context.getString(R.string.Dialog_Download_Daten));
    }

    /**
     * Tells the user that the data is loaded and the screen is being built.
     */
    public void onLoadFinished() {
        // Only the text changes; the dialog stays open.
        setMessage(getContext().getString(R.string.progress_Ready));
    }
}
