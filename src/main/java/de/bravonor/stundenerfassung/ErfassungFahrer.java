/*
 * Runs a screen for entering a recording's vehicle time blocks one at a time. Each block is an
 * Assignment that gets a cost center, a vehicle, a driver and, when the setting allows it, a
 * driving time picked on a wheel. onCreate wires the views and calls initData, which fills
 * timeBlocks from the shared AppState.recording, a template, or the configured vehicle ids.
 * showBlock then renders the block at savedConfiguration.currentBlock. Dialogs and the vehicle
 * search activity write their choices into that current block, and the navigation buttons move the
 * index or append and delete blocks. Moving forward or back through the menu first runs
 * saveAllBlocks, which validates every block and merges them into the recording's vehicle list.
 */
package de.bravonor.stundenerfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.FahrzeugeSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.BaseCursorAdapter;
import app.adapter.EmployeeListAdapter2;
import app.adapter.TimeCursorAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;

import state.AppState;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import model.ErfassungController;
import app.model.MenuItem2;
import app.model.SelectionListener;
import app.model.SwipeActivity;
import app.model.ValueList;

import app.model2.Activity2;
import app.model2.Assignment;
import app.model2.CostCenter;
import app.model2.Employee;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.StationInfo;
import app.model2.PlanningEntry;

import app.data.SqliteBackupHelper;

public class ErfassungFahrer extends SwipeActivity {
	/**
	 * Prefix for every log line from this screen, so entries can be traced back to it.
	 */
	private static final String logPrefix = ErfassungFahrer.class.getSimpleName() + ",";

	static Boolean cachedFlag = null;

	private Button btnFahrer, btnBauvorhaben;
	private TextView labelFahrer, labelBauvorhaben;
	private SqliteBackupHelper dbHelper = null;
	private TextView labelFahrzeug;
	private TextView nextBlockView = null;
	private TextView prevBlockView = null;
	private TextView deleteBlockView = null;
	private LinearLayout blockLayout = null;
	private TextView blockHeader;
	private Button btnFahrzeug;
	private AlertDialog driverDialog = null;
	private AlertDialog projectDialog = null;
	private Context appContext = null;
	/**
	 * Holds currentBlock, the index into timeBlocks that every edit, dialog and showBlock call
	 * works on; it is written to the instance state bundle so the index survives recreation.
	 */
	private ActivitySavedConfiguration savedConfiguration;
	private EmployeeListAdapter2 driverAdapter = null;
	private Cursor driverCursor = null;
	private ToggleButton skipErfassungToggle;
	private BaseCursorAdapter projectAdapter;
	private Cursor projectCursor = null;
	WheelView fahrzeitenWheel;
	private TimeCursorAdapter timeAdapter;
	/**
	 * True while the wheel is being dragged, so per-step change events are ignored and the driving
	 * time is stored once, when the scroll ends.
	 */
	protected boolean scrolling;
	/**
	 * Rebuilt on each toggle change; it shows or hides blockLayout.
	 */
	private ErfassungController erfassungController = null;
	/**
	 * Blocks being edited on this screen; saveAllBlocks copies them into the recording's vehicle
	 * list.
	 */
	private ValueList<Assignment> timeBlocks = null;
	/**
	 * Read by saveAllBlocks to drop entries from the recording that are no longer in timeBlocks;
	 * initData resets it to an empty list.
	 */
	private ValueList<Assignment> deletedBlocks = null;

	WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Stores the final wheel position in the current block once dragging ends; the changes
			// fired while dragging are skipped by wheelChangeListener.
			updateDrivingTime(wheel);

