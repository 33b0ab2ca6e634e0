/*
 * Shows a table of devices with their number, name, recording employee, location and last booking,
 * and a spinner of cost centers that filters the table. onPostResume picks one of two modes from
 * the settings. In the all-building-sites mode the spinner list comes from the database and starts
 * with a -99 placeholder, and each spinner choice reloads devices through loadStandorte. In the
 * other mode every device is loaded once, the spinner list is built from the devices' cost centers
 * with a leading -1 "all" entry, and a spinner choice only filters what is already loaded.
 * showStandorte redraws both the table and the spinner each time.
 */
package de.bravonor.geraetemenue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.task.StandortTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.CostCenterAdapter3;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.model.ValueList;
import app.model.SelectionListener;
import app.model.ResultCallback;

import app.model2.CostCenter;
import app.model2.Summary;
import app.model2.Building;
import app.model2.Employee;

import state.AppState;

import app.data.SqliteBackupHelper;

public class GeraeteStandort extends AppCompatActivity implements
    SelectionListener {

    /**
     * Prefix for log messages; it ends in a comma so the message text can follow directly.
     */
    private static final String TAG = GeraeteStandort.class.getSimpleName() + ",";

    private Context context = null;
    private SqliteBackupHelper user = null;
    private TextView emptyView = null;
    private AutoCompleteTextView autoCompleteView = null;
    private ScrollView scrollView = null;

    /**
     * Loaded devices. Each Summary is read as id = device number, title = name, total = cost
     * center id, count = employee id, description = location, date = last booking.
     */
    private ArrayList<Summary> geraete = new ArrayList<Summary>();

    private CostCenterAdapter3 kostenstelleAdapter = null;
    private StandortTask standortTask = null;

    /**
     * Spinner entries. In the all-building-sites mode onPostResume fills this list from the
     * database. In the other mode it is rebuilt from the devices' cost centers after each load.
     */
    ValueList<Building> kostenstellen = null;

    /**
     * Reacts only to the back button id, but every click on a view using this listener vibrates
     * first.
     */
    final View.OnClickListener backClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            final int viewID = v.getId();
            AppUtils.vibrate2(v.getContext());

            if (viewID == R.id.MENU_BACK_BUTTON)
            {
                goBack();
            }
        }
    };

    /**
     * Redraws the table and the cost center spinner. selectedCostCenter > 0 shows only devices of
     * that cost center, -1 shows all of them, and -99 is the placeholder entry used in the
     * all-building-sites mode. Any exception is logged, and the screen stays as far as it was
     * built.
     */
    private void showStandorte(final int selectedCostCenter)
    {

        try
        {
            // A null or empty device list shows the empty view and hides the table. The cost
            // center list is not touched in that case.
            if (this.geraete == null || this.geraete.size() == 0)
            {
                this.emptyView.setVisibility(View.VISIBLE);
                this.scrollView.setVisibility(View.GONE);
            } else
            {
                // Sorting happens on every call because the comparator reads the current sort
                // setting.
                Collections.sort(this.geraete, this.geraeteComparator);
                final TableLayout aufTabelay = (TableLayout) findViewById(R.id.StandOrteTabelayout);
                // Clearing first means repeated calls rebuild the table instead of adding rows
                // below the old ones.
                aufTabelay.removeAllViews();
                aufTabelay
                    .addView(inflateLayout(R.layout.gerate_standorte_header));

                int rowlayoutId = R.layout.geraete_standort_namefirst_item;

                // With number-first rows, column 0 keeps its width and column 1 takes up the
                // remaining space or shrinks. With name-first rows, both columns stretch.
                if (AppState.getSettings().isSortGeraetByNumber())
                {
                    rowlayoutId = R.layout.geraete_standort_nrfirst_item;
                    aufTabelay.setColumnStretchable(0, false);
                    aufTabelay.setColumnStretchable(1, true);
                    aufTabelay.setColumnShrinkable(1, true);
                    aufTabelay.setColumnShrinkable(0, false);
                } else
                {
                    rowlayoutId = R.layout.geraete_standort_namefirst_item;
                    aufTabelay.setColumnStretchable(0, true);
                    aufTabelay.setColumnStretchable(1, true);
                }

                this.emptyView.setVisibility(View.GONE);
                this.scrollView.setVisibility(View.VISIBLE);

                for (final Summary item : this.geraete)
                {

                    // Every device's cost center is added to the spinner list once, including
                    // devices filtered out below. That way all cost centers stay selectable while
                    // one is chosen.
                    if (!this.kostenstellen.containsId(item.total))
                    {
                        this.kostenstellen
                            .add(AppState
                                .getDatabase()
                                .getBuilding(item.total));
                    }

                    // For example, with selectedCostCenter 17, a device with total 5 is skipped.
                    // With -1 or -99, no device is skipped.
                    if (selectedCostCenter > 0
                        && selectedCostCenter != item.total)
                    {
                        continue;
                    }

                    final View row = buildRow(item,
                        rowlayoutId);
                    aufTabelay.addView(row);
                    // A footer view follows each row as a separator.
                    aufTabelay.addView(inflateFooter());

                }
                // Eintrag "alle Kostenstellen" (-1) nur, wenn nicht je Kostenstelle geladen wird
                if (!AppState.getSettings().isStandorteForAllBauvorhaben())
                {
                    // The "all" entry is added only once. The list is sorted before the entry is
                    // inserted, so the entry stays at position 0 where the spinner shows it first.
                    if (!this.kostenstellen.containsId(-1))
                    {
                        Collections
                            .sort(this.kostenstellen,
                                this.bauvorhabenComparator);
                        this.kostenstellen
                            .add(
                                0,
                                new Building(
                                    -1,
                                    getResources()
                                        .getString(
                                            R.string.btn_all_kostenstellen)));

                    }
                } else
                {
                    // remove(0) assumes the -99 placeholder is still at index 0, where
                    // onPostResume put it. Once a real cost center is chosen, the placeholder is
                    // dropped.
                    if (selectedCostCenter > 0
                        && this.kostenstellen.containsId(-99))
                    {
                        this.kostenstellen.remove(0);
                    }
                }

            }

            // In the all-building-sites mode, an adapter that already exists is kept and the
            // spinner is not rebuilt, unless -1 was passed.
            if (AppState.getSettings().isStandorteForAllBauvorhaben()
                && this.kostenstelleAdapter != null
                && selectedCostCenter != -1)
            {
                return;
            }

            // Builds a new adapter over the current spinner list with its own dropdown layout.
            this.kostenstelleAdapter = new CostCenterAdapter3(this.context,
                this.kostenstellen, R.layout.kostenstelle_with_icon_item);

            this.kostenstelleAdapter
                .setDropDownViewResource(R.layout.kostenstelle_with_icon_dropdown_item);

            final Spinner kostenstelleSelect = (Spinner) this
                .findViewById(R.id.bauvorhaben_spinner);

            kostenstelleSelect
                .setAdapter(this.kostenstelleAdapter);
            if (selectedCostCenter > 0)
            {
                // Finds the entry of the selected cost center so the spinner shows it as chosen.
                for (int i = 0; i < this.kostenstellen
                    .size(); i++)
                {
                    final CostCenter costCenter = this.kostenstelleAdapter
                        .getItem(i);
                    if (costCenter
                        .getId() == selectedCostCenter)
                    {
                        // The old listener is detached before the selection changes, so this
                        // programmatic selection does not reach it with its older
                        // selectedCostCenter.
                        kostenstelleSelect
                            .setOnItemSelectedListener(null);
                        kostenstelleSelect
                            .setSelection(i);
                        break;
                    }
                }
            }

            // The listener captures this call's selectedCostCenter. A report of that same entry is
            // ignored, so the initial or programmatic selection does not loop back into
            // showStandorte. Choosing another id filters locally in the per-device mode, or
            // reloads through loadStandorte in the all-building-sites mode.
            kostenstelleSelect
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected(
                        final AdapterView<?> parent,
                        final View v, final int pos,
                        final long arg3)
                    {
                        final CostCenter kostenstelle = GeraeteStandort.this.kostenstelleAdapter
                            .getItem(pos);
                        if (kostenstelle == null
                            || kostenstelle.getId() == selectedCostCenter)
                        {
                            return;
                        } else
                        {
                            if (!AppState.getSettings().isStandorteForAllBauvorhaben())
                            {
                                GeraeteStandort.this.showStandorte(kostenstelle.getId());
                            } else
                            {
                                GeraeteStandort.this.loadStandorte(
                                    kostenstelle.getId(),
                                    new ResultCallback()
                                    {

                                        @SuppressWarnings("unchecked")
                                        @Override
                                        public void onResult(final Object result)
                                        {
                                            if (result != null)
                                            {
                                                // A null result keeps the previous devices, and the
                                                // table is still redrawn for the new cost center.
                                                GeraeteStandort.this.geraete = (ArrayList<Summary>) result;

                                            }
                                            GeraeteStandort.this
                                                .showStandorte(kostenstelle
                                                    .getId());
                                        }
                                    });
                            }

                        }

                    }

                    @Override
                    public void onNothingSelected(
                        final AdapterView<?> parent)
                    {

                    }

                });

        } catch (final Exception ex)
        {
            Log.e("bau-mobil", "ShowTermine:"
                + ex.getMessage());
        }

    }

    /**
     * Fills one row from a device. If a lookup or view fails, the error is logged and the row is
     * returned with the fields set so far.
     */
    private View buildRow(final Summary geraet,
        final int rowlayoutId)
    {
        final View view = inflateLayout(rowlayoutId);

        try
        {

            final TextView geraetnr = (TextView) view
                .findViewById(R.id.geraet_list_Nr);

            geraetnr.setText(String.valueOf(geraet.id));

            final TextView geraetname = (TextView) view
                .findViewById(R.id.geraet_list_Name);

            geraetname.setText(geraet.title);

            final TextView geraetErfasser = (TextView) view
                .findViewById(R.id.geraet_list_Erfasser);

            // count is looked up as an employee id. If no employee is found, the field stays
            // empty.
            final Employee erfasser = AppState
                .getDatabase().getEmployee(geraet.count);
            if (erfasser != null)
            {
                geraetErfasser.setText(erfasser.toString());
            }

            final boolean isFSS = geraet.active;

            final TextView standort = (TextView) view
                .findViewById(R.id.geraet_list_Standort);
            standort.setText(geraet.description);

            final TextView lastBooking = (TextView) view
                .findViewById(R.id.geraet_last_Booking);
            // Without a date, the booking field is left empty. For a booking three days ago, the
            // medium date is followed by the label_DaysAgo pattern with {0} = 3. On the day of
            // booking (0 days), only the date is shown.
            if (geraet.date != null)
            {

                // Ergänzt die Datumsanzeige um die Tage seit der letzten Buchung
                final int days = AppUtils.daysSince(geraet.date);
                String bdate = AppUtils
                    .formatMediumDate(geraet.date);
                if (days > 0)
                {
                    final MessageFormat mf = new MessageFormat(getString(
                        R.string.label_DaysAgo));
                    bdate = bdate + mf.format(new Object[]
                        { Integer.valueOf(days) });
                }
                lastBooking.setText(bdate);

            }

        } catch (final Exception e)
        {
            Log.e("bau-mobil", "getKostenstelleStandOrtView:"
                + e.getMessage());
        }

        return view;
    }

    /**
     * Inflates without a parent. The caller adds the view to the table.
     */
    private View inflateLayout(final int linearResId)
    {
        return ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(linearResId, null);
    }

    private View inflateFooter()
    {
        return ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.termine_footer, null);
    }

    /**
     * The transition has to be set right after finish so the screen slides out to the right.
     */
    public void goBack()
    {
        finish();
        overridePendingTransition(R.anim.slide_right_in,
            R.anim.slide_right_out);
    }

    /** Task um die Geräte und dessen Standort Informationen zu laden. */

    public void loadStandorte(
        final Integer bauvorhabenId,
        final ResultCallback callback)
    {
        // A previous task is cancelled only while it is still PENDING, meaning not yet started. A
        // running task is left to finish, and the field now refers to the new task.
        if (this.standortTask != null
            && this.standortTask.getStatus() == AsyncTask.Status.PENDING)
        {
            Log.i("bau-mobil", GeraeteStandort.TAG
                + "Standort Task is running");
            this.standortTask.cancel(true);
        }

        this.standortTask = new StandortTask(this, callback);

        // Only a positive id is passed to the task. Null or a placeholder such as -1 or -99 runs
        // the task without an argument.
        if (bauvorhabenId != null && bauvorhabenId > 0)
        {
            this.standortTask
                .execute(bauvorhabenId);

        } else
        {
            this.standortTask.execute();
        }

    }

    /**
     * Comparator um Kostenstellen aufsteigend zu sortieren
     */
    Comparator<CostCenter> bauvorhabenComparator = new Comparator<CostCenter>()
    {
        @Override
        public int compare(final CostCenter l,
            final CostCenter r)
        {
            try
            {
                // Sorts ascending by id or by name, depending on the setting. Any exception, such
                // as a missing name, makes the pair count as equal.
                if (AppState.getSettings().isSortByNumber())
                {
                    return l.getId() - r.getId();
                } else
                {
                    return l.name.compareTo(r.name);
                }

            } catch (final Exception e)
            {
                return 0;
            }
        }
    };

    /**
     * Comparator um Geräte aufsteigend zu sortieren
     */
    Comparator<Summary> geraeteComparator = new Comparator<Summary>()
    {

        @Override
        public int compare(final Summary lhs,
            final Summary rhs)

        {
            try
            {
                // Uses the same setting that showStandorte checks to choose the number-first row
                // layout, so the sort order matches the column order.
                if (AppState.getSettings().isSortGeraetByNumber())
                {
                    return lhs.id - rhs.id;
                } else
                {
                    return lhs.title.compareTo(rhs.title);
                }

            } catch (final Exception e)
            {
                return 0;
            }
        }
    };

    /**
     * The hardware back key behaves like the on-screen back button, including the slide
     * transition.
     */
    @Override
    public void onBackPressed()
    {
        goBack();
    }

    /**
     * Sets up the layout and a custom action bar title with an icon. It also looks up the views
     * that showStandorte needs.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geraete_fahrzeuge_standort);

        final ActionBar actionBar = getSupportActionBar();
        final Drawable myDrawable = getResources()
            .getDrawable(R.drawable.baumobilheader);

        actionBar.setBackgroundDrawable(myDrawable);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()
            | ActionBar.DISPLAY_SHOW_CUSTOM);
        final TextView tw = new TextView(actionBar.getThemedContext(), null,
            R.style.Baumobil_TextAppearance_Large);

        tw.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_bulldozer_location, 0, 0, 0);
        tw.setText(R.string.main_GeraeteStandort);
        // Converts 12 dp to pixels for the screen density. For example, at density 2.0 this gives
        // 24 px between icon and text.
        final int dp5 = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 12, actionBar.getThemedContext()
                .getResources().getDisplayMetrics());

        tw.setCompoundDrawablePadding(dp5);
        tw.setLayoutParams(new ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        actionBar.setCustomView(tw);
        actionBar.setDisplayShowCustomEnabled(true);

        this.user = AppState.getDatabase().getDatabase();
        this.scrollView = (ScrollView) this
            .findViewById(R.id.uebersichtscroller);
        // The application context is used later to build the spinner adapter.
        this.context = getApplicationContext();

        final TextView back = (TextView) this
            .findViewById(R.id.MENU_BACK_BUTTON);

        back.setOnClickListener(this.backClickListener);

        this.emptyView = ((TextView) findViewById(R.id.emptylist));

    }

    /**
     * Required by SelectionListener; it does nothing here.
     */
    @Override
    public void onItemSelected(final Integer taskId,
        final boolean success, final Object result)
    {

    }

    /**
     * Runs on every resume, so the chosen mode is re-read from the settings each time.
     */
    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        if (AppState.getSettings().isStandorteForAllBauvorhaben())
        {
            // Loads all cost centers, since getKostenstellen is called with null, and sorts them
            // before the placeholder is inserted.
            this.kostenstellen = AppState
                .getDatabase().getKostenstellen(
                    null);
            Collections.sort(this.kostenstellen,
                this.bauvorhabenComparator);
            // The -99 placeholder is inserted at position 0 only once. If the list already holds
            // it, nothing is added.
            if (!this.kostenstellen.containsId(-99))
            {
                this.kostenstellen
                    .add(
                        0,
                        new Building(
                            -99,
                            getResources()
                                .getString(
                                    R.string.btn_Bauvorhaben_txt)));
            }

            // The device list is still empty here, so the empty view shows while the spinner is
            // built for the first choice.
            this.showStandorte(-99);

        } else
        {
            // Devices load only when no task exists yet, so a later resume keeps the current data.
            if (this.standortTask == null)
            {
                this.loadStandorte(null, new ResultCallback()
                {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(final Object result)
                    {
                        if (result != null)
                        {
                            // A fresh list means the cost centers are rebuilt from the new result,
                            // and showStandorte(-1) then adds the "all" entry.
                            GeraeteStandort.this.kostenstellen = new ValueList<Building>(
                                this);
                            GeraeteStandort.this.geraete = (ArrayList<Summary>) result;

                        }
                        GeraeteStandort.this
                            .showStandorte(-1);

                    }
                });
            }
        }

    }

}
