/*
 * Shows a read-only summary of the recorded service items for one recording. onCreate first
 * replaces `AppState.recording` with a new `HourRecording` for the intent's ID. For each building
 * id from getTimesForEmployees, optionally limited to the one passed as ID_BAU, it then fills a
 * TableLayout. A header block is added whenever the items' getItemCount value changes, followed by
 * each item's row, summary row and divider. The only action is back.
 */
package de.bravonor.leistungserfassung;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.adapter.LeistungSummaryAdapter;

import java.text.MessageFormat;

import app.model.BaseActivity;

import app.model2.HourRecording;
import app.model2.Building;
import app.model2.CatalogEntry;
import app.model2.PlanningRemark;

import state.AppState;

public class LeistungsErfassung_LV_Zusammenfassung extends BaseActivity{
	
	private final static String TAG = LeistungsErfassung_LV_Zusammenfassung.class.getSimpleName() + ",";
	private Context context;
	
	
	
	// save data
	private ActivitySavedConfiguration savedConfiguration = null;
	

	
	/**
	 * Finishes with a slide animation; clicks on any other view are ignored.
	 */
	final View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int resId = v.getId();
			AppUtils.vibrate2(v.getContext());
			if (resId == R.id.MENU_BACK_BUTTON) {
				// back button
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}			
		}

	};
	
	/**
	 * Replaces the global recording with a fresh HourRecording for the ID extra, which everything
	 * later in onCreate reads. ID_BAU is optional; without it, currentBauvorhaben keeps its
	 * previous value. Any failure is logged and a toast is shown, but onCreate still continues.
	 */
	private void initErfassung() {
		
		Intent intent = getIntent();
		try {
			int recordId = intent.getExtras().getInt("ID");
			savedConfiguration.currentId = recordId;
			AppState.recording=new HourRecording(recordId);
			
			if (intent.getExtras().containsKey("ID_BAU")) {

				savedConfiguration.currentBauvorhaben = intent.getExtras().getInt("ID_BAU");
			}
			
			((TextView)findViewById(R.id.label_ZusatzerfassungTag)).setText(AppState.recording.formatRecordDate());
			Log.d("bau-mobil", TAG + " current Erfassung ID (Init Data): " + String.valueOf(AppState.recording.getPlanningId())+" from:"+AppState.recording.formatRecordDate());
		}
		catch (Exception ex) {
			Log.e("bau-mobil", TAG +   ex.getLocalizedMessage() );
			AppUtils.showToast(context, R.string.DialogErrorReport);
		}

	}	
	
	/**
	 * Inflates a group header for one building and one catalog key. If the building is missing or
	 * not present, only the cost-center block is hidden. Otherwise names, the catalog title and
	 * weather data from the building's PlanningRemark are filled in.
	 */
	private View createHeaderView(int layout, int bauvorhabenid, int kostenstelle) {
		Building building = AppState.getDatabase().getBuilding(bauvorhabenid);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CatalogEntry entry = AppState.getDatabase().findCatalogEntry(kostenstelle);
		
		View view = inflater.inflate(R.layout.erfasste_kostenstellenzeiten_group, null);
		if (building != null && building.present) {
			// Kostenstelle
			TextView kstelle = (TextView) view.findViewById(R.id.usedKostenstelle);
			kstelle.setText(building.name);
			TextView id = (TextView) view.findViewById(R.id.usedKostenstelle_ID);
			id.setText(building.getDisplayName());
			
			LinearLayout infoLayout;
			TextView infoValue;
			
		
			
			// Wetter		
			TextView wetter = (TextView) view.findViewById(R.id.usedWetterInfo);
			TextView mintemp = (TextView) view.findViewById(R.id.usedWetterMinMax);
			
			LinearLayout wetterLayout = (LinearLayout) view.findViewById(R.id.InfoLayoutWetter);
			
			// Bauvorhaben
			
			TextView vorhabenLV = (TextView)view.findViewById(R.id.BauvorhabenLV);
			if (vorhabenLV != null) {
				vorhabenLV.setVisibility(View.VISIBLE);
				vorhabenLV.setText(entry.title);
			}	
			
			if (AppState.recording.getVehicleAssignments().containsId(bauvorhabenid)) {
				PlanningRemark workInfo = (PlanningRemark) AppState.recording.getVehicleAssignments().findById(bauvorhabenid);
				if (workInfo != null) {
					// A position of 0 or more selects the weather text and fills the min/max line
					// from defaultLength and maxLength through MessageFormat. A negative position
					// hides the whole weather block.
					if (workInfo.position >= 0) {
						wetter.setText(AppState.getDatabase().getWeatherText(workInfo.position));
						mintemp.setText(MessageFormat.format(context.getResources().getString(R.string.format_MinMaxtempTxt), workInfo.defaultLength,workInfo.maxLength));
					}
					else {
						wetterLayout.setVisibility(View.GONE);
					}
					
					// Special-assignment text is shown only when the remark text is not empty.
					if (workInfo.text.length() !=0) {
						// Sondereinsatz
						infoLayout = (LinearLayout) view.findViewById(R.id.usedInfoLayout);

						infoValue = (TextView) view.findViewById(R.id.usedInfotxt);
						infoValue.setText(workInfo.text);
					}
				}
				else {
					// kein PlanningRemark
					wetterLayout.setVisibility(View.GONE);
				}

			}
			else {
				
				// With no remark for this building, the weather block is hidden.
				wetterLayout.setVisibility(View.GONE);
			}
		}
		else {
			// no cost center
			LinearLayout kostenstelleLayout = (LinearLayout) view.findViewById(R.id.KostenstelleLayout);
			kostenstelleLayout.setVisibility(View.GONE);
		}

		return view;
	}
	private View inflateLayout(int layout) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, null);

		return view;
	}
	private ImageView createDivider() {
		// A list divider image stretched to the row with FIT_XY.
		final ImageView im = new ImageView(this);
		im.setImageResource(R.drawable.listdivider);
		im.setScaleType(ImageView.ScaleType.FIT_XY);
		return im;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so initErfassung can write into it on a fresh start. A
		// restored configuration replaces it, but initErfassung still overwrites currentId from
		// the intent.
		savedConfiguration= new ActivitySavedConfiguration();
		super.onCreate(savedInstanceState) ;
		try {
			if (savedInstanceState!=null)
			{
				if(savedInstanceState.containsKey("currentActivityData"))
					savedConfiguration=savedInstanceState.getParcelable("currentActivityData");
			}
			
			setContentView(R.layout.leistungen_lv_zusammenfassung);
			context = this;

			TableLayout tableLayout = (TableLayout) findViewById(R.id.ZusammenfassungTable);

			TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
			backButton.setOnClickListener(backClickListener);

			initErfassung();

			for (int bauvorhaben : AppState.recording.getTimesForEmployees()) {

				// only the selected Bauvorhaben, if one is set
				if (savedConfiguration.currentBauvorhaben != 0 && bauvorhaben != savedConfiguration.currentBauvorhaben) {
					continue;
				}



				LeistungSummaryAdapter summAdp;				
				
				summAdp = new LeistungSummaryAdapter(context, AppState.recording.getServiceItems(bauvorhaben));

			
				

				// Example: items with getItemCount values 5, 5 and 7 get a header for 5 before the
				// first item and a new header for 7 before the third. An empty adapter adds no
				// header and no rows.
				int kostenStelleCurr = 0;
				int bauvorhabenCount = summAdp.getCount();
				if (bauvorhabenCount > 0) {
					kostenStelleCurr = summAdp.getItem(0).getItemCount();
					View headerView = createHeaderView(R.layout.leistungen_lv_zusammenfassung_bauvorhabenheader, bauvorhaben, kostenStelleCurr);

					tableLayout.addView(headerView);
					View view = inflateLayout(R.layout.leistungen_lv_zusammenfassung_posheader);
					tableLayout.addView(view);

				}

				for (int i = 0; i < summAdp.getCount(); ++i) {

					if (kostenStelleCurr != summAdp.getItem(i).getItemCount()) {
						kostenStelleCurr = summAdp.getItem(i).getItemCount();
						View headerView = createHeaderView(R.layout.leistungen_lv_zusammenfassung_bauvorhabenheader, bauvorhaben, kostenStelleCurr);

						tableLayout.addView(headerView);
						View view = inflateLayout(R.layout.leistungen_lv_zusammenfassung_posheader);
						tableLayout.addView(view);

					}

					// A null convertView means each row is a new view added to the table.
					View viewLV = summAdp.getView(i, null, tableLayout);
					tableLayout.addView(viewLV);

					View summary = summAdp.buildSummaryView(i, null, tableLayout);
					tableLayout.addView(summary);
					
					tableLayout.addView(this.createDivider());

				}
			}
		}
		catch(Exception ex) {
			Log.e("bau-mobil", TAG + "onCreate:" + ex.getMessage());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate restores from.
		outState.putParcelable("currentActivityData", savedConfiguration);
	}	

}
