/*
 * Shows the general details of AppState.currentDevice in a table, hiding rows whose values are
 * empty or not above zero, and lets users with write permission edit the device name. onCreateView
 * fills the view and collapses the name rows. When writing is allowed, onResume takes the edit and
 * save buttons from the host activity, registers for its results and wires the edit button, which
 * onPause hides again. Tapping edit toggles setEditMode, typing shows the save button and stores
 * the text on the device, and a true result from the host closes edit mode.
 */
package app.devicedetails;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.geraetemenue.geraetedetails.GeraeteDetailsHost;

import java.text.DecimalFormat;

import state.AppState;

import app.model.ResultCallback;

import app.model2.AuftraggeberEntry;

public class GeneralDetailsFragment extends Fragment implements ResultCallback {

    private static final String logTag = GeneralDetailsFragment.class.getSimpleName() + ",";
    /**
     * Taken from the inflater in onCreateView and used later to fetch the InputMethodManager; null
     * before the view is created.
     */
    private Context context;
    private GeraeteDetailsHost host = null;
    /**
     * Both buttons live in the host activity's layout, not in this fragment's view; they are
     * looked up in onResume and stay null without write permission.
     */
    private TextView saveButton = null;
    private TextView editButton = null;
    private EditText nameEdit;
    private TextView keyboardOffView;

    /**
     * The two rows holding the name editor; null until onCreateView finds them, and setEditMode
     * does nothing while either is null.
     */
    TableRow row0 = null;
    TableRow row1 = null;
    /**
     * DecimalFormat uses only the last grouping interval, so digits group in threes with two fixed
     * decimals: 1234.5 becomes 1,234.50 in an English locale.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#,##,###,##0.00");

    /**
     * Assigned only when the user may write the device data, the only case in which the edit
     * button is shown.
     */
    private ScrollView scrollView = null;

