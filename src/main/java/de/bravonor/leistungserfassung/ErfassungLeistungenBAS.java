/*
 * Shows the service types assigned to one building (Bauvorhaben) in the hour recording held in
 * AppState.recording. The user can add types through a search screen, remove single types or the
 * whole block, and move to the next capture step. onCreate reads the record id ("ID") and building
 * id ("BAUID") from the intent, or restores them from saved state, then calls loadLeistungsarten,
 * which also decides whether deleting is allowed. Every change goes through AppState.recording and
 * is followed by a list reload. The next button and onSelect lead to screen 502 or 504, or end the
 * capture through confirmFinish.
 */
package de.bravonor.leistungserfassung;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.adapter.SelectableCursorAdapter;
import app.model.SelectionListener;
import app.model.SwipeBaseActivity;
import app.model2.Building;
import app.model2.HourRecording;
import app.model2.LocationEntry;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.SearchLeistungsarten;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import state.AppState;

public class ErfassungLeistungenBAS extends SwipeBaseActivity {

    private static final String logTag = ErfassungLeistungenBAS.class.getSimpleName() + ",";
    /**
     * Set to this activity in onCreate and used for dialogs, toasts and intents.
     */
    private Context context = null;

    /**
     * Holds currentBauvorhaben (the building whose service types are listed) and currentId. It is
     * saved as a parcelable and replaced as a whole on restore.
     */
    private ActivitySavedConfiguration savedConfig;
    /**
     * Switches between edit and new-capture behaviour. In edit mode, finishing jumps to screen 1
     * and the next step keeps the back stack. Otherwise a block deletion is saved with a lock at
     * once, and finishing returns RESULT_CANCELED.
     */
    private boolean editMode = false;

    /**
     * Replaced on every loadLeistungsarten call, so listeners from an earlier load do not carry
     * over.
     */
    private SelectableCursorAdapter adapter = null;

