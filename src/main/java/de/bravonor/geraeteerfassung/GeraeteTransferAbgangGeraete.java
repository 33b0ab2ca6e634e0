/*
 * Activity listing the devices chosen for an outgoing transfer, where the user can remove or edit
 * devices and then start the transfer as new or as a release. onCreate restores the shared
 * savedConfiguration from the intent or the saved state, and may offer to fill it from the
 * settings id list. onResume rebuilds the list from a database cursor over those ids and starts
 * DeviceInTransferTask, whose result fills transferList. checkTransferAllowed uses transferList to
 * block devices that are already in a transfer. startTransfer then builds an Order, registers it
 * when releasing, and moves on to the next screen with savedConfiguration carried in intents.
 */
package de.bravonor.geraeteerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import app.adapter.DeviceCursorAdapter2;
import app.model.LabelEntry;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SwipeActivity;
import app.model2.CostCenter;
import app.model2.GeContent;
import app.model2.Order;
import app.model2.Position;
import app.task.DeviceInTransferTask;
import app.task.RegisterTransferItemsTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.AppUtils.DialogButtons;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.search.Editselected_Geraete;

import java.text.MessageFormat;
import java.util.ArrayList;

import state.AppState;
import state.AppState.DeliveryState;

public class GeraeteTransferAbgangGeraete extends SwipeActivity {

	/**
	 * Put in front of every log message; it is built from GeraeteVeraenderungGeraete's simple name
	 * plus a comma.
	 */
	private static final String logPrefix = GeraeteVeraenderungGeraete.class.getSimpleName() + ",";
	/**
	 * Cursor over the devices whose ids are in savedConfiguration.ids; setupAdapter replaces it on
	 * every rebuild.
	 */
	private Cursor cursor;
	private ListViewWithGesture listView = null;
	private DeviceCursorAdapter2 adapter = null;
	private TextView nextButton = null;
	/**
	 * Devices already in a transfer, delivered by DeviceInTransferTask through
	 * validateListListener. While it is null, checkTransferAllowed lets every non-empty selection
	 * through.
	 */
	private ArrayList<LabelEntry> transferList = null;
	/**
	 * Row listener registered with the adapter: it checks the row at index type, stores obj as
	 * selectedPosition (later used as an id by deleteSelected and onPrepareDialog), and on a long
	 * press opens delete dialog 1.
	 */
	SelectionListener itemSelectListener = new SelectionListener() {
		@Override
		public void onItemSelected(Integer type, boolean longAction, Object obj) {
			listView.setItemChecked(type,true);
			selectedPosition = (Integer) obj;
			if (longAction)
				showDialog(1);
		}
	};
	/**
	 * Static, so it is shared by all instances of this activity and survives recreation; -1 means
	 * nothing is selected.
	 */
	private static Integer selectedPosition = -1;
	/**
	 * Holds the selected device ids and currentId; it is passed on under the key
	 * "currentActivityData" in intents and in the instance state.
	 */
	private ActivitySavedConfiguration savedConfiguration;

