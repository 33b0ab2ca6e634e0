/*
 * Screen where the user presets the date, a work type and a cost center (a project, device or
 * vehicle) before moving on to the recording screen. Pick screens are started with request codes 1
 * to 4. onActivityResult stores the chosen value in the ActivityHelper held in currentSettings and
 * redraws through showSettings, which also reloads the day's activities into orderQuery and
 * orderList. When isKepErfassung is set, a date wheel replaces the date button, and
 * handleMainValues builds AppState.recording from the selected TimesheetRecord. The next button,
 * or an index passed to onResult, runs showNextScreen. It checks the preset, prepares
 * AppState.recording and its current order, saves the preset and starts screen 101.
 */
package de.bravonor.stundenerfassung.auftragbezogen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;
import de.bravonor.search.StundenartenSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.BaseCursorAdapter;
import app.adapter.WheelDateAdapter2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.LayoutHelper;
import app.model.ResultCallback;
import app.model.InfoFragment;
import app.model.SwipeActivity;
import app.model.ValueList;

import app.model2.HourRecording;
import app.model2.WorkType;
import app.model2.Activity2;
import app.model2.CostCenter;
import app.model2.TimesheetRecord;
import app.model2.CodeEntry;
import app.model2.StationInfo;
import app.model2.GeContent;

import orders.OrdersDialog;

import state.AppState;

import app.barcode.ReasonDialog;

/**
 * As a ResultCallback, onResult takes an int selection and continues with showNextScreen; onSelect
 * continues the same way for index 2.
 */
public class ErfassungVoreinstellungen extends SwipeActivity implements ResultCallback {
    private static final String logPrefix = ErfassungVoreinstellungen.class.getSimpleName() + ",";
    /**
     * Working preset (date, work type code, sw value, cost center). It is built in onCreate,
     * replaced by handleMainValues in KeP mode and read by showSettings, checkSettings,
     * showNextScreen and onSaveInstanceState. Most of these use it without a null check.
     */
    private ActivityHelper currentSettings = null;
    /**
     * Holds the values stored under KostenstelleID, SW and StundenArt. On a fresh start it is
     * filled from the initial preset; after a restore it is the restored bundle itself.
     */
    private Bundle savedConfig;
    private Context appContext;
    private Button dateButton;
    private Button activityTypeButton;
    private Button projectButton;
    private Button deviceVehicleButton;
    private TextView costCenterText;
    private TextView deviceVehicleText;
    private TextView locationText;
    private RelativeLayout projectLayout = null;
    private LinearLayout deviceLayout = null;
    private RadioGroup choiceGroup = null;
    private TextView nextButtonView = null;
    /**
     * Set by dateScrollListener from the start to the end of a wheel scroll, so dateChangeListener
     * can tell scroll-driven changes from single steps.
     */
    private boolean scrolling = false;
    private WheelView dateWheel = null;
    private WheelDateAdapter2 dateAdapter = null;
    /**
     * -1 means no order has been chosen. 99 marks a recording just created from planning data in
     * handleMainValues. Values from onResult are used as an order id by showNextScreen: any value
     * above 0 skips checkSettings, and any value of 0 or more takes the chosen-order branch.
     */
    private int selectedIndex = -1;

    private ImageButton projectInfoButton = null;
    private ImageButton ordersButton = null;
    /**
     * Those activities of orderQuery whose workTypeId is 0 or less; its size decides whether
     * ordersButton is shown. It is created in onCreate before the first showSettings call clears
     * and refills it.
     */
    private ArrayList<Activity2> orderList = null;
    /**
     * Activities found for currentSettings' date. It is null until first loaded, and
     * handleMainValues sets it back to null in KeP mode, which changes the branch taken in
     * showNextScreen and the result of checkSettings.
     */
    private ValueList<Activity2> orderQuery = null;

    private AlertDialog alertDialog = null;

    /**
     * Opens the work type search with request code 1; the picked ID is handled in case 1 of
     * onActivityResult.
     */
    final View.OnClickListener activityTypeListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                final Intent intent = new Intent(v.getContext(), StundenartenSearch.class);

