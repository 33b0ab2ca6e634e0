/*
 * Shows one week of records in an expandable list, with a header label, seven day cells and
 * buttons that move between weeks, go back or start a new record. The DateRangeCursorAdapter in
 * calendar holds the current week and gets this activity as its ResultCallback. refreshWeek
 * redraws everything and runs from onCreate and from onResult, while the week buttons only tell
 * the calendar to move. A tapped row or a context-menu press stores its record in the static
 * selectedErfassung and opens dialog 99, whose options depend on that record's status. Those
 * options open another screen for the record or, after a Yes, ask the calendar to remove it.
 */
package de.bravonor.geraeteerfassung;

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

import app.adapter.AbsenceExpandableAdapter;
import app.adapter.DateRangeCursorAdapter;
import app.adapter.MenuItemAdapter;

import app.model.BaseActivity;
import app.model.MenuItem2;
import app.model.ResultCallback;

import app.model2.Project;

import java.text.MessageFormat;
import java.util.ArrayList;

public class GeraeteVeraenderungInfo extends BaseActivity implements ResultCallback
{
	/**
	 * Prefix for log messages; the trailing comma separates it from the method name that follows.
	 */
	private final static String TAG = GeraeteVeraenderungInfo.class.getSimpleName()+",";
    
    /**
     * Application context set in onCreate and used for adapters, intents and resource strings.
     */
    private Context context = null;


	/**
	 * Rebuilt each time dialog 99 is created; optionClickListener turns a clicked position into
	 * its MenuItem2 through it, so it must match the list that dialog shows.
	 */
	private MenuItemAdapter optionAdapter = null;

	/**
	 * Static, so it is shared by every instance of this activity. It must be set before
	 * showDialog(99), because onCreateDialog, onPrepareDialog and both dialog listeners call
	 * methods on it without a null check.
	 */
	private static Project selectedErfassung = null;

	private AlertDialog dialog = null;

	private TextView monthLabel = null;

	private ExpandableListView weekList = null;

	private AbsenceExpandableAdapter weekAdapter = null;

	/**
	 * Holds the displayed week; created in onCreate with this activity passed as the callback.
	 */
	public DateRangeCursorAdapter calendar = null;

	/**
	 * Reused list, cleared and refilled in onCreateDialog before each new dialog 99.
	 */
	ArrayList<MenuItem2> options = new ArrayList<MenuItem2>();

	/**
	 * Only moves the calendar; nothing is redrawn here, the screen is refreshed when onResult
	 * runs.
	 */
	private void showNextWeek() {
		calendar.nextWeek();
	}

	private void showPreviousWeek() {
		calendar.prevWeek();
	}

