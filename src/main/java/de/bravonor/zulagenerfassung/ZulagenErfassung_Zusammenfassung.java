/*
 * Builds a read-only summary table of the allowances recorded in one timesheet record.
 * loadIntentData reads the record id "ID" and the optional cost center "ID_BAU", loads a new
 * HourRecording into AppState.recording and sets the date label. onCreate then walks every project
 * id of that recording, skipping all but the chosen one when a cost center is set. For each
 * project that has allowances it adds a project header once, then for each employee a header
 * followed by one row per allowance. The cost center filter is kept in savedConfiguration across
 * activity recreation, but the intent extras are read again and overwrite it on each onCreate.
 */
package de.bravonor.zulagenerfassung;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.adapter.SurchargeAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;

import app.model.BaseActivity;

import app.model2.Employee;
import app.model2.HourRecording;
import app.model2.CostCenter;
import app.model2.EmployeeEntry;
import app.model2.PlanningRemark;
import app.model2.Zulagenerfassung;

import state.AppState;

public class ZulagenErfassung_Zusammenfassung extends BaseActivity {

	private static final String logTag = ZulagenErfassung_Zusammenfassung.class.getSimpleName() + ",";
	private Context context;
	/**
	 * Holds the record id and cost center filter; it is restored from the bundle and then
	 * overwritten from the intent.
	 */
	private ActivitySavedConfiguration	savedConfiguration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		savedConfiguration = new ActivitySavedConfiguration();
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentActivityData")) {
				savedConfiguration = savedInstanceState.getParcelable("currentActivityData");
			}
		}
		
		
		setContentView(R.layout.zulagenerfassung_zusammenfassung);
		
		// The activity context is kept here; it is used for inflating views and resources.
		context = this;
		
		TableLayout   table = (TableLayout)findViewById(R.id.ZusammenfassungTable);
		
			
		TextView tView = (TextView) this.findViewById(R.id.MENU_BACK_BUTTON);
		tView.setOnClickListener(backClickListener);
		
		// Must run before the loop, because it sets the AppState.recording that the loop reads.
		loadIntentData();
		
		for (int ID : AppState.recording.getAllIds())
		{
			// ueber positionen einer Erfassung
			
			if (savedConfiguration.currentBauvorhaben == 0 || ID == savedConfiguration.currentBauvorhaben)
			{	
				// The project header is added lazily, with the first employee that has allowances,
				// so projects without any allowances add nothing to the table.
				boolean headerAdded = false;
				ArrayList<Integer> ids = AppState.recording.getEmployeeIdsForProject(ID, AppState.getSettings().isZulagenOhneStunden());
				
				for (int employeeId : ids)
				{
					EmployeeEntry teamDetailItem = (EmployeeEntry) AppState.recording.getEntries().findById(employeeId);
					ArrayList<Zulagenerfassung> zulagen = new ArrayList<Zulagenerfassung>();
					
					for (Zulagenerfassung abs : teamDetailItem.absences)
					{
						if(abs.projectId == ID)
						{
							zulagen.add(abs);	
						}	
					}
					
					// The adapter serves only as a row factory. Each row is made with getView and
					// a null convertView and added to the TableLayout directly, since a table does
					// not take an adapter.
					SurchargeAdapter zulagenAdapter = new SurchargeAdapter(context, R.layout.zulagen_mitarbeiter_item, 0, zulagen);

					// An employee header is added only when at least one row follows it.
					if (zulagenAdapter.getCount() != 0)
					{
						if (!headerAdded)
						{
							View bauBeginn = this.createProjectHeader(R.layout.leistungen_lv_zusammenfassung_bauvorhabenheader, ID);
							table.addView(bauBeginn);
							headerAdded = true;
						}
						
						View v = this.createEmployeeHeader(employeeId);
						table.addView(v);
					}
					
					for (int i = 0; i < zulagenAdapter.getCount(); ++i)
					{
						View view = zulagenAdapter.getView(i, null, table);
						table.addView(view);
					}
					
				}
			}
		}
		
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("currentActivityData", savedConfiguration);

	}
	
	private void loadIntentData()
	{
	    // Bundle.getInt returns 0 for a missing key. Any exception, such as missing extras, is
	    // only logged.
	    Intent intent = getIntent();
	    
	    try {
	    	
			Integer intId = intent.getExtras().getInt("ID");
			
			savedConfiguration.currentIdPos = intId;
			
			// Always loads a fresh recording for this id, replacing whatever another screen left
			// in AppState.
			AppState.recording = new HourRecording(intId); 
			
			if (intent.getExtras().containsKey("ID_BAU")) {
				savedConfiguration.currentBauvorhaben = intent.getExtras().getInt("ID_BAU");
			}
			
			Log.i("bau-mobil", "Bauvorhaben für Zulagen:" + String.valueOf(savedConfiguration.currentBauvorhaben));
			TextView t = (TextView)findViewById(R.id.label_ZusatzerfassungTag);

			t.setText(AppState.recording.formatRecordDate());
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getLocalizedMessage());
		}
		
	}

	
	private View createProjectHeader(int layOutRessourceId, int projectId)
	{
		View v = null;
		
		CostCenter costCenter = AppState.getDatabase().getCostCenter(projectId, "???");
		
		// Display Kostenstelle from currentEntry
    	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	if (costCenter != null)
    	{
    	
	        v = vi.inflate(R.layout.erfasste_kostenstellenzeiten_group, null);
	
	    	TextView name = (TextView) v.findViewById(R.id.usedKostenstelle);
	    	name.setText(costCenter.name);
	
	    	name = (TextView) v.findViewById(R.id.usedKostenstelle_ID);
	    	name.setText(costCenter.getDisplayName());
			
			name = (TextView) v.findViewById(R.id.usedWetterInfo);
			
			TextView minMax = (TextView) v.findViewById(R.id.usedWetterMinMax);
			LinearLayout infoLayout = (LinearLayout) v.findViewById(R.id.InfoLayoutWetter);
			
	
			if (AppState.recording.getVehicleAssignments().containsId(projectId)) {
				PlanningRemark vehicleDetails = (PlanningRemark) AppState.recording.getVehicleAssignments().findById(projectId);
				
				if (vehicleDetails != null)
				{
					if (vehicleDetails.position >= 0) {
						name.setText(AppState.getDatabase().getWeatherText(vehicleDetails.position));
						minMax.setText(MessageFormat.format(context.getResources().getString(R.string.format_MinMaxtempTxt), vehicleDetails.defaultLength, vehicleDetails.maxLength));
					} else {
						infoLayout.setVisibility(View.GONE);
					}
					
					if (vehicleDetails.text.length() != 0)
					{
						LinearLayout info = (LinearLayout) v.findViewById(R.id.usedInfoLayout);
						name  = (TextView) v.findViewById(R.id.usedInfotxt);
						name.setText(vehicleDetails.text);
		    		}
				}
				else
				{
					infoLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				infoLayout.setVisibility(View.GONE);
			}
    	}
    	else
    	{
    		v = vi.inflate(R.layout.erfasste_kostenstellenzeiten_group, null);
    		LinearLayout kostenstelle = (LinearLayout) v.findViewById(R.id.KostenstelleLayout);
    		kostenstelle.setVisibility(View.GONE);
    	}
    	
    	return v;
		
	}
	
	private View createEmployeeHeader(int mitarbeiterId)
	{
		View v;
		
		int id;
		
		if (AppState.getSettings().isSortMitarbeiterByNumber())
		{
			id = R.layout.mitarbeiter_header;
		}
		else
		{
			id = R.layout.mitarbeiter_header_namefirst;
		}
		
    	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(id, null);

		Employee e  = AppState.getDatabase().getEmployee(mitarbeiterId);

		TextView name = (TextView) v.findViewById(R.id.mitarbeiter_list_Name);
		name.setText(e.getName());

		name = (TextView) v.findViewById(R.id.mitarbeiter_list_Nummer);
		name.setText(String.valueOf(e.id));
		
		return v;
	}
	
	/*
	 * OnListener fuer das Optionsmenü
	 */
	final View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				ZulagenErfassung_Zusammenfassung.this.finish();
				ZulagenErfassung_Zusammenfassung.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			}
		}
	};
}
