/*
 * Shows one week of workshop-order hours in an expandable list and lets the user edit, view or
 * delete an entry, or start a new one for a cost center. The week lives in weekController.
 * refreshWeekView rebuilds hoursAdapter for that week and fills the seven day headers; it runs on
 * create, on resume and in onResult, the ResultCallback hook. Taps and long presses set the shared
 * fields selectedAuftrag, auftragId, kostenstelleId and groupPosition, then show dialog 99 (the
 * action menu) or 101 (the cost-center picker). The listeners of those dialogs read the same
 * fields, so the fields must be set before a dialog is shown. Before a selection is used,
 * AppState.recording is replaced by a new HourRecording for the selected record's id.
 */
package de.bravonor.werkstattauftrag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.WorkOrderListAdapter;
import app.adapter.WorkDayExpandableAdapter;
import app.adapter.CostCenterAdapter2;
import app.adapter.MenuItemAdapter;

import app.model.BaseActivity;
import app.model.MenuItem2;
import app.model.ResultCallback;

import app.model2.HourRecording;
import app.model2.CostCenter;
import app.model2.WeightedItem;
import app.model2.TimesheetRecord;
import app.model2.Werkstattauftrag;

import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;

public class WerkstattAuftragErfassungInfo extends BaseActivity implements ResultCallback, View.OnClickListener {

	private static final String LOG_PREFIX = WerkstattAuftragErfassungInfo.class.getSimpleName() + ",";

	private Context appContext = null;

	private ExpandableListView expandableListView = null;
	private WorkDayExpandableAdapter hoursAdapter = null;
	private MenuItemAdapter menuAdapter = null;

	/**
	 * Selection state shared between the context menu, both dialogs and the start of the edit or
	 * summary screen. auftragId 0 means no existing order is selected. kostenstelleId 0 means no
	 * cost center was picked.
	 */
	private TimesheetRecord selectedAuftrag = null;
	private int kostenstelleId = 0;
	private int auftragId = 0;
	private AlertDialog dialog = null;
	/**
	 * Group index of the selected row. deleteOrder receives it together with auftragId.
	 */
	private int groupPosition = 0;
	private TextView monthLabel = null;
	/**
	 * Holds the displayed week. The paging buttons only move it; the list and headers are redrawn
	 * by refreshWeekView.
	 */
	public WorkOrderListAdapter weekController = null;

	ArrayList<MenuItem2> menuItems = new ArrayList<>();

