/*
 * Edits the release report held in AppState.currentMeldung directly, with no copy. newInstance
 * stores the minimum size in the arguments, and onCreate reads it back so it survives recreation.
 * onCreateView binds the device, the site, the date and the text to that shared object and wires
 * the buttons. A picked date is written into the report at once, while the text is copied only on
 * save. Saving, like deleting, ends in finish, which reports to a ResultCallback host and then
 * dismisses; cancel only dismisses.
 */
package dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import app.data.DeviceReportSaver;
import app.model.ResultCallback;
import app.model2.Building;
import app.model2.GeContent;
import app.model2.GeraeteMeldung;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * Release (Freimeldung) of a device from a construction site, opened from the device screens of a time recording
 * (ErfassungTagesGeraet, ErfassungLeistungsGeraet). It edits {@link AppState#currentMeldung}, which the caller has
 * loaded or created for the device, the site and the recording's day: the release date and an information text.
 * Saving stores the report as not yet sent (the next sync uploads it); a stored report can be deleted.
 * A host that is a {@link ResultCallback} is told the saved report (or null after deleting).
 */
public class FreimeldungDialog extends DialogFragment {

    private static final String TAG = FreimeldungDialog.class.getSimpleName() + ",";

    /**
     * 0 when the arguments are missing, which sets no minimum size.
     */
    private int minWidth = 0;
    private int minHeight = 0;
    /**
     * Kept as a field so the date picker callback can update its caption.
     */
    private Button dateButton = null;

    /**
     * @param context a context
     * @param width   the dialog's minimum width in pixels
     * @param height  the dialog's minimum height in pixels
     */
    public static FreimeldungDialog newInstance(Context context, int width, int height) {
        FreimeldungDialog dialog = new FreimeldungDialog();
        Bundle args = new Bundle();
        args.putInt("WIDTH", width);
        args.putInt("HEIGHT", height);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            minWidth = getArguments().getInt("WIDTH", 0);
            minHeight = getArguments().getInt("HEIGHT", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.geraeterfassung_freimeldung, container, false);
        v.setMinimumWidth(minWidth);
        v.setMinimumHeight(minHeight);
        // getDialog() is null when the fragment is not shown as a dialog; the title is then
        // skipped.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.menu_freimeldung_title);
        }
        final GeraeteMeldung meldung = AppState.currentMeldung;
        // Without a report the dialog dismisses itself, but a view must still be returned.
        if (meldung == null) {
            dismiss();
            return v;
        }
        ((TextView) v.findViewById(R.id.label_geraetezugang_title)).setText(R.string.menu_freimeldung_detail);
        // The layout is shared with other device reports; controls that a release doesn't use are
        // hidden.
        v.findViewById(R.id.AbgangsMeldungCheckBox).setVisibility(View.GONE);
        v.findViewById(R.id.keyboardOff).setVisibility(View.GONE);
        v.findViewById(R.id.MENU_VORLAGE_BUTTON).setVisibility(View.GONE);

        // An unknown device leaves the button empty, but the numeric id is still shown.
        GeContent device = AppState.getDatabase().getDevice(meldung.getGeraetId());
        Button deviceButton = (Button) v.findViewById(R.id.Button_Geraet);
        deviceButton.setEnabled(false);
        deviceButton.setText(device != null ? device.name : "");
        ((TextView) v.findViewById(R.id.txtGeraeteID)).setText(String.valueOf(meldung.getGeraetId()));

        // For an unknown site the button keeps its default label and the cost-center line shows
        // the raw id.
        Building site = AppState.getDatabase().getBuilding(meldung.getBauvorhabenId());
        Button siteButton = (Button) v.findViewById(R.id.Button_Voreinstellungen_Bauvorhaben);
        siteButton.setEnabled(false);
        siteButton.setText(site != null ? site.name : getString(R.string.btn_Bauvorhaben));
        ((TextView) v.findViewById(R.id.txtKostenstelle)).setText(getString(R.string.label_Kostenstelle) + ": "
                + (site != null ? site.getDisplayName() : String.valueOf(meldung.getBauvorhabenId())));
        if (site != null && site.city != null) {
            ((TextView) v.findViewById(R.id.txtOrt)).setText(site.city);
        }

        // The default is the recording's day at midnight; without a recording it is now, including
        // the time of day.
        if (meldung.getFreimeldungsDatum() == null) {
            meldung.setFreimeldungsDatum(AppState.recording != null ? AppState.recording.getRecordDateMidnight() : new Date());
        }
        ((TextView) v.findViewById(R.id.TxtDatum)).setText(R.string.label_FreiMeldungsDatum);
        dateButton = (Button) v.findViewById(R.id.Button_Start_Datum);
        dateButton.setText(AppUtils.formatDate(meldung.getFreimeldungsDatum()));
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseDate(meldung);
            }
        });

        // The text is copied into the report only on save; cancel discards typed text.
        final EditText infoText = (EditText) v.findViewById(R.id.edit_ZusatzInfotxt);
        if (meldung.information != null) {
            infoText.setText(meldung.information);
        }

        TextView saveButton = (TextView) v.findViewById(R.id.MENU_NEXT_BUTTON);
        saveButton.setText(R.string.btn_speichern);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meldung.information = infoText.getText().toString();
                save(meldung);
            }
        });

        TextView deleteButton = (TextView) v.findViewById(R.id.MENU_DELETE_BUTTON);
        deleteButton.setText(R.string.item_delete_GeraeteFreiMeldung);
        // Delete is offered only for a stored report (id > 0); a new report with id 0 has nothing
        // to delete.
        deleteButton.setVisibility(meldung.id > 0 ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After deleting, the shared report is cleared and the host receives null.
                AppState.getDatabase().deleteGeraeteMeldung(meldung.id);
                AppState.currentMeldung = null;
                finish(null);
            }
        });

        TextView cancelButton = (TextView) v.findViewById(R.id.MENU_CANCEL_BUTTON);
        cancelButton.setText(R.string.btn_abbrechen);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends no callback, but a date already picked stays in the shared report.
                dismiss();
            }
        });
        return v;
    }

    private void chooseDate(final GeraeteMeldung meldung) {
        Calendar c = Calendar.getInstance();
        // The picker opens at the report's current date.
        c.setTime(meldung.getFreimeldungsDatum());
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                Calendar chosen = Calendar.getInstance();
                // clear() zeroes the time fields, so the chosen date is midnight. The picker's
                // month is 0-based, like Calendar.set, so it is passed straight through.
                chosen.clear();
                chosen.set(year, month, day);
                meldung.setFreimeldungsDatum(chosen.getTime());
                dateButton.setText(AppUtils.formatDate(chosen.getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void save(GeraeteMeldung meldung) {
        try {
            // recordDate is set to the time of each save.
            meldung.recordDate = new Date();
            new DeviceReportSaver().saveDeviceReport(meldung, 0);
            AppUtils.showToast(getActivity(), R.string.DataSaveSucces);
            finish(meldung);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " save:" + e.getMessage());
            AppUtils.showToast(getActivity(), R.string.NoDataSaved);
        }
    }

    private void finish(GeraeteMeldung result) {
        // A host that isn't a ResultCallback gets no result; the dialog is dismissed either way.
        if (getActivity() instanceof ResultCallback) {
            ((ResultCallback) getActivity()).onResult(result);
        }
        dismiss();
    }
}
