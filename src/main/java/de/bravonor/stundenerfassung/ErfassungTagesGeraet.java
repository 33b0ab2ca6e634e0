/*
 * Records one device's usage for the recording day held in AppState.recording, as a list of blocks
 * (TimeEntry) that each carry a cost center or building site in worker and a begin and end value
 * in minHours and endHour. The MODUS extra picks the layout and input rules in onCreate, initData
 * picks the device by its position in geraetIds, and showGeraet fills the header and starts a
 * background task that loads counter or telematik values. showBlockData renders the current block,
 * with the block index and device position kept in savedConfiguration so they survive recreation.
 * Text watchers, the plus and minus buttons, dialogs and task results write straight into that
 * block; when auto-validate is on, every handler uses the block found for the current order
 * instead of the block index. Leaving the device through navigateNext or navigatePrevious runs
 * validateBlock and then validateAll and only moves on when both pass.
 */
package de.bravonor.stundenerfassung;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;

import app.sync.BauApiClient;

import app.adapter.BaseCursorAdapter;
import app.adapter.CostCenterAdapter;
import app.adapter.EmployeeHoursAdapter;
import app.adapter.GeraetChoiceAdapter;

import dialog.FreimeldungDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import state.AppState;

import app.model.ActivityHelper;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SwipeActivity;
import app.model.TimeOfDay;

import app.model2.Activity2;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.GeContent;
import app.model2.GeraeteMeldung;
import app.model2.GeraeteTelematik;
import app.model2.TimeEntry;
import app.model2.PlanningEntry;

/**
 * Activity for one device's daily blocks; SwipeActivity delivers swipe directions to onSelect, and
 * ResultCallback lets other screens hand results such as a GeraeteMeldung to onResult.
 */
public class ErfassungTagesGeraet extends SwipeActivity implements ResultCallback {

	/**
	 * Log prefix made of the class's simple name plus a comma, so messages read
	 * "ErfassungTagesGeraet,<context>:<message>".
	 */
	private static final String logTag = ErfassungTagesGeraet.class.getSimpleName() + ",";
	/**
	 * Holds currentBlock (index into geraetData.entries) and currentIdPos (index into geraetIds);
	 * parcelled in onSaveInstanceState and restored in onCreate under "currentActivityData".
	 */
	private ActivitySavedConfiguration savedConfiguration;
	/**
	 * Timesheet of the device on screen, taken from AppState.recording by initData; it stays null
	 * when initData fails, and most handlers then end in a caught exception.
	 */
	private DeviceTimesheet geraetData = null;
	/**
	 * Two-decimal format used for sums and for counters outside modes 2 and 9; with several
	 * grouping signs DecimalFormat uses the last interval, so 1234.5 prints as 1,234.50 in an
	 * English locale.
	 */
	private DecimalFormat amountFormat = new DecimalFormat("#,##,###,##0.00");
	/**
	 * One-decimal format for modes 2 and 9; 1234.56 prints as 1,234.6 in an English locale.
	 */
	private DecimalFormat counterFormat = new DecimalFormat("#,##,###,##0.0");
	/**
	 * Kept as fields so item listeners created elsewhere can dismiss the open dialog.
	 */
	private AlertDialog bauvorhabenDialog = null, mitarbeiterDialog = null;
	/**
	 * Counter value found by ZaehlerStandLoadTask that is larger than the block's begin value;
	 * dialog 9 offers it and updateZaehlerStandCurrentBlock applies it.
	 */
	private Double higherValue = null;
	private Button btnBauvorhaben, btnMitarbeiterStunden;
	private BaseCursorAdapter bauvorhabenAdapter = null;
	private EmployeeHoursAdapter mitarbeiterAdapter = null;
	/**
	 * Begin and end fields; they exist only in the layouts of modes 1 and 2, so code elsewhere
	 * checks beginValue for null.
	 */
	private EditText beginValue = null, endValue = null;
	private Context context = null;
	/**
	 * Ids checked in the distribute dialog (8); rebuilt on each OK click.
	 */
	private ArrayList<Integer> selectedIds = null;
	/**
	 * True while showBlockData writes into the fields; the text watchers skip their work then, so
	 * rendering does not parse its own output back into the entry.
	 */
	private boolean updatingValues = false;
	/**
	 * MODUS extra from the intent; it selects the layout, the accepted key characters, the step
	 * sizes of the plus and minus buttons and the display format.
	 */
	private int modus = 0;
	/**
	 * Adapter over the orders of this device, built by LoadAuftraegeTask in the background and
	 * attached to the list in its onPostExecute.
	 */
	private CostCenterAdapter mitarbeiterZeitenAdapter = null;
	/**
	 * Ids the user steps through with next and previous; savedConfiguration.currentIdPos indexes
	 * into this list.
	 */
	private ArrayList<Integer> geraetIds = null;
	
	/**
	 * containerView is set only when the device is a container and the setting allows it;
	 * freimeldungView is looked up again in each onResume.
	 */
	private TextView containerView = null, freimeldungView = null;