    // Shows or hides the rows for editing the device name
    private void setEditMode(Boolean isEditMode){
        if(row1!=null && row0!=null) {
            if (isEditMode) {
                row1.setVisibility(View.VISIBLE);
                row0.setVisibility(View.VISIBLE);
                try {
                    // Posting defers the scroll until after the layout pass that makes the rows
                    // visible, so fullScroll sees the grown content and brings the name rows into
                    // view at the bottom.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("bau-mobil", logTag + ex.getMessage());
                }

            } else {
                if (nameEdit!=null && keyboardOffView!=null && row1!=null && row0!=null) {
                    try {
                        // Leaving edit mode first dismisses the keyboard and drops focus from the
                        // name field, then collapses both rows; any exception silently skips the
                        // remaining steps.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        nameEdit.clearFocus();
                        keyboardOffView.setVisibility(View.INVISIBLE);

                        row1.setVisibility(View.GONE);
                        row0.setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Shared by the keyboard-off button in this view and the edit button in the host layout, told
     * apart by view id.
     */
    final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            if (id == R.id.btn_keyboardOff) {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The name field's window token is needed to close the keyboard it opened; the
                    // field keeps its text.
                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                    nameEdit.clearFocus();
                    keyboardOffView.setVisibility(View.INVISIBLE);
                }catch (Exception ex){}
            }else if(id == R.id.MENU_EDIT_BUTTON){
                if(row1 == null)
                    return;
                // GONE means edit mode is closed, so each tap flips it: a collapsed row opens edit
                // mode, a visible one closes it.
                setEditMode(row1.getVisibility() == View.GONE);
            }
        }
    };

    /**
     * Maps code 0 to 5 onto the matching label string; any other code, such as -1 or 6, falls to
     * the not-set label.
     */
    private String getErfassungsartText(int code){
        String erfassungsart;
        switch (code) {
            case 0:
                erfassungsart = getResources().getString(R.string.erfassungsart_Leistungsgeraet);
                break;
            case 1:
                erfassungsart = getResources().getString(R.string.erfassungsart_Tagesgeraet);
                break;
            case 2:
                erfassungsart = getResources().getString(R.string.erfassungsart_TagesgeraetKM);
                break;
            case 3:
                erfassungsart = getResources().getString(R.string.erfassungsart_TagesgeraetBS);
                break;
            case 4:
                erfassungsart = getResources().getString(R.string.erfassungsart_TagesgeraetKM_TELM);
                break;
            case 5:
                erfassungsart = getResources().getString(R.string.erfassungsart_TagesgeraetBS_TELM);
                break;
            default:
                erfassungsart = getResources().getString(R.string.erfassungsart_notset);
                break;
        }
        return erfassungsart;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The edit button belongs to the activity, so it is hidden and unhooked when this fragment
        // pauses; onResume shows and hooks it again.
        if(editButton != null) {
            editButton.setVisibility(View.GONE);
            editButton.setOnClickListener(null);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Without write permission the buttons are never looked up, so saveButton stays null and
        // onResult does nothing.
        if(AppState.getSettings().isCanWriteGeraeteStamm()) {
            try {
                // The cast needs the activity to implement GeraeteDetailsHost; a failed cast or a
                // missing button is caught and leaves the rest of this setup undone.
                host = (GeraeteDetailsHost) getActivity();
                editButton = host.findViewById(R.id.MENU_EDIT_BUTTON);
                saveButton = host.findViewById(R.id.MENU_SAVE_BUTTON);
                // Registering lets the host deliver its results to onResult below.
                host.registerListener(this);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(onClickListener);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("bau-mobil", logTag + "onStart");

    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResult(Object state) {
        if(state == null || !(state instanceof Boolean))
            return;

        // A null saveButton means onResume has not set up editing, so there is nothing to close.
        if(saveButton == null)
            return;

        Boolean save = (Boolean)state;

        if(save){
            if(row1 != null){
                setEditMode(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void attachHost(FragmentActivity host){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.geraetedetails_algemein_tab, container, false);
        context = (Context)inflater.getContext();

        TextView txtView;
        TableRow tableRow;

        // All rows are filled inside one try: the first exception, such as a missing view or a
        // null field, skips every remaining row and is logged, and the partly filled view is still
        // returned.
        try {
            // Fahrzeug
            if ("FA".equals(AppState.currentDevice.kind)) {
                txtView = (TextView) rootView.findViewById(R.id.Artlabel);
                txtView.setText(R.string.label_FahrzeugArt);
            }

            txtView = (TextView) rootView.findViewById(R.id.GeraeteArt);
            txtView.setText(AppState.currentDevice.title);

            txtView = (TextView) rootView.findViewById(R.id.Seriennummer);
            txtView.setText(AppState.currentDevice.owner);

            txtView = (TextView) rootView.findViewById(R.id.Kennzeichen);
            txtView.setText(AppState.currentDevice.material);

            txtView = (TextView) rootView.findViewById(R.id.Anschaffungsdatum);
            txtView.setText(AppUtils.formatMediumDate(AppState.currentDevice.startDate));

            // When extended is set, the Vermieter text shows the toString of the entry fetched by
            // pageCount; otherwise the whole row is hidden.
            if (AppState.currentDevice.extended ) {   // Fremdgerät
                AuftraggeberEntry e = AppState.getDatabase().getAuftraggeber(AppState.currentDevice.pageCount);
                txtView = (TextView) rootView.findViewById(R.id.Vermieter);
                txtView.setText(e.toString());
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowFremdgeraet);
                tableRow.setVisibility(View.GONE);
            }

            // Only kind GE shows the text for sortOrder; every other kind hides that row.
            if ("GE".equals(AppState.currentDevice.kind)) {

                txtView = (TextView) rootView.findViewById(R.id.ErfassungsArt);
                txtView.setText(getErfassungsartText(AppState.currentDevice.sortOrder));

            } else {
                tableRow = (TableRow) rootView.findViewById(R.id.RowErfassungsArt);
                tableRow.setVisibility(View.GONE);
            }

            // AktuellerStand für alle Gerätetypen
            txtView = rootView.findViewById(R.id.AktuellerStand);
            // Shown for every device, even when zero, which formats as 0.00.
            txtView.setText(decimalFormat.format(AppState.currentDevice.width));

            String name = AppState.currentDevice.remarks;

            // A non-empty remarks value is appended to the label in parentheses, so remarks "h"
            // gives the label text followed by " (h)"; null or empty keeps the layout's label.
            if (name != null && name.length() > 0) {
                txtView = (TextView) rootView.findViewById(R.id.AktuellerstandLabel);
                String hoursMeterText = getString(R.string.label_aktuellerstand) + " (" + AppState.currentDevice.remarks + ")";
                txtView.setText(hoursMeterText);
            }

            // Numeric rows like this one appear only for values above zero; zero or a negative
            // value hides the row instead of showing 0.00.
            if (AppState.currentDevice.height > 0) {
                txtView = (TextView) rootView.findViewById(R.id.StundenVorgabe);
                txtView.setText(decimalFormat.format(AppState.currentDevice.height));
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowStundenvorgabe);
                tableRow.setVisibility(View.GONE);
            }
            // Herstellerdatenanfang
            txtView = (TextView) rootView.findViewById(R.id.Hersteller);
            txtView.setText(AppState.currentDevice.finish);

            txtView = (TextView) rootView.findViewById(R.id.Modellschleusel);
            txtView.setText(AppState.currentDevice.reference);

            if (!AppState.currentDevice.colour.isEmpty()) {
                txtView = (TextView) rootView.findViewById(R.id.HerstellerType);
                txtView.setText(AppState.currentDevice.colour);
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowHerstellerType);
                tableRow.setVisibility(View.GONE);
            }

            txtView = (TextView) rootView.findViewById(R.id.ZulGesgewicht);
            txtView.setText(decimalFormat.format(AppState.currentDevice.weight));

            txtView = (TextView) rootView.findViewById(R.id.Zuladunggewicht);
            txtView.setText(decimalFormat.format(AppState.currentDevice.minValue));

            txtView = (TextView) rootView.findViewById(R.id.LeistungKw);
            txtView.setText(decimalFormat.format(AppState.currentDevice.maxValue));

            if (AppState.currentDevice.volume > 0) {
                txtView = (TextView) rootView.findViewById(R.id.HubRaum);
                txtView.setText(decimalFormat.format(AppState.currentDevice.volume));
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowHubRaum);
                tableRow.setVisibility(View.GONE);
            }
            // Privatnutzung
            if (!AppState.currentDevice.archived) {
                tableRow = (TableRow) rootView.findViewById(R.id.RowPrivateNutzung);
                tableRow.setVisibility(View.GONE);

            }

            // Abmessungen
            if (AppState.currentDevice.average > 0) {
                txtView = (TextView) rootView.findViewById(R.id.Laenge);
                txtView.setText(decimalFormat.format(AppState.currentDevice.average));
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowAbmessungen0);
                tableRow.setVisibility(View.GONE);
            }
            if (AppState.currentDevice.limit > 0) {
                txtView = (TextView) rootView.findViewById(R.id.Breite);
                txtView.setText(decimalFormat.format(AppState.currentDevice.limit));
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowAbmessungen1);
                tableRow.setVisibility(View.GONE);
            }
            if (AppState.currentDevice.offset > 0) {
                txtView = (TextView) rootView.findViewById(R.id.Hoehe);
                txtView.setText(decimalFormat.format(AppState.currentDevice.offset));
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowAbmessungen2);
                tableRow.setVisibility(View.GONE);
            }
            // Bemerkung
            if (AppState.currentDevice.unit.length() > 0) {
                txtView = (TextView) rootView.findViewById(R.id.Bemerkung);
                txtView.setText(AppState.currentDevice.unit);
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowBemerkung);
                tableRow.setVisibility(View.GONE);
            }
            // Text rows from here on treat null and empty alike and hide the row.
            if (AppState.currentDevice.supplier == null || AppState.currentDevice.supplier.isEmpty()) {
                tableRow = (TableRow) rootView.findViewById(R.id.RowBeweglich);
                tableRow.setVisibility(View.GONE);
            }else{
                txtView = (TextView) rootView.findViewById(R.id.Beweglich);
                txtView.setText(AppState.currentDevice.supplier);
            }
            if (AppState.currentDevice.location == null || AppState.currentDevice.location.isEmpty()) {
                tableRow = (TableRow) rootView.findViewById(R.id.RowZusatzschalen);
                tableRow.setVisibility(View.GONE);
            }else {
                txtView = (TextView) rootView.findViewById(R.id.Zusatzschalen);
                txtView.setText(AppState.currentDevice.location);
            }
            if (AppState.currentDevice.price > 0) {
                txtView = (TextView) rootView.findViewById(R.id.Inhalt);
                txtView.setText(decimalFormat.format(AppState.currentDevice.price));
            }else{
                tableRow = (TableRow) rootView.findViewById(R.id.RowInhalt);
                tableRow.setVisibility(View.GONE);
            }
            if (AppState.currentDevice.category == null || AppState.currentDevice.category.isEmpty()) {
                tableRow = (TableRow) rootView.findViewById(R.id.RowSchnellwechsler);
                tableRow.setVisibility(View.GONE);
            }else{
                txtView = (TextView) rootView.findViewById(R.id.Schnellwechsler);
                txtView.setText(AppState.currentDevice.category);
            }
            // The keyboard-off button starts invisible and is shown once the name text begins to
            // change.
            keyboardOffView = (Button) rootView.findViewById(R.id.btn_keyboardOff);
            keyboardOffView.setVisibility(View.INVISIBLE);
            keyboardOffView.setOnClickListener(onClickListener);

            // Both rows must be found before setEditMode(false) collapses them, so the name editor
            // always starts closed.
            row0 = (TableRow)rootView.findViewById(R.id.GeraeteBezeichnungRow0);
            row1 = (TableRow)rootView.findViewById(R.id.GeraeteBezeichnungRow1);
            nameEdit = (EditText) rootView.findViewById(R.id.Bezeichnung);
            setEditMode(false);

            // Without write permission the name field gets no text or watcher and the edit button
            // is never shown, so the rows stay collapsed.
            if(AppState.getSettings().isCanWriteGeraeteStamm()) {
                nameEdit = (EditText) rootView.findViewById(R.id.Bezeichnung);
                nameEdit.setText(AppState.currentDevice.name);
                // The watcher is added after setText, so filling in the current name does not
                // count as an edit.
                nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Any change shows the keyboard-off button so the user can dismiss the
                        // keyboard.
                        keyboardOffView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit shows the save button and copies the whole current text into
                        // currentDevice.signature, replacing the earlier value; nothing happens
                        // while saveButton is null.
                        if(saveButton != null) {
                            saveButton.setVisibility(View.VISIBLE);
                            AppState.currentDevice.signature = s.toString();
                        }
                    }
                });

                // Only edit mode scrolls, so the scroll view is looked up only on this path.
                scrollView = (ScrollView) rootView.findViewById(R.id.ScrollZusammenfassung);
            }

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "doInBackground:" + ex.toString());
        }

        return rootView;
    }

}
