/*
 * Shows everything recorded for one day, grouped by cost center, as one scrolling list of inflated
 * tables. onCreate reads the cost center id and the chosen date from the intent extras. It loads
 * the day's booking into the shared AppState.recording, or clears it when none exists, and then
 * calls buildDayOverview. buildDayOverview fills the scroll layout section by section: employee
 * hours per work type, drivers, devices, surcharges, service summaries, material records and
 * subcontractor records, using the small helpers below for headers and rows. When the window is
 * attached and isPlichterfassungBasActive is set, CheckLvTask compares stored hours with the
 * recording in the background.
 */
package de.bravonor.report;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.SurchargeAdapter;
import app.adapter.DriverListAdapter;
import app.adapter.DeviceListAdapter2;
import app.adapter.ServiceSummaryAdapter;
import app.adapter.LeistungSummaryAdapter;
import app.adapter.EmployeeTimeAdapter;
import app.adapter.EmployeeHoursAdapter2;
import app.adapter.MaterialPositionAdapter;

import app.model.BaseActivity2;
import app.model.ValueList;
import app.model.CostCenter;

import app.model2.Zulagenerfassung;
import app.model2.Assignment;
import app.model2.CodeEntry;
import app.model2.Employee;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.MaterialRecord;
import app.model2.NachunternehmerErfassung;
import app.model2.PlanningRemark;
import app.model2.TimeEntry;
import app.model2.TimesheetRecord;
import app.model2.WorkSession;
import app.model2.WorkType;

