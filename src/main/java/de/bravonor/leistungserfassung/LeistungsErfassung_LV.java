/*
 * Lets the user pick LV positions for one building (`bauId`) inside an hour recording, then hands
 * off to the next entry screen. The picks live in `positions`, which is loaded from
 * `AppState.recording` in onCreate. That list changes through the editor result (request 100), the
 * new-position result (request 111) and delete confirmation, and is written back with
 * `updateServiceItems` when moving on, going back or saving state. The `isMultiLv` setting decides
 * between a flat cursor list and an expandable list. In multi mode, dialogs 6 and 7 first show a
 * server-synced list from which the level is chosen, and `addListener` or `editListener` then
 * routes that choice.
 */
package de.bravonor.leistungserfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.customclass.SelectedLVPosition;

import app.adapter.ChecklistCursorAdapter;
import app.adapter.PositionExpandableAdapter;
import app.adapter.ProjectListAdapter;

import app.model.ResultCallback;
import app.model.ResultHolder;
import app.model.SelectionListener;
import app.model.SwipeResultActivity;

import app.model2.Building;
import app.model2.CatalogEntry;
import app.model2.HourRecording;
import app.model2.ServiceItem;
import app.model2.Voucher;

import app.sync.DataSyncManager;

import java.util.ArrayList;

import state.AppState;

public class LeistungsErfassung_LV extends SwipeResultActivity {

	private static final String logTag = LeistungsErfassung_LV.class
			.getSimpleName() + ",";

	/**
	 * Static, so the current pick is shared by every instance of this screen and outlives a
	 * recreated activity. The delete button and dialog 1 read it.
	 */
	private static SelectedLVPosition selectedPosition = null;
	private Cursor cursor;
	private ListViewWithGesture listView = null;
	private ExpandableListView expandableListView = null;
	private ChecklistCursorAdapter listAdapter = null;
	private PositionExpandableAdapter expandableAdapter = null;
	private ArrayList<SelectedLVPosition> positions = null;
	private Context appContext = null;
	/**
	 * Building whose LV positions are shown; taken from the `BAUID` extra or from the saved config
	 * bundle.
	 */
	private int bauId = 0;
	private int erfassungId = 0;
	private AlertDialog dialog = null;
	/**
	 * Level last opened in the editor or new-position screen. refreshAdapters uses it to decide
	 * which labels are shown as checked in the flat list.
	 */
	private int idLv = 0;
	/**
	 * Holds the `BAUID`, `ID_LV` and `ID` values, so the same values come back after recreation
	 * through onSaveInstanceState.
	 */
	private Bundle configBundle = null;

