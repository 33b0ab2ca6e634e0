/*
 * Shows a list of device appointments. Every onResume calls loadTermine, which runs
 * LoadTermineTask; its list of TripRecord arrives in onResult, is stored in termine, and is drawn
 * by showTermine as table rows sorted by endDate. A spinner built from the records' minutes values
 * filters the table by cost center: -1 means all records and 0 means records without one.
 * Long-pressing a row opens its context menu, which stores the row's hours tag in selectedId and
 * shows the edit button. That button runs MerkmalDownloadTask, whose Entity result comes back
 * through the same onResult and either reloads the list when it is deleted or opens
 * MerkmalEditFragment.
 */
package de.bravonor.geraetemenue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.task.LoadTermineTask;
import app.task.MerkmalDownloadTask;

import app.devicedetails.MerkmalEditFragment;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.CostCenterAdapter3;

import app.data.SqliteBackupHelper;

import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.ValueList;

import app.model2.CostCenter;
import app.model2.Entity;
import app.model2.TripRecord;

import state.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GeraeteTermine2 extends AppCompatActivity implements SelectionListener, ResultCallback {

    private static final String logPrefix = GeraeteTermine2.class.getSimpleName() + ",";

    private SqliteBackupHelper databaseHelper = null;
    private TextView emptyView = null;

    private Integer zeroCount = 0;
    private AutoCompleteTextView autoCompleteView = null;
    private ScrollView scroller = null;

    /**
     * Holds the last list delivered to onResult. showTermine sorts it in place and reads it again
     * on each spinner change, so switching the filter needs no new load.
     */
    private ArrayList<TripRecord> termine = new ArrayList<TripRecord>();
    private CostCenterAdapter3 kostenstelleAdapter = null;

    private LoadTermineTask loadTask;
    /**
     * Passed to startActivityForResult. onActivityResult reloads on RESULT_OK without checking
     * this code.
     */
    private final Integer requestCode = Integer.valueOf(55);
    private TextView editButton;

    private Context context;
    /**
     * Holds the hours value of the long-pressed row, which is sent as the download id. 0 means
     * nothing is selected; loadTermine resets it to 0, so the edit button only acts after a new
     * selection.
     */
    private Integer selectedId;
    /**
     * Holds the row last marked as selected in onCreateContextMenu, so its highlight can be
     * cleared when another row is long-pressed.
     */
    private View selectedView;


    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            // Acts only when the view carries an Integer tag, which it passes as the item id to a
            // screen intent built with code 466.
            final Object itemObj = view.getTag();
            if ((itemObj != null) && (itemObj instanceof Integer)) {
                final int menu_item_id = (Integer) itemObj;
                final Intent intent = AppUtils.buildScreenIntent(view.getContext(),
                        466, menu_item_id);

                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, requestCode);
                }
            }
            // Returning false leaves the long click unconsumed, so other long-click handling on
            // the view, such as a registered context menu, still runs.
            return (false);
        }
    };

    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            final int id = view.getId();
            AppUtils.vibrate2(view.getContext());
            if (id == R.id.MENU_BACK_BUTTON) {
                goBack();
            } else if (id == R.id.MENU_EDIT_BUTTON) {
                // Does nothing while no row is selected. The task gets the context and this
                // activity as its callback, so its result arrives in onResult.
                if (selectedId > 0) {
                    MerkmalDownloadTask path = new MerkmalDownloadTask(context, GeraeteTermine2.this);
                    path.execute(selectedId);
                }
            }
        }
    };

    private void showEditMerkmal(Entity merkmal) {
        try {
            final FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            // When no entity is given, an empty one is edited instead, tied to the current device
            // through rowCount.
            if (null == merkmal) {
                merkmal = new Entity();
                merkmal.rowCount = AppState.currentDevice.getId();
            }
            MerkmalEditFragment newFragment = MerkmalEditFragment.newInstance(context, merkmal, manager, null);
            newFragment.show(ft, "editmerkmal");
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "editmerkmal:" + e.getMessage());
        }
    }

    Comparator<CostCenter> standortComparator = new Comparator<CostCenter>() {

        @Override
        public int compare(CostCenter arg0, CostCenter arg1) {

            try {
                // A setting chooses between numeric order by id and alphabetical order by name.
                // Any exception, for example a null name, makes the two entries compare as equal.
                if (AppState.getSettings().isSortByNumber()) {
                    return (arg0.getId() - arg1.getId());
                } else {
                    return (arg0.name.compareTo(arg1.name));
                }

            } catch (Exception e) {
                return (0);

            }

        }

    };


    /**
     * A costCenterId of -1 shows every record; any other value shows only records whose minutes
     * equal it. The spinner list is always built from all records, so every location stays
     * selectable while a filter is active.
     */
    private void showTermine(int costCenterId) {

        try {
            if ((termine == null) || (termine.size() == 0)) {        // no data
                emptyView.setVisibility(View.VISIBLE);
                scroller.setVisibility(View.GONE);
            } else {
                // Sorts in place before the rows are built, so rows appear in ascending order of
                // endDate.
                Collections.sort(termine, terminComparator);
                //  ++++++++++ Create Table layout
                final TableLayout tabelayout = findViewById(R.id.MerkmaleTabelayout);
                // Removes the rows from an earlier call, because a spinner change redraws into the
                // same table.
                tabelayout.removeAllViews();
                // ++++++++ Add the header
                tabelayout.addView(inflateLayout(R.layout.termine_merkmale_header));
                tabelayout.setColumnStretchable(0, true);
                tabelayout.setColumnStretchable(1, true);
                tabelayout.setColumnShrinkable(1, true);
                tabelayout.setColumnShrinkable(0, true);
                // Uses the number-first row layout when the sort-devices-by-number setting is on,
                // and the name-first layout otherwise.
                int listItemLayout = R.layout.termine_merkmale_namefirst_item;
                if (AppState.getSettings().isSortGeraetByNumber()) {
                    listItemLayout = R.layout.termine_merkmale_nrfirst_item;
                }
                tabelayout.setColumnShrinkable(2, true);
                emptyView.setVisibility(View.GONE);
                scroller.setVisibility(View.VISIBLE);
                boolean addOhneStandort = false;
                final ValueList<CostCenter> ksListe = new ValueList<CostCenter>(this);
                for (TripRecord termin : termine) {
                    // Stores the result of AppUtils.daysSince for the end date in version.
                    // createTerminView shows the row's image only when that value is above zero.
                    termin.version = AppUtils.daysSince(termin.endDate);

                    // collect the Standorte of all records for the spinner
                    if (!ksListe.containsId(termin.minutes)) {
                        // Positive minutes values are looked up as cost centers, with "???" as the
                        // fallback. Zero or less only records that a no-location entry is needed.
                        if (termin.minutes > 0) {
                            ksListe.add(AppState.getDatabase().getCostCenter(termin.minutes, "???"));
                        } else {
                            addOhneStandort = true;
                        }
                    }
                    // Each record that passes the filter gets its own row, followed by a footer
                    // view.
                    if ((costCenterId < 0) || (costCenterId == termin.minutes)) {
                        tabelayout.addView(createTerminView(termin, listItemLayout));
                        tabelayout.addView(inflateFooter());
                    }
                }
                // Example: records with minutes 5, 0, 3, 5 give [3, 5] after sorting by number,
                // then [0, 3, 5] once the no-location entry is added, then [-1, 0, 3, 5].
                // Inserting at index 0 after the sort keeps both fixed entries at the top.
                Collections.sort(ksListe, standortComparator);
                if (addOhneStandort) {
                    final CostCenter ohneStandort = new CostCenter(0, "BA", getResources().getString(R.string.btn_btn_ohne_standort));
                    ksListe.add(0, ohneStandort);
                }
                final CostCenter allKosten = new CostCenter(-1, "BA", getResources().getString(R.string.btn_all_kostenstellen));
                ksListe.add(0, allKosten);
                kostenstelleAdapter = new CostCenterAdapter3(context, ksListe, R.layout.kostenstelle_with_icon_item);
                kostenstelleAdapter.setDropDownViewResource(R.layout.kostenstelle_with_icon_dropdown_item);
                final Spinner eineKostenstelleSpinner = findViewById(R.id.bauvorhaben_spinner);
                eineKostenstelleSpinner.setAdapter(kostenstelleAdapter);
                // When the filter is -1, no selection is set and the spinner starts at index 0,
                // which is the all entry.
                if (costCenterId >= 0) {
                    for (int index = 0; index < ksListe.size(); index++) {
                        if ((kostenstelleAdapter.getItem(index)).getId() == costCenterId) {
                            // Detaches the old listener before setSelection, so selecting the
                            // current filter does not call showTermine through it.
                            eineKostenstelleSpinner.setOnItemSelectedListener(null);
                            eineKostenstelleSpinner.setSelection(index);
                            break;
                        }
                    }
                }
                eineKostenstelleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                        final CostCenter kosten = kostenstelleAdapter.getItem(position);
                        // Redraws only when the chosen id differs from the one this table was
                        // built with. The spinner reports its current selection once the adapter
                        // is set, and without this check that report would redraw the same filter
                        // again and again.
                        if ((kosten != null) && (kosten.getId() != costCenterId)) {
                            showTermine(kosten.getId());
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

            }

        } catch (Exception e) {
            // Any failure is logged, and whatever was drawn up to that point stays on screen.
            Log.e("bau-mobil", "ShowTermine:" + e.getMessage());

        }
    }


    Comparator<TripRecord> terminComparator = new Comparator<TripRecord>() {

        @Override
        public int compare(TripRecord arg0, TripRecord arg1) {

            try {
                // Orders records by ascending endDate. A null endDate on the first record throws,
                // and the pair is then treated as equal.
                return (int) (arg0.endDate.compareTo(arg1.endDate));
            } catch (Exception e) {
                return (0);
            }

        }

    };


    /**
     * Fills one row from a record: its id, label, note, formatted endDate, and either the location
     * name or the no-location text. The last review date is filled in only when a location is set.
     */
    private View createTerminView(final TripRecord pruefTermin, int layoutId) {

        final View retval = inflateLayout(layoutId);
        try {
            ((TextView) retval.findViewById(R.id.geraet_list_Nr)).setText(String.valueOf(pruefTermin.id));

            final TextView nameView = retval.findViewById(R.id.geraet_list_Name);
            if (pruefTermin.label != null) {
                nameView.setText(String.valueOf(pruefTermin.label));
            }

            final TextView merkmale = retval.findViewById(R.id.geraet_list_Merkmale);
            if (pruefTermin.note != null) {
                merkmale.setText(pruefTermin.note);
            }

            final TextView gueltigBis = ((TextView) retval.findViewById(R.id.geraet_list_GueltigBis));
            boolean sonstige = pruefTermin.archived;
            if (pruefTermin.endDate != null) {
                gueltigBis.setText(AppUtils.formatLongDate(pruefTermin.endDate));
                gueltigBis.setTag(Integer.valueOf(pruefTermin.hours));
            }

            final TextView standort = retval.findViewById(R.id.geraet_list_Standort);
            if (pruefTermin.minutes > 0) {
                standort.setText(AppState.getDatabase().getCostCenter(pruefTermin.minutes, "???").toString());
                final TextView lastBooking = retval.findViewById(R.id.geraet_last_Booking);
                if (pruefTermin.reviewDate != null) {
                    lastBooking.setText(AppUtils.formatLongDate(pruefTermin.reviewDate));
                }
            } else {
                standort.setText(getResources().getString(R.string.btn_btn_ohne_standort));
            }

            ImageView im = retval.findViewById(R.id.menulistImage);
            if (pruefTermin.version > 0) {
                im.setVisibility(View.VISIBLE);
            } else {
                im.setVisibility(View.INVISIBLE);
            }

            // This hours tag becomes selectedId in onCreateContextMenu and is the id the edit
            // button sends.
            retval.setTag(Integer.valueOf(pruefTermin.hours));
            // Registering for a context menu makes a long press call onCreateContextMenu, which is
            // how a row becomes selected.
            registerForContextMenu(retval);

        } catch (Exception e) {
            // A field that fails to fill is only logged; the partly filled row is still returned
            // and added to the table.
            Log.e("bau-mobil", "getExpQualiMerkmalView:" + e.getMessage());
        }

        return (retval);
    }

    private View inflateLayout(int layoutId) {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates without a parent, so the caller decides where the view is added.
        return (inflater.inflate(layoutId, null));

    }

    private View inflateFooter() {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (inflater.inflate(R.layout.termine_footer, null));
    }

    public void goBack() {

        // Finishes the activity first, then sets the slide-right animation for this exit.
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    public void loadTermine() {
        // Clears the selection before loading, because the rows and their tags are about to be
        // rebuilt.
        editButton.setVisibility(View.INVISIBLE);
        selectedId = 0;
        // Cancels an earlier load that is still running before a new one starts.
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTermineTask(this, this);
        loadTask.execute();
    }

    @Override
    public void onResult(Object result) {

        // An Entity comes from MerkmalDownloadTask. If it is marked deleted, the list has changed
        // and is reloaded; otherwise it opens in the edit dialog.
        if ((result != null) && (result instanceof Entity)) {
            final Entity merkmal = (Entity) result;
            if (merkmal.deleted) {
                loadTermine();
            } else {
                showEditMerkmal(merkmal);
            }
        } else if (result != null) {
            termine = (ArrayList<TripRecord>) result;
            showTermine(-1);
        }
    }

    @Override
    public void onItemSelected(Integer source, boolean success, Object result) {

        // nothing to do
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started from here that ends with RESULT_OK triggers a reload. Android calls
        // this before onResume, which loads again and cancels this load if it is still running.
        if (resultCode == RESULT_OK) {
            loadTermine();
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same exit as the back button, so the system back also gets the slide animation.
        goBack();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.geraete_fahrzeuge_merkmale);

        final ActionBar actionBar = getSupportActionBar();
        final Drawable drawable = getResources().getDrawable(R.drawable.baumobilheader);
        actionBar.setBackgroundDrawable(drawable);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Builds a custom action bar title with an icon. The 12dp gap between icon and text is
        // converted to pixels for the screen's density.
        final TextView v = new TextView(actionBar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
        v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bulldozer_list_red, 0, 0, 0);
        v.setText(R.string.main_GeraeteTermine);
        // Add space between image and text
        v.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                actionBar.getThemedContext().getResources().getDisplayMetrics()));
        v.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);

        databaseHelper = AppState.getDatabase().getDatabase();
        scroller = findViewById(R.id.uebersichtscroller);
        // Kept for the tasks, adapter and dialog that listeners create later.
        context = this;

        // back Button
        ((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(clickListener);

        emptyView = (TextView) findViewById(R.id.emptylist);
        // Edit button
        editButton = (TextView) findViewById(R.id.MENU_EDIT_BUTTON);
        editButton.setOnClickListener(clickListener);


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);
        // Clears the highlight of the previously selected row before marking the new one.
        if (selectedView != null) {
            selectedView.setSelected(false);
            if ((view.getTag().equals(selectedView.getTag())) && (selectedView.isSelected())) {
                editButton.setVisibility(View.INVISIBLE);
                selectedId = 0;
                return;
            }
        }

        // Makes the long-pressed row the selection: it is highlighted, its Integer tag from
        // createTerminView becomes selectedId, and the edit button appears.
        view.setSelected(true);
        selectedView = view;
        selectedId = (Integer) view.getTag();
        editButton.setVisibility(View.VISIBLE);
        super.onCreateOptionsMenu(menu);


    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d("bau-mobil",logPrefix + "onResume");
        // Reloads every time the screen returns to the foreground, so changes made in other
        // screens appear.
        loadTermine();
    }

}