import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class TagesuebersichtReport extends BaseActivity2
{
	/**
	 * Prefix prepended to every log message of this class so entries can be traced back to it.
	 */
	private static final String logPrefix = TagesuebersichtReport.class.getSimpleName()	+ ",";

	/**
	 * Day shown by the report, built from the CHOICEDATE extra in onCreate; the material and
	 * subcontractor queries use it, while the other sections use the recording's own date.
	 */
	Date chosenDate = null;

	/**
	 * Every click vibrates first; only the back button's id then closes the report, and other ids
	 * do nothing.
	 */
	final View.OnClickListener backButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id)
			{
				case R.id.MENU_BACK_BUTTON:
				    closeReport();
					break;
			}
		}
	};

	/**
	 * Layout id of the device section header; it stays 0 until buildDayOverview picks the
	 * by-number or plain variant from the settings, so it must not be inflated before that method
	 * runs.
	 */
	private int geraetHeaderLayout = 0;

	/**
	 * Employee table header layout, assigned at the start of buildDayOverview before any table is
	 * built.
	 */
	private int mitarbeiterHeaderLayout = 0;

	/**
	 * Driver table header layout, assigned together with the employee header.
	 */
	private int fahrerHeaderLayout = 0;

	// Compares the stored hours with the hours of the current record and warns when they differ by more than the tolerance
	class CheckLvTask extends AsyncTask<Integer, Void, Double>
	{

		/**
		 * Runs off the UI thread; the single argument is the planning id passed in
		 * onAttachedToWindow, and the database sum for it comes back to onPostExecute.
		 */
		@Override
		protected Double doInBackground(Integer... checkValues)
		{
			return AppState.getDatabase().sumHoursFor(checkValues[0].intValue());
		}

		@Override
		protected void onPostExecute(final Double sum)
		{
			// A null or zero sum skips the check, so a day with no stored hours never raises the
			// dialog.
			if (sum != null && sum > 0.0)
			{
				double currentTime = AppState.recording.getPerformanceHours();
				// Tolerance in hours: the minimum step setting is divided by 60, so a step of 15
				// gives 0.25.
				double settingTime = (double) (AppState.getSettings().getMinStep() / 60.0d);
				double diff = sum.doubleValue() - currentTime;
				// Together the two tests mean the absolute difference exceeds the tolerance;
				// stored 8.0 h against 7.5 h recorded gives diff 0.5 > 0.25 and shows the dialog,
				// while 7.8 h gives 0.2 and stays silent.
				if ((Math.min(diff, 0.0) < ((-1.0) * settingTime))
						|| (Math.max(diff, 0.0) > settingTime))
				{
					AppUtils.showResourceDialog(TagesuebersichtReport.this,
							R.string.Dialog_Check_LV_BAS, AppUtils.DialogButtons.OK, null);
				}
			}
		}
	}


	/**
	 * Sections are inflated without a parent and appended to ScrollLayout in statement order, so
	 * the order below is the order on screen; with no recording only the header layout ids are set
	 * and nothing is added.
	 */
	private void buildDayOverview()
	{
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ScrollLayout);

		final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Titelleisten einbinden
		mitarbeiterHeaderLayout = R.layout.erfassungzeiten_mitarbeiter_header;
		fahrerHeaderLayout = R.layout.erfassungzeiten_fahrer_header;

		if (AppState.getSettings().isSortGeraetByNumber())
			geraetHeaderLayout = R.layout.erfassungzeiten_geraete_header_bynr;
		else
			geraetHeaderLayout = R.layout.erfassungzeiten_geraete_header;

		if (AppState.recording != null)
		{

			// Starts from the recording's own cost centers; the two cursors below add cost centers
			// that only appear in the day's other bookings, skipping ids already present so each
			// cost center gets a single block.
			ValueList<CostCenter> vl_l = AppState.recording.getTargetsByFilter(HourRecording.ResourceFilter.ALL, null);
			Cursor c;
			try
			{
				c = AppState.getDatabase().queryDayCostCenters(AppState.recording.getRecordDateMidnight());
				Integer id = 0;
				if (c.getCount() > 0)
				{
					// Column 1 holds the cost center id; each id not yet in the list is wrapped in
					// a new CostCenter built from the database record. An exception in either
					// query is only logged, and the overview is built from whatever list exists by
					// then.
					while (c.moveToNext() && c.getPosition() < c.getCount())
					{
						id = c.getInt(1);
						if (!vl_l.containsId(id))
							vl_l.add(new CostCenter(AppState.getDatabase().getCostCenter(Integer.valueOf(id)), null));
					}

				}
				c.close();

			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + "get Nachunternehmer for Day:" + e.getMessage());
			}
			
			try
			{
				// Same merge for the subcontractor bookings of the day.
				c = AppState.getDatabase().getNachunternehmerCursor(AppState.recording.getRecordDateMidnight());
				Integer id = 0;
				if (c.getCount() > 0)
				{
					while (c.moveToNext() && c.getPosition() < c.getCount())
					{
						id = c.getInt(1);
						if (!vl_l.containsId(id))
							vl_l.add(new CostCenter(AppState.getDatabase().getCostCenter(Integer.valueOf(id)), null));
					}

				}
				c.close();

			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + "get Nachunternehmer for Day:" + e.getMessage());
			}

			for (CostCenter costCenter : vl_l)
			{
				// Only cost centers of the recording get the cost center header; those added from
				// the day queries show their sections without it.
				if (AppState.recording.getTargetsByFilter(HourRecording.ResourceFilter.ALL, null).containsId(costCenter.getId()))
				{
					View v = bindKostenstelle(costCenter, null, ll);
					ll.addView(v);
				}

				// tl takes the employee times and dummy the driver table; dummy is later replaced
				// by a fresh table for the devices.
				TableLayout tl = (TableLayout) inflater.inflate(R.layout.tageserfassung_table, null);
				TableLayout dummy = (TableLayout) inflater.inflate(R.layout.tageserfassung_table_01, null);
				TableLayout tl_g = (TableLayout) inflater.inflate(R.layout.tageserfassung_table_01, null);

				if (AppState.getSettings().isSortGeraetByNumber())
					geraetHeaderLayout = R.layout.erfassungzeiten_geraete_header_bynr;
				else
					tl_g.setColumnShrinkable(0, true);

				ArrayList<WorkType> headers = AppState.recording.getHeadersForProject(costCenter.getId());

				if (headers.size() > 0)
				{
					// Tabelle fuer Mitarbeiterzeiten
					ll.addView(tl);
					View vHeader = inflateLayout(mitarbeiterHeaderLayout);
					tl.addView(vHeader);
					// Each work type adds a title row followed by its employee rows; setWorkType
					// changes the cost center before getPositionsForCostCenter is called with it,
					// so the rows depend on that call order.
					for (WorkType headerItem : headers)
					{
						View vItem = createStundenartRow(headerItem);
						tl.addView(vItem);
						costCenter.setWorkType(headerItem);
						EmployeeTimeAdapter timeItems = new EmployeeTimeAdapter(getApplicationContext(),
								AppState.recording.getPositionsForCostCenter(costCenter));

						for (int i = 0; i < timeItems.getCount(); i++)
						{
							final View cell = timeItems.getView(i, null, tl);
							tl.addView(cell);
						}
					}
				}

				// Driver table appears only when the recording has vehicle entries for this cost
				// center.
				ArrayList<Assignment> fahrerList = AppState.recording.getVehicleEntries(costCenter);
				if (fahrerList.size() > 0)
				{
					ll.addView(dummy);
					DriverListAdapter adapter = new DriverListAdapter(this, fahrerList);
					View vHeader = inflateLayout(fahrerHeaderLayout);
					dummy.addView(vHeader);
					for (int i = 0; i < adapter.getCount(); i++)
					{
						final View cell = adapter.getView(i, null, dummy);
						dummy.addView(cell);
					}
				}
				
				ArrayList<TimeEntry> geraeteList = AppState.recording.getDeviceAssignments(costCenter);
				if (geraeteList.size() > 0)
				{
					// Header Geraete
					if (AppState.getSettings().isSortGeraetByNumber())
						 dummy = (TableLayout) inflater.inflate(R.layout.tageserfassung_table, null);
					else
						 dummy = (TableLayout) inflater.inflate(R.layout.tageserfassung_table_1, null);
					
					ll.addView(dummy);
					View vHeader = inflateLayout(geraetHeaderLayout);
					dummy.addView(vHeader);

					// Geraete rows lesen
					final DeviceListAdapter2 adapter = new DeviceListAdapter2(this, geraeteList);
					for (int i = 0; i < adapter.getCount(); i++)
					{
						final View cell = adapter.getView(i, null, dummy);
						dummy.addView(cell);
					}
				}
				

				// hdr limits the surcharge section header to one per cost center, added just
				// before the first employee with matching entries; for each employee the absences
				// are filtered to those whose projectId equals this cost center, and employees
				// with none are skipped.
				boolean hdr = false;
				for (int mid : AppState.recording.getEmployeeIdsForProject(costCenter.getId(), AppState.getSettings().isZulagenOhneStunden()))
				{
					EmployeeEntry mEntry = (EmployeeEntry) AppState.recording.getEntries().findById(mid);
					ArrayList<Zulagenerfassung> lst_a = new ArrayList<Zulagenerfassung>();
					for (Zulagenerfassung a : mEntry.absences)
					{
						if (a.projectId == costCenter.getId())
							lst_a.add(a);
					}
					if (lst_a.size() > 0)
					{
						if (!hdr)
						{
							ll.addView(inflateLayout(R.layout.zulagenerfassung_uebersicht_header));
							hdr = true;
						}
						TableLayout tl_zul = (TableLayout) inflater.inflate(R.layout.tageserfassung_table, null);
						ll.addView(tl_zul);
						// A failure while building one employee's surcharge table is logged,
						// leaves that table with the rows added so far, and the loop goes on with
						// the next employee.
						try
						{
							SurchargeAdapter zlgAdapter = new SurchargeAdapter(getApplicationContext(),
									R.layout.zulagen_mitarbeiter_item, 0, lst_a);
							final View table_header = createMitarbeiterHeader(mid);
							tl_zul.addView(table_header);
							for (int i = 0; i < zlgAdapter.getCount(); i++)
							{
								final View cell = zlgAdapter.getView(i, null, tl_zul);
								tl_zul.addView(cell);
							}
						} catch (Exception e)
						{
							Log.e("bau-mobil", logPrefix + e.toString());
						}
					}
				}

				// Leistungen Bas
				ArrayList leistungen = AppState.recording.getAssignmentsByCode(costCenter.getId());
				if ((leistungen.size() > 0))
				{

					View lbasHeader = inflateLayout(R.layout.leistungen_bas_zusammenfassung_header);
					ll.addView(lbasHeader);
					tl = (TableLayout) inflater.inflate(R.layout.tageserfassung_table, null);

					ll.addView(tl);
					ServiceSummaryAdapter adapter = new ServiceSummaryAdapter(getApplicationContext(), leistungen);
					View basPosHdr = inflateLayout(R.layout.leistungen_bas_zusammenfassung_pos_header);
					tl.addView(basPosHdr);
					for (int i = 0; i < adapter.getCount(); i++)
					{
						final View cell = adapter.getView(i, null, tl);
						tl.addView(cell);
					}
				}

				// Leistungen LV
				ArrayList lv = AppState.recording.getServiceItems(costCenter.getId());
				if (lv.size() > 0)
				{
					View lvHeader = inflateLayout(R.layout.leistungen_lv_zusammenfassung_header);
				    final TextView txtLV = (TextView) lvHeader.findViewById(R.id.LVInfotxt);
					
					// The info text shows the order's label only when the text view exists, an
					// order is found and it has a label; otherwise the view keeps its layout
					// state.
					final WorkSession order = AppState.recording.findOrder(costCenter.getId());
					if (txtLV != null && order != null)
					{
						if (order.label != null)
						{
							txtLV.setVisibility(View.VISIBLE);
							txtLV.setText(order.label);
						}
					}
					ll.addView(lvHeader);
					tl = (TableLayout) inflater.inflate(R.layout.tageserfassung_table_1, null);
					ll.addView(tl);
					LeistungSummaryAdapter adapterLL = new LeistungSummaryAdapter(getApplicationContext(), lv);
					// A new position header is inserted whenever getItemCount differs from the
					// previous item's; counts 2, 2, 3 give header, row 0, row 1, header, row 2.
					// Every item adds its row, a summary row and a divider.
					int currentGroup = adapterLL.getItem(0).getItemCount();
					
					View lvPosHdr = inflateLayout(R.layout.leistungen_lv_zusammenfassung_posheader);
					tl.addView(lvPosHdr);
					for (int i = 0; i < adapterLL.getCount(); i++)
					{
						if (currentGroup != adapterLL.getItem(i).getItemCount())
						{
							currentGroup = adapterLL.getItem(i).getItemCount();
							lvPosHdr = inflateLayout(R.layout.leistungen_lv_zusammenfassung_posheader);
							tl.addView(lvPosHdr);
						}
						
						final View cell = adapterLL.getView(i, null, tl);
						tl.addView(cell);
						
						final View cell2 = adapterLL.buildSummaryView(i, null, tl);
						tl.addView(cell2);
						
						tl.addView(createDivider());
						
					}
					
				}

				// Each material record is loaded into AppState.currentMaterial, so after the loop
				// it holds the last one; its header is added only when it has positions, and those
				// rows go straight into the scroll layout rather than into a table.
				ArrayList<TimesheetRecord> matl = AppState.getDatabase().queryMaterialRecords(chosenDate, costCenter.getId());
				if (matl.size() > 0)
				{
					for (TimesheetRecord rec : matl)
					{
						AppState.currentMaterial = new MaterialRecord(Integer.valueOf(rec.getId()));
						View matHeader = inflateLayout(R.layout.material_erfassung_header);
						MaterialPositionAdapter matPosAdapter = new MaterialPositionAdapter(getApplicationContext(),
								R.layout.materialerfassung_position_row, AppState.currentMaterial.getEntries(), null,
								null);
						if (matPosAdapter.getCount() > 0)
						{
							ll.addView(matHeader);
							showErfassung(AppState.currentMaterial, matHeader);
							for (int i = 0; i < matPosAdapter.getCount(); i++)
							{
								final View cell = matPosAdapter.getView(i, null, ll);
								ll.addView(cell);
							}
						}
					}
				}
				
				
				// Each subcontractor record gets its own overview view and replaces
				// AppState.currentNachunternehmer; its worker rows go into that view's
				// MitarbeiterListView, not the scroll layout.
				ArrayList<TimesheetRecord> nach = AppState.getDatabase().queryNachunternehmerRecords(chosenDate, costCenter.getId());

				if (nach.size() > 0)
				{
					for (TimesheetRecord rec : nach)
					{
						View view = inflateLayout(R.layout.nachunternehmer_erfassung_uebersicht2);
						ll.addView(view);
						AppState.currentNachunternehmer = new NachunternehmerErfassung(rec.getId());
						showNachunternehmerErfassung(AppState.currentNachunternehmer, view);
						// Mitarbeiter Liste
						LinearLayout ml = (LinearLayout) view.findViewById(R.id.MitarbeiterListView);
						EmployeeHoursAdapter2 adapter = new EmployeeHoursAdapter2(this,
								R.layout.nachunternehmer_mitarbeiter_item, AppState.currentNachunternehmer.workers,
								null);
						for (int i = 0; i < adapter.getCount(); i++)
						{
							final View cell = adapter.getView(i, null, ll);
							ml.addView(cell);
						}
					}
				}
				
			}
		}
	}

	/**
	 * Any exception, such as a missing view, is logged at debug level and leaves the later fields
	 * unset. The outgoing cost center is looked up by id and kind only when the pending content id
	 * is positive, and the header's menu row is hidden.
	 */
	private void showErfassung(final MaterialRecord record, View view)
	{
		try
		{
			// Datum
			final TextView datum = (TextView) view.findViewById(R.id.Datumtxt);
			datum.setText(record.formatDate());
			// Abgang
			final TextView abgangtxt = (TextView) view.findViewById(R.id.KstAbgangtxt);
			if(record.getPendingContent().getId() > 0)
			   abgangtxt.setText(AppState.getDatabase().getCostCenter(record.getPendingContent().getId(), record.getPendingContent().kind).toString());
				
			// Cost Center
			final TextView zugangtxt = (TextView) view.findViewById(R.id.KstZugangtxt);
						
			// Schein Nummer
			final TextView scheintxt = (TextView) view.findViewById(R.id.LieferscheinNrtxt);
			scheintxt.setText(record.getText());
			
			zugangtxt.setText(record.getContent().toString());
			
			// Menue ausblenden
			LinearLayout ml = (LinearLayout) view.findViewById(R.id.linearLayoutMenue);
			ml.setVisibility(View.GONE);

		} catch (Exception e)
		{
			Log.d("bau-mobil", logPrefix + "ShowErfassung:" + e.toString());
		}
	}

	/**
	 * As in showErfassung, an exception stops filling and is only logged. The project is shown
	 * only for a positive costCenterId; the company comes from the database for a positive
	 * contractorId, otherwise from the free-text name. Each of the four flags shows a check mark
	 * when true and a red cross when false.
	 */
	private void showNachunternehmerErfassung(final NachunternehmerErfassung record, View view)
	{
		try
		{
			// Datum
			final TextView datum = (TextView) view.findViewById(R.id.Datumtxt);
			datum.setText(record.getDatumText());
			// Bauvorhaben
			final TextView vorhabentxt = (TextView) view.findViewById(R.id.Bauvorhabentxt);
			if(record.costCenterId > 0)
			   vorhabentxt.setText(AppState.getDatabase().getCostCenter(Integer.valueOf(record.costCenterId)).toString());
			// Firma
			final TextView firmatxt = (TextView) view.findViewById(R.id.Firmatxt);
			
			if(record.contractorId > 0)
				firmatxt.setText(AppState.getDatabase().getAuftraggeber(Integer.valueOf(record.contractorId)).toString());
			else
				firmatxt.setText(record.contractorName);
						
			// Taetigkeit
			final TextView taetigkeittxt = (TextView) view.findViewById(R.id.Taetigkeittxt);
			taetigkeittxt.setText(record.activities);

			// Notiz
			final TextView notiztxt = (TextView) view.findViewById(R.id.Notitzentxt);
			notiztxt.setText(record.notes);
			
			// BaufortschrittOK
			final CheckedTextView baufort = (CheckedTextView) view.findViewById(R.id.BaufortschrittOKchk);
			if(record.progressOk)
				baufort.setCheckMarkDrawable(R.drawable.checked);
			else
				baufort.setCheckMarkDrawable(R.drawable.redcross);
			
			
			// Versterkung
			final CheckedTextView versterkung = (CheckedTextView) view.findViewById(R.id.Versterkungchk);
			if(record.reinforcement)
				versterkung.setCheckMarkDrawable(R.drawable.checked);
			else
				versterkung.setCheckMarkDrawable(R.drawable.redcross);
			
			// Schlechtwetter
			final CheckedTextView wetter = (CheckedTextView) view.findViewById(R.id.Schlechtwetterchk);
			if(record.badWeather)
				wetter.setCheckMarkDrawable(R.drawable.checked);
			else
				wetter.setCheckMarkDrawable(R.drawable.redcross);
			
			// Bauunterbrechung
			final CheckedTextView bauuntch = (CheckedTextView) view.findViewById(R.id.Bauunterberechungchk);
			if(record.interruption)
				bauuntch.setCheckMarkDrawable(R.drawable.checked);
			else
				bauuntch.setCheckMarkDrawable(R.drawable.redcross);
						
		} catch (Exception e)
		{
			Log.d("bau-mobil", logPrefix + "Show NachunternehmerErfassung:" + e.toString());
		}
	}
	
	/**
	 * Inflated without a parent, so the root's layout params from the XML are not applied; callers
	 * add the view themselves.
	 */
	private View inflateLayout(int resource)
	{
		LayoutInflater inflater;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(resource, null);

		return view;
	}

	/**
	 * Reuses a passed view or inflates the group layout; when the layout has no KostenstelleLayout
	 * nothing is bound. A cost center id of 0 or below hides the whole block.
	 */
	private View bindKostenstelle(CostCenter cs, View view, ViewGroup parent)
	{
		if (view == null)
		{
			LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = lif.inflate(R.layout.erfasste_kostenstellenzeiten_group, null);
		}

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.KostenstelleLayout);
		if (ll != null)
		{
			TextView txt = (TextView) view.findViewById(R.id.StundenErfassungTitle);
			txt.setVisibility(View.VISIBLE);
			if (cs.getId() > 0)
			{
				txt = (TextView) view.findViewById(R.id.usedKostenstelle);
				txt.setText(cs.name);
				txt = (TextView) view.findViewById(R.id.usedKostenstelle_ID);
				txt.setText(cs.getNumber());
				
				final TextView txtWeatherTitle = (TextView) view.findViewById(R.id.usedWetterInfo);
				final TextView txtMinMax = (TextView) view.findViewById(R.id.usedWetterMinMax);
				final LinearLayout layoutInfo = (LinearLayout) view.findViewById(R.id.InfoLayoutWetter);

				// Weather data comes from the recording's vehicle assignment entry with the same
				// id, read as PlanningRemark; a position of 0 or more selects the weather text and
				// fills min and max from defaultLength and maxLength, while a negative position or
				// a missing entry hides the weather layout.
				PlanningRemark setEntry = null;
				if ((AppState.recording != null)
						&& AppState.recording.getVehicleAssignments().containsId(cs.getId()))
				{
					setEntry = (PlanningRemark) AppState.recording.getVehicleAssignments()
							.findById(cs.getId());

					if (setEntry != null)
					{
						if (setEntry.position >= 0)
						{
							txtWeatherTitle.setText(AppState.getDatabase().getWeatherText(setEntry.position));
							txtMinMax.setText(MessageFormat.format(getResources().getString(R.string.format_MinMaxtempTxt),setEntry.defaultLength, setEntry.maxLength));
						}
						else
							layoutInfo.setVisibility(View.GONE);

						// text takes precedence over note for the info text; note is used only
						// when text is empty.
						if (setEntry.text.length() != 0 || setEntry.note.length() != 0)
						{
							final LinearLayout layoutExpanded = (LinearLayout) view.findViewById(R.id.usedInfoLayout);
							final TextView expTxt = (TextView) view.findViewById(R.id.usedInfotxt);

							if (setEntry.text.length() > 0)
								expTxt.setText(setEntry.text);
							else
								expTxt.setText(setEntry.note);
						}
					} else
						layoutInfo.setVisibility(View.GONE);
				} else
					layoutInfo.setVisibility(View.GONE);
			} else
				ll.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Employee header for the surcharge section; the layout follows the number sort setting, and
	 * the number field shows the employee id.
	 */
	private View createMitarbeiterHeader(int employeeId)
	{
		int layout;
		if (AppState.getSettings().isSortMitarbeiterByNumber())
			layout = R.layout.mitarbeiter_header;
		else
			layout = R.layout.mitarbeiter_header_namefirst;
		View view = inflateLayout(layout);
		Employee mitarbeiter = AppState.getDatabase().getEmployee(employeeId);
		TextView txt = (TextView) view.findViewById(R.id.mitarbeiter_list_Name);
		txt.setText(mitarbeiter.getName());
		txt = (TextView) view.findViewById(R.id.mitarbeiter_list_Nummer);
		txt.setText(String.valueOf(mitarbeiter.id));
		return view;
	}

	/**
	 * Title row for a work type: the name, plus the code text in parentheses when a code exists
	 * with code 0 or above, so name A and text B give "A (B)".
	 */
	private View createStundenartRow(WorkType header)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.erfasste_stundenartzeiten_group, null);

		TextView itemTxt = (TextView) view.findViewById(R.id.usedStundenart);

		CodeEntry zusatz = header.code;
		if (zusatz != null && zusatz.code >= 0)
			itemTxt.setText(header.name + " (" + header.code.text + ")");
		else
			itemTxt.setText(header.name);

		return view;
	}

	/**
	 * FIT_XY stretches the divider image to the full bounds of the view between service items.
	 */
	private ImageView createDivider()
	{
		ImageView v = new ImageView(this);
		v.setImageResource(R.drawable.listdivider);
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		return v;
	}

	/**
	 * The transition override follows finish so the report slides out to the right.
	 */
	public void closeReport()
	{
		finish();
		TagesuebersichtReport.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Runs only with a recording and when isPlichterfassungBasActive is set, passing the
	 * recording's planning id to the background check.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (AppState.recording != null && AppState.getSettings().isPlichterfassungBasActive())
			new CheckLvTask().execute(Integer.valueOf(AppState.recording.getPlanningId()));
	}

	@Override
	public void onBackPressed()
	{
		closeReport();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tageserfassung_uebersicht);
		final Context context = getApplicationContext();

		final Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with ID and CHOICEDATE, the latter in epoch
		// milliseconds as Date expects.
		final Integer costCenterID = Integer.valueOf(extras.getInt("ID"));
		long datechosen = getIntent().getExtras().getLong("CHOICEDATE");
		chosenDate = new Date(datechosen);
		AppState.getDatabase().getCostCenter(costCenterID);



		final TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		backButton.setOnClickListener(backButtonListener);
		final TextView cancelButton = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		final TextView dateView = (TextView) findViewById(R.id.label_ZusatzerfassungDatum);

		TimesheetRecord dayBooking = AppState.getDatabase().getTimeEntryForDate(chosenDate);

		// A booking id above 0 means a record exists for the day; the shared recording is rebuilt
		// from it, and a failure leaves it null so buildDayOverview adds nothing.
		if (dayBooking.getId() > 0)
		{
			try
			{
				AppState.recording = null;
				AppState.recording = new HourRecording(Integer.valueOf(dayBooking.getId()), 
						Boolean.TRUE);

			} catch (Exception e)
			{
				Log.e("bau-mobil", logPrefix + "onCreate:" + e.getMessage());
			}
		} else
			AppState.recording = null;

		dateView.setText(AppUtils.formatMediumDate(this.chosenDate));
		buildDayOverview();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
