/*
 * Shows a device's appointment records as table rows, with a spinner to filter them by cost center
 * and an edit button for a row picked by long-press. Each resume starts LoadTermineTask, whose
 * result reaches onResult, which stores the list and calls showMerkmale to rebuild the table and
 * spinner. Long-pressing a row goes through onCreateContextMenu, which toggles the selection and
 * keeps selectedId and the edit button in step. The edit button runs MerkmalDownloadTask for
 * selectedId, and the Entity it returns to onResult either opens the edit dialog or, if flagged
 * deleted, reloads the list.
 */
package de.bravonor.geraetemenue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.devicedetails.MerkmalEditFragment;
import app.task.LoadTermineTask;
import app.task.MerkmalDownloadTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.CostCenterAdapter3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.model.ValueList;
import app.model.SelectionListener;
import app.model.ResultCallback;

import app.model2.CostCenter;
import app.model2.TripRecord;
import app.model2.Entity;

import app.data.SqliteBackupHelper;

import state.AppState;

public class GeraeteTermine extends AppCompatActivity implements SelectionListener, ResultCallback
{
	
private static final String logPrefix = GeraeteTermine.class.getSimpleName() + ",";
	
	private SqliteBackupHelper settings = null;	
	private ScrollView scroller = null;
	private Context context;
	private TextView emptyView = null;	
	/**
	 * The long-pressed row and its tag value; selectedId is 0 when no row is chosen, which is what
	 * keeps the edit button from starting a download.
	 */
	private View selectedView;
	private Integer selectedId;
	
