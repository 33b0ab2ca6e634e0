/*
 * Shows the devices of one transfer order in a selectable list with a note field, then saves the
 * order with a delivery state. onCreate rebuilds the shared ActivitySavedConfiguration from saved
 * state or intent extras and creates the Order from its currentId. onResume queries the devices
 * and binds the adapter, whose selection callback writes the chosen ids into config.ids. The next
 * button compares that selection with the order's item count to pick full or partial delivery,
 * saves, and starts background registration of pending transfers. Back navigation waits on that
 * registration and hands config to the previous screen.
 */
package de.bravonor.geraeteerfassung;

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

import app.adapter.DeviceCursorAdapter2;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SimpleTextWatcher;
import app.model.SwipeActivity;
import app.model2.Order;
import app.task.RegisterTransferItemsTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.TextbausteineSearch;

import java.util.ArrayList;

import state.AppState;

public class GeraeteTransferGeraete extends SwipeActivity {
	/**
	 * Prefix for every log message from this class; the trailing comma separates it from the
	 * detail text.
	 */
	private final static String TAG = GeraeteTransferGeraete.class.getSimpleName() + ",";

	private ListViewWithGesture selectedList = null;
	private Cursor c = null;
	private DeviceCursorAdapter2 sca = null;
	private Button b_KeyboardOFF = null;
	private EditText EdittxtInfo = null;
	private ActivitySavedConfiguration config;
	private Order transferModel;
	private TextView nextButton = null;
	// Set to 10 while transfer items are being registered; goBack() counts it down
	private int pendingCount = 0;

	private ArrayList<Integer> ids = null;
	/**
	 * Static, so the last selected value is kept across instances of this activity in the same
	 * process.
	 */
	private static Integer selectedUserData = -1;

