package app.devicedetails;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.ResultCallback;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.DateProvider;
import de.bravonor.customclass.WheelDateChoiceFragment;

import java.util.Date;

/**
 * Small dialog with the date wheel ({@link WheelDateChoiceFragment}). The wheel starts at the date the dialog was
 * opened with; OK hands the wheel to the listener: its {@code getTitle()} is the key the dialog was opened with
 * (e.g. "ABDATUM", "BISDATUM", "ERDATUM" in {@link MerkmalEditFragment}) and its {@code getSelectedDate()} the chosen date.
 */
public class DatePopUpDialog extends DialogFragment implements ResultCallback, DateProvider {

    private static final String TAG = DatePopUpDialog.class.getSimpleName() + ",";

    private String key = null;
    private String title = null;
    private Date date = null;
    private ResultCallback listener = null;
    private WheelDateChoiceFragment wheel = null;

    public static DatePopUpDialog newInstance(Context context, String key, ResultCallback listener, Date date, String title) {
        DatePopUpDialog dialog = new DatePopUpDialog();
        // The values live only in fields, not in the arguments bundle, so a copy the system
        // recreates starts with all of them null.
        dialog.setArguments(new Bundle());
        dialog.key = key;
        dialog.listener = listener;
        dialog.date = date;
        dialog.title = title;
        return dialog;
    }

    /**
     * @return the date the wheel starts at (today without a date)
     */
    @Override
    public Date getDate() {
        // A null start date yields the current moment, time of day included, and it is created
        // anew on each call.
        return date != null ? date : new Date();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout brings its own title view, so the window title is switched off; theme 0 keeps
        // the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.datepopup_dialog, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.datepopup_title);
        titleView.setText(title);

        wheel = new WheelDateChoiceFragment();
        // The key becomes the wheel's title and its fragment tag, which is how the listener tells
        // the date fields apart.
        wheel.setTitle(key);
        getChildFragmentManager().beginTransaction().replace(R.id.datepopup_wheel, wheel, key).commit();

        ((Button) view.findViewById(R.id.Button_OK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate2(v.getContext());
                try {
                    // With no selected date, OK reports nothing and only closes the dialog.
                    if (listener != null && wheel != null && wheel.getSelectedDate() != null) {
                        listener.onResult(wheel);
                    }
                } catch (Exception ex) {
                    Log.e("bau-mobil", TAG + "OK:" + ex.getMessage());
                }
                // This runs even when the listener threw; its error is only logged.
                dismiss();
            }
        });
        ((Button) view.findViewById(R.id.Button_Abbruch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate2(v.getContext());
                dismiss();
            }
        });
        return view;
    }

    /**
     * The wheel reports each change; the date is taken over only with OK.
     */
    @Override
    public void onResult(Object result) {
    }
}
