/*
 * Edits the device list of the current project. onCreate seeds selectedIds from the project's
 * positions and onResume builds the list from them. The search screen replaces the list through
 * onActivityResult, and the next onResume redraws it. A row tap records its id in the static
 * selectedId; a long tap or the delete button opens dialog 1, whose confirmation removes that id
 * and reloads. Next writes the ids to the project with the flag true, saves and opens screen 400;
 * back writes them with the flag false and finishes, and swipes map to these two actions.
 */
package de.bravonor.geraeteerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.search.Editselected_Geraete;

import java.util.ArrayList;

import app.adapter.DeviceCursorAdapter2;

import app.model.SelectionListener;
import app.model.SwipeActivity;

import app.model2.CostCenter;

import state.AppState;

public class GeraeteVeraenderungGeraete extends SwipeActivity {
	final private static String logTag = GeraeteVeraenderungGeraete.class.getSimpleName() + ",";

	private ListViewWithGesture listView = null;
	private DeviceCursorAdapter2 adapter = null;
	private Cursor cursor;

	/**
	 * Static, so the selected row id outlives this activity instance; -1 means nothing is
	 * selected, and every check tests for a value greater than zero.
	 */
	private static Integer selectedId = -1;
	private ArrayList<Integer> selectedIds = null;

	/**
	 * Registered on the adapter in loadDevices: checks the tapped row, remembers its id, and on a
	 * long tap asks whether to delete it.
	 */
	SelectionListener itemCheckListener = new SelectionListener() {
		@Override
		public void onItemSelected(Integer position, boolean long_click, Object rowid) {
			listView.setItemChecked(position, true);
			selectedId = (Integer) rowid;
			if (long_click) {
				showDialog(1);
			}
		}
	};

	final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// Get Id of Button
				int btn = v.getId();

				AppUtils.vibrate2(v.getContext());