	/**
	 * Shows the keyboard-off button only while the info field has focus and hides it again when
	 * focus leaves.
	 */
	final View.OnFocusChangeListener InputValueFocusChangedListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText ev = (EditText) v;
			if (hasFocus) {
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					switch (ev.getId()) {
						case R.id.InfoTxtEditValue:
							b_KeyboardOFF.setVisibility(View.VISIBLE);
							break;
					}
				} catch (Exception ex) {
					Log.i("bau-mobil", TAG + "InputValueFocusChangedListener:" + ex.getLocalizedMessage());
				}
			} else {
				switch (ev.getId()) {
					case R.id.InfoTxtEditValue:
						b_KeyboardOFF.setVisibility(View.INVISIBLE);
						break;

				}
			}
		}
	};

	/**
	 * Checks the touched row and stores its user data, which must be an Integer or the cast
	 * throws; add opens dialog 1.
	 */
	SelectionListener selectionListener = new SelectionListener() {

		@Override
		public void onItemSelected(Integer position, boolean add, Object userData) {
			selectedList.setItemChecked(position, true);
			selectedUserData = (Integer) userData;
			if (add) {
				showDialog(1);
			}
		}
	};

	/**
	 * Vibrates before dispatching; an exception from any action is only logged, so the screen
	 * stays where it is.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				final int id = v.getId();
				AppUtils.vibrate2(v.getContext());
				switch (id) {
					case R.id.btn_keyboardOff:
						InputMethodManager inputManager41 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputManager41.hideSoftInputFromWindow(EdittxtInfo.getWindowToken(), 0);
						EdittxtInfo.clearFocus();
						b_KeyboardOFF.setVisibility(View.INVISIBLE);
						// Moving focus to the next button keeps the info field from taking focus
						// back and reopening the keyboard.
						nextButton.requestFocus();
						break;
					case R.id.MENU_CANCEL_BUTTON:
						confirmExit();
						break;
					case R.id.MENU_NEXT_BUTTON:
						finishTransfer();
						break;
					case R.id.MENU_BACK_BUTTON:
						goBack();
						break;
					case R.id.btn_Notizen:
						openNotesSearch();
						break;
				}
			} catch (Exception ex) {
				Log.e("bau-mobil", TAG + " MenuOnclickListner:" + ex.getMessage());
			}
		}
	};


	/**
	 * The adapter reports the full selection as a list; storing it in config keeps it in saved
	 * state and in the data passed back by goBack. A result that is not a list throws in the cast,
	 * is ignored, and the earlier ids stay.
	 */
	private ResultCallback dataCallback = new ResultCallback() {

		@Override
		public void onResult(Object result) {
			try {
				ids  = (ArrayList<Integer>) result;
				config.ids = ids;
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Only counts are compared: an order with 5 items and 5 selected ids saves as GELIEFERT, 3
	 * selected as TEILLIEFERUNG, and 0 shows the validation dialog instead.
	 */
	private void finishTransfer() {
		if (hasSelectedDevices()) {
			if (config.ids.size() == transferModel.getItems().size()) {
				finishWithState(AppState.DeliveryState.GELIEFERT);
			} else {
				finishWithState(AppState.DeliveryState.TEILLIEFERUNG);
			}
		} else {
			AppUtils.showResourceDialog(this, R.string.validating_TransferCount, AppUtils.DialogButtons.OK, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void loadDevices() {

		// Held in a field so releaseResources can close it later.
		c = AppState.getDatabase().queryDevices(transferModel.getItems().collectIds());

		int[] to = new int[] { R.id.list_Bezeichnung, R.id.list_Nummer };
		String[] from = new String[] { "GeraeteBezeichnung", "_id" };

		int LAYOUT;
		// The sort-by-number setting picks the row layout that puts the number first; otherwise
		// the name comes first.
		if (Boolean.valueOf(AppState.getSettings().isSortGeraetByNumber())) {
			LAYOUT = R.layout.edit_geraete_item;
		} else {
			LAYOUT = R.layout.edit_geraete_bezeichnungfirst_item;
		}

		sca = new DeviceCursorAdapter2(this, LAYOUT, c, from, to, config.ids);

		sca.addSelectionListener(dataCallback);
		selectedList.setAdapter(sca);
		// A cache color hint of 0 makes the list's scroll cache transparent.
		selectedList.setCacheColorHint(0);

	}

	/**
	 * Requires config.ids to be set, either from the intent, saved state or the adapter callback.
	 */
	private boolean hasSelectedDevices() {
		return config.ids.size() > 0;
	}

	/**
	 * Fills the order from config and settings before saving; success opens screen 400 with a left
	 * slide, failure shows a toast.
	 */
	private void finishWithState(AppState.DeliveryState state) {
		transferModel.setJobState(0);
		transferModel.setBlock(AppState.getDatabase().getCostCenter(config.currentBlock));
		transferModel.setText(config.text);
		transferModel.setDeviceOrderId(AppState.getSettings().getEmployeeId());
		transferModel.setDate(config.getDate());
		transferModel.setState(state);
		if (transferModel.save()) {
			startActivity(AppUtils.buildScreenIntent(getAppContext(), 400, 0));
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			AppUtils.showToastWithGravity(getAppContext(), R.string.Dialog_NO_Data, R.drawable.toastbackground,
					12);
		}
		// Runs whether or not the save succeeded, so pending transfers are registered in either
		// case.
		Integer[] ids = AppState.getDatabase().getPendingTransferIds();
		if (ids.length > 0) {
			pendingCount = 10;
			new RegisterTransferItemsTask(this, new ResultCallback() {
				@Override
				public void onResult(Object result) {
					pendingCount = 0;
				}
			}).execute(ids);
		}
	}

	/**
	 * Passes the current selection under SELECTEDGERAET with request code 0, which
	 * onActivityResult does not handle.
	 */
	private void openSelectedEditor() {
		Intent i = new Intent(getApplicationContext(), Editselected_Geraete.class);
		i.putIntegerArrayListExtra("SELECTEDGERAET", config.ids);
		startActivityForResult(i, 0);
	}

	/**
	 * While registration runs, each call only counts down. Starting at 10, calls one to ten take
	 * it to 0 and the eleventh navigates. Once the task's callback resets it to 0, the next call
	 * navigates at once.
	 */
	private void goBack() {
		if (pendingCount <= 0) {
			try {
				Intent i = AppUtils.buildScreenIntent(this, 661, 0);
				i.putExtra("currentActivityData", config);
				// CLEAR_TOP returns to an existing instance of the previous screen instead of
				// stacking a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			} catch (Exception ex) {
				Log.e("bau-mobil", TAG + ex.getMessage());
			}
		}
		pendingCount--;
	}

	private void openNotesSearch() {
		Intent i = new Intent(this, TextbausteineSearch.class);
		i.putExtra("BAU", true);
		startActivityForResult(i, 9);
	}

	@Override
	public void releaseResources() {
		// Closes the device cursor once, skipping an already closed one.
		if (c != null) {
			if (!c.isClosed()) {
				c.close();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result of openNotesSearch. With text "abc def" and the cursor at 3, the block has its
		// newlines turned into spaces and gives "abc" + " " + block + " def". With the cursor at
		// the end it is appended on a new line. An empty field takes the block as is. Afterwards
		// the cursor moves to the end.
		if (requestCode == 9 && data != null) {
			if (EdittxtInfo.getText().length() > 0) {
				int counts = EdittxtInfo.getSelectionStart();
				if (counts != EdittxtInfo.getText().length()) {
					String completetext = EdittxtInfo.getText().toString();
					String newtext = data.getStringExtra("TXT").replace("\n", " ");
					completetext = completetext.substring(0, counts) + " " + newtext + completetext.substring(counts);
					EdittxtInfo.setText(completetext);
				} else {
					EdittxtInfo.setText(EdittxtInfo.getText() + "\n" + data.getStringExtra("TXT"));
				}
			} else {
				EdittxtInfo.setText(data.getStringExtra("TXT"));
			}
			EdittxtInfo.setSelection(EdittxtInfo.getText().length(), EdittxtInfo.getText().length());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geraetetransfer_geraete_zugang);
		// A fresh start takes the whole config from the intent if present; otherwise only a
		// positive ID sets currentId on a new config.
		if (savedInstanceState == null) {
			config = new ActivitySavedConfiguration();
			if (getIntent().hasExtra("currentActivityData")) {
				Bundle extras = getIntent().getExtras();
				config = extras.getParcelable("currentActivityData");
			} else if (getIntent().hasExtra("ID")) {

				if (getIntent().getExtras().getInt("ID", 0) > 0) {
					config.currentId = getIntent().getIntExtra("ID", 0);
				}
			}
		} else {
			if (savedInstanceState.containsKey("currentActivityData")) {
				config = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
			}
		}
		// Needs config.currentId, so config must be settled before this line.
		transferModel = new Order(config.currentId);

		selectedList = (ListViewWithGesture) findViewById(R.id.Erfassung_SelectedGeraetelistView);

		EdittxtInfo = (EditText) findViewById(R.id.InfoTxtEditValue);
		Button K_Notizen = (Button) findViewById(R.id.btn_Notizen);
		K_Notizen.setOnClickListener(menuClickListener);

		nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		nextButton.setOnClickListener(menuClickListener);

		TextView pbutton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		pbutton.setOnClickListener(menuClickListener);

		if (null != EdittxtInfo) {
			EdittxtInfo.setOnFocusChangeListener(InputValueFocusChangedListener);
			// Below 800 the layout default stays; 800 to 859 gets 2 lines, 860 and up gets 3.
			if (AppState.screenHeight >= 800) {
				if (AppState.screenHeight >= 860) {
					EdittxtInfo.setMinLines(3);
				} else {
					EdittxtInfo.setMinLines(2);
				}
			}
			// Mirrors every edit into config.text, which finishWithState and saved state read.
			EdittxtInfo.addTextChangedListener(new SimpleTextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					config.text = s.toString();
				}
			});
			b_KeyboardOFF = (Button) findViewById(R.id.btn_keyboardOff);
			b_KeyboardOFF.setVisibility(View.INVISIBLE);
			b_KeyboardOFF.setOnClickListener(menuClickListener);
			EdittxtInfo.addTextChangedListener(new SimpleTextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					config.text = s.toString();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			int rep = event.getRepeatCount();
		}
		// The menu key is consumed so no options menu appears; every other key goes to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores config, including selection and note text, for onCreate to restore.
		outState.putParcelable("currentActivityData", config);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the list is queried again after returning from another screen.
		loadDevices();
		super.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens the editor for the selected devices; returning false reports that
		// no search was started.
		openSelectedEditor();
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