	/**
	 * Registered in onCreate only when modus is 0 or below and auto-validate is off; otherwise the
	 * button is hidden.
	 */
	final View.OnClickListener mitarbeiterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// dialog 4: choice of recorded employee hours
			showDialog(4);
		}
	};

	@SuppressLint("LongLogTag")
	final View.OnFocusChangeListener valueFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On focus the cursor goes to the default locale's decimal separator, e.g. between
			// "120" and "50" in "120,50". Text without a separator gives indexOf -1, and the
			// exception from setSelection is only logged.
			if (hasFocus) {
				try {
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
					EditText et = (EditText)v;

					et.setSelection(et.getText().toString().indexOf(otherSymbols.getDecimalSeparator()));
				} catch (Exception e) {
					Log.e("bau-mobil", logTag + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
				}
			}
		}

	};

	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Stays false for any action other than Next, so those actions keep the platform's
			// default handling.
			boolean dismissHandlte = false;
			// Next on the begin field moves on to the end field; Next from any other view hides
			// the keyboard and clears focus instead.
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				if (v.getId() == R.id.BeginValue) {
					endValue.requestFocus();
				} else {
					try {
						InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						v.clearFocus();
					} catch (Exception e) {
					}
				}
				dismissHandlte = true;
			}
			return dismissHandlte;
		}

	};

	/**
	 * Item click in the employee-hours dialog (4); the row's tag is the chosen EmployeeEntry, and
	 * the device's blocks are rebuilt from that employee's work items.
	 */
	final View.OnClickListener bauvorhabenChoiceListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				EmployeeEntry mitarbeiter = (EmployeeEntry)view.getTag();
				TimeEntry entry;
				// With currKstId at 0 and entry null, the first qualifying item opens a block no
				// matter its category id.
				int currKstId = 0;
				TimeOfDay time;
				// All existing blocks are dropped first, so the device ends up with exactly the
				// blocks built below.
				geraetData.entries.clear();
				geraetData.refreshMaxHours();
				entry = null;
				for (PlanningEntry item : mitarbeiter.workItems) {
					// Only items of type "le" or "sw", in any letter case, become blocks; other
					// items are skipped without ending the current block.
					if (item.type.toLowerCase().equals("le") || item.type.toLowerCase().equals("sw")) {
						// A new block starts whenever the category differs from the previous
						// qualifying item, so items with categories 5, 5, 7 give two blocks, and
						// 5, 7, 5 gives three.
						if (item.category.getId() != currKstId || entry == null) {

							currKstId = item.category.getId();

							time = new TimeOfDay(0, 0);
							// The item's position is used as the block number and as the hour
							// offset, so position 0 runs from 8:00 to 9:00 and position 2 from
							// 10:00 to 11:00.
							entry = new TimeEntry(item.position, new TimeOfDay(item.position + 8, 0), new TimeOfDay(item.position + 9, 0), time,
									new ActivityHelper(item.category), geraetData.deviceId, mitarbeiter.employeeId, item.flags);
							// Mode 2 starts and ends the block at the device maximum, giving a
							// difference of zero; mode 1 starts at the maximum and adds the item's
							// work hours, e.g. a maximum of 120.0 and 3.5 hours give 120.0 to
							// 123.5. Other modes keep the values the constructor set.
							switch (geraetData.mode) {
								case 2:
									entry.endHour = entry.minHours = geraetData.getMaxHours();
									break;
								case 1:
									entry.minHours = geraetData.getMaxHours();
									entry.endHour = entry.minHours + item.computeWorkHours();
							}
							geraetData.entries.add(entry);

						} else {
							// same cost center: hours are added to the current block
							if (geraetData.mode == 1) {
								// In mode 1 a later item with the same category lengthens the open
								// block, so two 3.5-hour items give one block of 7.0.
								entry.endHour += item.computeWorkHours();
							}
						}
					}
				}
			} catch (Exception e) {

			}
			// The dialog is dismissed and also removed, so the next showDialog(4) builds it again
			// through onCreateDialog with the current data; exceptions in the loop above are
			// swallowed and the blocks built so far remain.
			mitarbeiterDialog.dismiss();
			removeDialog(4);
			// The view always returns to the first block after a rebuild.
			savedConfiguration.currentBlock = 0;
			if (geraetData.entries.size() > 0) {
				TimeEntry currentEntry = null;
				if (AppState.recording.isAutoValidate()) {
					currentEntry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
				} else {
					currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
				}
				showBlockData(currentEntry, false);
			} else {
				// When no qualifying item produced a block, the device is loaded again through
				// initData.
				initData();
			}

		}
	};

	/**
	 * Listener that does nothing, for dialog buttons that only need to close the dialog.
	 */
	final DialogInterface.OnClickListener emptyDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Handles next, previous, delete and distribute for blocks; any exception is only logged.
	 */
	final View.OnClickListener blockButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				int id = v.getId();
				InputMethodManager imm;
				// The keyboard is hidden before the button takes focus; taking focus pulls it off
				// the begin and end fields, and showBlockData runs validateAll only when neither
				// of them has focus.
				try {
					imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
				} catch (Exception e) {
				}
				v.setFocusable(true);
				v.requestFocus();
				AppUtils.vibrate2(v.getContext());

				TimeEntry entry;
				switch (id) {
					case R.id.nextBlock:
						// A new block is reached only after the current one passes validateBlock.
						if (validateBlock()) {
							ActivityHelper helper = new ActivityHelper(AppState.getSettings().getEmployeeId());
							entry = geraetData.entries.get(savedConfiguration.currentBlock);

							// The end value of the block being left becomes the device maximum,
							// which the next block builds on.
							geraetData.maxHours = entry.endHour;
							savedConfiguration.currentBlock++;
							// Past the last block a new one is appended that starts and ends at
							// the previous block's end time, with zero time and the helper built
							// from the settings' employee id.
							if (geraetData.entries.size() <= savedConfiguration.currentBlock) {
								geraetData.entries.add(
										new TimeEntry(savedConfiguration.currentBlock, entry.endTime, entry.endTime, new TimeOfDay(0, 0), helper, geraetData.deviceId, -1, geraetData, -1));
							} else {
								TimeEntry next = geraetData.entries.get(savedConfiguration.currentBlock);
								// An existing next block with no worked hours is moved to start
								// and end at the new maximum, e.g. a block left at 250.0 makes an
								// empty next block 250.0 to 250.0; a block with hours keeps its
								// values.
								if (next.getWorkedHours() == 0) {
									next.minHours = geraetData.maxHours;
									next.endHour = geraetData.maxHours;
								}
							}
							showBlockData(geraetData.entries.get(savedConfiguration.currentBlock), false);
						}
						break;
					// Going back stops at the first block with a toast.
					case R.id.prevBlock:
						if((savedConfiguration.currentBlock) > 0) {
							savedConfiguration.currentBlock--;
							showBlockData(geraetData.entries.get(savedConfiguration.currentBlock), false);
						} else {
							AppUtils.showToast(getAppContext(), R.string.first_Timeblock);
						}

						break;
					case R.id.deleteBlock:
						// The first block can't be deleted; from the second on, dialog 7 asks
						// before deleteBlock runs.
						if((savedConfiguration.currentBlock) > 0) {
							showDialog(7);
						} else {
							AppUtils.showToast(getAppContext(), R.string.dont_delete_Timeblock);
						}

						break;
					case R.id.distributeBlock:
						// Dialog 8 opens only when the current block and the whole device both
						// validate.
						if (validateBlock()) {
							if (validateAll()) {
								showDialog(8);
							}
						}
						break;
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + "BlockOnclickListner:" + e.toString());
			}

		}
	};

	/**
	 * Picks the display format from modus: one decimal for 2 and 9, two decimals for any other
	 * mode.
	 */
	private DecimalFormat currentFormat() {
		if (modus == 2 || modus == 9) {
			return counterFormat;
		} else {
			return amountFormat;
		}
	}

	/**
	 * Lists every device of the recording except the one on screen, loaded from the database, for
	 * the distribute dialog (8).
	 */
	private ArrayList<GeContent> collectOtherGeraete() {
		ArrayList<GeContent> kstList = new ArrayList<GeContent>();
		GeContent kst;
		for (DeviceTimesheet geraet : AppState.recording.getDevices()) {
			if (geraet.deviceId != geraetData.deviceId) {
				kst = AppState.getDatabase().getDevice(geraet.deviceId);
				// A device is pre-checked while its rowId is negative; validateAll lifts a
				// negative rowId to 0, so a device that has passed validateAll shows as unchecked.
				kst.checked = geraet.rowId < 0;
				kstList.add(kst);
			}
		}
		return kstList;
	}

	/**
	 * Wires the begin and end fields; onCreate calls it only for modes 1 and 2, whose layouts
	 * contain these fields.
	 */
	private void setupInputFields() {
		beginValue = (EditText)findViewById(R.id.BeginValue);
		beginValue.setFocusable(true);
		beginValue.setFocusableInTouchMode(true);
		beginValue.setOnFocusChangeListener(valueFocusListener);
		beginValue.setKeyListener(numberKeyListener);
		beginValue.setOnEditorActionListener(editorActionListener);
		beginValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Typing a begin value parses it into the current block's minHours and re-renders that
		// block with fromTextWatcher true, so the field being typed in is not rewritten.
		beginValue.addTextChangedListener(new TextWatcher() {

			@SuppressLint("LongLogTag")
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Empty text and changes made by showBlockData itself (updatingValues) are
					// ignored.
					if (s != null && s.length() > 0 && !updatingValues) {
						TimeEntry currentEntry;
						if (AppState.recording.isAutoValidate()) {
							currentEntry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
						} else {
							currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
						}

						if (currentEntry != null) {
							Number n;
							// The default locale's NumberFormat reads the leading number, so
							// "12,5" gives 12.5 where the comma is the decimal separator; on a
							// parse failure minHours keeps its old value and the block is still
							// re-rendered.
							NumberFormat nf = NumberFormat.getNumberInstance();
							try {
								n = nf.parse(s.toString());
								currentEntry.minHours = n.doubleValue();
							} catch (ParseException e) {
								Log.e("bau-mobil", logTag + "get Anfangsstand:" + e.getLocalizedMessage());
							}
							showBlockData(currentEntry, true);
						} else {
							Log.e("bau-mobil", logTag + "this should not happen");
						}
					}

				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + "afterTextChanged:" + ex.getMessage(), ex);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		endValue = (EditText)findViewById(R.id.EndValue);
		endValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
		endValue.setFocusable(true);
		endValue.setFocusableInTouchMode(true);
		endValue.setOnFocusChangeListener(valueFocusListener);
		endValue.setOnEditorActionListener(editorActionListener);
		// Same flow for the end value, stored in endHour; here a parse failure falls into the
		// outer catch, so endHour is unchanged and nothing is re-rendered.
		endValue.addTextChangedListener(new TextWatcher() {

			@SuppressLint("LongLogTag")
			@Override
			public void afterTextChanged(Editable s) {
				TimeEntry currentEntry;
				try {
					if (s.length() > 0 && !updatingValues) {
						if (AppState.recording.isAutoValidate()) {
							currentEntry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
						} else {
							currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
						}

						if (currentEntry != null) {
							Number n;
							NumberFormat nf = NumberFormat.getNumberInstance();
							n = nf.parse(s.toString());
							currentEntry.endHour = n.doubleValue();
							showBlockData(currentEntry, true);
						} else {
							Log.e("bau-mobil", logTag + "this should not happen");
						}
					}
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + ex.getMessage());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		endValue.setKeyListener(numberKeyListener);

	}

	/**
	 * All twelve plus and minus buttons share adjustButtonListener, which maps each button id to a
	 * field and a step size.
	 */
	private void setupAdjustButtons() {
		View btn = findViewById(R.id.btn_plus_1);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_plus_2);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_plus_3);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_plus_4);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_plus_5);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_plus_6);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_minus_1);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_minus_2);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_minus_3);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_minus_4);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_minus_5);
		btn.setOnClickListener(adjustButtonListener);
		btn = findViewById(R.id.btn_minus_6);
		btn.setOnClickListener(adjustButtonListener);
	}

	/**
	 * Opens the Freimeldung flow for the block at currentBlock, and only when that block has a
	 * cost center with an id above 0 and a device id above 0.
	 */
	private void showFreimeldung() {
		final TimeEntry currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
		if (currentEntry != null) {
			if (currentEntry.worker != null && currentEntry.worker.getId() > 0) {
				if (currentEntry.deviceId > 0) {
					final int meldungId = AppState.getDatabase().findOpenGeraeteMeldung(currentEntry.deviceId, AppState.getSettings().getEmployeeId(), currentEntry.worker.getId());
					// If an open record exists for this device, employee and cost center, the user
					// must confirm; Yes deletes it and opens the dialog for a new record (-1).
					if (meldungId > 0) {

						AppState.getDatabase().getGeraeteMeldung(meldungId);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									if (which == DialogInterface.BUTTON_POSITIVE) {
										AppState.getDatabase().deleteGeraeteMeldung(meldungId);
										showFreimeldungDialog(-1);
									}

								} catch (Exception e) {
								}
							}

						};

						AppUtils.DialogButtons dialogButtons = AppUtils.DialogButtons.YESNO;
						AppUtils.showResourceDialog(this, R.string.validating_GeraeteMeldungeinbuchen_overide, dialogButtons, dialogClickListener);
					} else {
						// With no open record, the dialog opens for whatever id findGeraeteMeldung
						// returns for the same three keys.
						showFreimeldungDialog(AppState.getDatabase().findGeraeteMeldung(currentEntry.deviceId, AppState.getSettings().getEmployeeId(), currentEntry.worker.getId()));
					}

				}
			}
		}

	}

	/**
	 * Builds a cursor adapter over the buildings whose ids are passed in, mapping the
	 * "Bezeichnung" and "_id" columns to the name and number views.
	 */
	private void initBauvorhabenAdapter(ArrayList<Integer> orderIds) {
		Cursor c = AppState.getDatabase().getBauvorhabenCursor(orderIds);

		int[] t = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
		String[] f = new String[] { "Bezeichnung", "_id" };
		int layoutId = R.layout.bauvorhaben_item;
		// When the settings do not sort by number, a layout that shows the name first is used.
		if (!AppState.getSettings().isSortByNumber()) {
			layoutId = R.layout.bauvorhaben_bezeichnungfirst_item;
		}
		bauvorhabenAdapter = new BaseCursorAdapter(getApplicationContext(), layoutId, c, f, t, null, 0);
		bauvorhabenAdapter.setTextColors(AppUtils.getColorStateList(getAppContext(), R.color.dialog_textcolors));
		// Choosing a row reports to bauvorhabenSelectListener, which assigns the building to the
		// current block.
		bauvorhabenAdapter.setSelectionListener(bauvorhabenSelectListener);
	}

	/**
	 * Removes the current block and shows the one before it; callers only reach here when
	 * currentBlock is above 0, so the decremented index stays valid.
	 */
	private void deleteBlock() {
		TimeEntry currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
		geraetData.entries.remove(currentEntry);
		showBlockData(geraetData.entries.get(--savedConfiguration.currentBlock), false);
	}

	@SuppressLint("LongLogTag")
	private void initData() {

		try {
			// The "ID" extra is stored as the position in geraetIds, not as a device id.
			Integer geraetId = getIntent().getExtras().getInt("ID");
			savedConfiguration.currentIdPos = geraetId;
			// With auto-validate the list comes from the current order and the position is used as
			// given; otherwise the recording's device ids are used and an out-of-range position,
			// e.g. 5 with 3 devices, falls back to 0.
			if (AppState.recording.isAutoValidate()) {
				geraetIds = AppState.recording.getEmployeeIdsForOrder(AppState.recording.getCurrentOrder());
			} else {
				geraetIds = AppState.recording.getDevices().collectIds();
				if (geraetIds.size() > 0) {
					if (savedConfiguration.currentIdPos < 0
							|| savedConfiguration.currentIdPos > geraetIds.size() - 1) {
						savedConfiguration.currentIdPos = 0;
					}
				}

			}
			// The id at that position is looked up among the recording's devices; a null result
			// leaves the screen unfilled.
			geraetData = (DeviceTimesheet)AppState.recording.getDevices().findById(geraetIds.get(savedConfiguration.currentIdPos));
			if (geraetData != null) {

				// showGeraet renders the header and the first block and may start a background
				// load.
				showGeraet(geraetData);
				if (geraetData.entries.size() > 0) {
					if (savedConfiguration.currentBlock < 0
							|| savedConfiguration.currentBlock > geraetData.entries.size() - 1) {
						savedConfiguration.currentBlock = 0;
					}

				}
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "Erfassung Geraete InitData:" + e.getLocalizedMessage());
		}
	}

	@SuppressLint("LongLogTag")
	private boolean preCheckFreimeldung() {
		boolean hasMeldung = false;
		int meldungId = 0;
		try {
			if (geraetData != null) {
				TimeEntry currentEntry;
				if (AppState.recording.isAutoValidate()) {
					currentEntry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
				} else {
					currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
				}
				if (currentEntry != null) {
					if (currentEntry.worker != null && currentEntry.worker.getId() > 0) {
						if (currentEntry.deviceId > 0) {
							meldungId = AppState.getDatabase().findGeraeteMeldung(currentEntry.deviceId, AppState.getSettings().getEmployeeId(),
									currentEntry.worker.getId());
							if (meldungId > 0) {
								hasMeldung = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "PreCheckFreiMeldung:" + e.getMessage());
		}
		return hasMeldung;
	}

	/**
	 * Assigns a cost center to the block at currentBlock; null becomes a placeholder with id -1,
	 * which validateBlock then rejects because its id is not above 0.
	 */
	private void setBauvorhaben(CostCenter kst) {
		TimeEntry entry = geraetData.entries.get(savedConfiguration.currentBlock);
		if (kst != null) {
			entry.worker = kst;
		} else {
			entry.worker = new CostCenter(-1,"");
		}
		showBlockData(entry, false);

	}

	/**
	 * Loads the Freimeldung record with the given id into the shared AppState.currentMeldung and
	 * shows the dialog fragment; errors are only logged.
	 */
	@SuppressLint("LongLogTag")
	private void showFreimeldungDialog(int meldungId) {
		try {

			TimeEntry currentEntry;
			AppState.currentMeldung = AppState.getDatabase().getGeraeteMeldung(meldungId);
			// For an id with no record, e.g. -1, a new record is prefilled with the current
			// block's building, its device and the recording date.
			if (AppState.currentMeldung == null) {
				currentEntry = geraetData.entries.get(savedConfiguration.currentBlock);
				AppState.currentMeldung = new GeraeteMeldung();
				AppState.currentMeldung.setBauvorhabenId(currentEntry.worker.getId());
				AppState.currentMeldung.setGeraetId(currentEntry.deviceId);
				AppState.currentMeldung.setFreimeldungsDatum(AppState.recording.recordDate);
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// The fragment gets its width and its height both from the DialogMinWidth dimension.
			int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.DialogMinWidth);
			int dialogHeight = context.getResources().getDimensionPixelSize(R.dimen.DialogMinWidth);
			FreimeldungDialog newFragment = FreimeldungDialog.newInstance(context, dialogWidth, dialogHeight);
			newFragment.show(ft, "Freimeldung");
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "ShowFreiMeldung:" + ex.getMessage());
		}
	}

	/**
	 * Fills the device header, resets to the first block and starts the background value load that
	 * fits the device's mode.
	 */
	private void showGeraet(DeviceTimesheet geraetData) {
		CostCenter kst = AppState.getDatabase().getDevice(geraetData.deviceId);
		if (kst != null) {
			TextView nameView = (TextView)findViewById(R.id.label_GeraetName);
			TextView nrView = (TextView)findViewById(R.id.label_GeraetNr);
			TextView countView = (TextView)findViewById(R.id.label_GeraetCount);
			nameView.setText(kst.name);
			// Devices flagged as containers get a container button on the filler view when the
			// setting is on; its tag carries the cost center id that menuClickListener reads back.
			if (AppState.getSettings().isShowContainerKst() && kst.container) {
				containerView = (TextView)findViewById(R.id.RightFillerBlock);
				containerView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_container3, 0, 0);
				containerView.setOnClickListener(menuClickListener);
				containerView.setText(R.string.btn_Container);
				containerView.setTag(Integer.valueOf(kst.getId()));
				containerView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
				((LinearLayout.LayoutParams)containerView.getLayoutParams()).weight = 0.0F;
			}
			nrView.setText(String.valueOf(geraetData.deviceId));
			// The zero-based position is shown one-based, e.g. position 0 of 3 devices reads as 1
			// of 3.
			countView.setText(MessageFormat.format(getResources().getString(R.string.format_GeraeteCount),
					savedConfiguration.currentIdPos + 1, geraetIds.size()));
			savedConfiguration.currentBlock = 0;
			TimeEntry entry;
			if (AppState.recording.isAutoValidate()) {
				entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
			} else {
				entry = geraetData.entries.get(savedConfiguration.currentBlock);
			}
			// the counter values are loaded only once per block
			if (geraetData.mode == 1 || geraetData.mode == 2) {
				// flagged is set only in the tasks' onPostExecute when a result arrived, so a
				// failed or empty fetch is tried again on the next call.
				if (!entry.flagged) {
					new ZaehlerStandLoadTask().execute(new Integer[] { Integer.valueOf(entry.deviceId) });
				}
			} else if ((geraetData.mode == 8 || geraetData.mode == 9) && !entry.flagged) {
				// The telematik task gets the device id and the recording day's midnight in
				// milliseconds.
				new TelematikCheckTask().execute(new Long[] { Long.valueOf(entry.deviceId),
						Long.valueOf(AppState.recording.getRecordDateMidnight().getTime()) });
			}
			showBlockData(entry, false);
		}
	}

	@SuppressLint({"SetTextI18n", "LongLogTag"})
	private void showBlockData(TimeEntry blockEntry, boolean fromTextWatcher) {
		try {
			TextView txtView;
			java.text.DateFormat f;
			if (blockEntry != null) {
				// Set for the whole render, and cleared both at the end and in the catch, so the
				// text watchers are never left switched off.
				updatingValues = true;

				f = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				txtView = (TextView)findViewById(R.id.MitarbeiteBlockHeader);
				// The "block n of m" header is shown only without auto-validate, where blocks are
				// navigated by index.
				if (!AppState.recording.isAutoValidate()) {
					String blockInfo = MessageFormat.format(
							getResources().getString(R.string.format_GeraeteBlock),
							savedConfiguration.currentBlock + 1, geraetData.entries.size());
					txtView.setText(blockInfo);
				}

				txtView = (TextView)findViewById(R.id.label_ErfassungsDatum);
				txtView.setText(f.format(getErfassungsDatum()));

				txtView = (TextView)findViewById(R.id.label_Bauvorhaben);
				if (blockEntry.worker != null && blockEntry.worker.getId() > 0) {
					txtView.setText(blockEntry.worker.toString());
					// A cost center whose kind is not "BA" switches the button caption to the
					// Kostenstelle label.
					if (!blockEntry.worker.kind.equalsIgnoreCase("BA")) {
						btnBauvorhaben.setText(R.string.label_Kostenstelle);
					}
				} else {
					txtView.setText(getResources().getString(R.string.label_Baustelle_waehlen));
				}

				txtView = (TextView)findViewById(R.id.label_MitarbeiterStunden);
				if (txtView != null) {
					// A positive shiftCount is looked up as an id among the recording's employee
					// entries, and that employee's name is shown.
					if (blockEntry.shiftCount > 0) {
						EmployeeEntry mitarbeiter = AppState.recording.getEntries().findById(blockEntry.shiftCount);
						txtView.setText(mitarbeiter.employeeName);
					} else {
						txtView.setText("");
					}
				}

				TextView sumTxtView = (TextView)findViewById(R.id.Block_GesamtSumme);
				// Mode 0 shows the block's share; every other mode shows its worked hours.
				if (geraetData.mode == 0) {
					sumTxtView.setText(amountFormat.format(blockEntry.getShare()));
				} else {
					sumTxtView.setText(amountFormat.format(blockEntry.getWorkedHours()));
				}

				TextView endCtrCap = (TextView)findViewById(R.id.StartCounter);
				TextView startCtrCap = (TextView)findViewById(R.id.EndCounter);
				if (endCtrCap != null && startCtrCap != null) {
					// The two counter captions are filled only once the end value is above 0.
					if (blockEntry.endHour > 0) {
						endCtrCap.setText(currentFormat().format(blockEntry.minHours));
						startCtrCap.setText(currentFormat().format(blockEntry.endHour));
					}
				}

				// Rewriting the fields while the user types would replace their text and move the
				// cursor, so calls from the watchers skip this.
				if (!fromTextWatcher && beginValue != null) {
					beginValue.setText(currentFormat().format(blockEntry.minHours));
					endValue.setText(currentFormat().format(blockEntry.endHour));
					beginValue.clearFocus();
					endValue.clearFocus();
				}

				CheckBox checkBox = (CheckBox)findViewById(R.id.StillstandCheckBox);
				if (checkBox != null) {
					checkBox.setChecked(blockEntry.manual);
				}

				// Skipping validateAll while a field has focus avoids warning toasts over
				// half-typed values; validateAll also refreshes the device total.
				if (beginValue != null && endValue != null) {
					if (!beginValue.hasFocus() && !endValue.hasFocus()) {
						validateAll();
					}
				}

				updatingValues = false;
			} else {
				Log.e("bau-mobil", logTag + "ShowGeraeteData = null (shout not happen)");
			}
		} catch (Exception e) {
			updatingValues = false;
			Log.e("bau-mobil", logTag + "ShowGeraeteData :" + e.getLocalizedMessage());
		}
	}

	/**
	 * Moves to the next device after validation; showAnyDevice comes from a long click on the next
	 * button.
	 */
	private void navigateNext(boolean showAnyDevice) {
		Intent intent = null;
		if (validateBlock() && validateAll()) {
			// On the last device, or on a long click, the default target is the screen built by
			// buildScreenIntent with 120.
			if (((savedConfiguration.currentIdPos) + 1) == geraetIds.size() || showAnyDevice) {
				intent = AppUtils.buildScreenIntent(getAppContext(), 120, 0);

				// If a device remains after this one, the recording's nextDeviceIndex may choose
				// it instead, e.g. position 0 of 3 on a long click.
				if ((savedConfiguration.currentIdPos) + 1 < geraetIds.size() ) {
					int nextPos = AppState.recording.nextDeviceIndex(savedConfiguration.currentIdPos, geraetIds);
					if (nextPos < geraetIds.size()) {
						intent = AppUtils.buildDeviceIntent(getAppContext(), nextPos, geraetIds.get(nextPos));
					}
				}
			} else {
				int nextPos;
				// Short click not on the last device: simply the next position, e.g. 0 to 1.
				nextPos = (savedConfiguration.currentIdPos + 1);
				intent = AppUtils.buildDeviceIntent(getAppContext(), nextPos, geraetIds.get(nextPos));
			}
			if (intent != null) {
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}
	}

	/**
	 * Moves to the previous device after validation, or closes the screen from the first one.
	 */
	private void navigatePrevious(boolean jumpToEnd) {
		int prevPos = -1;
		if (validateBlock() && validateAll()) {
			// Position 1 goes to 0, and position 0 gives -1, which finishes the activity.
			prevPos = (savedConfiguration.currentIdPos) - 1;
			// On a long click and not at the first device, the recording's previousDeviceIndex
			// picks the target.
			if (savedConfiguration.currentIdPos > 0 && jumpToEnd) {
				prevPos = AppState.recording.previousDeviceIndex(savedConfiguration.currentIdPos, geraetIds);
			}

			if (prevPos >= 0) {
				startActivity(AppUtils.buildDeviceIntent(getAppContext(), prevPos, geraetIds.get(prevPos)));
			} else {
				finish();
			}
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	/**
	 * Moves the block to start at higherValue while keeping its length, e.g. 100.0 to 108.0 with a
	 * higher value of 120.0 becomes 120.0 to 128.0, and the device maximum becomes 128.0.
	 */
	@SuppressLint("LongLogTag")
	private void updateZaehlerStandCurrentBlock() {
		TimeEntry entry;
		try {
			if (AppState.recording.isAutoValidate()) {
				entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
			} else {
				entry = geraetData.entries.get(savedConfiguration.currentBlock);
			}
			double blockDiff = entry.endHour - entry.minHours;
			entry.minHours = higherValue;
			entry.endHour = entry.minHours + blockDiff;
			geraetData.maxHours = entry.endHour;
			showBlockData(entry, false);
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "UpdateZaehlerStandCurrentBlock(:" + e.getMessage());
		}
	}

	@SuppressLint("LongLogTag")
	private boolean validateBlock() {
		TimeEntry entry;
		try {
			if (AppState.recording.isAutoValidate()) {
				entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
			} else {
				entry = geraetData.entries.get(savedConfiguration.currentBlock);
			}
			if (entry != null) {
				if (entry.worker != null && entry.worker.getId() > 0) {
					// In search mode 0 the chosen id must be one of the recording's ids in use,
					// otherwise the choice counts as invalid.
					if (AppState.getSettings().getBauvorhabenSearchMode() == 0 && !AppState.recording.getEmployeeIdsInUse().contains(entry.worker.getId())) {
						AppUtils.showToastWithGravity(this, R.string.validating_Kostenstelle,
								R.drawable.toastbackground, 2500);
						return false;
					}
				} else {
					AppUtils.showToastWithGravity(this, R.string.validating_Kostenstelle,
							R.drawable.toastbackground, 2500);
					return false;
				}
				// Hourly devices need a start time different from the end time.
				if (geraetData.hourly) {
					if (entry.startTime.getDecimalHours().equals(entry.endTime.getDecimalHours())) {
						AppUtils.showToastWithGravity(this, R.string.validating_Timeblock,
								R.drawable.toastbackground, 2500);
						return false;
					}
				}
				// The end value may not be below the begin value, e.g. 120.0 to 118.0 gives -2.0
				// and is rejected.
				if ((entry.endHour - entry.minHours) < 0) {
					AppUtils.showToastWithGravity(getAppContext(), R.string.validating_Zusatzerfassung,
							R.drawable.toastbackground, 2500	);
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "Geraet ValidateBlock:" + e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Checks all blocks of the device, writes their sum to totalHours and to the total view, and
	 * on success lifts a negative rowId to 0.
	 */
	private boolean validateAll() {

		boolean hasValues = true;
		Double nextStart = null;
		int currentId = 0;
		boolean kstError;
		double sum = 0;

		try {
			// In modes 1 and 2 the blocks are first sorted by time, so the continuity check
			// compares neighbours in time order.
			if (geraetData.mode == 1 || geraetData.mode == 2) {
				geraetData.sortByTime();
			}
			for (TimeEntry item : geraetData.entries) {
				sum += item.getWorkedHours();
				kstError = (item.worker == null | item.worker.getId() <= 0);
				if (kstError) {
					AppUtils.showToast(this, R.string.validating_Kostenstelle);
					return false;
				} else {
					// Two blocks in a row with the same cost center are rejected unless
					// auto-validate is on.
					if (item.worker.getId() == currentId && !AppState.recording.isAutoValidate()) {
						AppUtils.showToast(this, R.string.validating_Kostenstelle_other);
						return false;
					} else {
						currentId = item.worker.getId();
						// in modes 1 and 2 each block has to start at the end value of the previous one
						if (geraetData.mode == 1 || geraetData.mode == 2) {
							// nextStart is null for the first block, so only later blocks are
							// checked, with an exact Double comparison: 100 to 110 followed by 112
							// to 120 shows the warning, and the result is false only when the
							// setting isLuekenlosErfassen is on.
							if (nextStart != null && !nextStart.equals(item.minHours)) {
								AppUtils.showToastWithGravity(getAppContext(),R.string.validating_ZusatzWerte,
										R.drawable.toastbackground, 2500);
								if (AppState.getSettings().isLuekenlosErfassen()) {
									return false;
								}
							}
							nextStart = item.endHour;
						}
					}
				}
			}
			geraetData.totalHours = sum;
			TextView totalView = (TextView)findViewById(R.id.Geraet_GesamtSumme);
			// Modes 1 and 2 show the summed hours; every other mode shows a fixed 1.00.
			if (geraetData.mode == 1 || geraetData.mode == 2) {
				totalView.setText(amountFormat.format(sum));
			} else {
				totalView.setText(amountFormat.format(1));
			}

		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getLocalizedMessage());
			hasValues = false;
		}

		if (hasValues) {
			// The rowId lift to 0 is what collectOtherGeraete later reads as not pre-checked.
			if (geraetData.rowId < 0) {
				geraetData.rowId = 0;
			}
		}
		return hasValues;
	}

	/**
	 * Midnight of the recording day, shown as the block's date.
	 */
	private Date getErfassungsDatum() {
		return AppState.recording.getRecordDateMidnight();
	}

	/**
	 * Raw recording date, or null when reading it throws, e.g. while AppState.recording is null.
	 */
	public Date getStartDate() {
		Date startDate;
		try {
			startDate = AppState.recording.recordDate;
		} catch (Exception ex) {
			startDate = null;
		}
		return startDate;
	}

	/**
	 * Builds the employee list for dialog 4 and reports whether any employee qualifies.
	 */
	public boolean initMitarbeiterDialog() {
		boolean hasData = false;
		boolean allValid = false;
		ArrayList<EmployeeEntry> mitarbeiterList;
		mitarbeiterList = new ArrayList<EmployeeEntry>();
		for (EmployeeEntry mitarbeiter : AppState.recording.getEntries()) {
			// An employee qualifies only if every work item is of type "le" or "sw" and, with
			// auto-validate, also carries the current order id in flags; the loop stops at the
			// first item that fails, so items le and sw pass while le and xx do not.
			allValid = false;
			for (PlanningEntry item : mitarbeiter.workItems) {
				allValid = item.type.toLowerCase().equals("le") || item.type.toLowerCase().equals("sw");

				if(allValid && AppState.recording.isAutoValidate()) {
					allValid = item.flags == AppState.recording.getCurrentOrderId();
				}
				if (!allValid) {
					break;
				}
			}
			if (allValid) {
				// Employees without work items are left out as well.
				if (mitarbeiter.workItems.size() > 0) {
					mitarbeiterList.add(mitarbeiter);
				}
			}
		}

		mitarbeiterAdapter = new EmployeeHoursAdapter(getAppContext(), mitarbeiterList);
		mitarbeiterAdapter.setHeaderTextColor(AppUtils.getColorStateList(getAppContext(), R.color.dialog_textcolors));
		mitarbeiterAdapter.setDetailTextColor(AppUtils.getColorStateList(getAppContext(), R.color.dialog_detailtextcolors));
		// Clicking an employee row runs bauvorhabenChoiceListener, which rebuilds the blocks.
		mitarbeiterAdapter.setItemClickListener(bauvorhabenChoiceListener);

		hasData = mitarbeiterList.size() > 0;
		return hasData;
	}

	@Override
	public void onSelect(int direction) {
		switch (direction) {
			case 1:
				navigatePrevious(false);
				break;
			case 2:
				navigateNext(false);
				break;
		}

	}

	@Override
	public void onResult(Object resultObject) {
		if(resultObject instanceof GeraeteMeldung) {
			if(preCheckFreimeldung()) {
				if(freimeldungView != null) {
					if(preCheckFreimeldung()) {
						freimeldungView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bulldozer_flag_color_icon, 0, 0);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			int bauvorhabenId = extras.getInt("ID");
			setBauvorhaben(AppState.getDatabase().getBuilding(bauvorhabenId));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		navigatePrevious(false);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if(savedInstanceState == null) {
				savedConfiguration = new ActivitySavedConfiguration();
			} else {
				savedConfiguration = savedInstanceState.getParcelable("currentActivityData");
			}

			// The saved bundle may lack the parcel, so a fresh configuration is used then.
			if(savedConfiguration == null) {
				savedConfiguration = new ActivitySavedConfiguration();
			}

			// modus has to be known before setContentView, because it selects the layout and
			// whether the begin and end fields exist.
			modus = getIntent().getExtras().getInt("MODUS");

			switch (modus) {
				case 1: {
					setContentView(R.layout.stundenerfassung_tagesgeraet_stunden);
					setupInputFields();
					setupAdjustButtons();
					break;
				}

				case 2: {
					setContentView(R.layout.stundenerfassung_tagesgeraet_km);
					setupInputFields();
					setupAdjustButtons();
					break;
				}
				default: {
					// Modes 8 and 9 use the telematik layout; any other mode not handled above
					// uses the plain one, which may have a standstill checkbox.
					if (modus == 8 || modus == 9) {
						setContentView(R.layout.stundenerfassung_telematikgeraet);
					} else {
						setContentView(R.layout.stundenerfassung_tagesgeraet);
					}
					CheckBox stillStandCheckBox = findViewById(R.id.StillstandCheckBox);
					if (stillStandCheckBox != null) {
						// Checking the box stores the choice in the current block's manual flag
						// straight away.
						stillStandCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (geraetData != null) {
									TimeEntry entry;
									if (AppState.recording.isAutoValidate()) {
										entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
									} else {
										entry = geraetData.entries.get(savedConfiguration.currentBlock);
									}
									if (entry != null) {
										entry.manual = isChecked;
									}
								}
							}
						});
					}
					break;
				}
			}
			// Needed before initData, which may start tasks whose background work reads context.
			context = this;
			TextView uebernahmeView = (TextView)findViewById(R.id.distributeBlock);

			btnMitarbeiterStunden = (Button)findViewById(R.id.btn_MitarbeiterStunden);
			btnBauvorhaben = (Button)findViewById(R.id.btn_Bauvorhaben);
			// The employee-hours and distribute buttons work only for modus 0 or below without
			// auto-validate; otherwise they are hidden, and with auto-validate the whole block
			// button row is hidden as well.
			if (modus <= 0 && !AppState.recording.isAutoValidate()) {
				btnMitarbeiterStunden.setOnClickListener(mitarbeiterClickListener);
				uebernahmeView.setOnClickListener(blockButtonListener);
			} else {
				if (btnMitarbeiterStunden != null) {
					btnMitarbeiterStunden.setVisibility(View.GONE);
				}
				if (uebernahmeView != null) {
					uebernahmeView.setVisibility(View.GONE);
				}
				if (AppState.recording.isAutoValidate()) {
					LinearLayout uebernahmeLayout = (LinearLayout)findViewById(R.id.BlockButtonsLayout);
					if (uebernahmeLayout != null) {
						uebernahmeLayout.setVisibility(View.GONE);
					}
				}
			}

			TextView blockView = (TextView)findViewById(R.id.nextBlock);
			blockView.setOnClickListener(blockButtonListener);
			TextView prevBlockView = (TextView)findViewById(R.id.prevBlock);
			TextView deleteBlockView = (TextView)findViewById(R.id.deleteBlock);

			// With auto-validate each order has one block found by findEntry, so the block buttons
			// are hidden; choosing a building stays possible only when the recording has more than
			// one order.
			if (AppState.recording.isAutoValidate()) {
				btnBauvorhaben.setEnabled(false);
				blockView.setVisibility(View.GONE);
				prevBlockView.setVisibility(View.GONE);
				deleteBlockView.setVisibility(View.GONE);
				if (AppState.recording.getOrders().size() > 1) {
					btnBauvorhaben.setEnabled(true);
					btnBauvorhaben.setOnClickListener(bauvorhabenClickListener);
				} else {
					btnBauvorhaben.setEnabled(false);
				}

			} else {
				blockView.setOnClickListener(blockButtonListener);
				prevBlockView.setOnClickListener(blockButtonListener);
				deleteBlockView.setOnClickListener(blockButtonListener);
				btnBauvorhaben.setOnClickListener(bauvorhabenClickListener);
			}
			// Back and next also take long clicks, which let the navigation jump.
			blockView = (TextView)findViewById(R.id.MENU_BACK_BUTTON);
			blockView.setOnLongClickListener(menuLongClickListener);
			blockView.setOnClickListener(menuClickListener);

			blockView = (TextView)findViewById(R.id.MENU_CANCEL_BUTTON);
			blockView.setOnClickListener(menuClickListener);

			blockView = (TextView)findViewById(R.id.MENU_NEXT_BUTTON);
			blockView.setOnClickListener(menuClickListener);
			blockView.setOnLongClickListener(menuLongClickListener);

			// Runs after all views are found and wired, because showGeraet and showBlockData use
			// them.
			initData();
			// The orders list is loaded only for auto-validate recordings.
			if (AppState.recording.isAutoValidate()) {
				new LoadAuftraegeTask(getAppContext()).execute();
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}

	}

	@Override
	protected Dialog onCreateDialog(int did) {
		Dialog dialog = null;

		System.gc();
		switch (did) {
			case 2: // Bauvorhaben choice
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The building list covers the projects that AppState.recording returns for the
				// recording's employee entry ids.
				initBauvorhabenAdapter(AppState.recording.getBauProjectIds(0, AppState.recording.getEntries().collectIds()));

				// No click listener is set here; a choice goes through the adapter's
				// SelectionListener, and onPrepareDialog checks the right row before each show.
				builder.setSingleChoiceItems(bauvorhabenAdapter, 1, null);
				builder.setCancelable(true);
				View v;

				// With a search mode above 0 the header carries a button that opens the full
				// search through menuClickListener.
				if (AppState.getSettings().getBauvorhabenSearchMode() > 0) {

					v = getLayoutInflater().inflate(R.layout.extend_bauvorhabensearch_header, null);
					Button button = (Button)v.findViewById(R.id.moreBauvorhabenbtn);
					button.setOnClickListener(menuClickListener);
				} else {
					v = getLayoutInflater().inflate(R.layout.custom_dialog_header, null);
				}
				// Tapping the header closes the dialog.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bauvorhabenDialog.dismiss();
					}

				});
				TextView txtView = (TextView)v
						.findViewById(R.id.custom_menu_item_caption);
				txtView.setText(R.string.choice_Bauvorhaben_txt);
				builder.setCustomTitle(v);

				bauvorhabenDialog = builder.create();
				bauvorhabenDialog.setCanceledOnTouchOutside(true);
				dialog = bauvorhabenDialog;
				break;

			case 7: // delete the current block
				dialog = new AlertDialog.Builder(ErfassungTagesGeraet.this)
						.setMessage(R.string.delete_Timeblock).setTitle("bau-mobil")
						.setIcon(2131230822).setPositiveButton(R.string.DialogYes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Yes deletes the current block and shows the one before
										// it.
										deleteBlock();
									}
								}).setNegativeButton(R.string.DialogNo, null).create();
				break;

			case 9: { // take over a higher counter value

				dialog = new AlertDialog.Builder(ErfassungTagesGeraet.this)
						.setMessage(String.format(
								getResources().getString(R.string.Dialog_higherValue),String.valueOf(higherValue)))
						.setTitle("bau-mobil").setIcon(2131230822)
						.setPositiveButton(R.string.DialogYes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Yes moves the current block to start at higherValue.
										updateZaehlerStandCurrentBlock();
									}
								}).setNegativeButton(R.string.DialogNo, null).create();
				break;
			}

			case 8: // distribute to other devices
				ArrayList<GeContent> kstList = collectOtherGeraete();
				// When there is no other device the dialog stays null and nothing is shown.
				if (kstList.size() > 0) {
					builder = new AlertDialog.Builder(this);

					LayoutInflater inflater = (LayoutInflater)context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.uebernahmechoice_dialog, null);
					final ListView choiceList = (ListView)v
							.findViewById(R.id.choceListView);

					CheckBox allCheckBox = (CheckBox)v
							.findViewById(R.id.checkAllBox);
					// The "all" box checks or unchecks every row at once.
					allCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							for (int i = 0; i < choiceList.getCount(); i++) {
								choiceList.setItemChecked(i, isChecked);
							}
						}
					});

					builder.setView(v);

					txtView = (TextView)v.findViewById(R.id.custom_menu_item_caption);
					txtView.setText(R.string.distribute_to_Geraete);

					choiceList.setAdapter(createBauvorhabenAdapter(kstList));
					choiceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					choiceList.setCacheColorHint(0);

					// Rows start with the checked state that collectOtherGeraete set.
					for (int i = 0; i < kstList.size(); i++) {
						choiceList.setItemChecked(i, kstList.get(i).checked);
					}

					final AlertDialog timesDialog = builder.create();
					Button val;

					val = (Button)v.findViewById(R.id.Button_OK);
					val.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							selectedIds = new ArrayList<Integer>();
							// getCheckItemIds returns the adapter ids of the checked rows,
							// narrowed here to int.
							long[] ids = choiceList.getCheckItemIds();

							for (long val : ids) {
								selectedIds.add((int)val);
							}
							if (selectedIds.size() > 0) {
								try {
									// The selected ids and the current timesheet go to the
									// recording; only a true result shows the success toast, and
									// an exception is only logged.
									if (AppState.recording.distributeDeviceBlocks(selectedIds, geraetData)) {
										AppUtils.showToastWithBackground
												(getAppContext(), R.string.distribute_to_Geraete_Ok,
														R.drawable.toastbackground_positivemessage);
									}
								} catch (Exception e) {
									Log.e("bau-mobil", logTag + " DistributeClick " + e.getLocalizedMessage());
								}
							} else {
								AppUtils.showToastWithBackground
										(getAppContext(), R.string.distribute_to_NoGeraete,
												R.drawable.toastbackground);
							}

							// OK removes the dialog so the next open rebuilds it with fresh
							// checks, and unhooks itself so a second tap does nothing.
							timesDialog.dismiss();
							removeDialog(8);
							arg0.setOnClickListener(null);
						}
					});

					val = (Button)v.findViewById(R.id.Button_Abbruch);
					val.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Cancel only dismisses, so the kept dialog comes back with the same
							// checks next time.
							timesDialog.dismiss();
						}
					});
					dialog = timesDialog;

				}
				break;

			case 4: // choice of recorded employee hours
				builder = new AlertDialog.Builder(this);
				TimeEntry entry;
				EmployeeEntry mitarbeiter;
				int position = -1;
				// A negative block index is reset to 0 before the block is read.
				if (savedConfiguration.currentBlock < 0) {
					savedConfiguration.currentBlock = 0;
				}
				if (AppState.recording.isAutoValidate()) {
					entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());

				} else {
					entry = geraetData.entries.get(savedConfiguration.currentBlock);
				}

				if (initMitarbeiterDialog()) {

					// The employee whose id equals the block's shiftCount is preselected; -1 means
					// no row is preselected.
					if (entry.shiftCount > 0) {
						mitarbeiter = (EmployeeEntry)AppState.recording.getEntries().findById(entry.shiftCount);
						if (mitarbeiter != null) {
							position = mitarbeiterAdapter.getPosition(mitarbeiter);
						}
					}
					// The dialog's own item listener returns at once; picking an employee is
					// handled by the adapter's item click.
					builder.setSingleChoiceItems(mitarbeiterAdapter, position, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;

						}
					});

					builder.setCancelable(true);

					builder.setCustomTitle(getLayoutInflater().inflate(R.layout.mitarbeiterzeiten_dialog_header,
							null));

					mitarbeiterDialog = builder.create();
					mitarbeiterDialog.setCanceledOnTouchOutside(true);
					// The list divider is loaded through getDrawable(int), which needs API level
					// 21 or higher.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mitarbeiterDialog.getListView().setDivider(context.getDrawable(R.drawable.listdivider));
						mitarbeiterDialog.getListView().setCacheColorHint(0);
					}

					mitarbeiterDialog.getListView().setDividerHeight(1);
					dialog = mitarbeiterDialog;
				} else {
					// With no qualifying employee a toast is shown and no dialog is returned.
					AppUtils.showToastWithBackground(getAppContext(),
							R.string.error_MitarbeiterZeitenChoice,
							R.drawable.toastbackground);
				}
				break;
			default:
				dialog = super.onCreateDialog(did);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TimeEntry entry;
		if (savedConfiguration.currentBlock < 0) {
			savedConfiguration.currentBlock = 0;
		}

		if (AppState.recording.isAutoValidate()) {
			entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());

		} else {
			entry = geraetData.entries.get(savedConfiguration.currentBlock);
		}

		switch (id) {
			case 2:
				int pos = bauvorhabenAdapter.findPositionById(entry.worker.getId());
				bauvorhabenDialog.getListView().setItemsCanFocus(true);
				bauvorhabenDialog.getListView().setFocusable(true);
				bauvorhabenDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				bauvorhabenDialog.getListView().setItemChecked(pos, true);

				break;
			default:
				break;
		}
		super.onPrepareDialog(id, dialog);
	}


	@SuppressLint("LongLogTag")
	@Override
	protected void onRestart() {
		// When the activity comes back from being stopped, the current block is shown again; an
		// index past the end, e.g. 3 with 2 blocks, falls back to 0.
		TimeEntry entry;
		if (savedConfiguration != null) {
			try {
				if (savedConfiguration.currentBlock + 1 > geraetData.entries.size()) {
					savedConfiguration.currentBlock = 0;
				}

				if (AppState.recording.isAutoValidate()) {
					entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());

				} else {
					entry = geraetData.entries.get(savedConfiguration.currentBlock);
				}
				showBlockData(entry, false);
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + "onRestart :" + e.getLocalizedMessage());
			}

		}
		super.onRestart();

	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onResume() {
		super.onResume();
		try {
			freimeldungView = (TextView)findViewById(R.id.MENU_FREIMELDUNG_BUTTON);
			if (freimeldungView != null) {
				if (AppState.getSettings().isFreimeldungInErfassungActive()) {
					freimeldungView.setOnClickListener(menuClickListener);
					freimeldungView.setVisibility(View.VISIBLE);
					if (preCheckFreimeldung()) {
						freimeldungView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bulldozer_flag_color_icon, 0, 0);
					}
				} else {
					TableRow menuRow = (TableRow)findViewById(R.id.MenuRow);
					menuRow.removeView(freimeldungView);
				}
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "onResume:" + e.getMessage());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentActivityData", savedConfiguration);
	}

	/**
	 * Choice adapter over the other devices for dialog 8, with the dialog text colors.
	 */
	public GeraetChoiceAdapter createBauvorhabenAdapter(ArrayList<GeContent> kstList) {

		GeraetChoiceAdapter adapter = new GeraetChoiceAdapter(getAppContext(), kstList);
		adapter.setTextColors(AppUtils.getColorStateList(getAppContext(), R.color.dialog_textcolors));
		return adapter;
	}

	final View.OnClickListener adjustButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Buttons 1 to 3 change the begin value and 4 to 6 the end value, in the current
			// block.
			TimeEntry entry;
			int btnId = v.getId();

			if (AppState.recording.isAutoValidate()) {
				entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
			} else {
				entry = geraetData.entries.get(savedConfiguration.currentBlock);
			}
			// Mode 1 steps are 5, 1 and 0.25, e.g. 120.00 plus button 3 gives 120.25; every other
			// mode steps 10, 5 and 1.
			if (modus == 1) {
				switch (btnId) {
					case R.id.btn_plus_1:
						entry.minHours += 5;
						break;
					case R.id.btn_plus_2:
						entry.minHours += 1;
						break;
					case R.id.btn_plus_3:
						entry.minHours += 0.25;
						break;
					case R.id.btn_minus_1:
						entry.minHours -= 5;
						break;
					case R.id.btn_minus_2:
						entry.minHours -= 1;
						break;
					case R.id.btn_minus_3:
						entry.minHours -= 0.25;
						break;
					case R.id.btn_plus_4:
						entry.endHour += 5;
						break;
					case R.id.btn_plus_5:
						entry.endHour += 1;
						break;
					case R.id.btn_plus_6:
						entry.endHour += 0.25;
						break;
					case R.id.btn_minus_4:
						entry.endHour -= 5;
						break;
					case R.id.btn_minus_5:
						entry.endHour -= 1;
						break;
					case R.id.btn_minus_6:
						entry.endHour -= 0.25;
						break;
				}
			} else
			{
				switch (btnId) {
					case R.id.btn_plus_1:
						entry.minHours += 10;
						break;
					case R.id.btn_plus_2:
						entry.minHours += 5;
						break;
					case R.id.btn_plus_3:
						entry.minHours += 1;
						break;
					case R.id.btn_minus_1:
						entry.minHours -= 10;
						break;
					case R.id.btn_minus_2:
						entry.minHours -= 5;
						break;
					case R.id.btn_minus_3:
						entry.minHours -= 1;
						break;
					case R.id.btn_plus_4:
						entry.endHour += 10;
						break;
					case R.id.btn_plus_5:
						entry.endHour += 5;
						break;
					case R.id.btn_plus_6:
						entry.endHour += 1;
						break;
					case R.id.btn_minus_4:
						entry.endHour -= 10;
						break;
					case R.id.btn_minus_5:
						entry.endHour -= 5;
						break;
					case R.id.btn_minus_6:
						entry.endHour -= 1;
						break;
				}
			}
			// updatingValues is false here, so writing the fields fires the text watchers, which
			// parse the formatted text back into the block and re-render it.
			if (beginValue != null) {
				beginValue.setText(currentFormat().format(entry.minHours));
				endValue.setText(currentFormat().format(entry.endHour));
				beginValue.clearFocus();
				endValue.clearFocus();
			}
		}
	};

	/**
	 * Offers the short building list (dialog 2) when the recording has building projects,
	 * otherwise opens the full search with request code 2.
	 */
	final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppState.recording.hasBauProject()) {
				showDialog(2);
			} else {
				Intent intent = new Intent(v.getContext(), BauvorhabenSearch.class);
				startActivityForResult(intent, 2);
			}
		}
	};

	/**
	 * The selected object is a building id; the list dialog is closed and the building goes to the
	 * current block.
	 */
	SelectionListener bauvorhabenSelectListener = new SelectionListener() {

		@Override
		public void onItemSelected(Integer pos, boolean fromTextCheck, Object object) {
			if (bauvorhabenDialog != null) {
				bauvorhabenDialog.dismiss();
			}
			setBauvorhaben(AppState.getDatabase().getBuilding((Integer)object));
		}

	};

	/**
	 * Limits key input to digits and the default locale's decimal separator, with mode 1 also
	 * taking the grouping separator.
	 */
	NumberKeyListener numberKeyListener = new NumberKeyListener() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		final char[] c = { '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'0',  otherSymbols.getGroupingSeparator(), otherSymbols.getDecimalSeparator()};

		char[] b = { '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'0',  otherSymbols.getDecimalSeparator()};

		@Override
		protected char[] getAcceptedChars() {
			// modus is read on each call, because this field is created before onCreate sets it.
			return modus == 1 ? c : b;
		}

		@Override
		public int getInputType() {
			// The input type depends on the setting for a decimal keyboard.
			if (AppState.getSettings().isUseDecimalKeyBoard()) {
				return 8338;
			}
			return 532625;
		}
	};

	/**
	 * Loads the device's counter from the server and from the local database and offers the larger
	 * one when it is above the block's begin value.
	 */
	class ZaehlerStandLoadTask extends AsyncTask<Integer, Void, Double> {

		@Override
		protected Double doInBackground(Integer... integers) {
			Double lastValue = null, recentValue;

			String deviceId = AppUtils.getDeviceId(context);
			BauApiClient bac = new BauApiClient(AppState.getSettings()
					.getServer(), AppState.getSettings().getPortNumber(), deviceId, context,
					AppState.getSettings().isUseWebServer());
			lastValue = bac.fetchGeraeteZahlerstand(integers[0]);
			recentValue = AppState.getDatabase().getLastZaehlerstand(integers[0]);
			// With no server value the local value is used as it is, which may itself be null.
			if(lastValue == null) {
				return recentValue;
			}

			// The larger value wins, e.g. server 1500.0 and local 1520.5 give 1520.5.
			if(Double.compare(recentValue, lastValue) > 0) {
				return recentValue;
			}
			return lastValue;

		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(Double result) {
			TimeEntry entry;
			if (result != null) {
				try {
					if (AppState.recording.isAutoValidate()) {
						entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());
					} else {
						entry = geraetData.entries.get(savedConfiguration.currentBlock);
					}
					// Marking the block stops showGeraet from loading it again.
					entry.flagged = true;
					// Only a value above the begin value is offered, e.g. 1520.5 against 1500.0
					// opens dialog 9.
					if (Double.compare(result, entry.minHours) > 0) {
						higherValue = result;
						if (higherValue != null) {
							showDialog(9);
						}
					}

				} catch (Exception e) {
					Log.e("bau-mobil", logTag + "," + e.getMessage());
				}
			}

			System.gc();

		}

	}

	/**
	 * Fetches telematik values for the device from the recording day's midnight on and copies them
	 * into the current block.
	 */
	class TelematikCheckTask extends AsyncTask<Long, Void, GeraeteTelematik> {

		@Override
		protected GeraeteTelematik doInBackground(Long... longs) {
			String deviceId = AppUtils.getDeviceId(context);
			BauApiClient bac = new BauApiClient(AppState.getSettings()
					.getServer(), AppState.getSettings().getPortNumber(), deviceId, context,
					AppState.getSettings().isUseWebServer());
			Date start = new Date(longs[1]);
			GeraeteTelematik telematik = null;
			try {
				telematik = bac.fetchGeraeteTelematik(longs[0], start);
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " CheckTelematikZaehlerStand :" + e.getMessage());
			}
			return telematik;
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(GeraeteTelematik result) {
			TimeEntry entry;
			if (result != null) {
				try {

					if (AppState.recording.isAutoValidate()) {
						entry = geraetData.findEntry(AppState.recording.getCurrentOrderId());

					} else {
						entry = geraetData.entries.get(savedConfiguration.currentBlock);
					}
					entry.flagged = true;
					// Mode 8 takes the hour pair and mode 9 the km pair, each only when both ends
					// are present.
					if (geraetData.mode == 8) {
						if (result.startHours != null && result.endHours != null) {
							entry.minHours = result.startHours;
							entry.endHour = result.endHours;
						}
					}
					if (geraetData.mode == 9) {
						if (result.startKm != null && result.endKm != null) {
							entry.minHours = result.startKm;
							entry.endHour = result.endKm;
						}
					}

					showBlockData(entry, false);

				} catch (Exception e) {
					Log.e("bau-mobil", logTag + "," + e.getMessage());
				}
			}

			System.gc();
		}
	}

	/**
	 * Builds the list of this device's orders for auto-validate recordings; its own context field
	 * shadows the activity's field inside the task.
	 */
	class LoadAuftraegeTask extends AsyncTask<Integer, Integer, Integer> {

		private ListView listView = null;
		private Context context = null;

		public LoadAuftraegeTask(Context context) {
			this.context = context;
		}

		@SuppressLint("LongLogTag")
		@Override
		protected Integer doInBackground(Integer... params) {
			int mitarbeiterCount = 0;
			try {
				ArrayList<Activity2> auftraege = AppState.recording.getOrdersForDevice(geraetData.deviceId,
						false);

				mitarbeiterZeitenAdapter = new CostCenterAdapter(context.getApplicationContext(),
						R.layout.erfasste_auftragzeiten, 0, auftraege, geraetData);
				mitarbeiterCount = auftraege.size();
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + "," + e.getMessage());
			}

			// The count of orders is returned, and onPostExecute does not use it.
			return mitarbeiterCount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Shows the orders block and attaches the adapter built in the background.
			LinearLayout listLayout = (LinearLayout)findViewById(R.id.AuftraegeBlock);
			listLayout.setVisibility(View.VISIBLE);
			listView = (ListView)findViewById(R.id.MitarbeiterZeitenView);
			listView.setAdapter(mitarbeiterZeitenAdapter);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Shared by the menu buttons, the header button of dialog 2 and the container button.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int btnId = v.getId();

			AppUtils.vibrate2(v.getContext());

			switch (btnId) {
				case R.id.MENU_BACK_BUTTON:
					navigatePrevious(false);
					break;
				case R.id.MENU_NEXT_BUTTON:
					navigateNext(false);
					break;
				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;
				case R.id.MENU_FREIMELDUNG_BUTTON:
					showFreimeldung();
					break;
				case R.id.moreBauvorhabenbtn:
					// The list dialog is closed before the full search opens; the search result
					// arrives in onActivityResult with request code 2.
					bauvorhabenDialog.dismiss();
					Intent intent = new Intent(v.getContext(), BauvorhabenSearch.class);
					startActivityForResult(intent, 2);
					break;
				case R.id.RightFillerBlock:
					// The tag set in showGeraet gives the cost center id, looked up with kind
					// "GE"; only containers open the container dialog.
					CostCenter kst = AppState.getDatabase().getCostCenter((Integer)v.getTag(), "GE");
					if(kst.container) {
						AppUtils.showContainerDialog(kst, ErfassungTagesGeraet.this);
					}

					break;
			}
		}
	};

	// Long click listener for menu buttons
	final View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A long click vibrates twice, shows a toast and then navigates with the jump flag
			// set; returning true consumes it so no normal click follows.
			AppUtils.vibrate2(v.getContext());
			AppUtils.vibrate2(v.getContext());
			Toast.makeText(context, R.string.Dialog_Jump, Toast.LENGTH_SHORT).show();
			switch (v.getId()) {
				case R.id.MENU_BACK_BUTTON:
					navigatePrevious(true);
					break;
				case R.id.MENU_NEXT_BUTTON:
					navigateNext(true);
					break;
			}
			return true;

		}
	};

	/**
	 * Multi-choice listener that does nothing.
	 */
	DialogInterface.OnMultiChoiceClickListener emptyMultiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		}
	};
}
