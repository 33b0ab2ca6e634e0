/*
 * Shows and edits the list of device ids attached to the current hour recording in AppState, as
 * one step in a chain of recording screens. The list in selectedIds is filled in onCreate from the
 * recording, a template, the settings or an add-device dialog, or restored from the saved state.
 * Each onResume turns it into a database cursor shown through DeviceCursorAdapter2. The edit
 * screen, the delete-all confirmation and a row's delete dialog change the list. Next and back
 * first write the list into the recording, either per order when auto-validation is on or as a
 * whole, and then start the neighbouring screen.
 */
package de.bravonor.stundenerfassung;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.search.Editselected_Geraete;

import java.util.ArrayList;

import app.adapter.DeviceCursorAdapter2;
import app.model.MenuItem2;
import app.model.SelectionListener;
import app.model.ResultCallback;
import app.model.SwipeActivity;

import app.model2.HourRecording;
import app.model2.Building;
import app.model2.Activity2;
import app.model2.CostCenter;

import state.AppState;

/**
 * Activity zum Bearbeiten der Geräte-Erfassungsdaten
 */
public class ErfassungGeraete extends SwipeActivity {

    /**
     * Class name plus a comma, put in front of every log message so entries can be traced to this
     * screen.
     */
    private static final String logPrefix =  ErfassungGeraete.class.getSimpleName() + ",";
    /**
     * Static, so the value is shared by all instances and survives recreation of the activity; -1
     * means no row is chosen. Set by the row listener and read by the delete dialog.
     */
    private static Integer selectedPosition = -1;

	private Cursor cursor;

	private ListViewWithGesture listView = null;
	private DeviceCursorAdapter2 adapter = null;
	/**
	 * Ids shown in the list; also handed to the edit screen, saved in the instance state and
	 * written into the recording when the screen is left.
	 */
	private ArrayList<Integer> selectedIds = null;

	/**
	 * Called by the adapter for a row: checkState is used as the list position to check, and
	 * checkedValue is kept as the selected value for the delete dialog.
	 */
	SelectionListener itemCheckListener = new SelectionListener() {

		@Override
		public void onItemSelected(Integer checkState, boolean menuRequested, Object checkedValue) {
			listView.setItemChecked(checkState, true);
			selectedPosition = (Integer) checkedValue;
			// Dialog id 1 is the single-device delete confirmation built in onCreateDialog and
			// filled in onPrepareDialog.
			if (menuRequested) showDialog(1);
		}
	};