	/**
	 * Builds a new adapter from the week's start time over 7 days instead of updating the old one.
	 * The adapter gets actionClickListener, so row taps land in its LayoutItem case.
	 */
	private void refreshWeek() {
		monthLabel.setText(calendar.getWeekLabel());
		// Arbeitszeiten anzeigen
		weekAdapter = new AbsenceExpandableAdapter(context, calendar.getWeekCalendar()
				.getTime(), 7, weekList, actionClickListener);
		weekAdapter.setLongClickListener(longClickListener);
		TextView emptyText = (TextView) findViewById(R.id.keineStundenerfasst);
		// With zero groups the "no entries" text is shown in place of the list.
		if (weekAdapter.getGroupCount() == 0)
			emptyText.setVisibility(View.VISIBLE);
		else
			emptyText.setVisibility(View.GONE);
		weekList.setAdapter(weekAdapter);

		// Day cells have separate view ids day0 to day6 and LayoutDay0 to LayoutDay6, so each
		// index needs its own case; every case sets that day's date text and background from the
		// calendar.
		for (int day = 0; day < 7; day++) {
			switch (day) {
			case 0: {
				TextView daytxt = (TextView) findViewById(R.id.day0);
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay0);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
				daytxt.setText(calendar.getDateText(day));
			}
				break;
			case 1: {
				TextView daytxt = (TextView) findViewById(R.id.day1);
				daytxt.setText(calendar.getDateText(day));
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay1);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
			}
				break;
			case 2: {
				TextView daytxt = (TextView) findViewById(R.id.day2);
				daytxt.setText(calendar.getDateText(day));
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay2);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
			}
				break;
			case 3: {
				TextView daytxt = (TextView) findViewById(R.id.day3);
				daytxt.setText(calendar.getDateText(3));
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay3);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
			}
				break;
			case 4: {
				TextView daytxt = (TextView) findViewById(R.id.day4);
				daytxt.setText(calendar.getDateText(day));
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay4);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
			}
				break;
			case 5: {
				TextView daytxt = (TextView) findViewById(R.id.day5);
				daytxt.setText(calendar.getDateText(day));
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay5);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
			}
				break;
			case 6: {
				TextView daytxt = (TextView) findViewById(R.id.day6);
				daytxt.setText(calendar.getDateText(day));
				LinearLayout daylayout = (LinearLayout) findViewById(R.id.LayoutDay6);
				daylayout.setBackgroundResource(calendar.getCellBackground(day));
			}
				break;
			default:
				break;
			}
		}

	}

	@Override
    public void onResult(Object dataObject)
    {
		// The passed object is ignored; any result redraws the whole week.
		refreshWeek();
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is inside one try; on an exception it is only logged, so a missing view leaves
		// the rest of the screen unwired.
		try {
			context = this.getApplicationContext();
			setContentView(R.layout.geraeteveraenderung_info);
			// Back, week plus, week minus and new all share actionClickListener, which tells them
			// apart by view id; backTxt is reused for each lookup.
			TextView backTxt = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
			backTxt.setOnClickListener(actionClickListener);
			backTxt = (TextView) findViewById(R.id.MENU_KW_PLUS_BUTTON);
			backTxt.setOnClickListener(actionClickListener);
			backTxt = (TextView) findViewById(R.id.MENU_KW_MINUS_BUTTON);
			backTxt.setOnClickListener(actionClickListener);

			weekList = (ExpandableListView) findViewById(R.id.InfoExpandableListView);

			backTxt = (TextView) findViewById(R.id.MENU_NEW_BUTTON);
			backTxt.setOnClickListener(actionClickListener);

			backTxt = (TextView) findViewById(R.id.RecordedLieferscheineHeader);
			backTxt.setText(R.string.title_MaterialerfassungTage);

			monthLabel = (TextView) findViewById(R.id.label_CalenderMonth);

			// Must exist before refreshWeek below, which also needs monthLabel and weekList
			// already set.
			calendar = new DateRangeCursorAdapter(context, this);

			ImageView icon = (ImageView) findViewById(R.id.ArrowLeft);
			icon.setOnClickListener(actionClickListener);
			icon = (ImageView) findViewById(R.id.ArrowRight);
			icon.setOnClickListener(actionClickListener);

			// Registering the list makes long presses on it call onCreateContextMenu.
			this.registerForContextMenu(weekList);
			refreshWeek();
		} catch (Exception ex) {
			Log.e("bau-mobil", TAG + " onCreate:" + ex.toString());
		}
	}

	final View.OnClickListener actionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Every click vibrates first, then is dispatched by view id; the arrow images and the
			// KW buttons do the same thing.
			AppUtils.vibrate2(v.getContext());

			switch (id) {
			case R.id.ArrowLeft:
			case R.id.MENU_KW_MINUS_BUTTON:
				showPreviousWeek();
				break;
			case R.id.ArrowRight:
			case R.id.MENU_KW_PLUS_BUTTON:
				showNextWeek();
				break;
			case R.id.MENU_BACK_BUTTON:
				finish();
				overridePendingTransition(R.anim.fade_in,
						R.anim.shrink_fade_out_center);
				break;
			case R.id.MENU_NEW_BUTTON: {
				// Screen 641 is started with 0, where the edit option passes the selected record's
				// id.
				weekAdapter.notifyDataSetChanged();
				
				Intent geraeteErfassung = AppUtils.buildScreenIntent(context,
						641, 0);
				// FLAG_ACTIVITY_CLEAR_TOP removes activities above the target if it is already in
				// the task, instead of stacking another copy.
				geraeteErfassung.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(geraeteErfassung);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
				break;
			case R.id.LayoutItem:
				// Row views carry their Project in the tag; it becomes the selection the dialog
				// acts on.
				selectedErfassung = (Project) v.getTag();
				showDialog(99);
				break;

			}
		}
	};

	final DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {
		// Only the positive button deletes, by id through the calendar; No and dismiss do nothing.
		public void onClick(DialogInterface dialog, int button) {
			// User clicked Yes button
			if (button == Dialog.BUTTON_POSITIVE) {
				calendar.removeItem(selectedErfassung.getId());
			}
		}
	};

	// Behandlung der Kontext-Optionen
	final DialogInterface.OnClickListener optionClickListener = new DialogInterface.OnClickListener() {
		// Resolves the entry through optionAdapter rather than by position, because the list
		// length depends on status. Each branch calls removeDialog(99) so the next showDialog
		// builds fresh options for the next selection instead of reusing the cached dialog.
		public void onClick(DialogInterface mDialog, int which) {

			MenuItem2 item = (MenuItem2) optionAdapter.getItem(which);
			mDialog.dismiss();
			switch (item.action) {
			case 3: {
				removeDialog(99);
				Intent geraeteErfassung = AppUtils.buildScreenIntent(context,
						644,
						selectedErfassung.getId());
				geraeteErfassung.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(geraeteErfassung);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
				break;
			case 2: {
				removeDialog(99);
				Intent geraeteErfassung = AppUtils.buildScreenIntent(context,
						641,
						selectedErfassung.getId());
				geraeteErfassung.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(geraeteErfassung);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
				break;
			case 5: {
				removeDialog(99);
				// MessageFormat fills the placeholders in the resource text with the record's
				// toString().
				String delText = MessageFormat.format(context.getResources()
						.getString(R.string.Dialog_deleteErfassung),
						selectedErfassung.toString());

				AlertDialog.Builder builder = new AlertDialog.Builder(
						GeraeteVeraenderungInfo.this);
				builder.setMessage(delText);
				builder.setIcon(R.drawable.toast_error);
				builder.setPositiveButton(R.string.btn_YES,
						confirmDeleteListener);
				// A null listener means No just closes the confirmation.
				builder.setNegativeButton(R.string.btn_NO, null);
				builder.create();
				builder.show();
			}
				break;
			default:
				removeDialog(99);
				break;
			}
		}
	};

	final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		// Returning false leaves the long press unconsumed, so Android can still open the list's
		// context menu.
		public boolean onLongClick(View v) {
			AppUtils.vibrate2(context);
			int[] rowID_Arr = (int[]) v.getTag();
			return false;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Redraws rows on return from another screen before the framework resumes.
		if ((weekAdapter != null))
			weekAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The packed position is split into type, group and child; group headers get no handling,
		// only child rows are looked at.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPosition = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		int childPosition = ExpandableListView
				.getPackedPositionChild(info.packedPosition);

		AppUtils.vibrate2(v.getContext());
		if (type != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			Object mObject = this.weekAdapter.getChild(groupPosition,
					childPosition);

			// When the child object passes this check it becomes the selection and the options
			// dialog opens in place of a context menu.
			if ((mObject != null) && (mObject instanceof Cursor)) {
				selectedErfassung = (Project) mObject;
				showDialog(99);
			}
		}

		super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Runs on every showDialog, so even a cached dialog 99 gets the current record's title.
		switch (id) {
		case 99:
			dialog.setTitle(selectedErfassung.toString());
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Action codes: 3 always, 2 and 5 only when status is below 1, 1 always. Example: status 0
		// gives 4 entries (3, 2, 5, 1); status 1 gives 2 (3, 1), so position 1 then means action
		// 1.
		switch (id) {
		case 99:
			options.clear();

			MenuItem2 item = new MenuItem2(context.getResources(),
					R.string.item_view_erfassung, R.drawable.menu_green_view, 3);

			options.add(item);

			// Bearbeiten und Löschen nur bei Status kleiner 1
			if (selectedErfassung.getStatus() < 1) {
				item = new MenuItem2(context.getResources(),
						R.string.item_edit_erfassung,
						R.drawable.menu_green_edit, 2);
				options.add(item);

				item = new MenuItem2(context.getResources(),
						R.string.item_delete_erfassung,
						R.drawable.menu_green_delete, 5);

				options.add(item);
			}
			item = new MenuItem2(context.getResources(),
					R.string.item_back_erfassung, R.drawable.menu_green_back, 1);
			options.add(item);

			optionAdapter = new MenuItemAdapter(context, options);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(selectedErfassung.toString());
			builder.setAdapter(optionAdapter, optionClickListener);
			builder.setInverseBackgroundForced(true);
			// Cancelling also removes the dialog, so a later selection gets its own options.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					GeraeteVeraenderungInfo.this.removeDialog(id);
				}

			});
			dialog = builder.create();
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

}