	/**
	 * Listen für lange Klicks auf Elemente
	 */
	SelectionListener longPressListener = new SelectionListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemSelected(Integer postion, boolean longpress, Object value) {
			if (value != null)
				try {
					// In multi mode the expandable adapter passes the position object itself. In
					// flat mode the position is rebuilt from column 1 of the cursor row, always
					// with level 0.
					if (AppState.getSettings().isMultiLv()) {
						selectedPosition = (SelectedLVPosition) value;
					} else {
						listView.setItemChecked(postion, true);
						Cursor c = (Cursor) listAdapter.getItem(postion);
						selectedPosition = new SelectedLVPosition(0,
								c.getString(1));
					}
					// A plain tap only records the selection; the delete button later acts on it,
					// while a long press opens the confirmation at once.
					if (longpress && selectedPosition != null)
						showDialog(1); // DELETE Dialog
				} catch (Exception e) {
					Log.e("bau-mobil", logTag + "longItemPressedListener:"
							+ e.getMessage());
				}
		}
	};
	/**
	 * Listen für ausgewählte Elemente
	 */
	SelectionListener editListener = new SelectionListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemSelected(Integer postion, boolean longpress, Object value) {
			try {
				// Closes the level chooser before moving on, so it is not left behind the next
				// screen.
				if (dialog != null)
					dialog.dismiss();
				// The adapter may pass either a bare level id or a CatalogEntry; both end up as a
				// level number for the editor.
				if (value instanceof Integer) {
					openEditor((Integer) value);
				} else if (value instanceof CatalogEntry) {
					CatalogEntry entry = ((CatalogEntry) value);
					openEditor(entry.level);
				}
			} catch (Exception e) {
			}
		}
	};

	SelectionListener addListener = new SelectionListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemSelected(Integer postion, boolean longpress, Object value) {
			try {
				if (dialog != null)
					dialog.dismiss();
				// Same routing as editListener, but it opens the new-position screen instead of
				// the editor.
				if (value instanceof Integer) {
					openNewPosition((Integer) value);
				} else if (value instanceof CatalogEntry) {
					CatalogEntry entry = ((CatalogEntry) value);
					openNewPosition(entry.level);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Menü Buttons der Titelleiste
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {

				int id = v.getId();
				AppUtils.vibrate2(v.getContext());
				switch (id) {

				case R.id.MENU_NEXT_BUTTON:
					// zum nächsten Schritt
					openNextStep();
					break;
				// Multi mode must first ask which level the new position belongs to (dialog 6);
				// flat mode always uses level 0.
				case R.id.MENU_PLUS_BUTTON:
					// neue Position
					if (AppState.getSettings().isMultiLv()) {
						showDialog(6);
					} else {
						openNewPosition(0);
					}
					break;
				// Multi mode asks for the level first (dialog 7); flat mode edits the building's
				// single LV, looked up by `getLvId(bauId)`.
				case R.id.MENU_EDIT_BUTTON:

					// show Selector for Level
					if (AppState.getSettings().isMultiLv()) {
						showDialog(7);
					} else {
						// edit position
						openEditor(AppState.getDatabase().getLvId(bauId));
					}
					break;
				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;
				// Without a prior selection only a toast is shown, so dialog 1 never opens with a
				// null `selectedPosition`.
				case R.id.MENU_DELETE_BUTTON:
					if (selectedPosition != null) {
						showDialog(1);

					} else {
						AppUtils.showToastWithBackground(getAppContext(),
								R.string.NO_Mitarbeiter_selected,
								R.drawable.toastbackground_positivemessage);
					}
					break;

				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The `id` argument is the dialog id, not a database id: 7 wires taps to editListener and any
	 * other value to addListener. The row layout is chosen from the two settings `isMultiLv` and
	 * `isSortByNumber`, giving four combinations.
	 */
	private ProjectListAdapter createBauvorhabenAdapter(int id) {
		Cursor c = AppState.getDatabase().queryBauvorhabenCursor(bauId);
		int count = c.getCount();
		Log.i("bau-mobil", " Bauvorhabencount:" + String.valueOf(count));
		// When the building has no rows, its stored LV date is cleared by passing null to
		// updateProjectLvDate.
		if (count == 0) {
			AppState.getDatabase().updateProjectLvDate(bauId, null);
		}
		int[] to = { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
		String[] from = { "Bezeichnung", "_id" };
		int layout = 0;
		if (AppState.getSettings().isMultiLv()) {
			if (AppState.getSettings().isSortByNumber()) {
				layout = R.layout.bauvorhaben_lv_item;
			} else {
				layout = R.layout.bauvorhaben_lv_bezeichnungfirst_item;
			}

		} else {
			if (AppState.getSettings().isSortByNumber()) {
				layout = R.layout.bauvorhaben_item;
			} else {
				layout = R.layout.bauvorhaben_bezeichnungfirst_item;
			}

		}
		ProjectListAdapter adapter = new ProjectListAdapter(
				getApplicationContext(), layout, c, from, to, null, 0);
		adapter.setTextColors(AppUtils.getColorStateList(appContext,
				R.color.dialog_textcolors));
		// Resets the remembered level each time the chooser list is built, so refreshAdapters
		// starts from level 0 until a level is chosen.
		idLv = 0;

		if (id == 7) {
			adapter.setSelectionListener(editListener);
		} else {
			adapter.setSelectionListener(addListener);
		}

		return adapter;
	}

	private void refreshList() {

		if (AppState.getSettings().isMultiLv()) {
			loadExpandableList();
		} else {
			loadListView();

		}
	}

	private void loadListView() {
		// Closes the previous cursor before querying again, since each reload creates a new one.
		releaseResources();
		// Level argument 0 matches flat mode, where every position is stored with level 0.
		cursor = AppState.getDatabase().queryLeistungen(positions, bauId, 0);
		int[] to = new int[] { R.id.LV_posNummer, R.id.LV_posText };
		String[] from = new String[] { "PosNr_Gesamt", "Bezeichnung" };

		listAdapter = new ChecklistCursorAdapter(getApplicationContext(),
				R.layout.leistungverzeichnis_item, cursor, from, to, null);
		listAdapter.addClickListener(longPressListener);
		listAdapter.setListener(this);

		listView.setAdapter(listAdapter);
	}

	private void loadExpandableList() {
		// The expandable adapter is built straight from the `positions` list rather than from a
		// cursor.
		expandableAdapter = new PositionExpandableAdapter(
				getApplicationContext(), positions, bauId);
		expandableAdapter.addListener(longPressListener);

		expandableListView.setAdapter(expandableAdapter);

	}

	private void deleteSelected() {
		if (selectedPosition != null) {
			// Removal relies on equality of SelectedLVPosition; the trimmed list is written to the
			// recording at once, so the deletion survives even if the user leaves without saving.
			positions.remove(selectedPosition);
			selectedPosition = null;
			AppState.recording.updateServiceItems(positions, bauId);

			refreshAdapters();

		}
	}

	private void refreshAdapters() {
		refreshList();
		if (AppState.getSettings().isMultiLv()) {
			expandableAdapter.notifyDataSetChanged();
		} else {
			// Only labels at the current level are marked. Example: positions (5,"A") and (0,"B")
			// with `idLv` 0 yield ["B"].
			ArrayList<String> selectedIds = new ArrayList<String>();
			for (SelectedLVPosition pos : positions) {
				if (pos.position == idLv)
					selectedIds.add(pos.label);
			}
			listAdapter.setSelectedIds(selectedIds);
			listAdapter.notifyDataSetChanged();
		}
	}

	private void openEditor(int level) {
		// open Editor for position
		Intent dlg = AppUtils.buildScreenIntent(appContext, 566,
				AppState.recording.getPlanningId());
		dlg.putExtra("BAUID", bauId);
		dlg.putExtra("ID_LV", level);
		dlg.putParcelableArrayListExtra("SELECTED_LVPOS", positions);
		// Remembered so the result merge and the checked marks refer to the same level.
		idLv = level;
		startActivityForResult(dlg, 100);
	}

	private void openNextStep() {
		try {
			// The selection is stored first, so the recording's service items reflect the latest
			// picks before the first one is read below.
			if (positions != null && AppState.recording != null)
				// store the current selection in the recording
				AppState.recording.updateServiceItems(positions, bauId);
			Log.d("bau-mobil",
					logTag
							+ " current Erfassung ID "
							+ String.valueOf(AppState.recording
									.getPlanningId()) + " from:"
							+ AppState.recording.formatRecordDate());
			// With nothing picked the screen stays put. Otherwise the next screen opens on the
			// recording's first service item with index 0, and CLEAR_TOP drops screens above it in
			// the task.
			if (positions.size() > 0) {
				ArrayList<ServiceItem> leistungList = AppState.recording
						.getServiceItems(bauId);
				// navigate to the first position of the leistung list
				SelectedLVPosition pos = leistungList.get(0).toSelectedPosition();

				Intent dlg = AppUtils.buildScreenIntent(getAppContext(), 563,
						erfassungId);
				dlg.putExtra("POSID", pos);
				dlg.putExtra("POS", 0);
				dlg.putExtra("BAUID", bauId);
				dlg.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(dlg);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
	}

	private void saveAndExit() {
		// Stores the picks, then persists through saveWithLock, and only then finishes; finishing
		// first would leave the last changes unsaved.
		AppState.recording.updateServiceItems(positions, bauId);
		AppState.recording.saveWithLock();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	protected void openNewPosition(int level) {
		// Screen 561 returns a voucher id and level under request code 111.
		Intent dlg = AppUtils.buildScreenIntent(appContext, 561,
				AppState.recording.getPlanningId());
		dlg.putExtra("BAUID", bauId);
		dlg.putExtra("ID_LV", level);

		idLv = level;

		startActivityForResult(dlg, 111);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are passed on to the superclass unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
				try {
					// après édition
					ArrayList<SelectedLVPosition> temp = data
							.getParcelableArrayListExtra("SELECTED_LVPOS");
					// Without an `ID_LV` extra, the building's LV id counts as the level that was
					// edited.
					int parentId = data.getIntExtra("ID_LV",
							AppState.getDatabase().getLvId(bauId));
					if (parentId == 0 && temp != null) {
						// the tree has just loaded the site's LV, which was not on the device: the picks belong to it
						idLv = parentId = AppState.getDatabase().getLvId(bauId);
						for (SelectedLVPosition pos : temp)
							pos.position = parentId;
					}
					// Only entries at `parentId` are candidates for removal, so picks on other
					// levels are kept. Entries from `temp` that are not already present are then
					// appended, which avoids duplicates.
					ArrayList<SelectedLVPosition> forRemoval = new ArrayList<SelectedLVPosition>();
					ArrayList<SelectedLVPosition> forAdd = new ArrayList<SelectedLVPosition>();

					if (temp != null && positions != null) {
						for (SelectedLVPosition pos : positions) {
							if (pos.position == parentId && !temp.contains(pos.label)) {
								forRemoval.add(pos);
							}
						}

						// Removal runs before additions, so freshly returned picks cannot be
						// removed again in the same pass.
						positions.removeAll(forRemoval);
						// merge the results back
						for (SelectedLVPosition pos : temp) {
							if (!positions.contains(pos))
								forAdd.add(pos);
						}

						positions.addAll(forAdd);
					}
					// Guarantees a list for refreshAdapters and later writes even when nothing
					// came back.
					if (positions == null)
						positions = new ArrayList<SelectedLVPosition>();


					refreshAdapters();

				} catch (Exception e) {
					Log.e("bau-mobil",
							logTag + "onActivityResult ex:\n\r" + e.toString());
				}
				break;
			case 111:
				// add a new position
				int nachtragId = data.getIntExtra("NACHTRAG_ID", 0);
				int posId = data.getIntExtra("ID_LV", 0);
				Voucher voucher = AppState.getDatabase().findVoucher(nachtragId);
				SelectedLVPosition position = new SelectedLVPosition(posId,
						voucher.code);
				// A new entry rebuilds the list; an existing one only refreshes the checked marks.
				if (!positions.contains(position)) {
					positions.add(position);
					refreshList();
				} else {
					refreshAdapters();
				}

				break;

			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		saveAndExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		positions = new ArrayList<SelectedLVPosition>();
		// On first launch the config comes from the intent, and a fresh HourRecording for the `ID`
		// extra replaces the global recording. On recreation only the saved config is read and the
		// global recording is reused.
		if (savedInstanceState == null) {
			configBundle = new Bundle();
			Intent intent = getIntent();
			if (intent.getExtras().containsKey("BAUID")) {
				configBundle.putInt("BAUID", getIntent().getExtras()
						.getInt("BAUID"));
			}
			if (intent.getExtras().containsKey("ID_LV")) {
				// take over the level passed by the caller
				configBundle.putInt("ID_LV", intent.getExtras()
						.getInt("ID_LV"));

			}
			configBundle.putInt("ID", getIntent()
					.getExtras().getInt("ID"));
			erfassungId = configBundle.getInt("ID");

			try {
				AppState.recording = null;
				AppState.recording = new HourRecording(erfassungId);

			} catch (Exception e) {
				Log.e("bau-mobil", logTag + e.getMessage());
				AppUtils.showToast(appContext, R.string.DialogErrorReport);

			}
		} else {
			if (savedInstanceState.containsKey("CONFIG")) {
				configBundle = savedInstanceState
						.getParcelable("CONFIG");
				erfassungId = configBundle.getInt("ID");
			}
		}
		// Fields are always re-read from the config bundle, whichever branch filled it.
		if (configBundle.containsKey("BAUID"))
			bauId = configBundle.getInt("BAUID");
		if (configBundle.containsKey("ID_LV"))
			idLv = configBundle.getInt("ID_LV");
		erfassungId = configBundle.getInt("ID");
		setContentView(R.layout.leistungserfassung_lv);
		expandableListView = (ExpandableListView) findViewById(R.id.LeistungLVExpandableListView);
		expandableListView.setChildIndicator(null);
		listView = (ListViewWithGesture) findViewById(R.id.LeistungenLVlistView);
		TextView b = (TextView) findViewById(R.id.bauvorhabenTxt);
		Building bv = AppState.getDatabase().getBuilding(bauId);
		if (bv != null) {
			b.setText(bv.toString());
		}

		// Only one of the two lists is visible at a time. The swipe listener is attached only to
		// the flat list, so gestures in multi mode do not reach onSelect.
		if (AppState.getSettings().isMultiLv()) {
			expandableListView.setItemsCanFocus(true);
			expandableListView.setFocusable(true);
			expandableListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			listView.setVisibility(View.GONE);
			expandableListView.setVisibility(View.VISIBLE);
		} else {
			expandableListView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setItemsCanFocus(true);
			listView.setFocusable(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			listView.setSwipeListner(this);
		}

		TextView v = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		v.setOnClickListener(buttonClickListener);

		v = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		v.setOnClickListener(buttonClickListener);

		v = (TextView) findViewById(R.id.MENU_PLUS_BUTTON);
		v.setOnClickListener(buttonClickListener);

		v = (TextView) findViewById(R.id.MENU_EDIT_BUTTON);
		v.setOnClickListener(buttonClickListener);

		Log.d("bau-mobil",
				logTag
						+ " load Erfassung ID "
						+ String.valueOf(erfassungId)
						+ " from:"
						+ AppState.recording.formatRecordDate());
		// Keeps the empty list from above when the recording has no picks for this building.
		if (AppState.recording.getSelectedPositions(bauId) != null) {
			positions = AppState.recording.getSelectedPositions(bauId);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		// Delete confirmation. Its message text is replaced with the concrete position in
		// onPrepareDialog each time it is shown.
		case 1:
			dlg = new AlertDialog.Builder(this)
					.setMessage(R.string.Delete_LV_txt)
					.setPositiveButton(R.string.DialogYes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									try {
										deleteSelected();
									} catch (Exception e) {
										Log.e("bau-mobil",
												logTag + e.getMessage());
									}

								}
							})
					.setNegativeButton(R.string.DialogNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();

			return dlg;

		case 6:
		case 7:
			// Dialogs 6 and 7 share this code. The adapter is built from local data first, and a
			// sync for the building starts in the background.
			DataSyncManager syncManager = new DataSyncManager(this,
					AppState.getSettings().getServer(), AppState.getSettings()
							.getPort(), AppUtils.getDeviceId(this),
					AppState.getSettings().isUseWebServer());
			// load the adapter
			Building bv = AppState.getDatabase().getBuilding(bauId);

			final ProjectListAdapter adapter = createBauvorhabenAdapter(id);
			syncManager.startBauvorhabenLvSync(bv, new ResultCallback() {

				@Override
				public void onResult(Object result) {
					ResultHolder syncResult = (ResultHolder) result;
					// Result codes below 100 swap in a freshly queried adapter. The callback reads
					// the `dialog` field, which builder.create() assigns further down.
					if (syncResult != null && syncResult.code < 100) {

						dialog.getListView().setAdapter(
								createBauvorhabenAdapter(id));

					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Checked index 1 and a null listener: taps are handled by the adapter's own selection
			// listener set in createBauvorhabenAdapter.
			builder.setSingleChoiceItems(adapter, 1, null);
			builder.setCancelable(true);
			// showDialog caches dialogs by id; removing both forces onCreateDialog to build a new
			// adapter and the right listener next time.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					removeDialog(7);
					removeDialog(6);

				}
			});
			View titleBV = getLayoutInflater().inflate(
					R.layout.custom_dialog_header, null);
			// Tapping the custom header closes the chooser.
			titleBV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}

				}
			});
			TextView title_txt = (TextView) titleBV
					.findViewById(R.id.custom_menu_item_caption);
			title_txt.setText(R.string.choice_Bauvorhaben_txt);
			builder.setCustomTitle(titleBV);

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						removeDialog(id);
					} catch (Exception e) {

					}
				}
			});
			return dialog;
		default:

			return super.onCreateDialog(id);
		}

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		switch (id) {
		case 1:
			// Looks up the selected position and uses column 2 as its number in the message.
			// Example: number "01.02" and label "A" give "01.02(A)".
			if (selectedPosition != null) {
				ArrayList<SelectedLVPosition> lvPositions = new ArrayList<SelectedLVPosition>();
				lvPositions.add(selectedPosition);
				Cursor cursor = AppState.getDatabase().queryLeistungen(lvPositions,
						bauId, 0);

				cursor.moveToFirst();
				String posNummer = cursor.getString(2);
				cursor.close();
				String label = selectedPosition.label;
				String msg = String.format(getResources().getString(
						R.string.Delete_LV_txt), posNummer + "(" + label
						+ ")");
				((AlertDialog) dlg).setMessage(msg);

			}
			break;
		case 6:
		case 7:
			// Single choice is reset on every show, so an earlier pick is never shown as still
			// checked.
			dialog.getListView().setItemsCanFocus(true);
			dialog.getListView().setFocusable(true);
			dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			dialog.getListView().clearChoices();
		}
		super.onPrepareDialog(id, dlg);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {

		// Rebuilds the list each time the screen returns to the front, for example after the
		// editor closes.
		refreshList();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The config bundle is what onCreate reads back under `CONFIG` when the activity is
		// recreated.
		outState.putParcelable("CONFIG", configBundle);
		outState.putInt("ID",
				configBundle.getInt("ID"));
		// Picks are pushed to the recording only when there are any; an empty list leaves the
		// stored items as they are.
		if (positions.size() > 0) {
			AppState.recording.updateServiceItems(positions, bauId);
		}// store information about the current entry if present

	}

	@Override
	public boolean onSearchRequested() {
		// Only flat mode has a single LV to open; returning false means no search UI is started.
		if (!AppState.getSettings().isMultiLv()) {
			this.openEditor(AppState.getDatabase().getLvId(bauId));
		}
		return false;
	}

	@Override
	public void releaseResources() {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	public void onSelect(int which) {
		switch (which) {
		case 1:
			// to back
			saveAndExit();
			break;
		case 2:
			// go to next
			openNextStep();
			break;

		}
	}

}
