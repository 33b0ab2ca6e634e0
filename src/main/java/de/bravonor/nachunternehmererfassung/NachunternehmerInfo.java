/*
 * Shows one week of subcontractor entries in an expandable list, pages between weeks, and offers a
 * context menu to view, edit, delete or copy a single entry or a whole day. The fields selectedId,
 * selectedContactId, nachunternehmerName, copySource and contextGroup are shared state. The
 * long-click handlers, click handlers and onCreateContextMenu set them. createDialog reads them to
 * decide which menu items appear, and the menu and copy handlers act on them afterwards. Choosing
 * copy opens a date wheel dialog whose OK button runs one of two checks before copying, and
 * showWeek rebuilds the list and the seven day headers from weekModel.
 */
package de.bravonor.nachunternehmererfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.model.BaseActivity;
import app.model.ResultCallback;
import app.model.LayoutHelper;
import app.model.MenuItem2;

import app.model2.NachunternehmerErfassung;
import app.model2.AuftraggeberEntry;
import app.model2.TimesheetRecord;

import state.AppState;

import app.adapter.WheelDateAdapter2;
import app.adapter.NachunternehmerListAdapter;
import app.adapter.WeekListAdapter;
import app.adapter.MenuItemAdapter;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import kankan.wheel.widget.WheelView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class NachunternehmerInfo extends BaseActivity implements ResultCallback{
	/**
	 * Prefix for every log line: the simple class name followed by a comma.
	 */
	private final static String		LOG_TAG				=NachunternehmerInfo.class.getSimpleName()+",";

	/**
	 * Ids passed to createDialog. The two copy ids share one date wheel layout and differ only in
	 * which check the OK button runs.
	 */
	private static final int		 DIALOG_CONTEXT_MENU			=99;
	private static final int		 DIALOG_COPY			        =7;
	private static final int		 DIALOG_COPY_OVERWRITE	      =9;

	/**
	 * Application context stored in onCreate and used for resources, toasts, intents and the
	 * adapters.
	 */
	private Context						context						=null;
	/**
	 * True while the date wheel is being dragged, toggled by wheelScrollListener.
	 */
	private boolean						scrolling					=false;
	private MenuItemAdapter				menuAdapter					=null;
	private String							nachunternehmerName			=null;
	/**
	 * Id of the chosen entry, or null when a whole day is chosen. With null, copyToDate copies
	 * every entry of the source date and the context menu offers only the day copy.
	 */
	private Integer						selectedId					=null;
	/**
	 * Contact of the chosen entry. Null means copyToDate copies without a contact filter and the
	 * date wheel adapter is built without a contact.
	 */
	private Integer						selectedContactId			=null;
	/**
	 * Last context menu built by createDialog, kept so dismissContextDialog can close it.
	 */
	private AlertDialog				contextDialog				=null;

	private TextView monthLabel = null;
	private ExpandableListView				infoList						=null;
	private NachunternehmerListAdapter		infoAdapter						=null;
	/**
	 * Supplies the week label, day texts, cell backgrounds and the week start date that showWeek
	 * feeds into the list adapter.
	 */
	public WeekListAdapter				weekModel					=null;

	private WheelView						datePicker					=null;
	private WheelDateAdapter2				dateAdapter				=null;

	/**
	 * Record whose start date is the source day when a whole day is copied.
	 */
	private TimesheetRecord							copySource					=null;
	/**
	 * Group record under the last context-menu press; it must be non-null for edit and delete to
	 * be offered.
	 */
	private TimesheetRecord    					contextGroup						=null;
	/**
	 * Reused for every context menu and cleared each time, so menuAdapter positions always match
	 * the items shown.
	 */
	ArrayList<MenuItem2>				menuItems					= new ArrayList<MenuItem2>();

	/** called when a calendar item is clicked. Show context menu for the clicked item */
	final View.OnClickListener		itemClickListener			=new View.OnClickListener(){

																		@Override
																		public void onClick(final View v){
																			// Only an ImageView carrying a TimesheetRecord tag
																			// opens the menu; any exception, such as a tag of
																			// another type, is swallowed.
																			try{
																				final int viewid=v.getId();
																				if (v instanceof ImageView){
																					copySource=(TimesheetRecord)v.getTag(); // the item to copy
																				if (copySource!=null){
																					// Clearing both ids puts the context menu into
																					// whole-day copy mode for copySource.
																					selectedId=null;
																					selectedContactId=null;
																					AppUtils.vibrate2(v.getContext());
																					// Any previous menu is closed first so that only one
																					// is on screen.
																					dismissContextDialog(DIALOG_CONTEXT_MENU);
																					createDialog(DIALOG_CONTEXT_MENU).show();
																					 }
																				}
																			} catch (final Exception e){}
																		}
																	};

	/** deletes the selected entry when the delete is confirmed */
	final DialogInterface.OnClickListener	deleteConfirmListener	=new DialogInterface.OnClickListener(){
																		@Override
																		public void onClick(final DialogInterface dialog,
																				final int which){
																			// Only the Yes button deletes, and it removes
																			// whichever entry selectedId holds at the moment of
																			// the click.
																			if (which==Dialog.BUTTON_POSITIVE){
																				// ok. delete
																				AppState.getDatabase().deleteNachunternehmer(selectedId);

																				infoAdapter.notifyDataSetChanged();
																			}
																		}
																	};

	/** click listener for the menu area */
	final View.OnClickListener		menuClickListener			=new View.OnClickListener(){
																		@Override
																		public void onClick(final View v){

																			// The week buttons and the arrow images share the
																			// paging cases. Any other id, including the default
																			// case, only vibrates.
																			switch (v.getId()){
																				case R.id.MENU_KW_MINUS_BUTTON:
																				case R.id.ArrowLeft:
																					AppUtils.vibrate2(v.getContext());
																					previousWeek();
																					break;
																				case R.id.MENU_KW_PLUS_BUTTON:
																				case R.id.ArrowRight:
																					AppUtils.vibrate2(v.getContext());
																					nextWeek();
																					break;
																				case R.id.MENU_NEW_BUTTON:
																					AppUtils.vibrate2(v.getContext());
																					// Clearing the selection makes openNewEntry send id
																					// 0, which opens a blank entry instead of editing
																					// one.
																					selectedId=null;
																					openNewEntry();
																					break;
																				default:
																					AppUtils.vibrate2(v.getContext());
																					break;
																				case R.id.MENU_BACK_BUTTON:
																					AppUtils.vibrate2(v.getContext());
																					finish(); // close activity
																					overridePendingTransition(R.anim.fade_in,
																							R.anim.shrink_fade_out_center);
																					break;
																			}
																		}
																	};

	/** called when one of the menu items is selected */
	final DialogInterface.OnClickListener		contextMenuListener			=new DialogInterface.OnClickListener(){

																			@Override
																			public void onClick(final DialogInterface dialog,
																					final int which){
																				// The argument is the position in menuAdapter, so
																				// the MenuItem2 found there carries the action code
																				// assigned in createDialog: 3 view, 2 edit, 5
																				// delete, 7 copy, and 1 back, which reaches the
																				// default case.
																				final MenuItem2 selection=(MenuItem2)menuAdapter.getItem(which);
																				dialog.dismiss(); // close menu
																				switch (selection.action){
																					case 3:
																						dismissContextDialog(DIALOG_CONTEXT_MENU);
																						// Opens screen 803 for the selected entry. CLEAR_TOP
																						// reuses that screen if it is already in the back
																						// stack.
																						final Intent intent3=AppUtils.buildScreenIntent(context,
																								803,
																								selectedId);
																						intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																						startActivity(intent3);
																						overridePendingTransition(R.anim.slide_left_in,
																								R.anim.slide_left_out);
																						break;
																					case 2: // edit entry
																						// openNewEntry passes the current selectedId, so an
																						// existing entry opens for editing.
																						openNewEntry();

																						break;
																					case 5:
																						dismissContextDialog(DIALOG_CONTEXT_MENU);
																						// The resource string is a MessageFormat pattern
																						// into which the subcontractor name is inserted for
																						// the confirmation question.
																						final String message=MessageFormat
																								.format(context
																										.getResources()
																										.getString(
																												R.string.Dialog_deleteNachunternehmerErfassung),
																										nachunternehmerName);
																						final AlertDialog.Builder builder=new AlertDialog.Builder(
																								NachunternehmerInfo.this);
																						builder.setMessage(message);
																						builder.setIcon(R.drawable.exclamation16x16);
																						builder.setPositiveButton(R.string.btn_YES,
																								deleteConfirmListener);
																						builder.setNegativeButton(R.string.btn_NO,
																								null);
																						builder.create();
																						builder.show();
																						break;
																					case 7: // copy
																						dismissContextDialog(DIALOG_CONTEXT_MENU);
																						// From this dialog, OK runs copyWithOverlapCheck.
																						createDialog(DIALOG_COPY).show();
																						break;
																					case 9:// copy to another date
																						dismissContextDialog(DIALOG_CONTEXT_MENU);
																						createDialog(DIALOG_COPY_OVERWRITE).show();
																						break;
																					default:
																						dismissContextDialog(DIALOG_CONTEXT_MENU);
																						break;
																				}
																			}
																		};

	/** called when a calendar item is long clicked. Remembers the entry for the context menu */
	final View.OnLongClickListener	itemLongClickListener			=new View.OnLongClickListener(){

																		@Override
																		public boolean onLongClick(final View v){
																			AppUtils.vibrate2(context);

																			// The tag is a String array. Index 1 holds the entry
																			// id, index 2 the name and index 3 the contact id,
																			// and both ids are parsed with Integer.parseInt.
																			final String[] infos=(String[])v.getTag();
																			if (infos!=null){
																				selectedId=Integer.parseInt(infos[1]);
																				nachunternehmerName=infos[2];
																				// take the kontakt id of this entry if it is set
																				selectedContactId=Integer.parseInt(infos[3]);
																				// An entry with sent records only triggers a warning
																				// toast. The selection is still kept.
																				if ( (AppState.getDatabase().countSentNachunternehmer(selectedId)!=0)){
																					AppUtils
																							.showToast(context,
																									R.string.Dialog_NoUpdateOnRecordedData);
																				}
																			}
																			// Returning false leaves the long click unconsumed,
																			// so other long-click handling on the view may still
																			// run.
																			return false;
																		}
																	};

	/** listener to track if the wheel is moving. */
	WheelScrollListener			wheelScrollListener				=new WheelScrollListener(){
																		@Override
																		public void onScrollingStarted(final WheelView wheel){
																			scrolling=true;
																		}

																		@Override
																		public void onScrollingFinished(final WheelView wheel){
																			scrolling=false;
																		}
																	};
	// listener for value changes
	OnWheelChangedListener				wheelChangedListener				=new OnWheelChangedListener(){
																					@Override
																					public void onChanged(final WheelView wheel,
																							final int oldValue,
																							final int newValue){
																						if ( !scrolling){
																						}
																					}
																				};

	/** copy the entry to the chosen date if that date has no entry yet, otherwise ask for overwrite */
	private void copyWithOverwriteCheck(final WheelView wheel){
		try{
			// The wheel position selects the record for the chosen date. An id of 0 means that
			// date has no entry yet.
			final TimesheetRecord anEntryValue=dateAdapter.getEntry(wheel.getCurrentItem());
			removeDialog(DIALOG_COPY);
			if (anEntryValue.getId()==0){ // allocate a new entry ?
				// The entry loaded from selectedId is given the chosen date and then saved.
				final NachunternehmerErfassung newe=new NachunternehmerErfassung(selectedId);
				newe.date = anEntryValue.getStartDate();
				newe.save(); // create new entry after changing the date
			} else{
				// If the date already holds an entry, a yes/no question about overwriting is shown
				// instead.
				AppUtils.showResourceDialog(context, R.string.Dialog_Copy_Overexisting, AppUtils.DialogButtons.YESNO,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(final DialogInterface dialog,
									final int which){}
						});

			}
			// Both the list and the week strip are refreshed; exceptions are only logged.
			infoAdapter.notifyDataSetChanged();
			weekModel.notifyDataSetChanged();
		} catch (final Exception e){
			Log.e("bau-mobil",LOG_TAG+e.getLocalizedMessage());
		}
	}

	/** copy to the chosen date unless its level is exceeded or the contact overlaps there */
	private void copyWithOverlapCheck(final WheelView wheel){
		try{
			// The checks run in order: an empty date is copied at once, a record with level above
			// 0 is refused, and otherwise the copy happens only if the database finds no entry for
			// selectedContactId on that date. Example: a chosen date with a level 0 record and no
			// entry for the contact gets the copy.
			final TimesheetRecord anEntryValue=dateAdapter.getEntry(wheel.getCurrentItem());
			dismissContextDialog(DIALOG_COPY);
			if (anEntryValue.getId()==0){// allocate a new entry
				copyToDate(anEntryValue.getStartDate(), copySource);
			} else if (anEntryValue.getLevel()>0){
				// impossible overworking
				AppUtils.showResourceDialog(this, R.string.Dialog_Copy_imposible,
						AppUtils.DialogButtons.OK, null);
			} else if ( ! AppState.getDatabase().hasNachunternehmerOnDate(anEntryValue.getStartDate(),
					selectedContactId)){
				copyToDate(anEntryValue.getStartDate(), copySource);
			} else{
				// Overlapping is not allowed
				AppUtils.showResourceDialog(this, R.string.Dialog_Copy_imposible,
						AppUtils.DialogButtons.OK, null);
			}
		} catch (final Exception e){
			Log.e("bau-mobil",LOG_TAG+e.getLocalizedMessage());
		}
	}

	/** switch to next week */
	private void nextWeek(){
		// The week is moved only inside weekModel; nothing here redraws the list directly.
		weekModel.nextWeek();
	}

	/** switch to previous week */
	private void previousWeek(){
		weekModel.prevWeek();
	}

	/** open the screen for new entry input. */
	private void openNewEntry(){

		// show new entry screen....
		final int id=selectedId!=null ? selectedId:0;
		final Intent intent2=AppUtils.buildScreenIntent(context,
				801, id);
		// CLEAR_TOP reuses the entry screen if it is already in the back stack.
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent2);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		infoAdapter.notifyDataSetChanged();
	}

	/** build the current week display */
	private void showWeek(){
		try{
			// Status text shown only when the rebuilt adapter has no groups.
			final TextView statusText=(TextView)findViewById(R.id.keineStundenerfasst);
			monthLabel.setText(weekModel.getWeekLabel());
			// A new adapter is built on every call from the week start and a span of 7 days, and
			// it receives the item click listener. The long-click listener is attached right
			// after.
			infoAdapter=new NachunternehmerListAdapter(context,
					weekModel.getWeekCalendar().getTime(), 7, infoList, itemClickListener);
			infoAdapter.setLongClickListener(itemLongClickListener);
			// display the message when empty
			if (infoAdapter.getGroupCount()==0){
				statusText.setVisibility(View.VISIBLE);
			} else{
				statusText.setVisibility(View.GONE);
			}
			infoList.setAdapter(infoAdapter);

			// update the texts to represent the current values
			for (int i=0; i<7; i++){
				switch (i){
					case 0:
						final TextView day0textview=(TextView)findViewById(R.id.day0);
						final LinearLayout day0layout=(LinearLayout)findViewById(R.id.LayoutDay0);
						day0layout.setBackgroundResource(weekModel.getCellBackground(i));
						day0textview.setText(weekModel.getDateText(i));
						break;
					case 1:
						((TextView)findViewById(R.id.day1)).setText(weekModel.getDateText(i));
						((LinearLayout)findViewById(R.id.LayoutDay1))
								.setBackgroundResource(weekModel.getCellBackground(i));
						break;
					case 2:
						((TextView)findViewById(R.id.day2)).setText(weekModel.getDateText(i));
						((LinearLayout)findViewById(R.id.LayoutDay2))
								.setBackgroundResource(weekModel.getCellBackground(i));
						break;
					case 3:
						((TextView)findViewById(R.id.day3)).setText(weekModel.getDateText(3));
						((LinearLayout)findViewById(R.id.LayoutDay3))
								.setBackgroundResource(weekModel.getCellBackground(i));
						break;
					case 4:
						((TextView)findViewById(R.id.day4)).setText(weekModel.getDateText(i));
						((LinearLayout)findViewById(R.id.LayoutDay4))
								.setBackgroundResource(weekModel.getCellBackground(i));
						break;
					case 5:
						((TextView)findViewById(R.id.day5)).setText(weekModel.getDateText(i));
						((LinearLayout)findViewById(R.id.LayoutDay5))
								.setBackgroundResource(weekModel.getCellBackground(i));
						break;
					case 6:
						((TextView)findViewById(R.id.day6)).setText(weekModel.getDateText(i));
						((LinearLayout)findViewById(R.id.LayoutDay6))
								.setBackgroundResource(weekModel.getCellBackground(i));
						break;
				}
			}
		} catch (final Exception e){
			Log.e("bau-mobil",LOG_TAG+" showweek",e);
		}
	}

	/** copy with synchronous check */
	private void copyToDate(final Date date, final TimesheetRecord copySource){
		try{
			boolean worked=false;
			// Whole-day mode reads every entry on copySource's start date. Cursor column 2 is
			// compared with the contact id when one is set, and column 0 gives the entry id to
			// copy. Example: three entries, two matching the contact, one copyTo returning false,
			// gives countDaily 1 and the success toast.
			if (selectedId==null){// no single entry selected: copy all entries of the source date (of the selected contact, if any)
				Cursor entries=null;
				entries=AppState.getDatabase().getNachunternehmerCursor(copySource.getStartDate());
				int countDaily=0;
				for (entries.moveToFirst(); ! entries.isAfterLast(); entries.moveToNext()){
						if ((selectedContactId==null) || (selectedContactId.equals(entries.getInt(2)))){
							final NachunternehmerErfassung detailEntry=new NachunternehmerErfassung(
									entries.getInt(0));
							if (detailEntry.copyTo(date)){ // copy source
								countDaily++;
							}
						}
				}
				// The day copy counts as a success if at least one entry was copied.
				worked=countDaily>0;
				entries.close();
			} else{
				// Single-entry mode copies only the entry in selectedId to the chosen date.
				final NachunternehmerErfassung source=new NachunternehmerErfassung(selectedId); // from source entry
				worked=source.copyTo(date);
			}
			// show result
			weekModel.notifyDataSetChanged();
			infoAdapter.notifyDataSetChanged();
			// The success toast uses the positive background and a failed copy uses the plain one.
			if (worked){
				AppUtils.showToastWithBackground(context, R.string.Dialog_Copy_Success,
						R.drawable.toastbackground_positivemessage);
			} else{
				AppUtils.showToastWithBackground(context, R.string.Dialog_Copy_Error,
						R.drawable.toastbackground);
			}
		} catch (final Exception e){
			Log.e("bau-mobil",LOG_TAG+" "+e.getMessage());
		}
	}

	protected Dialog createDialog(final int id){
		try{
			switch (id){
				case DIALOG_CONTEXT_MENU:
					// The menu is rebuilt on every call, so its items follow the current selection
					// state.
					menuItems.clear();
					if (selectedId!=null){
						// Edit and delete are added only when no records of the entry have been
						// sent and contextGroup is set. Example: an unsent entry gets view, edit,
						// delete, copy and back. A sent entry gets view, copy and back. With no
						// selectedId, only day copy and back are offered.
						final int count=AppState.getDatabase().countSentNachunternehmer(selectedId);
						menuItems
								.add(new MenuItem2(
										context.getResources(),
										R.string.item_view_erfassung,
										R.drawable.menu_green_view,3));
						if ( (contextGroup!=null) && (count<1)){
							menuItems.add(new MenuItem2(context
									.getResources(),
									R.string.item_edit_erfassung,
									R.drawable.menu_green_edit,2));
							menuItems.add(new MenuItem2(context
									.getResources(),
									R.string.item_delete_erfassung,
									R.drawable.menu_green_delete,5));
						}
						menuItems
								.add(new MenuItem2(
										context.getResources(),
										R.string.item_copy_erfassung,
										R.drawable.menu_green_copy,7));
					} else{
						menuItems
								.add(new MenuItem2(
										context.getResources(),
										R.string.item_copy_tag,
										R.drawable.menu_green_copy,7));
					}
					menuItems.add(new MenuItem2(context.getResources(), R.string.item_back_erfassung,
							R.drawable.menu_green_back,1));
					menuAdapter=new MenuItemAdapter(context, menuItems);
					final AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setTitle(nachunternehmerName);
					builder.setAdapter(menuAdapter, contextMenuListener);
					builder.setInverseBackgroundForced(true);
					final AlertDialog dialog=builder.create();
					// Remembered so dismissContextDialog can close this menu later.
					contextDialog=dialog;
					return dialog;
				case DIALOG_COPY_OVERWRITE:
				case DIALOG_COPY:
					// Both copy dialogs use a translucent dialog that fills the screen, with the
					// inflated date choice layout centred in a vertical LinearLayout.
					final Dialog dialog2=new Dialog(this, R.style.BaumobilTranslucent);
					final LayoutInflater inflater=(LayoutInflater)context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final LinearLayout dl=new LinearLayout(this);
					dl.setOrientation(LinearLayout.VERTICAL);
					dl.setGravity(Gravity.CENTER);
					LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(dl);
					dl.setBackgroundResource(R.drawable.transparent40);

					final View v2=inflater.inflate(R.layout.datechoice_dialog, null);
					dl.addView(v2);
					dialog2.setContentView(dl);

					datePicker=(WheelView)v2.findViewById(R.id.wheel_Datum);

					datePicker.setLongClickable(true);
					// set dialog items for wheel view
					if (selectedContactId==null){
						dateAdapter=new WheelDateAdapter2(2, context);
					} else{
						dateAdapter=new WheelDateAdapter2(2, context,
								selectedContactId);
					}
					// The wheel starts at the position of today's date.
					final int currentdate=dateAdapter.findPosition(new Date());

					dialog2.setContentView(dl);
					datePicker.setViewAdapter(dateAdapter);
					datePicker.setCurrentItem(currentdate);
					datePicker.addScrollingListener(wheelScrollListener);
					datePicker.addChangingListener(wheelChangedListener);
					final Button okButton=(Button)v2.findViewById(R.id.Button_OK);
					okButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(final View v){
							// OK closes and removes the dialog and drops its own listener, then
							// runs the check that matches the id this dialog was created with.
							dialog2.dismiss();
							removeDialog(id);
							okButton.setOnClickListener(null);
							
							if (id==DIALOG_COPY_OVERWRITE){
								removeDialog(DIALOG_COPY_OVERWRITE);
								copyWithOverwriteCheck(datePicker);
							} else {
								removeDialog(DIALOG_COPY);
								copyWithOverlapCheck(datePicker);
							}
						}
					});

					final Button cancelButton=(Button)v2.findViewById(R.id.Button_Abbruch);
					cancelButton.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(final View v){
							// Cancel only closes the dialog; no copy takes place.
							dialog2.dismiss();

						}
					});
					return dialog2;
				default:
					return null;
			}
		} catch (final Exception e){
			Log.e("bau-mobil",LOG_TAG+  "onCreateDialog:"+ e.getMessage());
		}

		return null;
	}

	/**
	 * Closes the last context menu built by createDialog, if there is one; failures are only
	 * logged.
	 */
	protected void dismissContextDialog(final int id){
		try{
			if (contextDialog!=null){
				contextDialog.dismiss();
			}
		} catch (final Exception e){
			Log.e("bau-mobil", getClass() + e.getMessage());
		}
	}

	/** implementation of interface ResultCallback. Refreshes the screen */
	@Override
	public void onResult(final Object anObject){
		// Redraws the whole week, including a new list adapter.
		showWeek();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent imageReturnedIntent){
		// Only request 98 returning RESULT_OK refreshes the list before the call is passed on to
		// the superclass.
		if ( (requestCode==98)
				&&  (resultCode==Activity.RESULT_OK)){

			infoAdapter.notifyDataSetChanged();

		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The application context, not the activity, is kept for later use.
		context=getApplicationContext();
		setContentView(R.layout.nachunternehmer_erfassung_info);
		// Grid, calendar, MENU days
		try{
			((TextView)findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(menuClickListener);
			((TextView)findViewById(R.id.MENU_KW_PLUS_BUTTON)).setOnClickListener(menuClickListener);
			((TextView)findViewById(R.id.MENU_KW_MINUS_BUTTON)).setOnClickListener(menuClickListener);
			((TextView)findViewById(R.id.MENU_NEW_BUTTON)).setOnClickListener(menuClickListener);

			infoList=(ExpandableListView)findViewById(R.id.InfoExpandableListView);
			monthLabel=(TextView)findViewById(R.id.label_CalenderMonth);
			// This activity is handed to the week model when it is created.
			weekModel=new WeekListAdapter(context, this);

			((ImageView)findViewById(R.id.ArrowLeft)).setOnClickListener(menuClickListener);
			((ImageView)findViewById(R.id.ArrowRight)).setOnClickListener(menuClickListener);


			// Registering the list routes long presses on it to onCreateContextMenu.
			this.registerForContextMenu(infoList);
			// First drawing of the current week.
			showWeek();
		} catch (final Exception e){
			Log.e("bau-mobil",LOG_TAG+e.toString());
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
									final ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
			// small control - long click in grid
		if (v instanceof ExpandableListView){

			final ExpandableListView.ExpandableListContextMenuInfo aInfo=(ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
			// The packed position is decoded into type, group index and child index.
			final int type=ExpandableListView.getPackedPositionType(aInfo.packedPosition);
			final int group=ExpandableListView.getPackedPositionGroup(aInfo.packedPosition);
			final int child=ExpandableListView.getPackedPositionChild(aInfo.packedPosition);

			// contextGroup is set for both group and child presses, which allows edit and delete
			// for child entries.
			contextGroup=(TimesheetRecord)infoAdapter.getGroup(group);

			AppUtils.vibrate2(v.getContext());

			// A group press selects the whole day, with an empty title and no contact filter.
			if (type==ExpandableListView.PACKED_POSITION_TYPE_GROUP){ // a group element
				selectedId=null;
				copySource=contextGroup;
				nachunternehmerName="";
				selectedContactId=null;
			} else{ // This is a child item, take out the ID of the entry
				final Object selectedObject=infoAdapter.getChild(group, child);

				if (selectedObject!=null){
					if (selectedObject instanceof Cursor){
						// extract nachunternehmer kontakt from the Nachunternehmererfassung item
						AuftraggeberEntry akontakt=null;

						final Cursor entry=(Cursor)selectedObject;

						// The name comes from the contact record when ID_Kontakt is positive and
						// the record is found. Otherwise it comes from the Nachunternehmer column,
						// and the entry id comes from column 0.
						selectedContactId=entry.getInt(entry
								.getColumnIndex("ID_Kontakt"));
						if (selectedContactId>0){
							akontakt=AppState.getDatabase().getAuftraggeber(selectedContactId);
						}
						// nachunternehmer in Erfassung
						if (akontakt!=null){
							nachunternehmerName=akontakt.toString();
						} else{
							nachunternehmerName=entry.getString(entry
									.getColumnIndex("Nachunternehmer"));
						}
						selectedId=entry.getInt(0);


					}
				}

			}
			// The menu is built at once from the state just set.
			createDialog(DIALOG_CONTEXT_MENU).show();

		} else if ((v instanceof LinearLayout)
				&&  (v.getTag()!=null)){
			// For a tagged LinearLayout only the id and name are taken from the tag, and no menu
			// is shown.
			final String[] infos=(String[])v.getTag();
			selectedId=Integer.parseInt(infos[1]);
			nachunternehmerName=infos[2];
		}
		super.onCreateOptionsMenu(menu);
		};

		@Override
		protected void onPause(){
			super.onPause();
		}

		@Override
		protected void onPrepareDialog(final int id, final Dialog dialog){
			switch (id){
				// The context menu skips the default preparation; every other id goes to the
				// superclass.
				case DIALOG_CONTEXT_MENU:
					break;
				default:
					super.onPrepareDialog(id, dialog);
					break;
			}
		}

		@Override
		protected void onRestart(){
			super.onRestart();
		}

		@Override
		protected void onResume(){
			super.onResume();
		}
}
