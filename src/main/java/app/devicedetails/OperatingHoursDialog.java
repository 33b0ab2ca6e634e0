/*
 * Takes a number typed by the user and a date from the wheel, writes them into the current device
 * and starts an upload task that reports back through onResult. onCreateView builds the header
 * from the device's stored reading and date, adds the date wheel, and wires OK to sendReading.
 * onResult receives both the wheel's date changes and the upload's Boolean answer. The fields
 * readingValue and readingDate carry the sent values from sendReading to that answer, so a
 * successful upload can make them the device's stored reading.
 */
package app.devicedetails;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.ResultCallback;
import app.task.PhotoUploadTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.DateProvider;
import de.bravonor.customclass.WheelDateChoiceFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import state.AppState;

/**
 * Screen item 467 of the device menu: enters the current kilometre or operating-hours reading of the scanned device
 * ({@link AppState#currentDevice}) with its date and sends it to the server (SetKMBetriebsstunden, through
 * {@link PhotoUploadTask}, which sends the device's {@code discount} as the reading and {@code signedAt} as its date).
 * The callback gets true once the server took the reading.
 */
public class OperatingHoursDialog extends DialogFragment implements ResultCallback, DateProvider {

    private static final String TAG = OperatingHoursDialog.class.getSimpleName() + ",";

    /**
     * May be null when newInstance got none; onCreateView then takes the inflater's context.
     */
    private Context context = null;
    private int width = 0;
    private int height = 0;
    private ResultCallback resultCallback = null;
    private EditText valueEdit = null;
    private Button saveButton = null;
    /**
     * Starts at the moment the dialog object is created and is replaced by each non-null date the
     * wheel reports; getDate returns it.
     */
    private Date readingDate = new Date();
    /**
     * Set only by a successful parse in sendReading and kept until a true answer copies it into
     * the device's width.
     */
    private double readingValue = 0.0;

    public static OperatingHoursDialog newInstance(Context context, int width, int height) {
        OperatingHoursDialog dialog = new OperatingHoursDialog();
        dialog.setArguments(new Bundle());
        dialog.context = context;
        dialog.width = width;
        dialog.height = height;
        return dialog;
    }

    public void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * @return the date the date wheel starts at: today
     */
    @Override
    public Date getDate() {
        return readingDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.operatinghours_dialog, container, false);
        if (context == null) {
            context = inflater.getContext();
        }
        // Height only sets a minimum here; the width is applied to the window in onStart.
        view.setMinimumHeight(height);
        // Always two fraction digits with groups of three, using the default locale's symbols,
        // e.g. 1234.5 gives "1,234.50" in English or "1.234,50" in German.
        DecimalFormat format = new DecimalFormat("#,##,###,##0.00");
        if (AppState.currentDevice != null) {
            TextView title = (TextView) view.findViewById(R.id.betriebsstunden_title);
            title.setText(AppState.currentDevice.toString());
            String current = getString(R.string.label_aktuellerstand);
            if (AppState.currentDevice.remarks != null && AppState.currentDevice.remarks.length() > 0) {
                current = current + " (" + AppState.currentDevice.remarks + ")";
            }
            // Shows the last stored reading (width) and its date (expiresAt), e.g. "label
            // (remarks): 1.234,50 / date".
            current = current + ": " + format.format(AppState.currentDevice.width);
            if (AppState.currentDevice.expiresAt != null) {
                current = current + " / " + AppUtils.formatMediumDate(AppState.currentDevice.expiresAt);
            }
            ((TextView) view.findViewById(R.id.betriebsstunden_current)).setText(current);
        }
        valueEdit = (EditText) view.findViewById(R.id.betriebsstunden_value);

        WheelDateChoiceFragment wheel = new WheelDateChoiceFragment();
        wheel.setTitle("BETRIEBSSTUNDEN");
        getChildFragmentManager().beginTransaction().replace(R.id.betriebsstunden_date, wheel, "BETRIEBSSTUNDEN").commit();

        saveButton = (Button) view.findViewById(R.id.Button_OK);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate2(v.getContext());
                sendReading();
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

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // A width of 0 leaves the window at the size the layout gives it.
        if (dialog != null && dialog.getWindow() != null && width > 0) {
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void sendReading() {
        try {
            String text = valueEdit.getText().toString().trim();
            // Without text or without a device nothing is sent, only the validation toast is
            // shown.
            if (text.length() == 0 || AppState.currentDevice == null) {
                AppUtils.showToast(context, R.string.validating_Zaehlerstand);
                return;
            }
            // Parses with the default locale and stops at the first character that does not fit,
            // so "12abc" gives 12; text with no leading number throws and ends in the same toast.
            readingValue = NumberFormat.getNumberInstance().parse(text).doubleValue();
            AppState.currentDevice.discount = readingValue;
            AppState.currentDevice.signedAt = readingDate;
            // Disabled while the task runs so a second tap cannot start another upload; a false
            // answer enables it again.
            saveButton.setEnabled(false);
            new PhotoUploadTask(context, this).execute(AppState.currentDevice.getId());
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + "sendReading:" + ex.getMessage());
            AppUtils.showToast(context, R.string.validating_Zaehlerstand);
        }
    }

    /**
     * Gets the date wheel's changes and the server's answer to the upload.
     */
    @Override
    public void onResult(Object result) {
        // The wheel is recognized by its type, so any wheel reporting here changes the date that
        // sendReading later writes as signedAt.
        if (result instanceof WheelDateChoiceFragment) {
            Date selected = ((WheelDateChoiceFragment) result).getSelectedDate();
            if (selected != null) {
                readingDate = selected;
            }
        } else if (result instanceof Boolean) {
            if ((Boolean) result) {
                // Only after the server took the reading do the sent value and date become the
                // device's current reading shown in the header.
                AppState.currentDevice.width = readingValue;
                AppState.currentDevice.expiresAt = readingDate;
                AppUtils.showToast(context, R.string.DataSaveSucces);
                if (resultCallback != null) {
                    resultCallback.onResult(Boolean.TRUE);
                }
                dismiss();
            } else {
                // On failure the dialog stays open with the typed value, so the user can tap OK
                // again.
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
                AppUtils.showToast(context, R.string.error_Dataserver_network_error);
            }
        }
    }
}
