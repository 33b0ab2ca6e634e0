/*
 * Shows a read-only summary of the services recorded for one position. loadSummaryData reads the
 * position id and an optional building id from the Intent, replaces the shared AppState.recording
 * with a new HourRecording for that position and shows its date. onCreate then walks the
 * recording's cost center ids, skips all but the requested building when one was given, and for
 * each id with entries appends to a TableLayout a cost center header with weather details, a
 * column header, and one adapter row plus divider per entry. loadSummaryData must run before that
 * loop, since the loop reads AppState.recording.
 */
package de.bravonor.leistungserfassung;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.adapter.ServiceSummaryAdapter;

import app.model.BaseActivity;

import app.model2.CostCenter;
import app.model2.HourRecording;
import app.model2.PlanningRemark;

import state.AppState;

import java.text.MessageFormat;

public class LeistungenBAS_Zusammenfassung extends BaseActivity {
    private static final String LOG_TAG = ErfassungLeistungenBAS.class.getSimpleName() + ",";

    /**
     * Set to the activity itself in onCreate before any helper that inflates views uses it.
     */
    private Context context;
    /**
     * Holds currentIdPos and currentBauvorhaben; it is restored from the bundle key
     * "currentActivityData" and written back in onSaveInstanceState.
     */
    private ActivitySavedConfiguration savedConfiguration;

    /**
     * Lade Position und Bauvorhaben aus dem Intent
     * und setze die Tagesanzeige.
     */
    private void loadSummaryData() {
        // Any failure, including missing extras, is logged and reported by a toast, and fields set
        // before the failure keep their new values. A missing "ID" reads as 0, while
        // currentBauvorhaben is only overwritten when "ID_BAU" is present. Replacing
        // AppState.recording changes shared state that other code reads.
        Intent intent = getIntent();
        try {
            Integer positionId = intent.getExtras().getInt("ID");
            savedConfiguration.currentIdPos = positionId;

            AppState.recording = new HourRecording(positionId);

            if (intent.getExtras().containsKey("ID_BAU")) {
                savedConfiguration.currentBauvorhaben =
                        intent.getExtras().getInt("ID_BAU");
            }

            TextView dayTextView = (TextView) findViewById(R.id.label_ZusatzerfassungTag);
            dayTextView.setText(AppState.recording.formatRecordDate());
        } catch (Exception ex) {
            Log.e("bau-mobil", LOG_TAG + ex.getLocalizedMessage());
            AppUtils.showToast(context, R.string.DialogErrorReport);
        }
    }

    /**
     * Erzeuge die View zur Anzeige einer Kostenstelle inkl. Wetterdaten, Mindest-
     * und Höchsttemperaturen sowie zusätzlicher Informationen.
     *
     * @param bauvorhabenLayoutId Layout-ID (wird nicht verwendet)
     * @param kostentraegerId     ID des Kostenträgers
     * @return View der Kostenstelle
     */
    private View createKostenstelleView(int bauvorhabenLayoutId, int kostentraegerId) {
        // kostentraegerId is used both to look up the cost center and as the key into the
        // recording's vehicle assignments, whose entry is read as a PlanningRemark holding the
        // weather data.
        CostCenter kostenstelle = AppState.getDatabase().getCostCenter(kostentraegerId);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent ignores the root's layout attributes, so the table applies
        // its own defaults when the view is added.
        View detailView = inflater.inflate(R.layout.erfasste_kostenstellenzeiten_group, null);

        if (kostenstelle != null) {
            // Anzeige Name der Kostenstelle und ID
            TextView usedKostenstelleTextView = (TextView) detailView.findViewById(R.id.usedKostenstelle);
            usedKostenstelleTextView.setText(kostenstelle.name);
            TextView usedKostenstelleIdTextView = (TextView) detailView.findViewById(R.id.usedKostenstelle_ID);
            usedKostenstelleIdTextView.setText(kostenstelle.getDisplayName());

            // Wetterdaten
            TextView wetterInfoTextView = (TextView) detailView.findViewById(R.id.usedWetterInfo);
            TextView wetterMinMaxTextView = (TextView) detailView.findViewById(R.id.usedWetterMinMax);
            LinearLayout wetterLayout = (LinearLayout) detailView.findViewById(R.id.InfoLayoutWetter);

            // The weather block is hidden in three cases: no assignment for this id, a null lookup
            // result, or a negative position.
            if (AppState.recording.getVehicleAssignments().containsId(kostentraegerId)) {
                PlanningRemark wetter = (PlanningRemark) AppState.recording.getVehicleAssignments().findById(kostentraegerId);
                if (wetter != null) {
                    // A position of zero or more is the key for the weather text; defaultLength
                    // and maxLength fill the min/max temperature format as arguments 0 and 1.
                    if (wetter.position >= 0) {
                        wetterInfoTextView.setText(
                                AppState.getDatabase().getWeatherText(Integer.valueOf(wetter.position)));
                        wetterMinMaxTextView.setText(
                                MessageFormat.format(
                                        context.getResources().getString(R.string.format_MinMaxtempTxt),
                                        Integer.valueOf(wetter.defaultLength),
                                        Integer.valueOf(wetter.maxLength)));
                    } else {
                        wetterLayout.setVisibility(View.GONE);
                    }

                    // Only non-empty text is copied into the info view; empty text leaves the
                    // layout's default content.
                    if (wetter.text.length() != 0) {
                        LinearLayout infoLayout = (LinearLayout) detailView.findViewById(R.id.usedInfoLayout);
                        TextView infoTextView = (TextView) detailView.findViewById(R.id.usedInfotxt);
                        infoTextView.setText(wetter.text);
                    }
                } else {
                    wetterLayout.setVisibility(View.GONE);
                }
            } else {
                wetterLayout.setVisibility(View.GONE);
            }
        } else {
            // Kostenstelle konnte nicht gefunden werden
            LinearLayout kostenstelleLayout = (LinearLayout) detailView.findViewById(R.id.KostenstelleLayout);
            kostenstelleLayout.setVisibility(View.GONE);
        }

        return detailView;
    }