                startActivityForResult(intent,1);

            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix + " StundenartOnclickListner:" + e.getMessage());
            }
        }
    };

    /**
     * Opens the project search with request code 2; case 2 of onActivityResult turns the returned
     * int ID into the cost center.
     */
    final View.OnClickListener projectListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                final Intent intent = new Intent(v.getContext(), BauvorhabenSearch.class);
                startActivityForResult(intent,2);
            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix + e.toString());
            }
        }

    };

    /**
     * Marks the span of a wheel scroll in the scrolling field; shared by the KeP wheel and the
     * wheel in the date dialog.
     */
    WheelScrollListener dateScrollListener = new WheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
            scrolling = true;
        }

        public void onScrollingFinished(WheelView wheel) {
            scrolling = false;
        }
    };

    /**
     * Added to both date wheels; acts only when the change does not come from a running scroll.
     */
    OnWheelChangedListener dateChangeListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!scrolling) {


            }
        }
    };

    /**
     * Device search with request code 3. A null list is sent under SELECTEDGERAET, so no
     * preselection travels with the intent.
     */
    final View.OnClickListener deviceListener = new View.OnClickListener() {
        public void onClick(final View v) {

            final Intent intent = new Intent(v.getContext(), Editselected_Geraete.class);
            intent.putIntegerArrayListExtra("SELECTEDGERAET", (ArrayList<Integer>) null);
            startActivityForResult(intent,3);
        }

    };

    /**
     * Vehicle search with request code 4. It uses the same SELECTEDGERAET key with a null list,
     * and its result is resolved through getVehicle.
     */
    final View.OnClickListener vehicleListener = new View.OnClickListener() {
        public void onClick(final View v) {

            final Intent intent = new Intent(v.getContext(), FahrzeugeSearch.class);
            intent.putIntegerArrayListExtra("SELECTEDGERAET", (ArrayList<Integer>) null);
            startActivityForResult(intent,4);
        }

    };

    /**
     * Shared by the orders button, the project info button, cancel and next. It vibrates first,
     * then dispatches by view id; any other id does nothing.
     */
    final View.OnClickListener menuClickListener =
            new View.OnClickListener() {
                public void onClick(final View v) {
                    int id = v.getId();
                    AppUtils.vibrate2(v.getContext());
                    switch (id) {
                        case R.id.AuftraegeButton:
                            showOrdersDialog();
                            break;
                        case R.id.bauvorhabenInfoButton:
                            showProjectDialog();
                            break;
                        case R.id.MENU_CANCEL_BUTTON:
                            confirmExit();
                            break;
                        case R.id.MENU_NEXT_BUTTON:
                            showNextScreen();
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Applies the TimesheetRecord under the date wheel; null does nothing. In KeP mode it drops
     * orderQuery and starts a fresh preset for the employee. A record with total duration above 0
     * and id 0 becomes a new recording built from planning, marked by selectedIndex 99. Any other
     * record is loaded by id, and if its employee count value is 0 or differs from the employee
     * id, a new recording for its start date replaces it and the method returns early. Outside KeP
     * mode only the date is taken over, activities reloaded and the form redrawn.
     */
    private void handleMainValues(TimesheetRecord itemValue){
        if (itemValue != null) {
            Log.d("bau-mobil", logPrefix + "HandleMainValues:"+itemValue.toString());
            // wenn KeP Nutzung, dann löschen wir die Auftragssuche
            if (AppState.getSettings().isKepErfassung()) {
                orderQuery = null;
                currentSettings = new ActivityHelper(AppState.getSettings().getEmployeeId());
                // Neuen Record anlegen
                if ((itemValue.getTotalDuration() > 0) && (itemValue.getId() == 0)) {
                    // NEUER msb
                    AppState.recording = new HourRecording(itemValue.getTotalDuration(),true,true);
                    // The recording is filled from planning data first, and then its auto-validate
                    // flag is set from the isAuftragbezogen setting.
                    AppState.recording.planningToRecording(this);
                    AppState.recording.setAutoValidate(AppState.getSettings().isAuftragbezogen());
                    // 99 tells showNextScreen to keep this recording instead of reloading one from
                    // orderQuery, which is null at this point.
                    selectedIndex = 99;
                } else {
                    try {
                        AppState.recording = new HourRecording(itemValue.getId());
                    } catch (Exception e) {
                        Log.e("bau-mobil", logPrefix + " HandleMainValues" + e.getMessage());
                        AppUtils.showToast(appContext, R.string.DialogErrorReport);
                    }
                    AppState.recording.getWorkerId();
                    // Example: a loaded record whose employee count value is 0 always takes this
                    // branch. It gets a new recording for its start date with the fresh preset
                    // applied, and the project list below is not filled.
                    if ((AppState.recording.getEmployeeCountValue() != AppState.getSettings().getEmployeeId()) ||
                            (AppState.recording.getEmployeeCountValue() == 0)) {
                            AppState.recording = new HourRecording(itemValue.getStartDate(), AppState.getSettings().getEmployeeId());
                            AppState.recording.applyPreset(currentSettings);
                            return;
                    }
                }
                // For planned hours the project list is filled with the ids from
                // getEmployeeIdsInUse of a recording built from the same duration.
                if (itemValue.getTotalDuration() > 0) {
                    showProjects(new HourRecording(itemValue.getTotalDuration(), true, true).getEmployeeIdsInUse());
                }
            } else {
                try {
                    // The wheel entry's start date becomes the preset date, so the activity search
                    // and the redraw both use the newly picked day.
                    Date selectedDate = itemValue.getStartDate();
                    currentSettings.setDate(selectedDate);
                    orderQuery = AppState.getDatabase()
                            .findActivities(currentSettings.getDate());
                } catch (Exception e) {
                    Log.e("bau-mobil", logPrefix + e.getMessage());
                }

                // showSettings runs the same activity search again and refreshes orderList and the
                // orders button.
                showSettings(currentSettings);
            }
        }
    }

    /**
     * Fills the project list from a cursor over the given ids. Columns Bezeichnung and _id map to
     * the two row views, and the row layout follows the sort-by-number setting.
     */
    private void showProjects(ArrayList<Integer> Which) {
        ListView listView2 = (ListView)findViewById(R.id.BauvorhabenList);
        // findViewById returns null when the current layout has no such list; then nothing is
        // shown.
        if (listView2 != null) {
            // PROJEKTE
            Cursor projectCursor = AppState.getDatabase().getCursorForIds(Which);
            int[] adapterRowViews = new int[] {R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer};
            String[] cursorColumns = new String[] { "Bezeichnung", "_id" };
            int LayoutID = (AppState.getSettings().isSortByNumber() ? R.layout.bauvorhaben_item : R.layout.bauvorhaben_bezeichnungfirst_item);
            BaseCursorAdapter adapter2 = new BaseCursorAdapter(
                    getApplicationContext(), LayoutID ,projectCursor,cursorColumns,adapterRowViews,
                    null,
                    0);
            listView2.setAdapter(adapter2);
        }
    }

    /**
     * Redraws the form from settings. Every caller passes currentSettings, which is also where the
     * activity search reads its date. The order of steps matters: reload activities, set the
     * orders button, draw the date, reset the type and device views, apply the work type branch,
     * then apply the cost center. Any exception is only logged, and the remaining view updates are
     * skipped.
     */
    @SuppressLint("ResourceAsColor") private void showSettings(ActivityHelper settings) {
        try {
            orderQuery = AppState.getDatabase()
                        .findActivities(currentSettings.getDate());
            // Only entries with workTypeId 0 or less are kept. Example: three activities with
            // workTypeId 0, 5 and -1 give two entries, so the orders button becomes visible.
            orderList.clear();
            for (Activity2 a: orderQuery) {
                if (a.workTypeId <= 0)
                  orderList.add(a);
            }

            if (orderList.size() > 0) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            else  {
               ordersButton.setVisibility(View.INVISIBLE);
            }
            // The SPANNABLE buffer type makes getText return a Spannable, which the cast below
            // relies on.
            dateButton.setText(settings.getDateText(), TextView.BufferType.SPANNABLE);

            // Tag farbig darstellen, wenn das Datum nicht dem heutiuge entspricht
            if (!(settings.getDateText().equalsIgnoreCase(
                    AppUtils.formatDateWithWeekday(new Date())))) {
                // The date text is colored green when it differs, ignoring case, from today's date
                // formatted with its weekday.
                Spannable s = (Spannable)dateButton.getText();
                s.setSpan(new ForegroundColorSpan(Color.argb(230, 113, 198, 113)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new StyleSpan(Typeface.NORMAL), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Resets the type button text, the device button listener and the device layout; the
            // branches below turn back on only what the current work type needs.
            activityTypeButton.setText(getResources().getString(R.string.btn_StundenArt_txt));
            deviceVehicleButton.setOnClickListener(null);
            deviceLayout.setVisibility(android.view.View.GONE);

            // Stundenart und Bauvorhaben

            if ((settings.getWorkType() != null) && (settings.getWorkType().key != null))
            {
                activityTypeButton.setText(settings.getWorkType().name);
                // The code entry is appended only when its text is set and its code is 0 or more.
                // Example: name "X" and text "Y" give "X(Y)".
                if ((settings.getCodeEntry() != null) &&
                    (settings.getCodeEntry().text != null) &&
                    (settings.getCodeEntry().code >= 0 ) ) {
                    activityTypeButton.setText(settings.getWorkType().name + "(" + settings.getCodeEntry().text + ")");
                }
                // A cost center counts as chosen only with an id above 0; placeholders built with
                // id -1 fall to the else branch.
                if ((settings.getCostCenter() != null) && (settings.getCostCenter().getId() > 0)) {
                    costCenterText.setText(getResources().getString(R.string.label_Kostenstelle) + ": " + settings.getCostCenter().getDisplayName());
                    projectButton.setText(settings.getCostCenter().name);
                    costCenterText.setVisibility(View.VISIBLE);
                    locationText.setVisibility(View.VISIBLE);
                    projectInfoButton.setVisibility(View.VISIBLE);
                } else {
                   // Platzhalter setzen
                    costCenterText.setVisibility(View.INVISIBLE);
                    locationText.setVisibility(View.INVISIBLE);
                    costCenterText.setText(getResources().getString(R.string.btn_Bauvorhaben));
                }

                // String.matches needs the whole label to match, so only a label of exactly "B"
                // shows the project layout and only exactly "G" the device/vehicle layout. Any
                // other label hides both the project layout and the info button.
                if (settings.getWorkType().label.matches("B")) {
                    projectLayout.setVisibility(View.VISIBLE);
                    projectInfoButton.setVisibility(View.VISIBLE);

                } else {
                    projectLayout.setVisibility(View.INVISIBLE);
                    projectInfoButton.setVisibility(View.INVISIBLE);

                    if (settings.getWorkType().label.matches("G")) {

                        // GONE rather than INVISIBLE, so the hidden project layout takes no space
                        // while the device layout is shown.
                        projectLayout.setVisibility(View.GONE);
                        deviceLayout.setVisibility(View.VISIBLE);

                        //Falls bereits Gerät/Fahrzeug eingetagen, wird die Auswahl eingeschränkt auf Gerät/Fahrzeug modus


                        if ((settings.getCostCenter() != null) && (settings.getCostCenter().getId() > 0)) {
                            deviceVehicleButton.setText(settings.getCostCenter().name);
                            // The present flag of the device found under the cost center id
                            // decides whether the button reopens the device search or the vehicle
                            // search.
                            GeContent ge = AppState.getDatabase().getDevice(settings.getCostCenter().getId());
                            if (ge.present)
                                deviceVehicleButton.setOnClickListener(deviceListener);
                            else
                                deviceVehicleButton.setOnClickListener(vehicleListener);
                        } else {

                            deviceVehicleButton.setOnClickListener(null);
                            // Without a cost center the checked radio button chooses the search.
                            // With neither radio checked the button gets empty text and no
                            // listener.
                            int checked = choiceGroup.getCheckedRadioButtonId();
                            String ButtonText = "";
                            if (checked == R.id.radio_Fahrzeug) {
                                ButtonText = getResources().getString(R.string.btn_Fahrzeug_txt);
                                deviceVehicleButton.setOnClickListener(vehicleListener);
                            }
                            if (checked == R.id.radio_Geraet) {
                                ButtonText = getResources().getString(R.string.btn_Geraet_txt);
                                deviceVehicleButton.setOnClickListener(deviceListener);
                            }
                            deviceVehicleButton.setText(ButtonText);
                        }
                        deviceVehicleText.setText("");
                    }
                }
            }

            // This second pass on the cost center runs for every work type and sets the project
            // text, the location and the radio matching the cost center kind.
            if ((settings.getCostCenter() != null) && (settings.getCostCenter().getId() > 0)) {
                projectButton.setText(settings.getCostCenter().name);

                if ((settings.getLocation() != null) && (settings.getLocation().city != null))
                    locationText.setText(settings.getLocation().city);
                else {
                    locationText.setText("");
                    locationText.setVisibility(View.INVISIBLE);
                }
                // Switching on the string kind throws for a null kind; that ends up in the catch
                // below. When setChecked changes the checked button, the radio listener from
                // onCreate runs and replaces the cost center with an empty one of id -1.
                switch (settings.getCostCenter().kind ) {
                    case "GE":  // Geraet
                        // setze Radio auf Geraet
                        RadioButton radioButton = (RadioButton) choiceGroup.findViewById(R.id.radio_Geraet);
                        radioButton.setChecked(true);
                        break;
                    case "FA":  // Fahrzeug
                        RadioButton radioButton2 = (RadioButton) choiceGroup.findViewById(R.id.radio_Fahrzeug);
                        radioButton2.setChecked(true);
                        break;
                    default: // Geräte oder Fahrzeug initialer Button / Auswahl Radios
                        deviceVehicleButton.setOnClickListener(vehicleListener);
                        deviceVehicleText.setText("");
                        break;
                }
            }
            else
            {
                // With no chosen cost center the project button shows its placeholder, and
                // location and info button are hidden.
                Log.i("bau-mobil", logPrefix + " showErfassung Bauvorhaben null!");
                projectButton.setText(getResources().getString(R.string.btn_Bauvorhaben));
                locationText.setText("");
                locationText.setVisibility(View.INVISIBLE);
                projectInfoButton.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) {
            Log.d("bau-mobil", logPrefix + "ShowErfassung:"+e.toString());
            return;
        }
    }

    /**
     * Continues when an order was picked (index above 0) or checkSettings passes. If the day has
     * no activities, the day's existing record is loaded or a new one is created, and the preset
     * is added as an order. If an order was picked, its record is loaded (except for 99), the
     * order is found or created and made current, and orders with workTypeId above 0 are refused.
     * With no pick, only a work type code longer than one character loads the first activity's
     * record. Any early return leaves the preset unsaved and stays on this screen.
     */
    private void showNextScreen() {

        // Nutzer hat explizit die Auftragsauswahl aktiviert
        if ((selectedIndex > 0 ) || checkSettings())
        {
            // Wenn überhaupt keine Aufträge zum Tag vorhanden sind
            if ((orderQuery != null) && (orderQuery.size()==0)) {
                // Search an existing record
                int currentRecordId = AppState.getDatabase()
                        .findRecordIdForDay(currentSettings.getDate(), AppState.getSettings().getEmployeeId());

                // Wenn kein passendes Item gefunden wurde, legen wir einen neuen Record an
                if (currentRecordId > 0) {
                    AppState.recording = new HourRecording(currentRecordId);
                    AppState.recording.applyPreset(currentSettings);
                   } else
                    AppState.recording = new HourRecording(currentSettings);

                AppState.recording.addOrder(currentSettings);
            } else {
                // Über den Button wurde bereits eine AuftragsId übergeben
                if (selectedIndex >=0) {
                    Activity2 o;
                    // 99: Es wurde ein neuer MSBsatz mit dem Button erstellt
                    if (selectedIndex!=99) {
                        try {
                            // The recording comes from the first activity's recordId;
                            // selectedIndex is then used as an order id within it, not as a
                            // position in orderQuery.
                            AppState.recording = new HourRecording(orderQuery.get(0).recordId);
                        } catch (Exception e) {
                            Log.e("bau-mobil", logPrefix + " ShowNextErfassungScreen (WantEdit):" + e.getMessage());
                            AppUtils.showToast(appContext, R.string.DialogErrorReport);
                        }
                    }
                    o = AppState.recording.getOrders().findById(selectedIndex);

                    // When the recording has no order with that id, one is added from the
                    // recording's own entry context and the current order is used instead.
                    if (o == null) {
                        // Neuen order mit den gleichen Daten wie dem Activityhelper füllen
                        HourRecording act = AppState.recording;
                        act.addOrder(act.buildEntryContext());
                        o = AppState.recording.getCurrentOrder();
                    }

                   AppState.recording.setOrder(o.id);

                    // Mirrors the filter in showSettings: orders with a workTypeId above 0 are not
                    // listed there and are refused here with a warning toast.
                    if (o.workTypeId > 0)  {
                        AppUtils.showToastWithBackground(this, R.string.error_AuftragSend, R.drawable.toastbackground_warning);
                        return;
                    }
                }
                else  // es ist noch kein record angelegt
                {
                    // Example: a code of "AB" enters this branch, while "A" or an empty code skips
                    // it and continues without touching AppState.recording.
                    if (currentSettings.getWorkTypeCode().length() > 1)
                    {
                        // wenn wir nur einen Auftrag haben, aber auftagsbezogen ausgelöst wird, dann frage nach
                        try {
                            AppState.recording = new HourRecording(orderQuery.get(0).recordId);
                        } catch (Exception e) {
                            Log.e("bau-mobil", logPrefix + " ShowNextErfassungScreen :" + e.getMessage());
                            AppUtils.showToast(appContext, R.string.DialogErrorReport);
                        }
                        // prüfe jetzt auf automatische freigabzeit
                        if (!AppState.recording.isAutoValidate()) {
                            AppUtils.showToastWithBackground(appContext,
                                    R.string.Dialog_Not_Auftragbezogen, R.drawable.toastbackground_warning);
                            return;
                        }

                        AppState.recording.addOrder(currentSettings);
                    }
                }
            }

            // The preset is saved only after every check above has passed, right before leaving
            // the screen.
            currentSettings.save();

            // Screen 101 is built by AppUtils; FLAG_ACTIVITY_CLEAR_TOP clears the activities above
            // it if it is already in the task.
            Intent intent = AppUtils.buildScreenIntent(getAppContext(), 101, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
        }
    }

    /**
     * In KeP mode the current wheel entry is applied first, which can replace currentSettings and
     * AppState.recording. The preset is valid with a year above 100 from Date.getYear (years since
     * 1900, so after 2000) and a work type with a key. Labels "B" and "G" also need a cost center
     * id above 0, else a toast asks for one. Example: a date in 1999 gives 99 and fails.
     */
    private boolean checkSettings() {
        boolean result = false;
        try {
            if (AppState.getSettings().isKepErfassung()) {
                handleMainValues(getWheelValue(dateWheel));
            }

            boolean valid = (currentSettings.getDate().getYear() > 100) && (currentSettings.getWorkType() != null && (currentSettings.getWorkType().key != null));
            if (valid) {
                if (currentSettings.getWorkType().label.matches("B")) {
                    if (currentSettings.getCostCenter() == null || currentSettings.getCostCenter().getId() <= 0) {
                        AppUtils.showToast(appContext, R.string.label_Baustelle_waehlen);
                        valid = false;
                    }
                } else if (currentSettings.getWorkType().label.matches("G")) {
                    if (currentSettings.getCostCenter() == null || currentSettings.getCostCenter().getId() <= 0) {
                        AppUtils.showToast(appContext, R.string.label_GeraetoderFahrzeug_waehlen);
                        valid = false;
                    }
                }
            }
            // ohne Auftragssuche schlägt die Prüfung fehl
            if ((orderQuery.size() > 0) && valid)
                valid = true;
            // A null orderQuery makes size() above throw, and the catch returns false; this is how
            // the check fails without an activity search.
            return valid;
        } catch (Exception e) {
            Log.d("bau-mobil", logPrefix + "checkErfassung:"+e.toString());
            return result;
        }
    }

    /**
     * Reads the entry at the wheel's current position from the dateAdapter field, not from the
     * wheel's own adapter. onCreate and onCreateDialog set both together. Any exception, such as a
     * null adapter, is logged and null returned, which handleMainValues ignores.
     */
    private TimesheetRecord getWheelValue(WheelView wheel) {
        TimesheetRecord itemValue = null;
        try
        {
            itemValue = dateAdapter.getEntry(wheel.getCurrentItem());
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix +" getWheelValues " + e.getMessage());
        }
        return  itemValue;
    }

    @Override
    protected void finalize() throws Throwable {
    super.finalize();
    }


    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    return false;
    }


    @Override
    public boolean isChangingConfigurations() {
    Log.i("bau-mobil", logPrefix +" isChangingConfigurations");

    return super.isChangingConfigurations();
    }

    /**
     * Only index 2 acts, by continuing to the next screen; 0, 1 and any other index do nothing.
     */
    @Override
    public void onSelect(int index) {
    switch (index) {
    case 0:

        break;

    case 1:


        break;
    case 2:
        showNextScreen();

    default:
        break;
    }

    }

    /**
     * The item must be an Integer, since the cast unboxes it. It becomes selectedIndex, and any
     * value above 0 skips checkSettings in showNextScreen.
     */
    @Override
    public void onResult(Object item) {
        if (item != null) {
            selectedIndex = (int)item;
            showNextScreen();
        }
    }

    /**
     * Acts only on RESULT_OK; the request codes match the four pick listeners. Each case catches
     * its own exceptions, for example when data is null, and logs the request code, so the preset
     * stays as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
              switch (requestCode)  {
                  case 1: // Stundenarten
                      try {
                           String ArtId;
                           // Work types are looked up by a string ID; an unknown ID gives null and
                           // the preset stays unchanged.
                           ArtId = data.getExtras().getString("ID");

                          WorkType type = AppState.getDatabase().getWorkType(ArtId);
                          if (type != null) {
                              currentSettings.setWorkTypeCode(type.key);
                              // Only a key equal to "sw", ignoring case, opens the reason dialog.
                              // ChoiceSelectionListener later stores the reason code as sw; the
                              // form is already redrawn below without it.
                              if (type.key.toLowerCase().matches("sw")) {
                                  ReasonDialog reasonDialog = new ReasonDialog(this, getResources().getString(R.string.choice_swGrund_txt), new ChoiceSelectionListener(),type);
                                  reasonDialog.show();
                              } else {
                                  // Other types reset sw to -1. For a type with label "B", a cost
                                  // center is kept only if its kind is "BA"; otherwise it becomes
                                  // a placeholder with id -1 and the type key.
                                  currentSettings.setSw(-1);
                                  // Setze Kostenstelle auf leere,  bei BaubezogenemType wird auf Bauamtauswahl Bezug genommen
                                  if (type.label.equals("B"))
                                  {
                                      // Merke Baustelle nur,wenn es eine baubezogen Stundenart ist
                                      if ((currentSettings.getCostCenter() == null || !"BA".equals(currentSettings.getCostCenter().kind)))
                                        currentSettings.setCostCenter(new CostCenter(-1,type.key,""));
                                  } else {
                                  // Stundenart ist nicht baubezogen: Kostenstelle über id und Art der Stundenart ermitteln
                                  CostCenter cz = AppState.getDatabase().getCostCenter(type.level, type.label);
                                  // For types other than "B", the cost center is derived from the
                                  // type's level and label, not chosen by the user.
                                  currentSettings.setCostCenter(cz);
                                  currentSettings.setSw(-1);
                                  }
                                  }
                              showSettings(currentSettings);
                          }
                      } catch (Exception e)  {
                          Log.e("bau-mobil", logPrefix +" Exception on DialogResult:" + e.getMessage() +"/"+String.valueOf(requestCode));
                      }
                      break;
                      case 2: // bauvorhaben
                          try {
                              // Bundle.getInt returns 0 when the ID key is missing, so the lookup
                              // runs with id 0.
                              Integer newCost = data.getExtras().getInt("ID");
                              // A null lookup result makes the log line below throw, and the catch
                              // leaves the preset unchanged.
                              CostCenter costCenter = AppState.getDatabase().getCostCenter(newCost);
                              Log.d("bau-mobil", logPrefix + " got Bauvorhaben " + costCenter.name);
                              currentSettings.setCostCenter(costCenter);
                              showSettings(currentSettings);

                          } catch (Exception e)  {
                              Log.e("bau-mobil", logPrefix +" Exception on DialogResult:" + e.getMessage() +"/"+String.valueOf(requestCode));
                          }
                          break;
                      case 3: // Geräte
                          try {
                              Integer newCost = data.getExtras().getInt("ID");
                              GeContent newDev = AppState.getDatabase().getDevice(newCost);
                              // The device object itself becomes the cost center; case 4 does the
                              // same with the vehicle.
                              currentSettings.setCostCenter(newDev);
                              showSettings(currentSettings);
                          } catch (Exception e)  {
                              Log.e("bau-mobil", logPrefix +" Exception on DialogResult:" + e.getMessage() +"/"+String.valueOf(requestCode));
                          }
                          break;
                      case 4: // Fahrzeuge
                          try {
                              Integer newCost = data.getExtras().getInt("ID");
                              StationInfo newVeh = AppState.getDatabase().getVehicle(newCost);
                              currentSettings.setCostCenter(newVeh);
                              showSettings(currentSettings);
                          } catch (Exception e)  {
                              Log.e("bau-mobil", logPrefix +" Exception on DialogResult:" + e.getMessage() +"/"+String.valueOf(requestCode));
                          }

                          break;
              }
        } else
        {
              // Canceled or failed picks only log and leave the preset unchanged.
              Log.d("bau-mobil", logPrefix+" Abruch DialogResult:" + String.valueOf(requestCode));
        }

    }

    /**
     * Removes any dialog shown under the same tag in the same transaction, then shows a new
     * OrdersDialog for the preset date; the back stack entry lets Back dismiss it.
     */
    private void showOrdersDialog() {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        // Remove any displayed dialog first
        Fragment prev = getSupportFragmentManager().findFragmentByTag("auftraegedialog");
        if (prev != null) {
            fragTransaction.remove(prev);
        }
        fragTransaction.addToBackStack(null);

        // Create and show the dialog
        OrdersDialog aufDialog = OrdersDialog.newInstance(appContext,0,currentSettings.getDate());
        aufDialog.show(fragTransaction, "auftraegedialog");
    }

    /**
     * Same pattern as the orders dialog. The info dialog gets the cost center id and the planning
     * id found for the preset date and employee.
     */
    private void showProjectDialog() {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        // Remove any displayed dialog first
        Fragment prev = getSupportFragmentManager().findFragmentByTag("bauvorhabendialog");
        if (prev != null) {
            fragTransaction.remove(prev);
        }
        fragTransaction.addToBackStack(null);

        // Create and show the dialog
        int current = AppState.getDatabase().findPlanningId(currentSettings.getDate(), AppState.getSettings().getEmployeeId());
        InfoFragment bvInfo = InfoFragment.newInstance(currentSettings.getCostCenter().getId(),appContext,current);
        bvInfo.show(fragTransaction, "bauvorhabendialog");
    }

    /**
     * Back always goes through confirmExit, with a vibration first.
     */
    @Override
    public void onBackPressed() {
        AppUtils.vibrate2(getAppContext());
        confirmExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // First the preset is built: a default for today on a fresh start, or rebuilt from the
        // saved work type, cost center id and sw. Then the layout is chosen and the views are
        // wired. A present date button means the form layout; its absence means the KeP wheel.
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            savedConfig = new Bundle();
            currentSettings = new ActivityHelper(AppState.getSettings().getEmployeeId(),5,AppUtils.truncateToDay(new Date()));
            Log.d("bau-mobil", logPrefix + " New Voreinstellunge feom DB");
            // savedConfig mirrors the three keys that onSaveInstanceState writes and the restore
            // branch reads.
            savedConfig.putInt("KostenstelleID",currentSettings.getCostCenter().getId());
            savedConfig.putInt("SW",currentSettings.getSw());
            savedConfig.putString("StundenArt",currentSettings.getWorkTypeCode());
        }
        else
        {
            savedConfig = savedInstanceState;
            Log.d("bau-mobil", logPrefix +" use savedInstanceState");
            try
            {
                WorkType workType = null;
                if (savedConfig != null)
                {
                    if (savedConfig.containsKey("StundenArt")) {
                        workType = AppState.getDatabase()
                                .getWorkType(savedConfig.getString("StundenArt"));
                    }
                    // For a "B" work type the stored cost center id is used as is; others resolve
                    // the cost center from the id and the type's label. Without a stored work type
                    // a default preset for today is built.
                    if (workType != null) {
                        CostCenter cc;
                        // falls Baustelle, vertraue auf Gespeichertes
                        if (workType.label.equals("B"))
                            cc = AppState.getDatabase()
                                    .getCostCenter(savedConfig.getInt("KostenstelleID"));
                        else  // wenn nicht, Kostenstelle über id und Art der Stundenart ermitteln
                            cc = AppState.getDatabase()
                                    .getCostCenter(savedConfig.getInt("KostenstelleID"),workType.label);

                        currentSettings = new ActivityHelper(
                                AppState.getSettings().getEmployeeId(),
                                cc, workType.key, savedConfig.getInt("SW"));
                    } else
                    currentSettings = new ActivityHelper(AppState.getSettings().getEmployeeId(),5,AppUtils.truncateToDay(new Date()));
                } else Log.i("bau-mobil", logPrefix +" Currentconfig = null!");
            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix +" "+e.getMessage());
            }
        }


        // The layout depends on the KeP setting; the later branch checks only whether
        // Button_Transfer_Datum was found.
        if (AppState.getSettings().isKepErfassung())
             setContentView(R.layout.stundenerfassung_keperfassung);
        else
             setContentView(R.layout.stundenerfassung_voreinstellungen);



        try {

            dateButton = (Button)findViewById(R.id.Button_Transfer_Datum);

            TextView b = (TextView)findViewById(R.id.MENU_CANCEL_BUTTON);
            ordersButton = (ImageButton) findViewById(R.id.AuftraegeButton);
            if (ordersButton != null) ordersButton.setOnClickListener(menuClickListener);
            orderList = new ArrayList<Activity2>();
            b.setOnClickListener(menuClickListener);
            nextButtonView = (TextView)findViewById(R.id.MENU_NEXT_BUTTON);
            nextButtonView.setOnClickListener(menuClickListener); //Weiter

            appContext = getAppContext();

            // Tapping the date opens managed dialog 0, built in onCreateDialog and re-centered on
            // each showing in onPrepareDialog.
            if (dateButton != null) {
                dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(0);
                    }
                });
                activityTypeButton = (Button)findViewById(R.id.Button_Voreinstellungen_Stundenart);
                activityTypeButton.setOnClickListener(activityTypeListener);
                projectButton = (Button)findViewById(R.id.Button_Voreinstellungen_Bauvorhaben);
                projectButton.setOnClickListener(projectListener);
                deviceVehicleButton = (Button)findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug);
                // deviceListener is only the starting listener; the switch below and showSettings
                // may rebind or remove it.
                deviceVehicleButton.setOnClickListener(deviceListener);
                costCenterText = (TextView)findViewById(R.id.txtKostenstelle);
                deviceVehicleText = (TextView)findViewById(R.id.txtKostenstelle_Fahrzeug_Geraet);
                locationText = (TextView)findViewById(R.id.txtOrt);
                projectLayout = (RelativeLayout)findViewById(R.id.BauvorhabenLayout);
                deviceLayout = (LinearLayout)findViewById(R.id.GeraetFahrtzeugLayout);
                deviceLayout.setVisibility(android.view.View.GONE);
                projectLayout.setVisibility(android.view.View.GONE);

                choiceGroup = (RadioGroup) findViewById(R.id.radioGroupGF);

                projectInfoButton = (ImageButton)findViewById(R.id.bauvorhabenInfoButton);
                projectInfoButton.setOnClickListener(menuClickListener);
                // um die Richtige Kombination der Buttons zu setzen, betrachten wir die Kostenstelle
                switch (currentSettings.getCostCenter().kind ) {
                    case "GE":  // Geraet
                        // setze Radio auf Geraet
                        RadioButton radioButton = (RadioButton) choiceGroup.findViewById(R.id.radio_Geraet);
                        radioButton.setChecked(true);
                        break;
                    case "FA":  // Fahrzeug
                        RadioButton radioButton2 = (RadioButton) choiceGroup.findViewById(R.id.radio_Fahrzeug);
                        radioButton2.setChecked(true);
                        break;
                    default: // Geräte oder Fahrzeug initialer Button / Auswahl Radios
                        deviceVehicleButton.setOnClickListener(vehicleListener);
                        deviceVehicleText.setText("");
                        break;
                }

                // Each radio change drops the chosen cost center (id -1), rebinds the button to
                // the matching search and clears the detail text.
                choiceGroup.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                currentSettings.setCostCenter(new CostCenter(-1,""));
                                deviceVehicleButton.setOnClickListener(null);
                                String ButtonText = "";
                                if(checkedId == R.id.radio_Fahrzeug){
                                    ButtonText = getResources().getString(R.string.btn_Fahrzeug_txt);
                                    deviceVehicleButton.setOnClickListener(vehicleListener);
                                }

                                if(checkedId == R.id.radio_Geraet){
                                    ButtonText = getResources().getString(R.string.btn_Geraet_txt);
                                    deviceVehicleButton.setOnClickListener(deviceListener);
                                }
                                deviceVehicleButton.setText(ButtonText);
                                deviceVehicleText.setText("");
                            }

                        });
                // call setSettings immer
                showSettings(currentSettings);
                Log.d("bau-mobil", logPrefix +" "+ currentSettings.toString());


            } else {
                //Im kep modus package_kep angezeigt
                //Number Picker
                dateWheel = (WheelView)findViewById(R.id.wheel_Datum);
                // KeP mode: the wheel lists the entries of the date adapter. With no entries, a
                // dialog leads back to screen 1 with FLAG_ACTIVITY_CLEAR_TOP and closes this
                // screen.
                dateWheel.setLongClickable(true);
                dateAdapter = new WheelDateAdapter2(1,this.getAppContext());
                if (dateAdapter.getCount() <= 0) {
                    AppUtils.showResourceDialog(this, R.string.Dialog_NoKEPData, AppUtils.DialogButtons.OK,
                         new DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(DialogInterface dialog, int which) {

                                 dialog.dismiss();
                                 Intent intent = AppUtils.buildScreenIntent(appContext,1,0);
                                 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 startActivity(intent);
                                 finish();
                                 overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);}

                         });
                } else {
                    dateWheel.setViewAdapter(dateAdapter);
                    dateWheel.addScrollingListener(dateScrollListener);
                    dateWheel.addChangingListener(dateChangeListener);
                    // Preselects the wheel entry for today at 00:00:00, then applies it at once so
                    // AppState.recording is prepared before any user input.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
                    dateWheel.setCurrentItem(dateAdapter.findPosition(calendar.getTime()));
                    handleMainValues(getWheelValue(dateWheel));
                    // Each tap on a wheel item applies that entry again through handleMainValues.
                    dateWheel.addClickingListener(new WheelClickListener() {
                        @Override
                        public void onItemClicked(WheelView wheel, int currentItem) {
                            handleMainValues(getWheelValue(wheel));
                        }
                    });
                }
            }

        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix +"onCreate 2:" + e.getMessage());
        }
    }

    /**
     * Only id 0 builds a dialog: a full-size translucent layer with a date wheel. It replaces the
     * dateWheel and dateAdapter fields that getWheelValue reads. OK and tapping an item both close
     * the dialog and apply the wheel entry; cancel only closes it. Other ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (id) {
            case 0:
                final Dialog dialog = new Dialog(ErfassungVoreinstellungen.this,R.style.BaumobilTranslucent);
                LinearLayout layoutLabel = new LinearLayout(ErfassungVoreinstellungen.this);
                layoutLabel.setOrientation(LinearLayout.VERTICAL);
                layoutLabel.setGravity(Gravity.CENTER);
                LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(layoutLabel);
                // Änderung des Dialogbackgrounds
                layoutLabel.setBackgroundResource(R.drawable.transparent40);

                View layout = li.inflate(R.layout.datechoice_dialog, null);
                layoutLabel.addView(layout);
                dialog.setContentView(layoutLabel);

                dateWheel = (WheelView)layout.findViewById(R.id.wheel_Datum);
                dateWheel.setLongClickable(true);
                dateAdapter = new WheelDateAdapter2(getAppContext());
                dialog.setContentView(layoutLabel);
                dateWheel.setViewAdapter(dateAdapter);
                dateWheel.addScrollingListener(dateScrollListener);
                dateWheel.addChangingListener(dateChangeListener);
                // The wheel starts on the preset date when a preset exists.
                if (currentSettings!=null)
                    dateWheel.setCurrentItem(dateAdapter.findPosition(currentSettings.getDate()));
                Button okButton = (Button) layout.findViewById(R.id.Button_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        handleMainValues(getWheelValue(dateWheel));
                    }
                });
                dateWheel.addClickingListener(new WheelClickListener() {
                    @Override
                    public void onItemClicked(WheelView wheel, int currentItem) {
                        dialog.dismiss();
                        handleMainValues(getWheelValue(wheel));
                    }
                });

                Button cancelButton = (Button) layout.findViewById(R.id.Button_Abbruch);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                return dialog;
            default:
                break;
        }
        return null;
    }

    @Override
    public View onCreateView(View parent, String name, Context context,
    AttributeSet attrs) {
    return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Back without key repeat shows confirmExit and consumes the event, and the menu key is
     * swallowed. Repeats and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            confirmExit();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
    Log.i("bau-mobil", logPrefix +" onLowMemory");
    super.onLowMemory();
    }

    @Override
    protected void onPause() {
    Log.d("bau-mobil", logPrefix +" onPause");
    super.onPause();
    }

    /**
     * Managed dialogs are reused, so the wheel is moved to the current preset date each time
     * dialog 0 is shown; lookup errors are only logged.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 0) {
            try {
                //Suche aktuelles Datum in Wheeladapter
                dateWheel.setCurrentItem(dateAdapter.findPosition(currentSettings.getDate()));
            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix + " onPrepareDialog" + e.getMessage());
            }
        }
     }

    @Override
    protected void onRestart() {
    Log.i("bau-mobil", logPrefix +" onRestart");
    super.onRestart();
    }

    /**
     * Writes the KostenstelleID, SW and StundenArt keys read back in onCreate. If any of these
     * calls throws, for example with no cost center, super.onSaveInstanceState is skipped as well.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    try{
        outState.putBundle("CurrentConfig",savedConfig);
        outState.putInt("KostenstelleID",currentSettings.getCostCenter().getId());
        outState.putInt("SW",currentSettings.getSw());
        outState.putString("StundenArt",currentSettings.getWorkTypeCode());
        outState.putBundle("CurrentConfig",savedConfig);
        super.onSaveInstanceState(outState);
    } catch (Exception e) {
        Log.e("bau-mobil", logPrefix +" onSaveInstanceState:"+e);
    }
    }

    @Override
    protected void onStart() {
    super.onStart();
    }

    @Override
    protected void onStop() {
    Log.d("bau-mobil", logPrefix +" onStop");
    super.onStop();
    }

    /**
     * Receives the reason chosen for an "sw" work type. With both type and code present it stores
     * the type key and the reason code as sw and redraws; otherwise the preset keeps the values
     * set in onActivityResult.
     */
    private class ChoiceSelectionListener implements ReasonDialog.ReasonSelectedListener {

    @Override
    public void onReasonSelected(WorkType type, CodeEntry code) {
    if (type != null && code != null) {

      currentSettings.setWorkTypeCode(type.key);
      currentSettings.setSw(code.code);

      showSettings(currentSettings);

      }
    }
    }

}