			scrolling = false;
		}
	};
	// Update the times when the wheel has changed
	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Only wheel changes that do not come from a drag, such as taps or setCurrentItem, are
			// stored immediately.
			if (!scrolling) {
				updateDrivingTime(wheel);
			}
		}
	};

	final OnClickListener projectClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the project picker built by createDialog case 9.
			createDialog(9).show();
		}
	};

	final OnClickListener vehicleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent i = new Intent(v.getContext(), FahrzeugeSearch.class);
				ArrayList<Integer> selectedFahrzeuge = null;
				i.putIntegerArrayListExtra("SELECTEDFAHRZEUG", selectedFahrzeuge);
				// Request code 4 is the one onActivityResult checks to read the chosen vehicle id
				// and pass it to setVehicle.
				startActivityForResult(i, 4);
			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + e.toString());
			}
		}
	};

	final OnClickListener driverClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog d = createDialog(8);
			// createDialog(8) returns null when there are no employees to offer, so the dialog is
			// shown only when it exists.
			if (d != null)
				d.show();
		}
	};

	// this is the Listener for the "Skip Button"
	CompoundButton.OnCheckedChangeListener skipCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			try {
				// A fresh controller is made for the current block on every toggle change; it only
				// shows or hides blockLayout.
				erfassungController = new ErfassungController(appContext, blockLayout, savedConfiguration.currentBlock,
						ErfassungController.Mode.movedown, null, AppState.screenHeight);

				Assignment blo = null;
				if (timeBlocks.size() > 0) {
					blo = timeBlocks.get(savedConfiguration.currentBlock);
				}
				// A block with no driver and no driving time counts as empty, so the list is
				// dropped and planning mode is switched on without asking.
				if (blo != null && blo.costCenterId <= 0 && blo.ratio == 0d) {
					timeBlocks.clear();
					AppState.recording.setPlanningMode(true);
					erfassungController.hide();
				} else if (blo != null && !checked && !AppState.recording.isDeviceFlag()) {
					// Turning recording off while a filled block exists asks for confirmation
					// first, because accepting clears every block.
					AppUtils.showResourceDialog(ErfassungFahrer.this, R.string.Dialog_delteFahrerZeiten,
							AppUtils.DialogButtons.OKCANCEL, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int button) {
									if (button == DialogInterface.BUTTON_NEGATIVE) {
										// The listener is detached while the toggle is set back to
										// checked; otherwise setChecked would call this listener
										// again and reopen the dialog.
										skipErfassungToggle.setOnCheckedChangeListener(null);
										skipErfassungToggle.setChecked(true);
										AppState.recording.setPlanningMode(false);
										skipErfassungToggle.setOnCheckedChangeListener(skipCheckedListener);
									} else {
										timeBlocks.clear();
										AppState.recording.setPlanningMode(true);
										savedConfiguration.currentBlock = 0;
										erfassungController.hide();
										dialog.dismiss();
										erfassungController.hide();
									}
								};
							});
					// The toggle outcome is decided by the dialog callback, so the planning mode
					// is not changed here.
					return;
				}
				// Checked means times are recorded, so planning mode is the opposite of the toggle
				// state.
				AppState.recording.setPlanningMode(!checked);
				if (checked) {
					// Turning recording back on rebuilds the blocks from the recording before the
					// block area is shown.
					ErfassungFahrer.this.initData();
					erfassungController.show();
				} else {
					erfassungController.hide();
				}

			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + e.getMessage());
			}

		}
	};

	// this is the Listener for the "Block Navigation Buttons"
	final OnClickListener blockNavListener = new OnClickListener() {
		public void onClick(View v) {
			int id;
			try {
				id = v.getId();
				AppUtils.vibrate2(v.getContext());
				Assignment newBlock;

				switch (id) {
				case R.id.deleteBlock:
					// currentBlock can be -1 after validateCurrentBlock removes an empty first
					// block; deleting is refused in that case.
					if (savedConfiguration.currentBlock >= 0) {
						createDialog(7).show();
					} else {
						AppUtils.showToast(appContext, R.string.dont_delete_Timeblock);
					}
					break;

				case R.id.nextBlock:
					// The current block must be complete and must not repeat the previous one
					// before the user may move on.
					if (validateCurrentBlock(false)) {
						newBlock = timeBlocks.get(savedConfiguration.currentBlock);
						savedConfiguration.currentBlock++;
						// Moving past the last block appends a new one that keeps the cost center
						// of the block just left but has no vehicle and no driver; with 2 blocks
						// at index 1, the index becomes 2 and a third block is added.
						if (timeBlocks.size() <= savedConfiguration.currentBlock) {
							newBlock = new Assignment(-1, newBlock.costCenter, -1,
									AppState.recording.getCurrentOrderId());
							timeBlocks.add(newBlock);
						}
						showBlock(timeBlocks.get(savedConfiguration.currentBlock), true);
					}

					break;

				case R.id.prevBlock:

					// Index 0 is the first block, so going back from it only shows a toast.
					if (savedConfiguration.currentBlock > 0) {
						savedConfiguration.currentBlock--;
						showBlock(timeBlocks.get(savedConfiguration.currentBlock), true);
					} else
						AppUtils.showToast(getBaseContext(), R.string.first_Timeblock);
					break;
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + e.toString());
			}

		}
	};

	// this is the Listener for the "Menu Buttons"
	final OnClickListener menuClickListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				int id = v.getId();
				AppUtils.vibrate2(v.getContext());
				switch (id) {
				case R.id.MENU_BACK_BUTTON:
					// Navigation happens only if every block validates; otherwise saveAllBlocks
					// has already shown the faulty block.
					if (saveAllBlocks())
						openPreviousScreen();
					break;

				case R.id.RightFillerBlock:
					// The tag is the vehicle id that showBlock puts on this view when the vehicle
					// has a container.
					Integer id3 = (Integer) v.getTag();
					CostCenter st = AppState.getDatabase().getCostCenter(id3, "FA");
					if (st.container) {
						AppUtils.showContainerDialog(st, ErfassungFahrer.this);
					}
					break;

				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;

				case R.id.MENU_NEXT_BUTTON:
					if (saveAllBlocks())
						openNextScreen();
					break;
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + " MenuOnclickListner:" + e.getMessage());
			}
		}
	};

	protected View.OnTouchListener drawableTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			try {

				if (v != null && v instanceof TextView) {
					TextView tv = (TextView) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// getCompoundDrawables returns left, top, right, bottom, so index 2 is the
						// right-hand drawable.
						Drawable rds = tv.getCompoundDrawables()[2]; // right side has index 2
						// A touch counts as a hit on the icon when its x position lies within the
						// drawable's width from the view's right edge.
						if (event.getRawX() >= (tv.getRight() - rds.getBounds().width())) {
							// wenn rechte seite berührt, und container
							// vorhanden ist
							if (v.getTag() != null && v.getTag() instanceof Integer) {
								Integer id3 = (Integer) v.getTag();
								CostCenter st = AppState.getDatabase().getCostCenter(id3, "FA");
								if (st.container) {
									AppUtils.showContainerDialog(st, ErfassungFahrer.this);
								}
							}
							// Returning true consumes the touch on the icon so the text view does
							// not also handle it; touches elsewhere return false.
							return true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + "Drawabletouchlistner ex:" + e.getMessage());
			}
			return false;
		}
	};

	// this is the Listener for the "Select Driver"
	// Dialog
	SelectionListener driverSelectListener = new SelectionListener() {
		@Override
		public void onItemSelected(Integer id, boolean state, Object additionalInfo) {

			// The dialog is closed before the current block is updated and redrawn; additionalInfo
			// carries the employee id.
			if (driverDialog != null)
				driverDialog.dismiss();
			setDriver((Integer) additionalInfo);
		}
	};

	// this is the Listener for the "Select Bauvorhaben"
	// Dialog
	SelectionListener projectSelectListener = new SelectionListener() {
		@Override
		public void onItemSelected(Integer id, boolean state, Object additionalInfo) {
			// Same pattern as the driver dialog: close first, then store the chosen cost center id
			// from additionalInfo in the current block.
			if (projectDialog != null)
				projectDialog.dismiss();
			setProject((Integer) additionalInfo);
		}
	};

	/**
	 * Builds projectAdapter over a database cursor for the given cost center ids, mapping the
	 * Bezeichnung and _id columns onto two list views. The row layout depends on the
	 * sort-by-number setting. The cursor is kept in projectCursor so onDestroy can close it.
	 */
	private void initProjectList(ArrayList<Integer> deleteList) {
		try {
			projectCursor = AppState.getDatabase().getCursorForIds(deleteList);

			int[] idList = { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
			String[] from = { "Bezeichnung", "_id" };
			int theLayout;
			theLayout = R.layout.bauvorhaben_item;
			if (!AppState.getSettings().isSortByNumber()) {

				theLayout = R.layout.bauvorhaben_bezeichnungfirst_item;
			}

			projectAdapter = new BaseCursorAdapter(getApplicationContext(),// context
					theLayout, // layout like above
					projectCursor, // cursor with data
					from, // Array of columns to map with
					idList, // Array of xml ids to map with
					null, 0);
			projectAdapter.setTextColors(AppUtils.getColorStateList(appContext, R.color.dialog_textcolors));
			projectAdapter.setSelectionListener(projectSelectListener);
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}

	}

	private void deleteCurrentBlock() {
		try {

			Assignment da = timeBlocks.get(savedConfiguration.currentBlock);
			// The block is also removed from the recording's vehicle list, so the deletion takes
			// effect without waiting for saveAllBlocks.
			timeBlocks.remove(da);
			AppState.recording.getVehicles().remove(da);
			// The index moves to the previous block; for index 0 it stays 0, which becomes the
			// former second block.
			if (savedConfiguration.currentBlock > 0)
				savedConfiguration.currentBlock--;
			if (timeBlocks.size() > 0) {
				if (savedConfiguration.currentBlock < 0)
					savedConfiguration.currentBlock = 0;

				showBlock(timeBlocks.get(savedConfiguration.currentBlock), true);
			} else {
				// Deleting the last remaining block rebuilds the list through initData, which adds
				// at least a placeholder block, so one block is always shown.
				initData();
				showBlock(timeBlocks.get(savedConfiguration.currentBlock), true);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " DeleteCurrentBlock:" + e.getMessage());
		}
	}

	/**
	 * Fills timeBlocks from one of three sources. With auto-validate it uses the recording's
	 * vehicles for orders that have employees, falling back to the template menu item. Otherwise
	 * it uses the recording's vehicles, falling back to one block per vehicle id in the settings.
	 * If all of these are empty, a placeholder block with vehicle id -1 is added, so after this
	 * method the list is non-empty.
	 */
	private void initData() {
		try {

			if (AppState.recording.isAutoValidate()) {
				timeBlocks = AppState.recording.getVehicleListForOrders(
						AppState.recording.getOrdersWithEmployees(true));
			} else
				timeBlocks = AppState.recording.getVehicles();
			deletedBlocks = new ValueList<Assignment>(null);
			if (timeBlocks != null && timeBlocks.size() > 0) {
				// A restored index can point past a list that has since shrunk, so it is reset to
				// the first block.
				if (savedConfiguration.currentBlock < 0
						|| savedConfiguration.currentBlock > timeBlocks.size() - 1)
					savedConfiguration.currentBlock = 0;

				showBlock(timeBlocks.get(savedConfiguration.currentBlock), true);
			} else if (AppState.recording.isAutoValidate()) {
				if (AppState.recording.getVorlage() != null) {
					MenuItem2 m = AppState.recording.getVorlage();
					if (m != null) {
						Activity2 m2 = (Activity2) m.data;
						switch (m.action) {
						// Action 3101 creates one block per vehicle id configured in the settings,
						// all on the current order's cost center.
						case 3101:
							for (Integer id : AppState.getSettings().getVehicleIdsCopy())
								timeBlocks.add(new Assignment(id.intValue(), AppState.recording.getCurrentOrder().getCostCenter(),
										AppState.recording.getCurrentOrderId()));
							break;
						case 3102:
						case 3103:
							// Actions 3102 and 3103 load the recording named by the template and
							// copy its vehicle assignments onto the current order's cost center.
							HourRecording he = new HourRecording(m2.recordId);
							he.setOrder(m2.id);

							timeBlocks.clear();
							ArrayList<Assignment> x = he.getVehicleListForOrders(he.getOrdersWithEmployees(true));
							for (Assignment blo : x) {
								timeBlocks.add(new Assignment(blo.orderId, AppState.recording.getCurrentOrder().getCostCenter(),
										blo.costCenterId, AppState.recording.getCurrentOrderId()));
							}
							break;
						}
					}
				}

			} else {

				ActivityHelper eH = AppState.recording.buildEntryContext();
				// Blocks built from the settings start at the first one.
				savedConfiguration.currentBlock = 0;

				for (Integer id : AppState.getSettings().getVehicleIdsCopy())
					timeBlocks.add(new Assignment(id.intValue(), eH.getCostCenter(), AppState.recording.getCurrentOrderId()));

			}

			if (timeBlocks != null) {
				if (timeBlocks.size() == 0) {
					if (AppState.recording.isAutoValidate()) {
						timeBlocks.add(new Assignment(-1, AppState.recording.getCurrentOrder().getCostCenter(),
								AppState.recording.getCurrentOrderId()));
						// With auto-validate, an order whose cost center kind is not "BA" gets the
						// cost center caption on the project button instead of the default one.
						if (!AppState.recording.getCurrentOrder().getCostCenter().kind.equalsIgnoreCase("BA"))
							btnBauvorhaben.setText(R.string.label_Kostenstelle);
					} else
						timeBlocks.add(new Assignment(-1, AppState.recording.buildEntryContext().getCostCenter(),
								AppState.recording.getCurrentOrderId()));
				}
				if (timeBlocks.size() > 0) {
					showBlock(timeBlocks.get(savedConfiguration.currentBlock), true);
				} else
					skipErfassungToggle.setChecked(false);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " InitData:" + e.getMessage());
		}

	}

	/**
	 * Screen id 105 is opened unless the device recording setting is on, in which case it is 120.
	 */
	private void openNextScreen() {
		Intent next;
		if (!AppState.getSettings().isGeraeteErfassung())
			next = AppUtils.buildScreenIntent(appContext, 105, 0);
		else
			next = AppUtils.buildScreenIntent(getAppContext(), 120, 0);
		startActivity(next);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private void openPreviousScreen() {
		Intent prev = AppUtils.buildScreenIntent(getAppContext(), 102, 0);

		try {
			// When device ids exist, the previous screen opens at the last of them (index size -
			// 1) and gets the full list as the "IDs" extra; otherwise it opens at index 0.
			ArrayList<Integer> ids = AppState.recording.getDeviceIds();

			if (ids != null) {
				prev = AppUtils.buildScreenIntent(getAppContext(), 102, ids.size() - 1);
				prev.putExtra("IDs", ids);
			} else
				prev = AppUtils.buildScreenIntent(getAppContext(), 102, 0);
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + "Fahrer ShowPrevErfassungScreen:" + e.getMessage());
		}
		// CLEAR_TOP returns to an existing instance of that screen instead of stacking another
		// copy.
		prev.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(prev);
		this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Returns whether the current block may be kept. When the recording has its device flag set,
	 * no check is done. With testForEmptyBlock, an empty list passes, and a block with no driver,
	 * no vehicle and no time is removed instead of rejected. Otherwise a missing cost center,
	 * vehicle or driver is reported by toast in that order. A block equal to its predecessor in
	 * driver, cost center and vehicle is rejected. Any exception yields false.
	 */
	private boolean validateCurrentBlock(boolean testForEmptyBlock) {
		try {
			if (AppState.recording.isDeviceFlag())
				return true;

			if (timeBlocks.size() == 0 && testForEmptyBlock)
				return true;
			if (savedConfiguration.currentBlock < 0)
				savedConfiguration.currentBlock = 0;
			Assignment cBlock = timeBlocks.get(savedConfiguration.currentBlock);
			if (cBlock.costCenterId <= 0 || cBlock.orderId <= 0 || cBlock.costCenter.getId() <= 0) {
				if (testForEmptyBlock && cBlock.costCenterId <= 0 && cBlock.orderId <= 0
						&& cBlock.ratio == 0d) {
					if (timeBlocks.remove(cBlock)) {
						// After removing the block the index points at the one before it; for
						// index 0 this gives -1, which callers such as saveAllBlocks overwrite.
						savedConfiguration.currentBlock--;
						return true;
					}
				}
				if (cBlock.costCenter.getId() <= 0) {
					AppUtils.showToast(appContext, R.string.validating_Kostenstelle);
				} else if (cBlock.orderId <= 0) {
					AppUtils.showToast(appContext, R.string.validating_Fahrzeug);
				} else if (cBlock.costCenterId <= 0) {
					AppUtils.showToast(appContext, R.string.validating_Fahrer);
				}
				else if (cBlock.ratio == 0d) {
					AppUtils.showToast(appContext, R.string.validating_Fahrzeit);
				}
				return false;
			} else if (savedConfiguration.currentBlock > 0) {
				// Example: block 1 with driver 5, cost center 10 and vehicle 3 after a block 0
				// with the same three values is rejected as a duplicate entry.
				Assignment prev = timeBlocks.get(savedConfiguration.currentBlock - 1);
					if (prev.costCenterId == cBlock.costCenterId && prev.costCenter.getId() == cBlock.costCenter.getId()
							&& prev.orderId == cBlock.orderId) {
					AppUtils.showToast(appContext, R.string.validating_FahrerErfassung);
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}

		return false;
	}

	private void setupWheelListeners() {
		fahrzeitenWheel.addScrollingListener(wheelScrollListener);

		fahrzeitenWheel.addChangingListener(wheelChangeListener);
	}

	private void updateDrivingTime(WheelView wheel) {
		try {
			switch (wheel.getId()) {
			case R.id.wheel_Fahrzeiten:

				Assignment curBlock = timeBlocks.get(savedConfiguration.currentBlock);
				// The adapter maps the wheel position to a number of hours, which is stored as the
				// block's ratio.
				curBlock.ratio = timeAdapter.getHours(wheel.getCurrentItem());

				break;
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}
	}

	/**
	 * Validates the current block, removing it if it is empty, then validates every block in
	 * order. It stops at the first failure, shows that block and leaves currentBlock on it. Each
	 * valid block is merged into the recording's vehicle list, either by adding it or by copying
	 * its fields onto the matching entry. On success currentBlock ends on the last block.
	 */
	private boolean saveAllBlocks() {
		if (AppState.recording.isDeviceFlag())
			return true;
		if (validateCurrentBlock(true)) {
			savedConfiguration.currentBlock = 0;

			for (int i = 0; i < timeBlocks.size(); i++) {
				// validateCurrentBlock reads currentBlock, so the index must be set to the block
				// being checked before calling it.
				savedConfiguration.currentBlock = i;
				Assignment a = timeBlocks.get(i);
				if (!validateCurrentBlock(false)) {
					showBlock(a, true);
					return false;
				}
				// findMatch decides whether the recording already holds this block; a matching
				// entry is updated in place so the recording keeps that object.
				Assignment o = (Assignment) AppState.recording.getVehicles().findMatch(a);
				if (o == null)
					AppState.recording.getVehicles().add(a);
				else {
					o.costCenterId = a.costCenterId;
					o.projects = a.projects;
					o.ratio = a.ratio;
					o.factor = a.factor;
					o.kind = a.kind;
				}
			}
			// A deleted block is removed from the recording only if no block in timeBlocks still
			// matches it.
			for (Assignment da : deletedBlocks) {
				Assignment o = (Assignment) timeBlocks.findMatch(da);
				if (o == null)
					AppState.recording.getVehicles().remove(da);

			}

			return true;
		} else
			return false;

	}

	/**
	 * Builds the dialog for the given id: 7 confirms deleting the current block, 8 lists drivers
	 * and 9 lists projects. It returns null for any other id, on an exception, or when case 8 has
	 * no employees to list.
	 */
	protected Dialog createDialog(int id) {

		AlertDialog dialog = null;
		ArrayList<Integer> idList;

		try {
			switch (id) {
			case 7:
				dialog = new AlertDialog.Builder(this).setMessage(R.string.delete_Timeblock).setTitle("bau-mobil")
						.setIcon(R.drawable.icon)
						.setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteCurrentBlock();
							}
						}).setNegativeButton(R.string.DialogNo, null).create();

				break;

			case 8:

				// only if driver list is available

				Assignment cache = timeBlocks.get(savedConfiguration.currentBlock);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				idList = new ArrayList<Integer>();
				// cache and curBlock are both the current block.
				Assignment curBlock = timeBlocks.get(savedConfiguration.currentBlock);

				ArrayList<EmployeeEntry> emplist = null;
				// Candidate employees come from the current order with auto-validate, otherwise
				// from the current block, and from a cost center with id Integer.MIN_VALUE when
				// there are no blocks.
				if (AppState.recording.isAutoValidate())
					emplist = AppState.recording.getEntries().filterBy(AppState.recording.getCurrentOrder());
				else if (timeBlocks.size() > 0) {
					Assignment ass = timeBlocks.get(savedConfiguration.currentBlock);
					emplist = AppState.recording.getEntries().filterBy(ass);
				} else {
					emplist = AppState.recording.getEntries()
							.filterBy(new CostCenter(Integer.MIN_VALUE));
				}
				for (EmployeeEntry e : emplist) {
					boolean found = false;

					for (PlanningEntry dia : e.workItems) {
						// only work items with a known activity on the block's cost center count
						found = AppState.getDatabase().getWorkType(dia.type) != null
								&& curBlock.costCenter.getId() == dia.category.getId();
						if (!found)
							continue;

						// Because cache is the current block, a work item that matched above also
						// satisfies this test, so the first such item ends the search with found
						// true.
						if (cache.costCenter != null
								&& cache.costCenter.getId() == dia.category.getId())

							break;
						else if (cache.costCenter == null || cache.costCenter.getId() == 0
								|| cache.costCenterId == 0)
							break;
						else
							found = false;
					}

					if (found)
						idList.add(e.employeeId);

				}

				// If no employee has a matching work item, every candidate is offered instead.
				if (idList.size() == 0) {
					for (EmployeeEntry e : emplist) {
						idList.add(e.employeeId);
					}

				}
				if (idList.size() > 0) {

					initDriverList(idList);

					// Preselects the driver already stored in the block's costCenterId.
					int defaultIndex = driverAdapter.findPositionById(timeBlocks.get(
							savedConfiguration.currentBlock).costCenterId);

					builder.setSingleChoiceItems(driverAdapter, defaultIndex, null);
					builder.setCancelable(true);

					LayoutInflater inflater = this.getLayoutInflater();
					View contentView = inflater.inflate(R.layout.custom_dialog_header, null);
					contentView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							driverDialog.dismiss();
						}
					});
					TextView title = ((TextView) contentView.findViewById(R.id.custom_menu_item_caption));
					title.setText(R.string.choice_Driver_txt);
					builder.setCustomTitle(contentView);
					driverDialog = builder.create();
					driverDialog.setCanceledOnTouchOutside(true);
					// Custom dividers are set only from API level 21, where Context.getDrawable
					// exists.
					if (Build.VERSION.SDK_INT >= 21)
						driverDialog.getListView().setDivider(
								appContext.getDrawable(R.drawable.listdivider));
					driverDialog.getListView().setDividerHeight(1);
					dialog = driverDialog;
					return dialog;
				} else {
					dialog = null;
				}
				break;

			case 9:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				// Project ids come from the recording for the ids of all its entries.
				idList = AppState.recording.getBauProjectIds(0,
						AppState.recording.getEntries().collectIds());
				initProjectList(idList);

				int defaultIndex = 1;

				builder2.setSingleChoiceItems(projectAdapter, defaultIndex, null);
				builder2.setCancelable(true);

				LayoutInflater inflater = this.getLayoutInflater();
				View contentView = inflater.inflate(R.layout.custom_dialog_header, null);
				contentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						projectDialog.dismiss();
					}
				});
				TextView title = ((TextView) contentView.findViewById(R.id.custom_menu_item_caption));
				title.setText(R.string.choice_Bauvorhaben_txt);
				builder2.setCustomTitle(contentView);
				projectDialog = builder2.create();
				projectDialog.setCanceledOnTouchOutside(true);

				return projectDialog;

			default:
				break;
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}

		return dialog;
	}

	/**
	 * Builds driverAdapter over a cursor for the given employee ids, mapping MitarbeiterName and
	 * _id onto the row views. The row layout follows the sort-by-number setting. Text colors are
	 * set only below API level 21. driverSelectListener receives the selection, and the cursor is
	 * kept so onDestroy can close it.
	 */
	public void initDriverList(ArrayList<Integer> deleteList) {
		driverCursor = AppState.getDatabase().getEmployeesByIds(deleteList);

		int[] idList = { R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer };
		String[] from = { "MitarbeiterName", "_id" };
		int theLayout;
		theLayout = R.layout.mitarbeiter_item;
		if (!AppState.getSettings().isSortMitarbeiterByNumber()) {

			theLayout = R.layout.mitarbeiter_namefirst_item;
		}
		driverAdapter = new EmployeeListAdapter2(getApplicationContext(),// context
				theLayout, // layout like above
				driverCursor, // cursor with data
				from, // Array of columns to map with
				idList, // Array of xml ids to map with
				null);
		if (android.os.Build.VERSION.SDK_INT < 21)
			driverAdapter.setTextColors(AppUtils.getColorStateList(appContext,
					R.color.dialog_textcolors));
		driverAdapter.addCheckListener(driverSelectListener);
	}

	protected void setProject(int projectId) {
		Assignment curBlock = timeBlocks.get(savedConfiguration.currentBlock);
		curBlock.costCenter = AppState.getDatabase().getCostCenter(projectId);

		// scroll is false so the wheel keeps its position when only the project changes.
		showBlock(curBlock, false);
	}

	protected void setDriver(int mitarbeiterId) {
		Assignment curBlock = timeBlocks.get(savedConfiguration.currentBlock);
		// The driver's employee id is stored in the block's costCenterId, which validation and the
		// driver dialog read as the driver.
		curBlock.costCenterId = mitarbeiterId;
		showBlock(curBlock, false);
	}

	protected void setVehicle(int fahrzeugId) {
		try {

			// An index at or past the end of the list is only logged, so a stale currentBlock
			// cannot change any block.
			if (savedConfiguration.currentBlock < timeBlocks.size()) {
				boolean hasEntries = false;

				Assignment curBlock = timeBlocks.get(savedConfiguration.currentBlock);

				StationInfo fInfo = AppState.getDatabase().getVehicle(
						fahrzeugId);
				curBlock.orderId = fahrzeugId;

				// The block's projects become the vehicle's containers, and the block is marked
				// active only when there is at least one.
				curBlock.projects = AppState.getDatabase().getContainers(fInfo,
						0);
				hasEntries = curBlock.projects.size() > 0;
				curBlock.active = hasEntries;
				showBlock(curBlock, false);

			} else {
				Log.e("bau-mobil", logPrefix + " , Index Error:"
						+ String.valueOf(savedConfiguration.currentBlock) + " :"
						+ String.valueOf(timeBlocks.size()));
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}

	}

	/**
	 * Redraws the labels for cBlock. With scroll true it also moves the driving time wheel to the
	 * block's stored time. Changes made from a dialog pass false, so the wheel is not reset.
	 */
	protected void showBlock(Assignment cBlock, boolean scroll) {
		if (cBlock != null) {
			// The header shows a 1-based position; index 0 of 3 blocks gives the values 1 and 3.
			blockHeader.setText(MessageFormat.format(getResources().getString(
					R.string.format_FahrzeugBlock), savedConfiguration.currentBlock + 1,
					timeBlocks.size()));

			if (AppState.recording.isAutoValidate()
					&& !AppState.recording.getCurrentOrder().getCostCenter().kind.equalsIgnoreCase("BA"))
				btnBauvorhaben.setText(R.string.label_Kostenstelle);
			if (cBlock.costCenter.getId() > 0)
				labelBauvorhaben.setText(cBlock.costCenter.toString());
			else
				labelBauvorhaben.setText(R.string.label_Baustelle_waehlen);
		}
		// The vehicle label's drawables and touch handler are cleared on every redraw.
		labelFahrzeug.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		labelFahrzeug.setOnTouchListener(null);
		TextView v = (TextView) findViewById(R.id.RightFillerBlock);
		TextView v2 = (TextView) findViewById(R.id.leftFillerBlock);

		if (cBlock.orderId > 0) {
			StationInfo fName = AppState.getDatabase().getVehicle(
					cBlock.orderId);
			labelFahrzeug.setText(fName.name + " (" + fName.city + ") / "
					+ String.valueOf(fName.getId()));
			// The container button on the right filler view is shown only when the setting allows
			// it and the vehicle has a container. Its tag carries the vehicle id for
			// menuClickListener.
			if (AppState.getSettings().isShowContainerKst() && v != null) {
				if (fName.container) {

					v.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_container3, 0, 0);
					v.setOnClickListener(menuClickListener);
					v.setText(R.string.btn_Container);
					v.setTag(fName.getId());
					// On screens 720 pixels high or less, the left filler is hidden to make room
					// for the container button.
					if (AppState.screenHeight <= 720) {
						v2.setVisibility(View.GONE);

					}
				} else {
					v.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.transparent_icon, 0, 0);
					v.setOnClickListener(null);
					v.setText(R.string.title_NoText);
					v.setTag(null);
					v2.setVisibility(View.VISIBLE);

				}
			}

		} else {
			labelFahrzeug.setText(R.string.label_Fahrzeug_waehlen);
			if (v != null) {
				v.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.transparent_icon, 0, 0);
				v.setOnClickListener(null);
				v.setText(R.string.title_NoText);
				v.setTag(null);
				v2.setVisibility(View.VISIBLE);
			}
		}
		if (cBlock.costCenterId > 0) {
			Employee mitInfo = AppState.getDatabase().getEmployee(
					cBlock.costCenterId);
			labelFahrer.setText(mitInfo.getName());
		} else
			labelFahrer.setText(R.string.label_Fahrer_waehlen);

		// The wheel and timeAdapter are set up only when driving times are recorded, so the wheel
		// is not touched otherwise.
		if (scroll && AppState.getSettings().isFahrerZeitenerfassen()) {

			// Example: a stored time of 1.5 hours selects the wheel row whose hours the adapter
			// reports as 1.5.
			int pos = timeAdapter.findPosition(cBlock.ratio);
			fahrzeitenWheel.setCurrentItem(pos);
		}

	}

	@Override
	public void onSelect(int requestCode) {
		// Code 1 leads back and code 2 forward. Unlike the menu buttons, neither path saves the
		// blocks first.
		switch (requestCode) {
		case 1:

			openPreviousScreen();
			break;
		case 2:
			openNextScreen();
			break;
		}

	}

	/**
	 * Queries the available driving times from the database.
	 * 
	 * @return The resulting database-query-cursor.
	 */
	public Cursor queryDrivingTimes() {

		SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();

		// Rows are sorted by hours, then minutes, so wheel positions run from the shortest time to
		// the longest. The returned cursor is handed to timeAdapter.
		String sql = "SELECT Stunden,Minuten FROM FahrzeugZeiten ORDER BY Stunden,Minuten";
		Cursor c = sqLiteDatabase.rawQuery(sql, null);

		return c;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == Activity.RESULT_OK) {
				// Request code 4 is the vehicle search started by vehicleClickListener; its result
				// carries the vehicle id under "ID".
				if (requestCode == 4) {
					int id = data.getExtras().getInt("ID");
					setVehicle(id);
				}
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}

	}

	@Override
	public void onBackPressed() {
		// Back leaves without calling saveAllBlocks, so unsaved block edits stay only in
		// timeBlocks.
		openPreviousScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			this.appContext = this.getApplicationContext();
			this.savedConfiguration = new ActivitySavedConfiguration();
			// The configuration that onSaveInstanceState stored under "currentActivityData" is
			// restored, so the current block index survives recreation.
			if (savedInstanceState != null && savedInstanceState.containsKey("currentActivityData")) {
				this.savedConfiguration = (ActivitySavedConfiguration) savedInstanceState
						.getParcelable("currentActivityData");
			}
			setContentView(R.layout.stundenerfassung_fahrer);
			this.dbHelper = AppState.getDatabase().getDatabase();

			// getParcelable can return null, so a fresh configuration is used in that case.
			if (this.savedConfiguration == null) {
				this.savedConfiguration = new ActivitySavedConfiguration();
			}

			this.btnBauvorhaben = (Button) findViewById(R.id.btn_Bauvorhaben);
			this.btnBauvorhaben.setOnClickListener(projectClickListener);
			this.btnFahrzeug = (Button) findViewById(R.id.btn_Fahrzeug);
			// With auto-validate and at most one order there is nothing to choose, so the project
			// button is disabled.
			if (AppState.recording.isAutoValidate() && AppState.recording.getOrders()
					.size() <= 1)
				this.btnBauvorhaben.setEnabled(false);
			else
				this.btnBauvorhaben.setOnClickListener(this.projectClickListener);
			this.btnFahrzeug.setOnClickListener(this.vehicleClickListener);
			this.labelBauvorhaben = (TextView) findViewById(R.id.label_Bauvorhaben);
			this.btnFahrer = (Button) findViewById(R.id.btn_Fahrer);
			this.btnFahrer.setOnClickListener(this.driverClickListener);
			this.labelFahrer = (TextView) findViewById(R.id.label_Fahrer);
			this.blockHeader = (TextView) findViewById(R.id.FahrzeugeBlockHeader);
			this.nextBlockView = (TextView) findViewById(R.id.nextBlock);
			this.nextBlockView.setOnClickListener(this.blockNavListener);
			this.prevBlockView = (TextView) findViewById(R.id.prevBlock);
			this.prevBlockView.setOnClickListener(this.blockNavListener);

			this.skipErfassungToggle = (ToggleButton) findViewById(R.id.skipErfassungButton);
			this.skipErfassungToggle.setOnCheckedChangeListener(this.skipCheckedListener);

			this.deleteBlockView = (TextView) findViewById(R.id.deleteBlock);
			this.deleteBlockView.setOnClickListener(this.blockNavListener);
			this.blockLayout = (LinearLayout) findViewById(R.id.FahrzeugErfassungBlockLayout);
			this.labelFahrzeug = (TextView) findViewById(R.id.label_Fahrzeug);
			this.fahrzeitenWheel = (WheelView) findViewById(R.id.wheel_Fahrzeiten);
			// The wheel must be set up before initData, because initData calls showBlock, which
			// uses timeAdapter when driving times are recorded.
			if (AppState.getSettings().isFahrerZeitenerfassen()) {
				this.timeAdapter = new TimeCursorAdapter(getApplicationContext(), queryDrivingTimes());
				this.fahrzeitenWheel.setViewAdapter(this.timeAdapter);
				this.fahrzeitenWheel.setCurrentItem(0);
				setupWheelListeners();
			} else {
				this.fahrzeitenWheel.setVisibility(View.INVISIBLE);
				TextView heading = (TextView) findViewById(R.id.label_Fahrzeit);
				heading.setVisibility(View.INVISIBLE);

			}
			initData();
			((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(menuClickListener);
			((TextView) findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(menuClickListener);
			((TextView) findViewById(R.id.MENU_NEXT_BUTTON)).setOnClickListener(menuClickListener);
			// Without auto-validate, the toggle starts checked unless the recording has its device
			// flag set; the change fires skipCheckedListener, which can rebuild the blocks.
			if (!AppState.recording.isAutoValidate())
				this.skipErfassungToggle.setChecked(AppState.recording.isDeviceFlag() ? false : true);
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " OnCreate:" + e.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		// Both cursors belong to this activity and are closed here if a dialog created them.
		if (projectCursor != null && !projectCursor.isClosed())
			projectCursor.close();
		if (driverCursor != null && !driverCursor.isClosed())
			driverCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the configuration with the current block index under the key that onCreate reads
		// back.
		outState.putParcelable("currentActivityData", savedConfiguration);
	}

}
