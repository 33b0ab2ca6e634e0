/*
 * Lets the user choose which devices of a delivery order have arrived, then sends them as a
 * transfer. onCreate restores an ActivitySavedConfiguration from the saved state or the starting
 * intent and builds the Order from its currentId. onResume fills the list from the order's device
 * ids, and the adapter reports checked ids back through selectionCallback into configuration.ids.
 * The next button runs finishTransfer, which sets full or partial delivery and starts
 * CreateTransferTask. transferCallback then polls GetTransferItemTask with a returned UUID, takes
 * over a returned Order, or re-enables the button on a null result. The configuration is the state
 * every step shares, and it is parcelled on save and on going back.
 */
package de.bravonor.geraeteerfassung;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.task.CreateTransferTask;
import app.task.GetTransferItemTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.search.Editselected_Geraete;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

import app.adapter.DeviceCursorAdapter2;

import app.model.LabelEntry;
import app.model.ProgressDialog2;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SimpleTextWatcher;
import app.model.SwipeActivity;

import app.model2.Order;
import app.model2.Position;

import state.AppState;

public class GeraeteTransferZugangGeraete extends SwipeActivity {

	final private static String logTag = GeraeteTransferZugangGeraete.class.getSimpleName() + ",";

	private ListViewWithGesture listView = null;
	private DeviceCursorAdapter2 adapter = null;
	private Cursor cursor;
	private Button keyboardOffButton = null;
	private EditText infoTextEdit = null;
	private TextView nextButton = null;
	/**
	 * Static, so the last tapped row id is shared by every instance of this screen and outlives a
	 * recreated activity.
	 */
	private static Integer selectedId = -1;
	/**
	 * Holds the same list as configuration.ids, because both are set together in
	 * selectionCallback.
	 */
	private ArrayList<Integer> selectedIds = null;

	private ProgressDialog2 progressDialog = null;

	private Order deliveryOrder;

	/**
	 * Holds the order id, checked device ids, info text, delivery state and transfer guid;
	 * onSaveInstanceState and openBackScreen parcel it, and onCreate reads it back.
	 */
	private ActivitySavedConfiguration configuration;

	/**
	 * Shows the keyboard-off button only while the info text field has focus, and hides it again
	 * when focus leaves.
	 */
	final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			EditText control = (EditText) v;