	/**
	 * One listener for all menu buttons, dispatched by view id; any exception is only logged.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				int col = v.getId();
				AppUtils.vibrate2(v.getContext());
				switch (col) {
				case R.id.MENU_DELETE_BUTTON:
					// Confirmation is asked only for a positive selectedPosition; otherwise a
					// toast is shown instead.
					if (selectedPosition > 0)
						showDialog(1);
					else
						AppUtils.showToastWithBackground(getAppContext(),
								R.string.NO_Mitarbeiter_selected,
								R.drawable.toastbackground_positivemessage);
					break;
				case R.id.MENU_EDIT_BUTTON:
					openEditor();
					break;
				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;
				case R.id.MENU_BACK_BUTTON:
					goBack();
					break;
				case R.id.MENU_NEXT_BUTTON:
					startNewTransfer();
					break;
				case R.id.MENU_FREIGABE_BUTTON:
					confirmRelease();
					break;
				}
			} catch (Exception ex) {
				Log.e("bau-mobil", logPrefix + " MenuOnclickListner:"
						+ ex.getMessage());
			}
		}
	};
	/**
	 * Receives a list of Orders from the adapter and from RegisterTransferItemsTask. Each position
	 * whose cost center id is in the settings' employee id list is removed there through
	 * removeGroupId. Settings are saved and a toast is shown only when the settings are locked.
	 */
	private ResultCallback valueChangedListener = new ResultCallback() {
		@Override
		public void onResult(Object result) {
			try {
				// The exact-class test ignores subclasses of ArrayList, and the element type is
				// unchecked, so wrong elements fail with ClassCastException inside the loop, which
				// the catch below logs.
				if ((result != null)
						&& (result.getClass() == ArrayList.class)) {

					for (Order order : (ArrayList<Order>) result) {
						for (Position item : order.getItems()) {
							if (AppState.getSettings().getEmployeeIdList()
									.contains(item.getCostCenter().getId()))
								AppState.getSettings().removeGroupId(item.getCostCenter().getId());
						}
					}
					if (AppState.getSettings().isLocked()) {
						AppState.getSettings().saveSettings();
						AppUtils.showToast(getAppContext(),
								R.string.settings_Geraete_takeout);
					}
				}
			} catch (Exception ex) {
				Log.e("bau-mobil", logPrefix
						+ " TransfereOnValueChanged Listner:" + ex.getMessage());
				Log.d("bau-mobil", logPrefix
						+ " TransfereOnValueChanged Listner:" + ex.getStackTrace().toString());
			}
		}
	};
	/**
	 * Stores the DeviceInTransferTask result as transferList; a null or non-ArrayList result keeps
	 * the previous list.
	 */
	private ResultCallback validateListListener = new ResultCallback() {
		@Override
		public void onResult(Object result) {
			try {
				if ((result != null)
						&& (result.getClass() == ArrayList.class)) {
					transferList = (ArrayList<LabelEntry>) result;
				}
			} catch (Exception ex) {
				Log.e("bau-mobil", logPrefix
						+ " TransfereOnValidateListChanged:" + ex.getMessage());
				Log.d("bau-mobil", logPrefix
						+ " TransfereOnValidateListChanged:" + ex.getStackTrace().toString());
			}
		}
	};

	/**
	 * Queries the devices for the current ids and maps the GeraeteBezeichnung and _ID columns onto
	 * the two text views. It is called from onResume, after a delete and after the prefill dialog.
	 */
	private void setupAdapter() {

		cursor = AppState.getDatabase().queryDevices(
				savedConfiguration.ids);

		int[] to = new int[] { R.id.geraet_list_Bezeichnung,
				R.id.geraet_list_Nummer };

		String[] from = new String[] { "GeraeteBezeichnung",
				BaseColumns._ID };

		int layout = R.layout.edit_geraete_item;
		// The number-first layout is the default; the name-first layout is used when sorting by
		// number is off.
		if (!AppState.getSettings().isSortGeraetByNumber()) {
			layout = R.layout.edit_geraete_bezeichnungfirst_item;
		}
		adapter = new DeviceCursorAdapter2(this, layout, cursor, from, to,
				savedConfiguration.ids);
		adapter.addRowListener(itemSelectListener);
		adapter.addSelectionListener(valueChangedListener);
		adapter.setRowSelectionListener(this);

		listView.setAdapter(adapter);
	}

	/**
	 * Because selectedPosition is an Integer, remove(Object) is chosen, so the first id equal to
	 * it is removed rather than an index. Example: ids [5, 9] with selectedPosition 9 become [5].
	 * The adapter is then rebuilt with a fresh cursor.
	 */
	private void deleteSelected() {
		if (selectedPosition > 0) {
			savedConfiguration.ids.remove(selectedPosition);
			selectedPosition = -1;
			adapter.notifyDataSetChanged();
			setupAdapter();
		}
	}

	/**
	 * Returns false for an empty selection. Otherwise every transferList entry whose code is among
	 * the ids raises a warning toast with the device name for 6000 and makes the result false, so
	 * all conflicts are reported, not just the first. Example: ids [3, 7] with codes [7] give one
	 * toast and false.
	 */
	private boolean checkTransferAllowed() {
		boolean transferAllowd = true;
		int soll = savedConfiguration.ids.size();
		if (soll == 0)
			return false;

		if (transferList != null) {
			for (LabelEntry entry : transferList) {
				if (savedConfiguration.ids.contains(entry.code)) {
					GeContent content = AppState.getDatabase().getDevice(
							entry.code);
					AppUtils.showToastText(
							this,
							MessageFormat
									.format(getResources().getString(
											R.string.DialogGeraetInTransfer),
											content.toString()),
							R.drawable.toastbackground_warning, 6000);
					transferAllowd = false;
				}

			}
		} else
			transferAllowd = true;
		return transferAllowd;
	}