	/**
	 * Last list delivered by LoadTermineTask; showMerkmale reads it again on every filter change,
	 * so changing the cost center filter needs no reload.
	 */
	private ArrayList<TripRecord> merkmale = new ArrayList<TripRecord>();
	private CostCenterAdapter3 kostenstellenAdapter = null;
	private final Integer requestCode = 55;
	private TextView editButton;
	
	
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View item)
		{
			if (item.getTag() != null && item.getTag() instanceof Integer)
			{
				int id = (Integer ) item.getTag();
				Intent callIntent = AppUtils.buildScreenIntent(item.getContext(), 466, id);
				 
				if (callIntent != null) 
				{
					callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(callIntent, requestCode);
				}
			}
			return false;
		}
	};
	
	
	/**
	 * Opens MerkmalEditFragment as a dialog tagged "editmerkmal"; any failure while building or
	 * showing it is only logged.
	 */
	private void showEditMerkmal(Entity entity)
	{
		try
		{

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if(entity == null)
            {
                entity = new Entity();
                // A missing entity is replaced by a blank one whose rowCount holds the current
                // device id, so the dialog always has an object to edit.
                entity.rowCount = AppState.currentDevice.getId();

            }
            MerkmalEditFragment fragment = MerkmalEditFragment.newInstance(this.context, entity, fm, null);
            fragment.show(ft, "editmerkmal");
		}
		catch(Exception ex)
		{
			Log.e("bau-mobil", logPrefix + "editmerkmal:" + ex.getMessage() );
		}
	}	
	
	
	/**
	 * Used both by the back button and by onBackPressed, so either way leaves with the same
	 * slide-right animation.
	 */
	public void closeScreen()
	{
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	
	private Integer sortOrder = 0;
	private AutoCompleteTextView searchField = null;
	
	
	
	
	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(final View v) 
		{										
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());			
			if (id == R.id.MENU_BACK_BUTTON)
			{
				closeScreen();
			}			
			else if(id == R.id.MENU_EDIT_BUTTON )
			{					
				// Only a row chosen through onCreateContextMenu sets a positive id; the download
				// result comes back to onResult as an Entity.
				if(selectedId > 0)
				{
					new MerkmalDownloadTask(GeraeteTermine.this.context, GeraeteTermine.this).execute(selectedId );
				}
			}			
		}		
	};
	
		
	private View inflateLayout(int resId)
	{
	    LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = vi.inflate(resId, null);
	    return v;
	} 
	
	private View inflateFooter()
	{
	    LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = vi.inflate(R.layout.termine_footer, null);
	    return v;
	}	
	
	
	/**
	 * Orders the spinner's cost centers by id when the sort-by-number setting is on, else by name;
	 * any exception, such as from a null name, makes the pair compare equal.
	 */
	Comparator<CostCenter> sortComparator = new Comparator<CostCenter>() 
	{
	  public int compare(CostCenter o1, CostCenter o2) {
	    try
	    {
	    	if(AppState.getSettings().isSortByNumber())
	    	{
	    		return o1.getId() - o2.getId();
	    	}
	    	return o1.name.compareTo(o2.name);
	    }
	    catch(Exception ex)
	    {
	    	return 0;
	    }
	  }
	};
	
	
	
	/**
	 * Fills one row layout from a record; a failure partway is logged and the row is still
	 * returned with whatever fields were already set.
	 */
	private View buildListItem( TripRecord m, int resId)
	{
	    View v = inflateLayout(resId);
	    
	    try
    	{
	    	TextView tvNummer = (TextView)v.findViewById(R.id.geraet_list_Nr);
	    	tvNummer.setText(String.valueOf(m.id));
	    	TextView tvName = (TextView)v.findViewById(R.id.geraet_list_Name);	    	
	    	String string = m.label;	    	
	    	
	    	if (string != null) 
	    	{
			 tvName.setText(String.valueOf(string));
	    	}
	    	  
	    	  TextView tvInfos = (TextView)v.findViewById(R.id.geraet_list_Merkmale);
	    	  string = m.note;	    	
	    	  if (string != null) 
	    	  {
				 tvInfos.setText(string);
	    	  }	    	
	    	  
	    	  TextView tvDate = (TextView)v.findViewById(R.id.geraet_list_GueltigBis);			    	  
	    	  boolean archiviert = m.archived;
			  Date out = m.endDate;  
			    
			  if (out != null) 
			  {
			      tvDate.setText(AppUtils.formatDate(out));
			      tvDate.setTag(m.hours);
			  }
			 
			  TextView tvKST = (TextView)v.findViewById(R.id.geraet_list_Standort);
			  tvKST.setText(AppState.getDatabase().getCostCenter(m.minutes,"???").toString());
			    
	    	  TextView tvBooking = (TextView)v.findViewById(R.id.geraet_last_Booking);			    	  
	    	 
			    
			  Date lastBooking = m.reviewDate;  
			    
			  if (lastBooking != null) 
			  {
				  tvBooking.setText(AppUtils.formatDate(lastBooking));
			  }	
			  
				ImageView iwMobile = (ImageView)v.findViewById(R.id.menulistImage);

				// version was set in showMerkmale from AppUtils.daysSince on the end date, so the
				// icon shows only when that count is positive.
				if(m.version > 0)
				{
					iwMobile.setVisibility(View.VISIBLE);
				}
				else
				{
					iwMobile.setVisibility(View.INVISIBLE);
				}
			  
	    	  
	    	  // This tag is the value onCreateContextMenu copies into selectedId and the edit
	    	  // button sends to MerkmalDownloadTask.
	    	  v.setTag(m.hours);	
	    	  // Registering the row makes a long-press call onCreateContextMenu, which this screen
	    	  // uses for row selection.
	    	  this.registerForContextMenu(v);	    	  
    	}
	    catch(Exception ex)
	    {
	    	Log.e("bau-mobil", "getExpQualiMerkmalView:" + ex.getMessage() );
	    }
	    
	    return v;
	}	
	
	/**
	 * Rebuilds the whole table and the cost center spinner from merkmale; filterId is a cost
	 * center id, and a value of 0 or below shows every record.
	 */
	private void showMerkmale(final int filterId)
	{
		try
		{
			if (merkmale != null && merkmale.size() != 0) 
			{ 
					TableLayout table = (TableLayout) findViewById(R.id.MerkmaleTabelayout);
					table.removeAllViews();
					table.addView(inflateLayout(R.layout.termine_merkmale_header));
					
					table.setColumnStretchable(0, true);
					table.setColumnStretchable(1, true);
					table.setColumnShrinkable(1, true);
					table.setColumnShrinkable(0, true);
					View view = null;
					int layoutResId = AppState.getSettings().isSortGeraetByNumber() ? R.layout.termine_merkmale_nrfirst_item : R.layout.termine_merkmale_namefirst_item;		  
									
					emptyView.setVisibility(View.GONE);
					scroller.setVisibility(View.VISIBLE);					
					
					ValueList<CostCenter> costCenters = new ValueList<CostCenter>(this);					
						  
					for(TripRecord merkmal : merkmale)
					{
						
						// Calculate Version from date
						merkmal.version = AppUtils.daysSince(merkmal.endDate);
						
						// Filling Cost Center Spinner
						
						if(costCenters.containsId(merkmal.minutes) == false)
						{
							// The cost center is collected before the filter check, so the spinner
							// keeps offering every cost center even while only one is shown.
							costCenters.add(AppState.getDatabase().getCostCenter(merkmal.minutes,"???"));
						}	
						// For example, with filterId 12 only records whose minutes field is 12 get
						// a row and a footer; the rest are skipped.
						if (filterId > 0)
						{
							if( filterId != merkmal.minutes)
							{
								continue;
							}
						}								
								
						view = buildListItem( merkmal, layoutResId);
						table.addView(view);	        	 
						table.addView(inflateFooter());
					}
					
					Collections.sort(costCenters, sortComparator);
					// The "all" entry is inserted after sorting so it stays at position 0; its id
					// of -1 makes showMerkmale show every record when chosen.
					costCenters.add(0, new CostCenter(-1,"BA", getResources().getString(R.string.btn_all_kostenstellen))) ;
					kostenstellenAdapter = new CostCenterAdapter3(context, costCenters, R.layout.kostenstelle_with_icon_item);
					kostenstellenAdapter.setDropDownViewResource(R.layout.kostenstelle_with_icon_dropdown_item);

																				
					Spinner spinner = (Spinner) findViewById(R.id.bauvorhaben_spinner);
					spinner.setAdapter(kostenstellenAdapter);												   
					
					// Restores the spinner to the cost center being filtered on, since a fresh
					// adapter would otherwise show the "all" entry.
					if (filterId > 0)
					{
						for(int i = 0; i < costCenters.size(); i++ )
						{						
							if(kostenstellenAdapter.getItem(i).getId() == filterId)
							{
								// Detaching the previous listener, which still holds the old
								// filterId, keeps this selection from triggering a rebuild through
								// it.
								spinner.setOnItemSelectedListener(null);
								spinner.setSelection(i);
								break;
							}
						}								
					}

					// Set the spinner onItemSelected listener
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
						{
							CostCenter costCenter = kostenstellenAdapter.getItem(position);
							
							if (costCenter != null)
							{
								int current = costCenter.getId();
								// Guards against endless rebuilds: after showMerkmale(12) the
								// spinner reports the entry with id 12, which equals filterId, so
								// nothing reloads; likewise the "all" entry matches the initial
								// filterId of -1.
								if (current != filterId)
								{
									showMerkmale(costCenter.getId());
								}
								
							}
							
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) 
						{
						}

					});																
			}
			else
			{
				// An empty or missing list hides the table scroller and shows the empty-list text
				// instead.
				emptyView.setVisibility(View.VISIBLE);
				scroller.setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
			Log.e("bau-mobil", "ShowTermine:" + ex.getMessage() );
		}	
	}

	/**
	 * The rows are about to be replaced, so the old selection is cleared and the edit button
	 * hidden before the task starts.
	 */
	public void loadTermine()
	{
		editButton.setVisibility(TextView.INVISIBLE);
		selectedId = 0;
        new LoadTermineTask(this, this).execute();
	}
	
	/**
	 * Receives results from both tasks: an Entity comes from the edit button's download, while any
	 * other non-null value is taken as the loaded record list.
	 */
	@Override
	public void onResult(Object data) 
	{
		if(data == null)
		{
			return;
		}
		
		if( data instanceof Entity)
		{
			Entity e = (Entity) data;
			if (e.deleted)
			{
				loadTermine();				
			}
			else
			{
				showEditMerkmal(e);				
			}			
		}					
		else
		{
			merkmale = (ArrayList<TripRecord>)data;
			// A fresh list always starts unfiltered, with -1 selecting the "all" entry.
			showMerkmale(-1);
		}
	}
	
	/**
	 * Any screen returning RESULT_OK causes a reload so its changes show up in the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK)
	    {
	    	loadTermine();
	    }
	} 
	@Override
	public void onBackPressed()  
	{
		closeScreen();
	}		
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geraete_fahrzeuge_merkmale);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));	
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		TextView title = new TextView(actionBar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
		 title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bulldozer_list_red, 0, 0, 0 ) ;
		 title.setText(R.string.main_GeraeteTermine);
		 // Converted to pixels for the current density, for example 12 dp becomes 24 px on a
		 // display with density 2.0.
		 int d_dp = 12; // in DP
		
		 
		    Resources r = actionBar.getThemedContext().getResources();
		    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		            d_dp, 
		            r.getDisplayMetrics());
		    title.setCompoundDrawablePadding(padding);
		    title.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL ) );
		    
		    actionBar.setCustomView(title);
				 
		  actionBar.setDisplayShowCustomEnabled(true);		
		
		settings = AppState.getDatabase().getDatabase();
				
		scroller = (ScrollView) findViewById(R.id.uebersichtscroller);
		
		context = this;
		
		TextView defaultButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);			
		defaultButton.setOnClickListener(clickListener);	
	
		emptyView  = (TextView) findViewById(R.id.emptylist);
		
		editButton = (TextView)findViewById(R.id.MENU_EDIT_BUTTON);
		editButton.setOnClickListener(clickListener);
    		   		   		    		       		    	
	}
	
	/**
	 * Acts as a selection toggle: the first long-press on a row with tag 7 selects it, sets
	 * selectedId to 7 and shows the edit button; a second long-press on the same row clears
	 * selectedId to 0 and hides the button.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (selectedView != null)
		{
			boolean wasSelected = selectedView.isSelected();
			selectedView.setSelected(false);	
			// Rows are compared by tag, not by view, so a rebuilt row with the same record value
			// still counts as the same row.
			if (v.getTag().equals(selectedView.getTag()) && wasSelected == true)
			{
				editButton.setVisibility(TextView.INVISIBLE);
				selectedId = 0;
				return;				
			}			
		}
		
		v.setSelected(true);
		selectedView = v;
		selectedId = (Integer)selectedView.getTag();
		editButton.setVisibility(TextView.VISIBLE);
		super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Reloads on every resume, so the list is refreshed whenever the screen comes back to the
	 * front.
	 */
	@Override
	public void onResume()
	{		
		super.onResume();		
		Log.d("bau-mobil", logPrefix + "onResume");
		loadTermine();
	}	
	
  @Override
  public void onItemSelected(Integer id, boolean success, Object data) {
  }
}