	/**
	 * Gives haptic feedback, then sends each bottom-bar button to its action; exceptions are only
	 * logged, so a failing action leaves the screen as it is.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

		    try {
                final int id = view.getId();
                AppUtils.vibrate2(view.getContext());
                switch (id) {

                    case R.id.MENU_BACK_BUTTON:
                        showPrevScreen(false);
                        break;
                    case R.id.MENU_CANCEL_BUTTON:
                        confirmExit();
                        break;
                    case R.id.MENU_DELETE_BUTTON:
                        confirmDeleteTimes();
                        break;
                    case R.id.MENU_EDIT_BUTTON:
                        openEditScreen();
                        break;
                    case R.id.MENU_NEXT_BUTTON:
                        showNextScreen(false);
                        break;
                    default:
                        break;
                }

            } catch(Exception ex){
		        Log.e("bau-mobil", logPrefix + "MenuOnclickListner :" + ex.toString());
            }
		}
	};

	/**
	 * Long press on back or next runs the jump variant of the navigation; returning true consumes
	 * the event so the normal click does not fire as well.
	 */
	final View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			AppUtils.vibrate2(view.getContext());
			try {
				int id = view.getId();
				if (id == R.id.MENU_BACK_BUTTON) {
					showPrevScreen(true);
				} else if (id == R.id.MENU_NEXT_BUTTON) {
					showNextScreen(true);
				}
			} catch (Exception ex) {
			}
			return true;
		}
	};

	/**
	 * Rebuilds the list from scratch on each call: queries a cursor for the current selectedIds,
	 * binds the device name and the _id column to the two text views of the row layout, and
	 * installs a fresh adapter.
	 */
	private void createGeraeteAdapter() {

		try {

			// aktuelle items im cursor speichern
			cursor = AppState.getDatabase().getDevicesCursor(selectedIds);

			// adapter
			int[] mTo = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
			String[] mFrom = new String[] { "GeraeteBezeichnung", "_id" };

			// Layout choice follows the sort setting: sorting by number uses geraete_item,
			// otherwise the layout that puts the name first.
			int layoutType = AppState.getSettings().isSortGeraetByNumber()? R.layout.geraete_item: R.layout.geraete_bezeichnungfirst_item;

            // ui
			adapter = new DeviceCursorAdapter2(ErfassungGeraete.this, layoutType, cursor, mFrom, mTo, null);

			adapter.addRowListener(itemCheckListener);
			adapter.setRowSelectionListener(this);
			listView.setAdapter(adapter);
			// Replaces the single-choice mode set in onCreate; since onResume calls this after
			// onCreate, the list ends up without built-in choice handling and rows report
			// selection through the listeners.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

		} catch (Exception ex) {
			Log.e("bau-mobil", logPrefix + "CreateGeraeteAdapter :" + ex.getMessage(), ex);
		}
	}

	/**
	 * Asks for confirmation, then clears all devices: an empty list is written into the recording
	 * and the list is rebuilt empty. Any answer other than yes only closes the dialog.
	 */
	private void confirmDeleteTimes() {
        AppUtils.showResourceDialog(this,  R.string.Dialog_deleteGeraeteZeiten,  AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        if(which == DialogInterface.BUTTON_POSITIVE) {

		            try {

                        ErfassungGeraete.this.selectedIds = new ArrayList<Integer>();
                        HourRecording rec = AppState.recording;

                        if(rec != null) {

                            if(rec.isAutoValidate()) {
                                // With auto-validation the empty list is written only for the
                                // current order; other orders keep their devices.
                                rec.updateDevicesForOrder(ErfassungGeraete.this.selectedIds, Boolean.TRUE, rec.getCurrentOrder() );
                            }
                            else {
                                rec.updateDevices(ErfassungGeraete.this.selectedIds, Boolean.TRUE );
                            }

                        }

                        adapter.notifyDataSetChanged();
                        createGeraeteAdapter();

                    }
                    catch(Exception ex) {
		                Log.e("bau-mobil", logPrefix + ex.getMessage());
                    }

                }

            }
        });

	}

	/**
	 * Because selectedPosition is an Integer, remove resolves to remove(Object) and drops the
	 * first element equal to that value, not the element at that index. Values of 0 or -1 leave
	 * the list unchanged.
	 */
	private void deleteSelectedGeraet() {
        if (selectedPosition > 0) {
            selectedIds.remove(selectedPosition);
            selectedPosition = -1;
            adapter.notifyDataSetChanged();
            createGeraeteAdapter();
        }
	}

    /**
     * Passes the current ids under SELECTEDGERAET with request code 0; onActivityResult reads the
     * edited list back under the same key.
     */
    private void openEditScreen() {
        Intent i = new Intent(this.getApplicationContext(), Editselected_Geraete.class);
        i.putIntegerArrayListExtra("SELECTEDGERAET", selectedIds);
        startActivityForResult(i, 0);

    }

    /**
     * Saves the selection into the recording, reloads it from the recording and opens the screen
     * of the first device. If nothing remains, a long press jumps to screen 120 while a short
     * press only shows a message.
     */
    private void showNextScreen(boolean longClick ){

        try {

            System.gc();

            if (AppState.recording.isAutoValidate()) {

                ArrayList<Activity2> orderList = new ArrayList<Activity2>();

                orderList.add(AppState.recording.getCurrentOrder());

                // Besides the current order, every order with an id of zero or less receives the
                // same device list; contains keeps an order from being updated twice.
                for (Activity2 order : AppState.recording.getOrders()) {

                    if(order.id > 0) continue;

                    if(!orderList.contains(order))
                        orderList.add(order);
                }
                for (Activity2 order : orderList) {
                    AppState.recording.updateDevicesForOrder(this.selectedIds, true, order );
                }
            }
            else {
                AppState.recording.updateDevices(this.selectedIds, true);
            }

            if (AppState.recording.isAutoValidate()) {
                // Reloads from the recording after the update, so the next screen works on what
                // was actually stored.
                this.selectedIds = AppState.recording.getEmployeeIdsForOrder(AppState.recording.getCurrentOrder());
            }
            else {
                this.selectedIds = AppState.recording.getDevices().collectIds();
            }

            if (this.selectedIds.size() > 0) {
                // jetzt zum geraete screen der 1. auswahl wechseln.
                Intent geraeteScreen = AppUtils.buildDeviceIntent(this.getAppContext(), 0, this.selectedIds.get(0));
                startActivity(geraeteScreen);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            } else {

                if(longClick) {
                    Toast.makeText(this, R.string.Dialog_Jump, Toast.LENGTH_SHORT).show();
                    Intent navigateTo = AppUtils.buildScreenIntent(this.getAppContext(), 120, 0);
                    startActivity(navigateTo);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

                } else {
                    AppUtils.showToastWithGravity(this.getAppContext(), R.string.Dialog_jumpOverGeraeteErfassung, R.drawable.toastbackground_positivemessage, 12);
                }
            }

        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "ShowNextErfassungScreen:" + ex.getMessage());
        }
    }

    /**
     * Saves the selection, then goes back to either screen 104 or screen 102. For example, three
     * stored device ids open screen 102 at position 2, and a long press opens it at 0 with a
     * toast.
     */
    private void showPrevScreen(boolean longClick) {

        try {

            // Writing is skipped only when both the selection and the recorded devices are empty,
            // so an untouched empty screen does not change the recording.
            if ((this.selectedIds.size() > 0 || AppState.recording.getDevices().size() > 0 )) {
                if (AppState.recording.isAutoValidate()) {
                    AppState.recording.updateDevicesForOrder(selectedIds, true, AppState.recording.getCurrentOrder());
                }
                else {
                    AppState.recording.updateDevices(this.selectedIds, true);
                }
            }

            Intent intent;
            int lastIdPos = 0;

            // Screen 104 is chosen only when driver recording is not switched off, the recording
            // has no device flag and it has a building project.
            if(!AppState.getSettings().isNoDriverRecording() && !AppState.recording.isDeviceFlag() && AppState.recording.hasBauProject() ) {
                intent = AppUtils.buildScreenIntent(getAppContext(), 104, 0);
            }
            else {
                // intent der vorhergehenden activity auf Werte setzen
                ArrayList<Integer> devices = AppState.recording.getDeviceIds();
                if(devices != null) {
                    lastIdPos = devices.size() - 1;
                    if(longClick) {
                        lastIdPos = 0;
                        Toast.makeText(this, R.string.Dialog_Jump, Toast.LENGTH_SHORT).show();
                    }
                    intent = AppUtils.buildScreenIntent(this.getAppContext(), 102, lastIdPos);
                    intent.putExtra("IDs", devices);
                }
                else
                    intent = AppUtils.buildScreenIntent(this.getAppContext(), 102, 0);
            }

            // alte activities können gelöscht werden
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

        }
        catch(Exception ex){
            Log.e("bau-mobil", logPrefix + "ShowPrevErfassungScreen: " );
        }

    }

    /**
     * Swipe callback from the list view: direction 1 goes back, 2 goes forward, and any other
     * value is ignored.
     */
    @Override
    public void onSelect(int direction) {
        if (direction == 1) {
            showPrevScreen(false);
        } else if (direction == 2) {
            showNextScreen(false);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful return from the edit screen replaces the selection; a missing extra
		// becomes an empty list so later size checks do not fail. onResume then rebuilds the list.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			try {
				selectedIds = data.getIntegerArrayListExtra("SELECTEDGERAET");
                if(selectedIds == null)
                    selectedIds = new ArrayList<Integer>();
			} catch (Exception ex) {
                Log.e("bau-mobil", logPrefix + "onActivityResult ex:\n\r"+ ex.toString() );
			}

		} else {
            Log.i("bau-mobil", logPrefix + "onActivityResult :" );
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from appearing; navigation is done only through
		// the bottom bar.
		return false;
	}

	@Override
	public void onAttachedToWindow() {

	    // zeigt beim Öffnen einen Toast, wenn ein Bauvorhaben eine ARGE ist

        try {
            boolean showMessage = false;
            // With auto-validation only the current order's cost center is checked; otherwise the
            // ids in use are checked one by one, stopping at the first archived building.
            if(AppState.recording.isAutoValidate()) {
                Building building = AppState.getDatabase().getBuilding(AppState.recording.getCurrentOrder().costCenterId);
                if(building != null && building.archived) {
                    showMessage = true;
                }
            }
            else {

                ArrayList<Integer> ids = AppState.recording.getEmployeeIdsInUse();

                for(int i = 0; i < ids.size(); i++) {
                    Building b = AppState.getDatabase().getBuilding(ids.get(i));
                    if(b != null && b.archived) {
                        showMessage = true;
                        break;
                    }
                }
            }

            if(showMessage) {
                AppUtils.showToastWithGravity(this,  R.string.DialogArgeBauvorhaben, R.drawable.toastbackground_warning, 6);
            }
        }
        catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "onAttachedToWindow:" + ex.getMessage() );
            Log.d("bau-mobil", logPrefix + "onAttachedToWindow:" + ex.getStackTrace().toString() );

        }

		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
        showPrevScreen(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			// Sets the layout, wires the bottom-bar buttons and decides the initial selection; the
			// list itself is filled later in onResume.
			setContentView(R.layout.stundenerfassung_geraete);

            listView = (ListViewWithGesture) findViewById(R.id.Erfassung_SelectedGeraetelistView);


            listView.setItemsCanFocus(true);
			listView.setFocusable(true);
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			listView.setSwipeListner(this);

            TextView btn = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
            btn.setOnClickListener(menuClickListener);

			btn = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
			btn.setOnClickListener(menuClickListener);
            btn.setOnLongClickListener(this.menuLongClickListener);

			btn = (TextView) findViewById(R.id.MENU_DELETE_BUTTON);
			btn.setOnClickListener(menuClickListener);

            btn = (TextView) findViewById((R.id.MENU_BACK_BUTTON));
            btn.setOnLongClickListener(this.menuLongClickListener);
            btn.setOnClickListener(menuClickListener);

            btn = (TextView) findViewById(R.id.MENU_EDIT_BUTTON);
            btn.setOnClickListener(menuClickListener);

			selectedIds = new ArrayList<Integer>();

			// On first creation the selection comes from the recording; after recreation it is
			// restored from the key written in onSaveInstanceState.
			if (savedInstanceState == null) {
				// beim ersten mal. ansonsten ist das schon drin

				if (AppState.recording.getDevices() != null) {
					if(AppState.recording.isAutoValidate()) {
					    selectedIds = AppState.recording.getEmployeeIdsForOrder(AppState.recording.getCurrentOrder());
                    } else {
                        selectedIds = AppState.recording.getDevices().collectIds();
                    }
				}

                // Defaults are applied only when nothing is selected and either the planning id or
                // the current order id is not positive.
                if (selectedIds.size() == 0 && (AppState.recording.getPlanningId() <= 0 || AppState.recording.getCurrentOrderId() <= 0) ) {

                    if(AppState.recording.isAutoValidate() ) {

                        if(AppState.recording.getVorlage() != null) {

                            MenuItem2 selection = AppState.recording.getVorlage();

                            if(selection != null) {

                                Activity2 order = (Activity2)selection.data;

                                // Template action 3101 takes the id list from the settings; 3102
                                // and 3103 load the template order's recording and copy its ids,
                                // replacing anything already in the list.
                                switch (selection.action) {
                                    case 3101: {
                                        selectedIds.addAll(AppState.getSettings().getEmployeeIdList());
                                    }
                                    break;
                                    case 3102:
                                    case 3103:
                                        HourRecording rec = new HourRecording(order.recordId);
                                        rec.setOrder(order.id);
                                        selectedIds.clear();
                                        selectedIds.addAll(rec.getEmployeeIdsForOrder(rec.getCurrentOrder()));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    } else {
                        selectedIds.addAll(AppState.getSettings().getEmployeeIdList());
                    }

                }
                else if(AppState.recording.getPlanningId() <= 0 || AppState.recording.getCurrentOrderId() <= 0) {

                    // multiselection for all devices

                    AppUtils.showAddDeviceDialog(this,AppState.recording, new ResultCallback() {

                        @Override
                        public void onResult(Object o) {
                            // jetzt die aufgewaehlt daten zu den zeiten adden
                            ArrayList<Integer> ids = (ArrayList<Integer>)o;
                            // The chosen ids are appended, so duplicates of ids already present
                            // are kept, and the list is rebuilt at once because onResume has
                            // already run.
                            ErfassungGeraete.this.selectedIds.addAll(ids);
                            ErfassungGeraete.this.createGeraeteAdapter();
                        }
                    });

                }
			} else {
				selectedIds = savedInstanceState.getIntegerArrayList("SelectedGeraete");
			}

		} catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + ex.getMessage());
            Log.d("bau-mobil", logPrefix + ex.getStackTrace().toString());
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {

        Dialog result;
        switch (id) {

            // Confirmation for removing the single selected device; yes calls deleteSelectedGeraet
            // and no does nothing.
            case 1:
                result = new AlertDialog.Builder(this)
                        .setMessage(R.string.Delete_Geraet_txt)
                        .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteSelectedGeraet();
                            }
                        })
                        .setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nichts machen
                            }

                        }).create();

                break;

            default:
                result = super.onCreateDialog(id);
                break;

        }

        return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		// The menu key is consumed so it has no effect; the back key is handled in onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Before dialog 1 is shown, its message is formatted with the cost center looked up by
	 * selectedPosition, as name plus display name in brackets. On any exception the message from
	 * onCreateDialog stays.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		case 1:
			try {
				CostCenter lohngruppe = AppState.getDatabase().getCostCenter(selectedPosition);
				String groupName = lohngruppe.name;
				String message = lohngruppe.getDisplayName();
				String text = String.format(getResources().getString(R.string.Delete_Geraet_txt), groupName +" ("+message+")");
				((AlertDialog) dialog).setMessage(text);
			} catch (Exception ex) {
			}
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Rebuilding here makes the list reflect changes made by the edit screen or by
	 * onActivityResult, which runs before onResume.
	 */
	@Override
	protected void onResume() {
		createGeraeteAdapter();
		super.onResume();
	}

	/**
	 * Stores the selection so onCreate can restore it after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("SelectedGeraete", selectedIds);
	}

	/**
	 * Routes the search key to the edit screen; returning false means no search UI is started.
	 */
	@Override
	public boolean onSearchRequested() {
		openEditScreen();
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