	/**
	 * Only the positive button deletes. It uses the auftragId and groupPosition stored when the
	 * context menu was opened.
	 */
	final DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == AlertDialog.BUTTON_POSITIVE) {
				hoursAdapter.deleteOrder(auftragId, groupPosition);
			}
		}
	};

	/**
	 * The arrow images and the week buttons share the week-paging cases. Back closes the screen
	 * with a fade transition.
	 */
	final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (id) {
			case R.id.ArrowLeft:
			case R.id.MENU_KW_MINUS_BUTTON:
				previousWeek();
				break;
			case R.id.ArrowRight:
			case R.id.MENU_KW_PLUS_BUTTON:
				nextWeek();
				break;
			case R.id.MENU_BACK_BUTTON:
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
				break;
			}
		}
	};

	/**
	 * which is a position in menuAdapter, built in onCreateDialog(99), so itm.action is one of the
	 * codes added there. The menu is dismissed before the action runs.
	 */
	final DialogInterface.OnClickListener menuItemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			MenuItem2 itm = (MenuItem2) menuAdapter.getItem(which);
			AppUtils.vibrate2(appContext);
			dialog.dismiss();

			// action types: 2 = edit, 5 = delete, 3 = view
			switch (itm.action) {
			case 2:
				openEditActivity();
				break;
			case 5:
				// Dropping the cached dialog 99 makes onCreateDialog build a fresh menu for the
				// next selection.
				removeDialog(99);
				// The order number for the delete prompt comes from the current recording's
				// extras. MessageFormat fills it into the resource text.
				final Werkstattauftrag au = (Werkstattauftrag) AppState.recording.getExtras().findById(
						auftragId);

				String message = MessageFormat.format(
						appContext.getResources().getString(R.string.Dialog_deleteWerkstattAuftrag), au.orderNumber);

				AlertDialog.Builder adb = new AlertDialog.Builder(WerkstattAuftragErfassungInfo.this);
				adb.setMessage(message);
				adb.setTitle(R.string.item_delete_erfassung);
				adb.setIcon(2131230822);
				adb.setPositiveButton(R.string.btn_YES, confirmDeleteListener);
				adb.setNegativeButton(R.string.btn_NO, null);
				adb.create();
				adb.show();
				break;
			case 3:
				removeDialog(99);
				openSummaryActivity();
				removeDialog(99);
				break;
			default:
				// An unknown action only drops the cached menu dialog.
				removeDialog(99);
				break;
			}
		}
	};

	/**
	 * Opens the edit screen for selectedAuftrag. If AppState.recording belongs to a different
	 * planning id, it is replaced first so the edit screen works on the selected record. If the
	 * HourRecording constructor throws, AppState.recording stays null and the error is only
	 * logged.
	 */
	private void openEditActivity() {

		Intent i = AppUtils.buildScreenIntent(appContext, 851, selectedAuftrag.getId());

		if (AppState.recording.getPlanningId() != selectedAuftrag.getId()) {
			try {
				AppState.recording = null;
				AppState.recording = new HourRecording(Integer.valueOf(selectedAuftrag.getId()));
			} catch (Exception e) {
                Log.e("bau-mobil", LOG_PREFIX
						+ " EditWerkstattAuftragErfassung:" + e.getMessage());
			}
		}

		// Both ids are passed, and usually one of them is 0. A new entry from the cost-center
		// picker sets auftragId 0. An existing child row from the list sets kostenstelleId 0.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("AUFTRAG_ID", auftragId);
		i.putExtra("KOSTENSTELLE_ID", kostenstelleId);
		startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		hoursAdapter.notifyDataSetChanged();
	}

	/**
	 * Works like openEditActivity but opens screen 854. A failed recording swap also shows an
	 * error toast.
	 */
	private void openSummaryActivity() {

		if (AppState.recording.getPlanningId() != selectedAuftrag.getId()) {
			try {

				AppState.recording = null;
				AppState.recording = new HourRecording(Integer.valueOf(selectedAuftrag.getId()));

			} catch (Exception e) {
                Log.e("bau-mobil", LOG_PREFIX + " ViewZusammenfassung:" + e.getMessage());
				AppUtils.showToast(appContext, R.string.DialogErrorReport);
			}
		}

		final Intent i = AppUtils.buildScreenIntent(appContext, 854, selectedAuftrag.getId());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("AUFTRAG_ID", auftragId);
		i.putExtra("KOSTENSTELLE_ID", kostenstelleId);

		startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

	}

	private void nextWeek() {
		weekController.nextWeek();
	}

	private void previousWeek() {
		weekController.prevWeek();
	}

	/**
	 * Builds a new adapter for seven days starting at the week calendar's time, so every call
	 * reloads the list from scratch. It then sets the month label, the empty-state text and each
	 * day header.
	 */
	private void refreshWeekView() {

		monthLabel.setText(weekController.getWeekLabel());

		hoursAdapter = new WorkDayExpandableAdapter(appContext, weekController.getWeekCalendar().getTime(),
				7, expandableListView, this);

		TextView tv = (TextView) findViewById(R.id.keineStundenerfasst);
		// The "no hours" text is shown only when the new adapter has zero groups.
		if (hoursAdapter.getGroupCount() == 0)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.GONE);

		expandableListView.setAdapter(hoursAdapter);

		LinearLayout layout;

		// Header cell i shows day offset i of the week (0 to 6). Its text and background both come
		// from weekController.
		for (int i = 0; i < 7; i++) {
			switch (i) {
			case 0:
				final TextView day_Ph = (TextView) findViewById(R.id.day0);
				layout = (LinearLayout) findViewById(R.id.LayoutDay0);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				day_Ph.setText(weekController.getDateText(i));
				break;
			case 1:
				final TextView day_Ph1 = (TextView) findViewById(R.id.day1);
				day_Ph1.setText(weekController.getDateText(i));
				layout = (LinearLayout) findViewById(R.id.LayoutDay1);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				break;
			case 2:
				final TextView day_Ph2 = (TextView) findViewById(R.id.day2);
				day_Ph2.setText(weekController.getDateText(i));
				layout = (LinearLayout) findViewById(R.id.LayoutDay2);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				break;
			case 3:
				final TextView day_Ph3 = (TextView) findViewById(R.id.day3);
				day_Ph3.setText(weekController.getDateText(3));
				layout = (LinearLayout) findViewById(R.id.LayoutDay3);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				break;
			case 4:
				final TextView day_Ph4 = (TextView) findViewById(R.id.day4);
				day_Ph4.setText(weekController.getDateText(i));
				layout = (LinearLayout) findViewById(R.id.LayoutDay4);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				break;
			case 5:
				final TextView day_Ph5 = (TextView) findViewById(R.id.day5);
				day_Ph5.setText(weekController.getDateText(i));
				layout = (LinearLayout) findViewById(R.id.LayoutDay5);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				break;
			case 6:
				final TextView day_Ph6 = (TextView) findViewById(R.id.day6);
				day_Ph6.setText(weekController.getDateText(i));
				layout = (LinearLayout) findViewById(R.id.LayoutDay6);
				layout.setBackgroundResource(weekController.getCellBackground(i));
				break;
			}
		}
	}

	/**
	 * The params value is ignored; any callback redraws the whole week.
	 */
	@Override
	public void onResult(Object params) {
		refreshWeekView();

	}

	/**
	 * An ImageView tap starts a new entry for the TimesheetRecord in its tag. kostenstelleId is
	 * reset and the recording is rebuilt. Dialog 101 is removed before it is shown, so
	 * onCreateDialog runs again. Any other view gets its context menu opened directly.
	 * setLongClickable(false) stops a later long press from opening the menu a second time.
	 */
	@Override
	public void onClick(View view) {
		if (view instanceof ImageView) {
			kostenstelleId = 0;
			selectedAuftrag = (TimesheetRecord) view.getTag();

			try {
				AppState.recording = null;
				AppState.recording = new HourRecording(Integer.valueOf(selectedAuftrag.getId()));

			} catch (Exception e) {
                Log.e("bau-mobil", LOG_PREFIX + " ViewZusammenfassung:" + e.getMessage());
			}

			removeDialog(101);
			showDialog(101);
		} else {
			registerForContextMenu(view);
			view.setLongClickable(false);
			openContextMenu(view);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.appContext = this.getApplicationContext();

		setContentView(R.layout.werkstattauftragerfassung_info);

		TextView btnBack = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		btnBack.setOnClickListener(toolbarClickListener);

		TextView btnMonthNext = (TextView) findViewById(R.id.MENU_KW_PLUS_BUTTON);
		btnMonthNext.setOnClickListener(toolbarClickListener);

		TextView btnMonthPrevius = (TextView) findViewById(R.id.MENU_KW_MINUS_BUTTON);
		btnMonthPrevius.setOnClickListener(toolbarClickListener);

		// Context menu for hours...
		expandableListView = (ExpandableListView) findViewById(R.id.LeistungInfoExpandableListView);

		monthLabel = (TextView) findViewById(R.id.label_CalenderMonth);
		// The activity is passed as the callback target to the week adapter.
		weekController = new WorkOrderListAdapter(appContext, WerkstattAuftragErfassungInfo.this);

		ImageView arrowLeft = (ImageView) findViewById(R.id.ArrowLeft);
		arrowLeft.setOnClickListener(toolbarClickListener);
		ImageView arrowRight = (ImageView) findViewById(R.id.ArrowRight);
		arrowRight.setOnClickListener(toolbarClickListener);

		registerForContextMenu(expandableListView);

		// Runs last because it needs monthLabel, expandableListView and weekController to be
		// assigned.
		refreshWeekView();

	}

	/**
	 * Handles two sources of context menus. On the expandable list, the group is decoded from the
	 * packed position. A long press on a group only records selectedAuftrag and returns. A child
	 * row whose item is a Cursor supplies auftragId from its "_id" column and opens dialog 99. On
	 * a LinearLayout row, the int[] tag holds auftragId at [1], the group index at [2] and
	 * kostenstelleId at [3].
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		if (v instanceof ExpandableListView) {
			super.onCreateContextMenu(menu, v, menuInfo);

			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

			final int type = ExpandableListView.getPackedPositionType(info.packedPosition);

			groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			final int _childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

			selectedAuftrag = (TimesheetRecord) hoursAdapter.getGroup(groupPosition);

			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				return;
			}

			AppUtils.vibrate2(v.getContext());

			final Object cursor = hoursAdapter.getChild(groupPosition, _childPosition);

			if (cursor != null && cursor instanceof Cursor) {
				final Cursor cs = (Cursor) cursor;

				auftragId = cs.getInt(cs.getColumnIndex("_id"));

				kostenstelleId = 0;

				showDialog(99);
			}
		}
		else if (v instanceof LinearLayout) {

			// Rows without a tag open no menu.
			if(v.getTag() != null) {
				final int[] tag = (int[]) v.getTag();
				// kostenstelleId
				kostenstelleId = tag[3];
				// auftragId
				auftragId = tag[1];
				// index
				groupPosition = tag[2];

				selectedAuftrag = (TimesheetRecord) hoursAdapter.getGroup(tag[2]);

				showDialog(99);
			}
		}

		super.onCreateOptionsMenu(menu);
	}

	// KOSTENSTELLENDIALOG
	final View.OnClickListener kostenstelleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			auftragId = 0;
			AppUtils.vibrate2(v.getContext());
			final CostCenter kst = (WeightedItem) v.getTag();
			kostenstelleId = kst.getId();
			removeDialog(101);

			openEditActivity();
		}
	};

	// KOSTENSTELLENDIALOG

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 99 is rebuilt on every show because callers remove it first. Edit and delete are
		// offered only for an existing order with status below 1; view is offered for any existing
		// order. For example, status 0 gives edit, delete and view; status 1 gives only view;
		// auftragId 0 gives an empty menu.
		switch (id) {
		case 99:
			menuItems.clear();

			try {
				AppState.recording = null;
				AppState.recording = new HourRecording(Integer.valueOf(selectedAuftrag.getId()));

			} catch (Exception e) {
                Log.e("bau-mobil", LOG_PREFIX
						+ " EditWerkstattAuftragErfassung Oncreat Dialog:"
						+ e.getMessage());
			}

			if (auftragId > 0) {
				final Werkstattauftrag au = (Werkstattauftrag) AppState.recording.getExtras().findById(auftragId);
				if (au.status < 1) {
					menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_werkstattauftrag_edit,
							R.drawable.menu_green_edit, 2));

					menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_werkstattauftrag_delete,
							R.drawable.menu_green_delete, 5));
				}
			}

			if (auftragId > 0)
				menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_werkstattauftrag_view,
						R.drawable.menu_green_view, 3));

			this.menuAdapter = new MenuItemAdapter(appContext, menuItems);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(selectedAuftrag.toString());
			builder.setAdapter(menuAdapter, menuItemClickListener);
			builder.setInverseBackgroundForced(true);

			dialog = builder.create();

			return dialog;

		// With exactly one workshop cost center, the picker is skipped: that center's id is used
		// and the edit screen opens at once.
		case 101:
			final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			removeDialog(101);
			// If here is only one CostCenter
			if (AppState.recording.getWorkshopCostCenters().size() == 1) {
				kostenstelleId = ((WeightedItem) AppState.recording.getWorkshopCostCenters().get(0)).getId();
				removeDialog(101);

				openEditActivity();

				return super.onCreateDialog(id);
			}
			// Row clicks are handled by kostenstelleClickListener, which is passed to the adapter.
			// The builder's own listener only logs the position.
			final CostCenterAdapter2 dayAdapter2 = new CostCenterAdapter2(appContext,
					AppState.recording.getWorkshopCostCenters(), R.layout.kostenstelle_stunden_item,
					kostenstelleClickListener);

			final View dialogHeader2 = getLayoutInflater().inflate(R.layout.custom_dialog_header, null);
			TextView tv2 = (TextView) dialogHeader2.findViewById(R.id.custom_menu_item_caption);
			tv2.setText(R.string.Title_SelectKostenstelle);
			builder2.setCustomTitle(dialogHeader2);
			builder2.setAdapter(dayAdapter2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("bau-mobil", "dialog ID" + String.valueOf(which));
				}
			});

			dialog = builder2.create();
			// The picker can't be dismissed by touching outside it.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * A cached dialog 99 keeps its old title, so the title is updated to the current selection
	 * before each show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 99) {
			dialog.setTitle(selectedAuftrag.toString());
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	/**
	 * Redraws before super so that hours changed on the edit screen appear when the user returns.
	 */
	@Override
	protected void onResume() {
		refreshWeekView();
		super.onResume();
	}

}
