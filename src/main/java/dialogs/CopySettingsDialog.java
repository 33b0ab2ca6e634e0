package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Date;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

/**
 * Asks what else to copy when a time recording is copied to another day (StundenInfo "copy"): its allowances
 * (Zulagen), when it has some, and its additional info (info text, weather), when it has some.
 * OK calls the caller's listener with the button, whose tag is a Bundle with the booleans COPYZULAGEN, COPYINFO and
 * COPYWEATHER; the caller copies and closes the dialog. Cancel closes it.
 */
public class CopySettingsDialog extends DialogFragment {

    /**
     * These fields are set only by newInstance and are not kept in the arguments Bundle. A dialog
     * that the system recreates gets them back as null and false, which onCreateView checks
     * through okListener.
     */
    private Date date;
    private boolean hasAllowances;
    private boolean hasInfo;
    private View.OnClickListener okListener;

    /**
     * @param host          the activity showing the dialog
     * @param date          the day the recording is copied to
     * @param hasAllowances the recording has allowances: offer to copy them
     * @param hasInfo       the recording has additional info: offer to copy its text and its weather
     * @param okListener    called with the OK button (tag: the choices)
     */
    public static CopySettingsDialog newInstance(FragmentActivity host, Date date, boolean hasAllowances, boolean hasInfo,
                                                 View.OnClickListener okListener) {
        CopySettingsDialog dialog = new CopySettingsDialog();
        dialog.date = date;
        dialog.hasAllowances = hasAllowances;
        dialog.hasInfo = hasInfo;
        dialog.okListener = okListener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.copysettings_dialog, container, false);
        if (okListener == null) {
            // created again by the system without its caller: nothing to answer to
            dismiss();
            return v;
        }
        // With no date, the label keeps the text from the layout.
        if (date != null) {
            ((TextView) v.findViewById(R.id.label_CopyDate)).setText(AppUtils.formatDateWithWeekday(date));
        }
        final CheckBox allowances = (CheckBox) v.findViewById(R.id.checkCopyZulagen);
        final CheckBox info = (CheckBox) v.findViewById(R.id.checkCopyInfo);
        final CheckBox weather = (CheckBox) v.findViewById(R.id.checkCopyWeather);
        // The info and weather boxes both follow hasInfo. There is no separate flag for weather.
        allowances.setVisibility(hasAllowances ? View.VISIBLE : View.GONE);
        info.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
        weather.setVisibility(hasInfo ? View.VISIBLE : View.GONE);

        Button ok = (Button) v.findViewById(R.id.Button_OK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Bundle choices = new Bundle();
                // A choice counts only when its box was offered. A box that is hidden but still
                // checked gives false.
                choices.putBoolean("COPYZULAGEN", hasAllowances && allowances.isChecked());
                choices.putBoolean("COPYINFO", hasInfo && info.isChecked());
                choices.putBoolean("COPYWEATHER", hasInfo && weather.isChecked());
                // The choices travel in the button's tag, so the listener reads them from the view
                // it is given.
                button.setTag(choices);
                // OK does not dismiss. The listener has to close the dialog after copying.
                okListener.onClick(button);
            }
        });
        v.findViewById(R.id.Button_Abbruch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                dismiss();
            }
        });
        return v;
    }
}