    /**
     * Acts only for a positive id: it stores the id and replaces AppState.recording with a fresh
     * HourRecording for it. For 0 or less, the existing recording stays in place.
     */
    private void initBauvorhaben(Integer idBau) {

        try {

            if (idBau > 0) {
                savedConfig.currentId = idBau;

                AppState.recording = new HourRecording(idBau);
            }

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + ex.getLocalizedMessage());
            AppUtils.showToast(context, R.string.DialogErrorReport);
        }
    }

    /**
     * Binds the "Bezeichnung" and "_id" columns of a cursor over the building's service type ids
     * to the two row views. If any assignment of the building has a priority above 0, the whole
     * list becomes read-only: no delete listener is attached and the plus button is disabled. For
     * example, priorities 0, 0, 2 lock the list at the third entry.
     */
    private void loadLeistungsarten(int bauId) {

        try {

            int[] adapterRowViews = new int[]{R.id.list_Bezeichnung, R.id.list_Nummer};
            String[] from = new String[]{"Bezeichnung", "_id"};
            Cursor items = AppState.getDatabase().getLeistungenCursor(AppState.recording.getServiceTypeIds(bauId));

            boolean hasLeistungsContingent = false;
            Iterator<LocationEntry> itr = AppState.recording.getAssignmentsByCode(bauId).iterator();
            // Stops scanning as soon as one contingent is found, so later entries are not read.
            while (itr.hasNext() && !hasLeistungsContingent) {
                if (itr.next().priority > 0) {
                    hasLeistungsContingent = true;
                }
            }
            int listLayout;
            // The settings choose between a layout that shows the number first and one that shows
            // the name first.
            if (AppState.getSettings().isSortByNumber()){
                listLayout = R.layout.leistungsart_item;

            }else {
                listLayout = R.layout.leistungsart_bezeichnungfirst_item;
            }
            adapter = new SelectableCursorAdapter(getApplicationContext(), listLayout, items, from, adapterRowViews, null);
            getListView().setAdapter(adapter);

            if (!hasLeistungsContingent) {
                adapter.addItemListener(deleteListener);
            }

            TextView searchBtn = (TextView) findViewById(R.id.MENU_PLUS_BUTTON);
            searchBtn.setEnabled(!hasLeistungsContingent);

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + ex.getMessage());
        }
    }

    /**
     * Runs when a row is selected. It looks up the assignment by the row's first cursor column and
     * the current building. A missing entry or one with a priority above 0 is left alone;
     * otherwise the user is asked before that code is removed.
     */
    SelectionListener deleteListener = new SelectionListener() {
        @Override
        public void onItemSelected(Integer position, boolean selectionAction, Object listener) {

            Cursor cursor = (Cursor) adapter.getItem(position);

            final LocationEntry planningLeistung = (LocationEntry) AppState.recording.getAssignmentsList().findByIdPair(cursor.getInt(0), savedConfig.currentBauvorhaben);
            if (planningLeistung == null)
                return;

            if (planningLeistung.priority > 0) {
                // can't delete!
                return;
            }

            String message = MessageFormat.format(context.getString(R.string.Dialog_deleteLeistungsart),
                    planningLeistung.getName());

            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setTitle(R.string.title_leistungserfassung_BAS)
                    .setIcon(2131230822)
                    .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ArrayList<Integer> selItems = AppState.recording.getServiceTypeIds(savedConfig.currentBauvorhaben);
                            // The reduced id list is written back and the list reloaded, which
                            // also re-checks the contingent rule.
                            selItems.remove(planningLeistung.code);

                            AppState.recording.updateAssignments(selItems, savedConfig.currentBauvorhaben);

                            loadLeistungsarten(savedConfig.currentBauvorhaben);
                        }
                    })
                    .setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();

        }
    };


    /**
     * The positive button removes every assignment of the current building. Outside edit mode the
     * recording is saved with a lock right away; then the list is reloaded.
     */
    final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {

            if (button == DialogInterface.BUTTON_POSITIVE) {
                AppState.recording.removeAssignments(savedConfig.currentBauvorhaben);

                if (!editMode) {
                    AppState.recording.saveWithLock();
                }

                loadLeistungsarten(savedConfig.currentBauvorhaben);
            }
        }
    };

    /**
     * Handles the toolbar buttons. Cancel asks before ending the capture. Plus opens the search
     * preselected with the current ids and the building id, using request 501. Delete asks for
     * confirmation through deleteConfirmListener. Next continues without skipping.
     */
    final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            AppUtils.vibrate2(v.getContext());

            Intent intent;

            switch (viewId) {

                case R.id.MENU_CANCEL_BUTTON:
                    confirmFinish();
                    break;
                case R.id.MENU_PLUS_BUTTON:
                    intent = new Intent(context, SearchLeistungsarten.class);
                    intent.putIntegerArrayListExtra("SELECTEDLEISTUNG", AppState.recording.getServiceTypeIds(savedConfig.currentBauvorhaben));
                    intent.putExtra("ID_BAU", savedConfig.currentBauvorhaben);
                    ErfassungLeistungenBAS.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    startActivityForResult(intent, 501);
                    ErfassungLeistungenBAS.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    break;
                case R.id.MENU_DELETE_BUTTON:

                    // With an empty list, the delete button does nothing.
                    if (adapter.getCount() > 0) {

                        String message = MessageFormat.format(context.getResources().getString(R.string.delete_Leistungsartblock),
                                context.getResources().getString(R.string.label_Bauvorhaben) + " " + String.valueOf(savedConfig.currentBauvorhaben));

                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ErfassungLeistungenBAS.this);
                        confirmDialog.setMessage(message);
                        confirmDialog.setTitle(R.string.item_delete_leistung_bas);
                        confirmDialog.setIcon(2131230822);
                        confirmDialog.setPositiveButton(R.string.btn_YES, deleteConfirmListener);
                        confirmDialog.setNegativeButton(R.string.btn_NO, null);
                        confirmDialog.create();
                        confirmDialog.show();
                    }
                    break;
                case R.id.MENU_NEXT_BUTTON:
                    openNextStep(false);
                    break;
            }
        }
    };

    /**
     * A long press on next skips the material capture step. Outside edit mode this goes to the
     * end-of-capture question; in edit mode no screen opens.
     */
    final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            AppUtils.vibrate2(v.getContext());
            openNextStep(true);
            return true;
        }
    };

    /**
     * Proceeds only when the building has at least one assignment, or when skipping; otherwise it
     * shows a toast. Without skipping, it picks screen 502 when the Baskolonnenerfassung setting
     * is on, else 504, and passes the building id, the mode and the record date at midnight.
     */
    private void openNextStep(boolean skipMaterialErfassung) {

        if (AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben).size() > 0 || skipMaterialErfassung) {

            Intent intent = null;

            if (skipMaterialErfassung) {
                if (!editMode) {

                    confirmFinish();
                }
            } else {

                if (AppState.getSettings().isBaskolonnenerfassung()) {
                    intent = AppUtils.buildScreenIntent(getAppContext(), 502, 0);
                } else {
                    intent = AppUtils.buildScreenIntent(getAppContext(), 504, 0);
                }

                intent.putExtra("ID_BAU", savedConfig.currentBauvorhaben);
                intent.putExtra("MODE", editMode);
                intent.putExtra("DATE", AppState.recording.getRecordDateMidnight());
            }

            if (intent != null) {
                // Outside edit mode the next screen clears the activities above it. In edit mode
                // it is pushed onto the current stack, so back returns here.
                if (!editMode) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        } else {
            AppUtils.showToast(context, R.string.Dialog_No_itemsLeistungsErfassung);
        }
    }

    /**
     * The slide-right animation mirrors the slide-left used when moving forward.
     */
    private void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }


    /**
     * Asks a yes/no question. On yes in edit mode, it opens screen 1 with CLEAR_TOP; otherwise it
     * returns RESULT_CANCELED with the original intent. Either way this screen closes with a fade.
     * On no, only the dialog closes.
     */
    public void confirmFinish() {
        final ErfassungLeistungenBAS self = this;

        AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {

                dialog.dismiss();

                if (i == DialogInterface.BUTTON_POSITIVE) {

                    if (editMode) {
                        Intent intent = AppUtils.buildScreenIntent(self, 1, 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        setResult(RESULT_CANCELED, getIntent());
                    }

                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
                }
            }
        });
    }

    /**
     * Selection codes from the base class: 1 goes back, 2 moves to the next step, and any other
     * code is ignored.
     */
    @Override
    public void onSelect(int item) {
        switch (item) {
            case 1:
                // back
                finishWithAnimation();
                break;
            case 2:
                openNextStep(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A search result replaces the building's assignment list with the returned selection,
        // then the list is reloaded.
        if ((resultCode == RESULT_OK) && (requestCode == 501)) {// SearchLeistungsarten

            ArrayList<Integer> selItems = data.getExtras().getIntegerArrayList("SELECTEDLEISTUNG");
            AppState.recording.updateAssignments(selItems, savedConfig.currentBauvorhaben);

            loadLeistungsarten(savedConfig.currentBauvorhaben);
        }

        // Result code 1 from any child screen is passed on to this screen's caller, and this
        // screen then closes.
        if (resultCode == 1) {
            setResult(1, getIntent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.leistungserfassung_bas);
            this.context = this;

            this.savedConfig = new ActivitySavedConfiguration();

            // On a fresh start the intent must carry extras, because getExtras is dereferenced
            // directly.
            if (savedInstanceState == null) {

                Intent intent = getIntent();
                Integer idBau = intent.getExtras().getInt("ID");

                savedConfig.currentBauvorhaben = intent.getExtras().getInt("BAUID");
                savedConfig.currentId = idBau;

                initBauvorhaben(idBau);
            } else {
                if (savedInstanceState.containsKey("currentActivityData")) {
                    // On restore, initBauvorhaben is not run again, so AppState.recording stays as
                    // it is.
                    this.savedConfig = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
                }
            }

            TextView btnSubmit;
            btnSubmit = (TextView) findViewById(R.id.MENU_PLUS_BUTTON);
            btnSubmit.setOnClickListener(buttonClickListener);

            btnSubmit = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
            btnSubmit.setOnClickListener(buttonClickListener);

            btnSubmit = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
            btnSubmit.setOnClickListener(buttonClickListener);
            btnSubmit.setOnLongClickListener(longClickListener);

            TextView dateTxt = (TextView) findViewById(R.id.label_ZusatzerfassungTag);
            // The date label reads AppState.recording, so a recording must already exist even when
            // the id was 0 or less.
            dateTxt.setText(AppState.recording.formatRecordDate());

            TextView bauTxt = (TextView) findViewById(R.id.bauvorhabenTxt);

            // The list loads only for a positive building id found in the database. If the
            // building is not found, the list stays empty with no message. A missing id shows a
            // critical error dialog.
            if (this.savedConfig != null && this.savedConfig.currentBauvorhaben > 0) {
                Building bau = AppState.getDatabase().getBuilding(this.savedConfig.currentBauvorhaben);
                if (bau != null) {
                    bauTxt.setText(bau.toString());

                    loadLeistungsarten(this.savedConfig.currentBauvorhaben);
                }
            } else {
                // this should never happen!
                String errMsg = "Es wurde kein Bauvorhaben gefunden, dies sollte nicht sein!";
                AppUtils.showCriticalErrorDialog(this, errMsg);
            }

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "LeistungsartenBAS onCreate ex:" + ex.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back-key check has an empty body, so back always falls through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the whole configuration, including the building id, for restoring in onCreate.
        outState.putParcelable("currentActivityData", this.savedConfig);
    }

}
