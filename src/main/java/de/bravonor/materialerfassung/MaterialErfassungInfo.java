/*
 * Shows one week of material records in an ExpandableListView and offers per-entry actions through
 * a menu dialog. A MaterialWeekAdapter holds the current week and receives this activity as its
 * ResultCallback; onResult calls showWeek, which rebuilds the MaterialDayAdapter, the week label
 * and the seven day header cells. Header buttons and arrows page weeks or open screen 651 for a
 * new entry. Tapping an item, or long-pressing a child row, stores it in selectedEntry and shows
 * dialog 99, whose menu action number picks view (3), edit (2), copy (4) or delete (5) for that
 * entry.
 */
package de.bravonor.materialerfassung;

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

import app.adapter.MenuItemAdapter;
import app.adapter.MaterialDayAdapter;
import app.adapter.MaterialWeekAdapter;
import app.model.BaseActivity;
import app.model.MenuItem2;
import app.model.ResultCallback;
import app.model2.MaterialRecord;
import app.model2.TaskEntry;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MaterialErfassungInfo extends BaseActivity implements
ResultCallback  {
	
	private static final String TAG = MaterialErfassungInfo.class
			.getSimpleName()
			+ ",";
	/**
	 * Pages between weeks and supplies the week label, calendar, day texts and cell backgrounds.
	 * goNextWeek and goPreviousWeek only call it; the redraw path shown is onResult calling
	 * showWeek.
	 */
	public MaterialWeekAdapter dataController = null;

	private Context appContext = null;
	private MenuItemAdapter menuAdapter = null;	
	/**
	 * Set by an item tap or the context menu and read by dialog 99 and every action in it; it
	 * stays null until an item is picked, and dialog 99 dereferences it.
	 */
	private TaskEntry selectedEntry=null;
	private AlertDialog contextDialog = null;
	private TextView monthLabel = null;
	private ExpandableListView infoExpandableList = null;
	private MaterialDayAdapter weekAdapter = null;
	
	/**
	 * Refilled each time dialog 99 is created; its order matches the row index passed to
	 * menuItemClickListener.
	 */
	ArrayList<MenuItem2> menuEntries = new ArrayList<MenuItem2>();

	/**
	 * Only the positive button deletes, using the index of whatever selectedEntry holds when the
	 * button is pressed.
	 */
	final DialogInterface.OnClickListener deleteConfirmListener=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dataController.removeItem(selectedEntry.index);
			}
			
		}
	};
	
	final View.OnClickListener headerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			
			AppUtils.vibrate2(v.getContext());
			switch(id){
			// ArrowLeft has no statements and falls through, so the arrow image and the KW minus
			// text share goPreviousWeek; ArrowRight and KW plus share goNextWeek the same way.
			case R.id.ArrowLeft:
				
			case R.id.MENU_KW_MINUS_BUTTON:
				
				goPreviousWeek();
				break;
				
			case R.id.ArrowRight:
				
			case R.id.MENU_KW_PLUS_BUTTON:
				goNextWeek();
				break;
				case R.id.MENU_BACK_BUTTON:
					finish();
					overridePendingTransition(R.anim.fade_in,R.anim.shrink_fade_out_center);
					break;
				case R.id.LayoutItem:
					// Item views carry their TaskEntry as the tag. removeDialog before showDialog
					// discards any cached dialog 99, so onCreateDialog rebuilds the menu for this
					// entry's level.
					selectedEntry = (TaskEntry)v.getTag();
					removeDialog(99);
					showDialog(99);
					break;
				case R.id.MENU_NEW_BUTTON:
					  
					weekAdapter.notifyDataSetChanged();
					
					Intent i = AppUtils.buildScreenIntent(appContext,
							651, 0);
				
					
					// FLAG_ACTIVITY_CLEAR_TOP closes activities stacked above the target if it is
					// already in the task, rather than adding a second copy.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
					break;
			}
		}
	};
	
	final DialogInterface.OnClickListener menuItemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog , int which) {
			// which is the row position, but the action comes from the MenuItem2 itself, because
			// rows shift when edit and delete are left out. Example: for level 1 the rows are
			// view(3), copy(4), back(1), so tapping row 1 gives action 4.
			MenuItem2 menuItemSelected = (MenuItem2) menuAdapter.getItem(which);
			dialog.dismiss();
			switch (menuItemSelected.action) {
			case 9:
				
				removeDialog(99);
				showDialog(9);
				break;
			case 4://Erfassung kopieren
				weekAdapter.notifyDataSetChanged();
				// Copy opens the same screen as a new entry but passes the entry's index and
				// COPY=true.
				Intent i = AppUtils.buildScreenIntent(appContext, 651, selectedEntry.index);
			
			
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("COPY", true);
				
				startActivity(i);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				
				
				break;
			case 3:
				removeDialog(99);
				// open view...
				Intent i2 = AppUtils.buildScreenIntent(appContext, 655, selectedEntry.index);
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i2);
				overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_left_out);
				break;
			case 5: // delete Erfassung
				removeDialog(99);
						
				// The entry's toString fills the placeholder in the delete question; the entry is
				// only removed in deleteConfirmListener.
				String dialogMessage=MessageFormat.format(appContext.getResources().getString(R.string.Dialog_deleteErfassung),selectedEntry.toString());
						
				AlertDialog.Builder builder=new AlertDialog.Builder(MaterialErfassungInfo.this);
						builder.setMessage(dialogMessage);
						builder.setIcon(2131230822);
						builder.setPositiveButton(R.string.btn_YES, deleteConfirmListener);
						builder.setNegativeButton(R.string.btn_NO, null);
						builder.create();
						builder.show();
				break;
			case 2://edit Erfassung
				// Edit sets AppState.currentMaterial to a record for this entry's index before
				// opening screen 652.
				AppState.currentMaterial=new MaterialRecord(Integer.valueOf(selectedEntry.index));
				Intent i4 = AppUtils.buildScreenIntent(appContext, 652, selectedEntry.index );
				
				
				i4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(i4);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			// The back item (action 1) ends up here and only discards dialog 99.
			default:
				removeDialog(99);
				break;
			}
		}
	};
	final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			AppUtils.vibrate2(appContext);
			int[] parameters = (int[]) v.getTag();
			
			return false;
		}
	};
	
	
	
	private void goNextWeek() {
		dataController.nextWeek();
		
		
	}

	private void goPreviousWeek() {
		dataController.prevWeek();
		
	}

	

	/**
	 * Rebuilds everything for the current week: a new MaterialDayAdapter over 7 days from the
	 * controller's calendar date, the empty notice when it has no groups, and the day header
	 * cells. An exception is only logged, which can leave the label or cells partly updated.
	 */
	private void showWeek() {
		try {
			monthLabel.setText(dataController.getWeekLabel());
				
			weekAdapter = new MaterialDayAdapter(
						appContext, dataController
								.getWeekCalendar().getTime(),7, infoExpandableList,headerClickListener);
			weekAdapter.setItemLongClickListener(itemLongClickListener);
				
			TextView emptyGroup = (TextView) findViewById(R.id.keineStundenerfasst);
				if (weekAdapter.getGroupCount() == 0) {
					emptyGroup.setVisibility(View.VISIBLE);
				}
				else emptyGroup.setVisibility(View.GONE);

				infoExpandableList.setAdapter(weekAdapter);
				// Index i selects the day text and layout ids day0..day6 and
				// LayoutDay0..LayoutDay6 and fills them with the controller's text and background
				// for day i.
				for (int i = 0; i <7; i++) {
					switch (i) {
					case 0:
						TextView Day0 = (TextView) findViewById(R.id.day0);
						LinearLayout WeekDay0Layout = (LinearLayout) findViewById(R.id.LayoutDay0);
						WeekDay0Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						Day0.setText(dataController
								.getDateText(i));
						break;

					case 1:
						TextView Day1 = (TextView) findViewById(R.id.day1);
						Day1.setText(dataController
								.getDateText(i));
						LinearLayout WeekDay1Layout = (LinearLayout) findViewById(R.id.LayoutDay1);
						WeekDay1Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						break;
					case 2:
						TextView Day2 = (TextView) findViewById(R.id.day2);
						Day2.setText(dataController
								.getDateText(i));
						LinearLayout WeekDay2Layout = (LinearLayout) findViewById(R.id.LayoutDay2);
						WeekDay2Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						break;

					case 3:
						TextView Day3 = (TextView) findViewById(R.id.day3);
						Day3.setText(dataController
								.getDateText(3));
						LinearLayout WeekDay3Layout = (LinearLayout) findViewById(R.id.LayoutDay3);
						WeekDay3Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						break;
					case 4:
						TextView Day4 = (TextView) findViewById(R.id.day4);
						Day4.setText(dataController
								.getDateText(i));
						LinearLayout WeekDay4Layout = (LinearLayout) findViewById(R.id.LayoutDay4);
						WeekDay4Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						break;
					case 5:
						TextView Day5 = (TextView) findViewById(R.id.day5);
						Day5.setText(dataController
								.getDateText(i));
						LinearLayout WeekDay5Layout = (LinearLayout) findViewById(R.id.LayoutDay5);
						WeekDay5Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						break;
					case 6:
						TextView Day6 = (TextView) findViewById(R.id.day6);
						Day6.setText(dataController
								.getDateText(i));
						LinearLayout WeekDay6Layout = (LinearLayout) findViewById(R.id.LayoutDay6);
						WeekDay6Layout.setBackgroundResource(dataController
								.getCellBackground(i));
						break;

					}
				}
			

		} catch (Exception ex) {
			Log.e("bau-mobil", TAG + "ShowWeek:" + ex.getMessage());
		}

	}

	
	@Override
	public void onResult(Object data) {
		showWeek();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the activity is first created.
	 */
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		

		// The application context serves adapters and resources, while AlertDialog builders get
		// the activity itself.
		appContext = getApplicationContext();

		setContentView(R.layout.materialerfassung_info);
		
		TextView MaterialerfassungBackText = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		MaterialerfassungBackText.setOnClickListener(headerClickListener);

		TextView MaterialerfassungWeekPlus = (TextView) findViewById(R.id.MENU_KW_PLUS_BUTTON);
		MaterialerfassungWeekPlus.setOnClickListener(headerClickListener);

		TextView MaterialerfassungWeekMinus = (TextView) findViewById(R.id.MENU_KW_MINUS_BUTTON);
		MaterialerfassungWeekMinus.setOnClickListener(headerClickListener);

		infoExpandableList = (ExpandableListView) findViewById(R.id.InfoExpandableListView);

		TextView MaterialerfassungNewText = (TextView) findViewById(R.id.MENU_NEW_BUTTON);
		MaterialerfassungNewText.setOnClickListener(headerClickListener);

		TextView MaterialerfassungMaterialText = (TextView) findViewById(R.id.RecordedLieferscheineHeader);
		MaterialerfassungMaterialText.setText(R.string.title_MaterialerfassungTage);

		monthLabel = (TextView) findViewById(R.id.label_CalenderMonth);

		// The controller must exist before showWeek at the end of onCreate reads it.
		dataController = new MaterialWeekAdapter(appContext, (ResultCallback) MaterialErfassungInfo.this);
		ImageView imageArrowLeft = (ImageView) findViewById(R.id.ArrowLeft);
		imageArrowLeft.setOnClickListener(headerClickListener);

		ImageView imageArrowRight = (ImageView) findViewById(R.id.ArrowRight);
		imageArrowRight.setOnClickListener(headerClickListener);
		
		
		// Long presses on list rows now reach onCreateContextMenu.
		registerForContextMenu(infoExpandableList);
		
		showWeek();

	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		ExpandableListView.ExpandableListContextMenuInfo erfassungMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		// The packed position is split into type, group and child; group rows are skipped, so only
		// child rows can open the entry menu.
		int type = ExpandableListView.getPackedPositionType(erfassungMenuInfo.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(erfassungMenuInfo.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(erfassungMenuInfo.packedPosition);
		AppUtils.vibrate2(view.getContext());
		if(type!=ExpandableListView.PACKED_POSITION_TYPE_GROUP){
			Object currentItem = weekAdapter.getChild(group, child);
			if(currentItem!=null && currentItem instanceof Cursor){
				selectedEntry = (TaskEntry)currentItem;
				removeDialog(99);
				showDialog(99);
			}
		}

		super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	
		switch (id) {

		case 99:
			this.menuEntries.clear();
			MenuItem2 menuEntryView = new MenuItem2(
					this.appContext.getResources(),
					R.string.item_view_erfassung,
					R.drawable.menu_green_view, 3);
			this.menuEntries.add(menuEntryView);
			
			if (selectedEntry.level<1){
			MenuItem2 menuEntryEdit = new MenuItem2(
					this.appContext.getResources(),
					R.string.item_edit_erfassung,
					R.drawable.menu_green_edit, 2);
			this.menuEntries.add(menuEntryEdit);
			
			MenuItem2 menuEntryDelete= new MenuItem2(
					this.appContext.getResources(),
					R.string.item_delete_erfassung,
					R.drawable.menu_green_delete, 5);
			this.menuEntries.add(menuEntryDelete);			
			}
			MenuItem2 menuEntryCopy= new MenuItem2(
					this.appContext.getResources(),
					R.string.item_copy_erfassung,
					R.drawable.menu_green_copy, 4);
			this.menuEntries.add(menuEntryCopy);
		
			MenuItem2 menuEntryBack = new MenuItem2(
					this.appContext.getResources(),
					R.string.item_back_erfassung,
					R.drawable.menu_green_back, 1);

			this.menuEntries.add(menuEntryBack);
			// The adapter is kept in menuAdapter so the click listener can map a row back to its
			// MenuItem2.
			this.menuAdapter = new MenuItemAdapter(
					this.appContext, menuEntries);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.selectedEntry.toString());
			builder.setAdapter(this.menuAdapter,
					this.menuItemClickListener);
			builder.setInverseBackgroundForced(true);
			this.contextDialog = builder.create();
			return this.contextDialog;

		default:
			return super.onCreateDialog(id);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 99:
			dialog.setTitle(this.selectedEntry.toString());
			break;
			
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}

	}
	
	@Override
	protected void onRestart() {
	
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// weekAdapter is null until showWeek has built one; on resume the existing rows are
		// redrawn without rebuilding the adapter.
		if(weekAdapter!=null)
			weekAdapter.notifyDataSetChanged();
		super.onResume();
	
	}

}
