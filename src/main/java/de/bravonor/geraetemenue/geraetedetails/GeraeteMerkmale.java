/*
 * Loads a device's characteristics each time the screen resumes and groups them by their parentId.
 * Group names come from the database's measurement cursor, and the list is shown with every group
 * expanded. The download task, the delete task and the edit fragment all report back through
 * onResult. A ValueList answer replaces the shown list, while an Integer or Entity answer starts a
 * fresh load. A tapped row's Entity tag becomes the selection that the edit and delete buttons act
 * on, and each load clears it. The new, edit and delete buttons are visible only when the settings
 * allow writing characteristics.
 */
package de.bravonor.geraetemenue.geraetedetails;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.adapter.CharacteristicListAdapter;
import app.devicedetails.MerkmalEditFragment;
import app.model.ResultCallback;
import app.model.ValueList;
import app.model2.CharacteristicGroup;
import app.model2.Entity;
import app.task.FeatureDeleteTask;
import app.task.FeatureDownloadTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import state.AppState;

/**
 * Screen 466 of the device menu: the characteristics (Merkmale) of a device or vehicle, grouped by characteristic group.
 * A characteristic can be added, edited ({@link MerkmalEditFragment}) and deleted (FeatureDeleteTask) when the
 * settings allow writing characteristics. Extra "ID": the cost centre of the device (else the scanned device).
 */
public class GeraeteMerkmale extends AppCompatActivity implements ResultCallback {

    private static final String logTag = GeraeteMerkmale.class.getSimpleName() + ",";