    /** 
     * Inflater-Helfer für Layout‑IDs.
     */
    private View inflateLayout(int layoutResId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutResId, null);
    }

    /**
     * Erzeuge ein Trennelement (z.B. einen Divider) als ImageView.
     */
    private ImageView createDividerView() {
        // A new divider is built on each call because a view can only be added to one parent.
        ImageView dividerView = new ImageView(this);
        dividerView.setImageResource(R.drawable.listdivider);
        dividerView.setScaleType(ImageView.ScaleType.FIT_XY);
        return dividerView;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zustand wiederherstellen
        if (savedInstanceState == null) {
            savedConfiguration = new ActivitySavedConfiguration();
        } else if (savedInstanceState.containsKey("currentActivityData")) {
            savedConfiguration = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
        }

        setContentView(R.layout.leistungen_bas_zusammenfassung);
        context = this;

        TableLayout zusammenfassungTable = (TableLayout) findViewById(R.id.ZusammenfassungTable);

        final View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                AppUtils.vibrate2(v.getContext());

                switch (id) {
                    case R.id.MENU_BACK_BUTTON:
                        // Leaves the summary at once with the slide-right animation, with no
                        // confirmation since nothing is edited here.
                        finish();
                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                        break;
                    default:
                        break;
                }
            }
        };

        TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
        backButton.setOnClickListener(backClickListener);

        // Daten laden
        loadSummaryData();

        // Durch alle Bauvorhaben iterieren und die Positionen anzeigen
        for (int costCenterId : AppState.recording.getTimesForEmployees()) {

            if ((savedConfiguration.currentBauvorhaben != 0) && (costCenterId != savedConfiguration.currentBauvorhaben))
                continue;

            ServiceSummaryAdapter dataListAdapter = new ServiceSummaryAdapter(context,
                    AppState.recording.getAssignmentsByCode(costCenterId));

            // Headers are only added when the adapter has rows, so a cost center without entries
            // adds nothing, and the row loop below runs zero times.
            if (dataListAdapter.getCount() > 0) {
                int headerViewId = R.layout.leistungen_bas_zusammenfassung_bauvorhabenheader;
                zusammenfassungTable.addView(createKostenstelleView(headerViewId, costCenterId));
                zusammenfassungTable.addView(inflateLayout(R.layout.leistungen_bas_zusammenfassung_pos_header));
            }

            for (int j = 0; j < dataListAdapter.getCount(); j++) {
                // Passing null as convertView makes the adapter build a fresh view for each row,
                // which is needed because every row stays in the table instead of being recycled.
                zusammenfassungTable.addView(dataListAdapter.getView(j, null, zusammenfassungTable));
                zusammenfassungTable.addView(createDividerView());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one onCreate reads, or the building filter is lost on recreation.
        super.onSaveInstanceState(savedInstanceState);

        // Zustand für Wiederherstellung speichern
        savedInstanceState.putParcelable("currentActivityData", savedConfiguration);
    }
}