				switch (btn) {
				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;
				case R.id.MENU_NEXT_BUTTON:
					proceedToNext();
					break;
				case R.id.MENU_DELETE_BUTTON:
					// Without a selected row, only a toast appears instead of the delete dialog.
					if (selectedId > 0) {
						showDialog(1);
					} else {
						AppUtils.showToastWithBackground(getAppContext(), R.string.NO_Mitarbeiter_selected, R.drawable.toastbackground_positivemessage);
					}
					break;
				case R.id.MENU_EDIT_BUTTON:
					openSearch();
					break;
				case R.id.MENU_BACK_BUTTON:
					saveAndExit();
					break;
				}
			} catch (Exception x) {
				Log.e("bau-mobil", logTag + " MenuOnclickListner:" + x.getMessage());
			}
		}
	};

	/**
	 * Called from onResume and after a deletion; builds a fresh cursor and adapter over
	 * selectedIds, with no rows preselected.
	 */
	private void loadDevices() {
		// Create the result Cursor
		cursor = AppState.getDatabase().queryDevices(selectedIds);

		// The names of the cursor columns to display in the view
		String[] cursorColumns = new String[] { "GeraeteBezeichnung", "_id" };
		int[] adapterRowViews = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };

		int rowLayoutId = AppState.getSettings().isSortGeraetByNumber() ? R.layout.geraete_item : R.layout.geraete_bezeichnungfirst_item;

		adapter = new DeviceCursorAdapter2(this, rowLayoutId, cursor, cursorColumns, adapterRowViews, null);
		adapter.addRowListener(itemCheckListener);
		adapter.setRowSelectionListener(this);

		// Sets the ListView's backing adapter.
		listView.setAdapter(adapter);
	}

	/**
	 * selectedId is an Integer, so remove(Object) deletes the element equal to that id rather than
	 * the element at that index. The selection is then reset and the list rebuilt.
	 */
	private void deleteSelectedDevice() {

		if (selectedId > 0) {
			selectedIds.remove(selectedId);
			selectedId = -1;

			adapter.notifyDataSetChanged();
			loadDevices();
		}
	}

	private void openSearch() {
		Intent i = new Intent(getApplicationContext(), Editselected_Geraete.class);
		i.putIntegerArrayListExtra("SELECTEDGERAET", selectedIds);
		startActivityForResult(i, 0);
	}

	/**
	 * updatePositions runs with the flag true even for an empty list, but the short-circuit
	 * reaches save only when the list has entries. An empty list or a failed save shows the
	 * no-data toast and stays on this screen.
	 */
	private void proceedToNext() {
		AppState.currentProject.updatePositions(selectedIds, true);
		if (selectedIds.size() > 0 && AppState.currentProject.save()) {

			Intent i = AppUtils.buildScreenIntent(getAppContext(), 400, 0);

			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			AppUtils.showToastWithGravity(getAppContext(), R.string.Dialog_NO_Data, R.drawable.toastbackground, 12);
		}
	}

	/**
	 * Writes the ids back with the flag false when either list has entries, so clearing every
	 * device still reaches a project that had positions; with both lists empty, nothing is
	 * written. The activity finishes even if the update throws.
	 */
	private void saveAndExit() {
		try {

			if (selectedIds.size() > 0 || AppState.currentProject.getPositions().size() > 0) {
				AppState.currentProject.updatePositions(selectedIds, false);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Implementation of Swipegesture
	 */

	/* SwipeActivity implementation begins */
	@Override
	public void onSelect(int resource) {
		// Swipe resource 1 behaves like back and 2 like next.
		switch (resource) {
		case 1:
			saveAndExit();
			break;
		case 2:
			proceedToNext();
			break;
		}
	}

	/* SwipeActivity implementation ends */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an accepted result of the search opened with request 0 replaces the list; a missing
		// extra becomes an empty list, so the later size checks work.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			try {

				selectedIds = data.getIntegerArrayListExtra("SELECTEDGERAET");

				if (selectedIds == null) {
					selectedIds = new ArrayList<Integer>();
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + "onActivityResult ex:\n\r" + e.toString());
			}
		} else {
			Log.i("bau-mobil", logTag + "onActivityResult :");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		saveAndExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a current project or its positions, the screen starts with an empty list.
		if (AppState.currentProject != null && AppState.currentProject.getPositions() != null) {
			selectedIds = AppState.currentProject.getPositions().collectIds();
		} else {
			selectedIds = new ArrayList<Integer>();
		}

		setContentView(R.layout.geraeteveraenderung_geraete);
		listView = (ListViewWithGesture) findViewById(R.id.Erfassung_SelectedGeraetelistView);
		listView.setItemsCanFocus(true);
		listView.setFocusable(true);
		// Single choice mode lets setItemChecked in itemCheckListener highlight one row at a time.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSwipeListner(this);

		((TextView) findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(clickListener);
		((TextView) findViewById(R.id.MENU_NEXT_BUTTON)).setOnClickListener(clickListener);

		((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(clickListener);

		((TextView) findViewById(R.id.MENU_EDIT_BUTTON)).setOnClickListener(clickListener);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The dialog is built only once, and onPrepareDialog sets its real message each time it is
		// shown.
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this).setMessage(R.string.Delete_Geraet_txt).setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked OK: remove the selected device */
					deleteSelectedDevice();
				}
			}).setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int count = event.getRepeatCount();
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menue darf nicht verwendet werden:
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id == 1) {
			// Fills the delete text with the selected device's name, followed by its display name
			// in parentheses.
			CostCenter c = AppState.getDatabase().getDevice(selectedId);

			String name = c.name;
			String alternateName = c.getDisplayName();

			String message = String.format(getResources().getString(R.string.Delete_Geraet_txt), name + " (" + alternateName + ")");

			((AlertDialog) dialog).setMessage(message);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {

		// Runs before super.onResume, so the list reflects any ids returned by the search screen.
		loadDevices();

		super.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		openSearch();
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