	/**
	 * Builds an Order from the configuration with job state 0 and the given state; an invalid
	 * order only shows Dialog_NO_Data. A valid one disables the next button, and then opens screen
	 * 662 if currentId is positive, else 400, with CLEAR_TOP and a right or left slide.
	 */
	private void startTransfer(DeliveryState state) {
		Order order = new Order(savedConfiguration);
		order.setJobState(0);
		order.setState(state);

		if (order.isValid()) {
			nextButton.setEnabled(false);
			// Only a release registers the items by order id; a NEW transfer just navigates.
			if (order.getState() == DeliveryState.FREIGABE) {
				new RegisterTransferItemsTask(this, valueChangedListener)
						.execute(order.getOrderId());
			}
			if (savedConfiguration.currentId > 0) {
				Intent i = AppUtils.buildScreenIntent(getAppContext(),
						662, 0);
				// activity nur einmal aufrufen. hochgehende Activities ins
				// leere laufen lassen
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(i);
				this.overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			} else {
				Intent i = AppUtils.buildScreenIntent(getAppContext(),
						400, 0);
				// activity nur einmal aufrufen. hochgehende Activities ins
				// leere laufen lassen
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(i);
				this.overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		} else
			AppUtils.showToastWithGravity(getAppContext(),
					R.string.Dialog_NO_Data, R.drawable.toastbackground, 12);
	}

	/**
	 * Sends the current ids as "SELECTEDGERAET" with the TRANSFER flag and request code 0;
	 * onActivityResult reads the edited list back under the same key.
	 */
	private void openEditor() {
		Intent intent = new Intent(getApplicationContext(),
				Editselected_Geraete.class);
		intent.putIntegerArrayListExtra("SELECTEDGERAET",
				savedConfiguration.ids);
		intent.putExtra("TRANSFER", true);

		startActivityForResult(intent, 0);
	}

	private void startNewTransfer() {

		if (checkTransferAllowed())
			startTransfer(DeliveryState.NEW);

	}

	/**
	 * Hands savedConfiguration to screen 660 so that screen receives the current selection.
	 */
	private void goBack() {
		try {
			Intent i = AppUtils.buildScreenIntent(this,
					660, 0);
			i.putExtra("currentActivityData", savedConfiguration);
			// activity nur einmal aufrufen. hochgehende Activities in leere laufen lassen
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			this.overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		} catch (Exception ex) {
			Log.e("bau-mobil", logPrefix + ex.getMessage());
		}
	}

	/**
	 * The transfer check runs before the yes/no dialog, and only the positive button starts a
	 * FREIGABE transfer.
	 */
	private void confirmRelease() {
		if (checkTransferAllowed())
			AppUtils.showResourceDialog(this,
					R.string.Dialog_ChangeAndSaveTranfer,
					DialogButtons.YESNO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int val) {
							if (val == DialogInterface.BUTTON_POSITIVE)
								startTransfer(DeliveryState.FREIGABE);
						}
					});
	}

	/**
	 * Swipe callback from the list view: 1 goes back, 2 asks for release, anything else is
	 * ignored.
	 */
	@Override
	public void onSelect(int type) {
		switch (type) {
		case 1:
			goBack();
			break;
		case 2:
			confirmRelease();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent Data) {

		// Only an OK result from the editor replaces the ids. A null list becomes empty so that
		// later size and contains calls work, and onResume, which follows, redisplays the list.
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			try {
				savedConfiguration.ids = Data
						.getIntegerArrayListExtra("SELECTEDGERAET");
				if (savedConfiguration.ids == null) {
					savedConfiguration.ids = new ArrayList<Integer>();
				}
			} catch (Exception ex) {
				Log.e("bau-mobil", logPrefix
						+ "onActivityResult ex:\n\r" + ex.toString());
			}
		} else {
			Log.i("bau-mobil", logPrefix + "onActivityResult :");
		}

		super.onActivityResult(requestCode, resultCode, Data);
	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
	}

	/**
	 * The hardware back key takes the same path as the back button, so the configuration is passed
	 * back.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geraetetransfer_geraete);

		// On a fresh start the configuration comes from the intent extra or starts empty; on
		// recreation it comes from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			savedConfiguration = new ActivitySavedConfiguration();
			if (getIntent().hasExtra("currentActivityData")) {
				savedConfiguration = (ActivitySavedConfiguration) getIntent()
						.getExtras().getParcelable("currentActivityData");
				// When the incoming configuration has no devices but the settings hold ids, the
				// user is asked whether to use them; yes replaces the ids with that list and
				// rebuilds the adapter.
				if ((savedConfiguration.ids.size() == 0)
						&& (AppState.getSettings().getEmployeeIdList().size() > 0)) {
					AppUtils.showResourceDialog(this,
							R.string.Dialog_TransferausEinstellung,
							DialogButtons.YESNO, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int val) {
									dialog.dismiss();
									if (val == DialogInterface.BUTTON_POSITIVE) {
										savedConfiguration.ids = AppState
												.getSettings()
												.getEmployeeIdList();

										setupAdapter();
									}
								}
							});
				}
			}
		} else if (savedInstanceState.containsKey("currentActivityData"))
			savedConfiguration = (ActivitySavedConfiguration) savedInstanceState
					.getParcelable("currentActivityData");

		listView = (ListViewWithGesture) findViewById(R.id.Erfassung_SelectedGeraetelistView);
		listView.setItemsCanFocus(true);
		listView.setFocusable(true);
		// Single choice mode makes setItemChecked in itemSelectListener highlight exactly one row.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setSwipeListner(this);

		TextView TransferFreigabeButton = (TextView) findViewById(R.id.MENU_FREIGABE_BUTTON);
		TransferFreigabeButton.setOnClickListener(buttonClickListener);
		nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		nextButton.setOnClickListener(buttonClickListener);

		TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		backButton.setOnClickListener(buttonClickListener);

		TextView editButton = (TextView) findViewById(R.id.MENU_EDIT_BUTTON);
		editButton.setOnClickListener(buttonClickListener);
		// the release button is only offered from version 1.8.540.73 on
		if (AppState.getSettings().compareServerVersion("1.8.540.73") < 0) {
			TableRow btnRow = (TableRow) findViewById(R.id.MenuRow);
			btnRow.removeView(TransferFreigabeButton);
		}
	
	}

	/**
	 * Dialog 1 confirms a delete: yes calls deleteSelected, no does nothing. Its message is
	 * rewritten in onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 1:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.Delete_Geraet_txt)
					.setPositiveButton(R.string.DialogYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deleteSelected();
								}
							}).setNegativeButton(R.string.DialogNo,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}

	/**
	 * The menu key is consumed here; the back key goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			@SuppressWarnings("unused")
			int repeatCnt = event.getRepeatCount();

			break;

		case KeyEvent.KEYCODE_MENU:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Formats Delete_Geraet_txt with the name and display name of the record returned by
	 * getCostCenter(selectedPosition).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 1) {
			CostCenter costCenter = AppState.getDatabase().getCostCenter(selectedPosition);
			String msg = costCenter.name;
			String supply = costCenter.getDisplayName();
			msg = String.format(getResources().getString(R.string.Delete_Geraet_txt), msg + " (" + supply + ")");
			AlertDialog ad = (AlertDialog) dialog;
			ad.setMessage(msg);

		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Rebuilds the list on every resume so that editor results and restored configurations show.
	 * It then fetches the in-transfer list again; until that result arrives, transferList keeps
	 * its previous value, which is null on the first resume.
	 */
	@Override
	protected void onResume() {
		try {
			setupAdapter();
			new DeviceInTransferTask(getAppContext(), validateListListener)
					.execute();
		} catch (Exception ex) {
			Log.e("bau-mobil", logPrefix + ex.getMessage());
		}
		super.onResume();
	}

	/**
	 * Stores the configuration under the key that onCreate reads on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentActivityData", savedConfiguration);
	}

	/**
	 * The search key opens the device editor instead of a search.
	 */
	@Override
	public boolean onSearchRequested() {
		openEditor();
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

}