			if (hasFocus) {
				try {
					// Über Focus der Control als Auslöser
					getSystemService(Context.INPUT_METHOD_SERVICE);

					if (control.getId() == R.id.InfoTxtEditValue) {
						keyboardOffButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Log.i("bau-mobil", logTag + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
				}
			} else {
				if (control.getId() == R.id.InfoTxtEditValue) {
					keyboardOffButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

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

	/**
	 * Vibrates, then dispatches on the view id; ids not listed here do nothing, and any exception
	 * is logged instead of thrown.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// Get Id of Button
				int btn = v.getId();

				AppUtils.vibrate2(v.getContext());

				if (btn == R.id.MENU_NEXT_BUTTON) {
					finishTransfer();
				} else if (btn == R.id.MENU_BACK_BUTTON) {
					openBackScreen();
				} else if (btn == R.id.btn_keyboardOff) {
					// Hiding the keyboard alone would leave focus in the field, so focus is
					// cleared and handed to the next button as well.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(infoTextEdit.getWindowToken(), 0);
					infoTextEdit.clearFocus();
					keyboardOffButton.setVisibility(View.INVISIBLE);
					nextButton.requestFocus();
				}
			} catch (Exception x) {
				Log.e("bau-mobil", logTag + " MenuOnclickListner:" + x.getMessage());
			}
		}
	};

	/**
	 * Receives every result of CreateTransferTask and of the GetTransferItemTask it starts itself,
	 * so one transfer can pass through here several times before an Order or a fixed UUID arrives.
	 */
	private ResultCallback transferCallback = new ResultCallback() {

		@Override
		public void onResult(Object rowid) {

			try {
				// A null result means the server call failed: the else branch closes the progress
				// dialog and re-enables the next button that startTransfer disabled.
				if (rowid != null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					if (rowid.getClass() == (LabelEntry.class)) {
						Order order = (Order) rowid;

						if (AppState.getSettings().isAddGeraeteTransfer()) {
							for (Position p : order.getItems()) {
								if (p.getDelivered() > 0 && !AppState.getSettings().getEmployeeIdList().contains(p.getCostCenter().getId())) {
									AppState.getSettings().addGroupId(p.getCostCenter().getId());
								}
							}

							if (AppState.getSettings().isLocked()) {
								if (AppState.getSettings().saveSettings()) {
									AppUtils.showToast(getAppContext(), R.string.settings_Geraete_takeover);
								}
							}
						}

						openNextScreen();
					} else {
						// Any UUID other than the two fixed ones is fed back into
						// GetTransferItemTask with this same callback. Either fixed one ends the
						// loop with a dialog, whose text names the delivered state for the second
						// and the no-data label otherwise.
						if (rowid.getClass() == (UUID.class)) {
							UUID guid = (UUID) rowid;
							if (!guid.equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))
									&& !UUID.fromString("00000000-0000-0000-0000-0000000000FF").equals(guid)) {
								new GetTransferItemTask(getAppContext(), transferCallback).execute(new UUID[] { guid });
							} else {
								String message = MessageFormat.format(getResources().getString(R.string.DialogTransferEnd),
										getResources().getString(R.string.label_KeineDaten));
								if (UUID.fromString("00000000-0000-0000-0000-0000000000FF").equals(guid)) {
									message = MessageFormat.format(getResources().getString(R.string.DialogTransferEnd), AppState.DeliveryState.GELIEFERT);
								}
								AppUtils.showStyledDialog(GeraeteTransferZugangGeraete.this, message, AppUtils.DialogButtons.OK, null);
							}
						} else {
							// A returned Order goes through takeOverDelivery before the screen
							// moves on to screen 400.
							if (rowid.getClass() == (Order.class)) {
								Order order = (Order) rowid;
								takeOverDelivery(order);
								openNextScreen();
							}
						}
					}
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					nextButton.setEnabled(true);
					AppUtils.showToast(GeraeteTransferZugangGeraete.this,
							R.string.error_Dataserver_Title);
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " Barcode onValueChangedListner:" + e.getMessage());
				Log.d("bau-mobil", logTag + " Barcode onValueChangedListner:" + e.getStackTrace().toString());
				// Even when handling the result throws, the screen is still left through
				// openNextScreen.
				openNextScreen();
			}
		}
	};

	/**
	 * Receives the checked ids from the adapter and stores the same list in selectedIds and in
	 * configuration.ids, so the selection survives parcelling; a failed cast is ignored.
	 */
	private ResultCallback selectionCallback = new ResultCallback() {

		@Override
		public void onResult(Object position) {

			try {
				// Btn innerhalb der Adapter-View
				selectedIds = (ArrayList<Integer>) position;
				configuration.ids = selectedIds;
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Acts only when the order is delivered or partially delivered, belongs to the current
	 * employee id, and the transfer-adding setting is on. Each position with a delivered count
	 * above zero whose cost-center id is not yet in the employee id list adds that id as a group
	 * id. Settings are saved only when locked, and the toast then appears whatever saveSettings
	 * returns.
	 */
	private void takeOverDelivery(Order order2) {

		if ((order2.getState() == AppState.DeliveryState.GELIEFERT || order2.getState() == AppState.DeliveryState.TEILLIEFERUNG)
				&& order2.getDeviceOrderId() == AppState.getSettings().getEmployeeId()) {
			if (AppState.getSettings().isAddGeraeteTransfer()) {
				for (Position p : order2.getItems()) {
					if (p.getDelivered() > 0 && !AppState.getSettings().getEmployeeIdList().contains(p.getCostCenter().getId())) {
						AppState.getSettings().addGroupId(p.getCostCenter().getId());
					}
				}

				if (AppState.getSettings().isLocked()) {
					AppState.getSettings().saveSettings();
					AppUtils.showToast(getAppContext(), R.string.settings_Geraete_takeover);
				}
			}
		}

	}

	/**
	 * Needs at least one checked device, otherwise a validation dialog is shown. The stored state
	 * is full delivery when the checked count equals the order's item count, for example 5 of 5,
	 * and partial delivery for 3 of 5.
	 */
	private void finishTransfer() {

		if (hasSelectedDevices()) {
			if (configuration.ids.size() == deliveryOrder.getItems().size()) {
				configuration.currentBlockPos = AppState.DeliveryState.GELIEFERT.getValue();
			} else {
				configuration.currentBlockPos = AppState.DeliveryState.TEILLIEFERUNG.getValue();
			}

			startTransfer();

		} else {
			AppUtils.showResourceDialog(this, R.string.validating_TransferCount, AppUtils.DialogButtons.OK, null);
		}
	}

	/**
	 * Rebuilt on each onResume. It queries only the devices whose ids come from the order items
	 * and passes configuration.ids so the adapter starts with those rows checked. The number-first
	 * or name-first row layout is picked from the sort setting.
	 */
	private void loadDeviceList() {
		// Create the result Cursor
		cursor = AppState.getDatabase().queryDevices(deliveryOrder.getItems().collectIds());

		// The names of the cursor columns to display in the view
		String[] cursorColumns = new String[] { "GeraeteBezeichnung", "_id" };
		int[] adapterRowViews = new int[] { R.id.list_Bezeichnung, R.id.list_Nummer };

		int rowLayoutId = AppState.getSettings().isSortGeraetByNumber() ? R.layout.edit_geraete_item : R.layout.edit_geraete_bezeichnungfirst_item;

		adapter = new DeviceCursorAdapter2(this, rowLayoutId, cursor, cursorColumns, adapterRowViews, configuration.ids);
		adapter.addSelectionListener(selectionCallback);
		adapter.setRowSelectionListener(this);

		// Sets the ListView's backing adapter.
		listView.setAdapter(adapter);
		// A zero cache color hint keeps the list transparent while it scrolls, so the layout
		// background stays visible.
		listView.setCacheColorHint(0);
	}

	private boolean hasSelectedDevices() {
		return configuration.ids.size() != 0;
	}

	/**
	 * Disables the next button until transferCallback gets a null result or leaves the screen, and
	 * copies the order guid into the configuration handed to CreateTransferTask.
	 */
	private void startTransfer() {
		nextButton.setEnabled(false);

		configuration.uuid = deliveryOrder.guid;

		// Achtung KEINE BESTELLUNG in diesem Fall Teillieferung oder
		// Vollieferung für alle Ausgewählten Geräte
		int selectedCount = configuration.ids.size();
		int totalCount = deliveryOrder.getItems().size();

		String ids = "";

		// For a partial delivery, collects the guids of positions whose cost-center id is checked,
		// separated by commas. With items A, B, C having ids 7, 8, 9 and ids 7 and 9 checked, the
		// result is guidA,guidC. When every item is checked the string stays empty.
		if (selectedCount != totalCount) {

			for (Position o : deliveryOrder.getItems()) {
				if (configuration.ids.contains(o.getCostCenter().getId())) {
					if (ids.length() > 0) {
						ids += ",";
					}
					ids += o.guid.toString();
				}
			}
		}

		progressDialog = new ProgressDialog2(this);
		progressDialog.show();
		new CreateTransferTask(this, ids, transferCallback).execute(configuration);

	}

	/**
	 * Opens the device search with the currently checked ids under request code 0.
	 */
	private void openSearch() {
		Intent i = new Intent(getApplicationContext(), Editselected_Geraete.class);
		i.putIntegerArrayListExtra("SELECTEDGERAET", configuration.ids);
		startActivityForResult(i, 0);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes the activities above screen 400 when it is already on the
	 * stack, so this screen is not kept behind it.
	 */
	private void openNextScreen() {
		Intent i = AppUtils.buildScreenIntent(getAppContext(), 400, 0);
		// Vorher alle Dialoge schliessen und Resourcen freigeben
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Returns to screen 661 carrying the configuration, so that screen receives the current order
	 * id, selection and text; failures are only logged.
	 */
	private void openBackScreen() {

		try {
			Intent i = AppUtils.buildScreenIntent(this, 661, 0);
			i.putExtra("currentActivityData", configuration);

			// Vorher alle Dialoge schliessen und Resourcen freigeben
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
	}

	/**
	 * Closes the cursor held by this Activity.
	 */
	@Override
	public void releaseResources() {
		if (cursor != null) {

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 9 carries dictated text in the TXT extra. With existing text and the caret
		// inside it, the text goes in at the caret with a leading space and newlines turned into
		// spaces: "abc" with caret 1 and "x\ny" gives "a x ybc". With the caret at the end, the
		// text is appended after a newline; an empty field simply takes it. The caret then moves
		// to the end.
		if (requestCode == 9) {
			// Sprachaufnahme in Textfeld einfügen
			if (infoTextEdit.getText().length() > 0) {

				int position = infoTextEdit.getSelectionStart();

				if (position != infoTextEdit.getText().length()) {
					String currentText = infoTextEdit.getText().toString();
					String speech = data.getStringExtra("TXT").replace("\n", " ");

					infoTextEdit.setText(currentText.substring(0, position) + " " + speech + currentText.substring(position));
				} else {
					// An Text anhängen
					infoTextEdit.setText(infoTextEdit.getText() + "\n" + data.getStringExtra("TXT"));
				}
			} else {
				// Als Text setzen
				infoTextEdit.setText(data.getStringExtra("TXT"));
			}

			// Cursor nach dem eingefügten Text positionieren
			infoTextEdit.setSelection(infoTextEdit.getText().length(), infoTextEdit.getText().length());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		openBackScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geraetetransfer_geraete_zugang);

		// A fresh start takes the configuration the caller parcelled under currentActivityData, or
		// else a new one whose currentId comes from a positive ID extra. A recreation takes the
		// one stored by onSaveInstanceState.
		if (savedInstanceState == null) {
			configuration = new ActivitySavedConfiguration();

			if (this.getIntent().hasExtra("currentActivityData")) {
				Bundle data = this.getIntent().getExtras();
				configuration = data.getParcelable("currentActivityData");
			} else {

				if (getIntent().hasExtra("ID") && getIntent().getExtras().getInt("ID", 0) > 0) {
					configuration.currentId = getIntent().getIntExtra("ID", 0);
				}
			}
		} else {
			if (savedInstanceState.containsKey("currentActivityData")) {
				configuration = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
			}
		}

		// The order loaded from currentId supplies the device ids for the list and the item count
		// used by finishTransfer and startTransfer.
		deliveryOrder = new Order(configuration.currentId);

		if (deliveryOrder.getCount() <= 0) {
			// Keine Lieferung
			setContentView(R.layout.geraetetransfer_geraete_zugang);
		}

		listView = (ListViewWithGesture) findViewById(R.id.Erfassung_SelectedGeraetelistView);
		infoTextEdit = (EditText) findViewById(R.id.InfoTxtEditValue);

		nextButton = ((TextView) findViewById(R.id.MENU_NEXT_BUTTON));
		nextButton.setOnClickListener(clickListener);

		((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(clickListener);

		infoTextEdit.setOnFocusChangeListener(focusChangeListener);

		// Widths of 860 and more get three minimum lines, widths from 800 to 859 get two, and
		// narrower screens keep the layout default.
		if (AppState.screenWidth >= 800) {
			if (AppState.screenWidth >= 860) {
				infoTextEdit.setMinLines(3);
			} else {
				infoTextEdit.setMinLines(2);
			}
		}

		// Sets configuration.text to the field's content after every edit, so the text is
		// parcelled with the rest.
		infoTextEdit.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				configuration.text = s.toString();
			}

		});

		keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
		keyboardOffButton.setVisibility(View.INVISIBLE);
		keyboardOffButton.setOnClickListener(clickListener);

		// Register for text changes
		infoTextEdit.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				configuration.text = s.toString();
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int count = event.getRepeatCount();
		}

		// The menu key is consumed, and onCreateOptionsMenu returns false, so no options menu is
		// shown.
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
	protected void onResume() {

		// The list is rebuilt before super.onResume each time the screen returns to the
		// foreground.
		loadDeviceList();

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the configuration under the same key that onCreate reads on recreation.
		super.onSaveInstanceState(savedInstanceState);

		// configuration ID, Cursor Position
		savedInstanceState.putParcelable("currentActivityData", configuration);
	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens the device search; returning false tells the system not to start
		// its own search.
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