    private int deviceId = 0;
    private ExpandableListView listView = null;
    private TextView emptyView = null;
    /**
     * Replaced by each load result in onResult. The new button and showMerkmale both iterate over
     * it.
     */
    private ValueList<Entity> merkmale = new ValueList<Entity>(null);
    /**
     * The row last tapped in the list. It is reset to null on every load, so edit and delete act
     * only on a row chosen from the current list.
     */
    private Entity selected = null;
    private FeatureDownloadTask loadTask = null;

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            if (id == R.id.MENU_BACK_BUTTON) {
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            } else if (id == R.id.MENU_NEW_BUTTON) {
                // A new characteristic gets the device id in rowCount. The kind of every listed
                // characteristic is passed to the editor as usedIds.
                Entity merkmal = new Entity();
                merkmal.rowCount = deviceId;
                ArrayList<Integer> usedIds = new ArrayList<Integer>();
                for (Entity e : merkmale) {
                    usedIds.add(e.kind);
                }
                showEditor(merkmal, usedIds);
            } else if (id == R.id.MENU_EDIT_BUTTON) {
                if (selected != null) {
                    // Editing passes null usedIds, unlike adding.
                    showEditor(selected, null);
                }
            } else if (id == R.id.MENU_DELETE_BUTTON) {
                if (selected != null) {
                    confirmDelete(selected);
                }
            }
        }
    };

    private void showEditor(Entity merkmal, ArrayList<Integer> usedIds) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            MerkmalEditFragment fragment = MerkmalEditFragment.newInstance(this, merkmal, fm, usedIds);
            fragment.show(fm.beginTransaction(), "editmerkmal");
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "editmerkmal:" + ex.getMessage());
        }
    }

    private void confirmDelete(final Entity merkmal) {
        // The confirmation text is the resource string formatted through MessageFormat with the
        // characteristic's name.
        String message = MessageFormat.format(getString(R.string.Dialog_deleteMerkmal), merkmal.name);
        AppUtils.showStyledDialog(this, message, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes for either button. Only the positive button deletes.
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    merkmal.hidden = false; // the whole characteristic, not only its document
                    // The activity is passed as both arguments. The task's Integer answer arrives
                    // in onResult, which reloads the list.
                    new FeatureDeleteTask(GeraeteMerkmale.this, GeraeteMerkmale.this).execute(merkmal);
                }
            }
        });
    }

    private void loadMerkmale() {
        selected = null;
        // Without a positive device id nothing is loaded, but the selection is still cleared.
        if (deviceId > 0) {
            loadTask = new FeatureDownloadTask(this, this, false);
            loadTask.execute(deviceId);
        }
    }

    private void showMerkmale() {
        HashMap<Integer, String> groupNames = new HashMap<Integer, String>();
        Cursor c = null;
        try {
            // Column 0 is read as the group id and column 1 as its name. A failure is logged and
            // leaves the map partly filled, so the affected groups get empty names.
            c = AppState.getDatabase().getMeasurementCursor();
            while (c.moveToNext()) {
                groupNames.put(c.getInt(0), c.getString(1));
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "groups:" + ex.getMessage());
        } finally {
            // Closed in finally, so the cursor is released on success and on failure.
            if (c != null) c.close();
        }

        List<Map<String, CharacteristicGroup>> groups = new ArrayList<Map<String, CharacteristicGroup>>();
        List<List<Map<String, Entity>>> children = new ArrayList<List<Map<String, Entity>>>();
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        // Groups appear in the order their first characteristic appears, and groupIds keeps the
        // same indices as groups and children. Example: parentIds 7, 3, 7 give groups [7, 3] with
        // children [[first, third], [second]].
        for (Entity e : merkmale) {
            int index = groupIds.indexOf(e.parentId);
            if (index < 0) {
                groupIds.add(e.parentId);
                // A group id missing from the database map gets an empty name.
                String name = groupNames.containsKey(e.parentId) ? groupNames.get(e.parentId) : "";
                Map<String, CharacteristicGroup> group = new HashMap<String, CharacteristicGroup>();
                group.put("GROUP", new CharacteristicGroup(e.parentId, name));
                groups.add(group);
                children.add(new ArrayList<Map<String, Entity>>());
                index = groupIds.size() - 1;
            }
            Map<String, Entity> child = new HashMap<String, Entity>();
            child.put("MERKMAL", e);
            children.get(index).add(child);
        }

        CharacteristicListAdapter adapter = new CharacteristicListAdapter(this, groups, R.layout.merkmal_groupitem,
                children, R.layout.merkmal_groupitem, false);
        listView.setAdapter(adapter);
        // Every group is expanded, so all characteristics are visible without tapping a group.
        for (int i = 0; i < groups.size(); i++) {
            listView.expandGroup(i);
        }
        // The empty-list hint is shown only when there is no characteristic.
        emptyView.setVisibility(merkmale.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResult(Object result) {
        try {
            if (result instanceof ValueList) {
                // The download task's answer replaces the list and rebuilds the adapter.
                merkmale = (ValueList<Entity>) result;
                showMerkmale();
            } else if (result instanceof Integer) {
                // answer of the delete task
                loadMerkmale();
            } else if (result instanceof Entity) {
                // the editor saved or removed something
                loadMerkmale();
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Leaves with the same slide animation as the back button.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geraetemerkmale_tab);
        setTitle(R.string.main_GeraetMerkmale);

        // Uses the "ID" extra when it is positive, otherwise the current device. If neither gives
        // an id, deviceId stays 0 and loadMerkmale never loads.
        deviceId = getIntent().getIntExtra("ID", 0);
        if (deviceId <= 0 && AppState.currentDevice != null) {
            deviceId = AppState.currentDevice.getId();
        }

        listView = (ExpandableListView) findViewById(R.id.merkmaleListView);
        emptyView = (TextView) findViewById(R.id.emptylist);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only rows tagged with an Entity become the selection. Returning true consumes
                // the click either way.
                if (v.getTag() instanceof Entity) {
                    selected = (Entity) v.getTag();
                    v.setSelected(true);
                }
                return true;
            }
        });

        findViewById(R.id.MENU_BACK_BUTTON).setOnClickListener(clickListener);
        boolean writable = AppState.getSettings().isCanWriteMerkmal();
        int[] editIds = {R.id.MENU_NEW_BUTTON, R.id.MENU_EDIT_BUTTON, R.id.MENU_DELETE_BUTTON};
        for (int editId : editIds) {
            View button = findViewById(editId);
            // The edit buttons get the listener even when hidden, but a GONE view cannot be
            // clicked.
            button.setVisibility(writable ? View.VISIBLE : View.GONE);
            button.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only at creation, so the list is fetched again whenever the
        // screen returns to the front.
        loadMerkmale();
    }
}
