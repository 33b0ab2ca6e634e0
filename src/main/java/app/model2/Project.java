/*
 * Holds a device change work package: date, unit, cost center, name, code, status and a list of
 * project positions. It is either created empty for a date and unit, or loaded by id through
 * DeviceChangeReader. It is written through DeviceChangeSaver. updatePositions syncs the positions
 * to a list of device ids and sorts them by the device display setting, and toString shows the
 * code.
 */
package app.model2;

import android.util.Log;

import app.data.DeviceChangeReader;
import app.data.DeviceChangeSaver;
import de.bravonor.baumobil.R;
import app.model.ResultCallback;
import app.model.ValueList;
import state.AppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Project implements ResultCallback {
	private static final String logTag = Project.class.getSimpleName() + ",";

	private int id = -1;
	private Date date = null;          // Datum des Arbeitspakets
	public Date time = new Date();  // Aufzeichnungszeit 
	private CostCenter costCenter = null;// zugehörige Kostenstelle
	private CostCenter unit = null;
	private String name = "";
	private int status = 0;
	private String code = ""; 
	private int count = 0;

	private ValueList<ProjectPosition> items = null; // Arbeitspositionen
	
	public Project(Date date, CostCenter unit) {

		setDate(date);

		this.unit = unit;
		// Starts with an empty list so that positions can be added right away.
		this.setPositions(new ValueList<ProjectPosition>(this));
	}

	public boolean save() {
		return new DeviceChangeSaver(this).saveData();
	}

	public void sortPositions() {
		// Abhängig von Auswahl : Liste sortieren nach Anzeigesymbol bzw. nach Kostenstelle-Id 
		// verwendete Sortierfunktion Defaultreihenfolge (Kostenstelle - Id)
		final boolean sortSymbol = AppState.getSettings().isSortGeraetByNumber();
		// While the setting stays the same, on sorts by display name and off sorts by name; each
		// position's detail must be non-null or the comparison throws.
		Comparator<ProjectPosition> comparator = new Comparator<ProjectPosition>() {
		    @Override
			public int compare(ProjectPosition x, ProjectPosition y) {
		        if (AppState.getSettings().isSortGeraetByNumber() ) {	 // Anzeige Abfrage aus Anzeige Einstellung	
		        	if (sortSymbol) 
		        		return x.getDetail().getDisplayName().compareTo(y.getDetail().getDisplayName()); 
		        	else
		        		return x.getDetail().name.compareTo(y.getDetail().name);
		        }
		        else { // sortieren bezüglich Id	
		        	if (sortSymbol) 
		        		return Integer.valueOf( x.getDetail().getId()).compareTo(y.getDetail().getId()); 
		        	else
		        		return x.getDetail().name.compareTo(y.getDetail().name);	       
		        }
		    }
		};			
		Collections.sort(items, comparator);
	}
	public void updatePositions(ArrayList<Integer> ids, boolean safe) {
		// Kopie/ Update auf gelesene Positionen im Kostenstellenbaum
		try {
			// Example: with ids [3, 5] and positions for 5 and 8, id 3 is added if the database
			// knows the device, 5 is skipped when containsId reports it, 8 is removed below, then
			// the list is sorted.
			for (Integer id : ids) {
				if (items.containsId(id))
					continue; // nichts zu tun
				GeContent detail = AppState.getDatabase().getDevice(id); // KS vom Baum auslesen
				if (detail != null)
					items.add(new ProjectPosition(id));

			}

			// Removal happens after the loop, so the list is not changed while it is being
			// iterated.
			ArrayList<ProjectPosition> removeItems = new ArrayList<>();
			for (ProjectPosition projectPosition : items) {
				if (!ids.contains(projectPosition.getDetail().getId())) {
					removeItems.add(projectPosition);
				}
			}

			for (ProjectPosition projectPosition : removeItems) {
				items.remove(projectPosition);
			}

			sortPositions();
			
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
	}


	public CostCenter getUnit() {
		return unit;
	}

	public String getCode() {
		return code;
	}

	public ValueList<ProjectPosition> getPositions() {
		return items;
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public String getDateText() {
		if (date != null) {
			// Formats as abbreviated weekday plus dd.MM.yyyy in the device locale; a null date
			// shows a button label from resources instead.
			SimpleDateFormat sdf = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
			return sdf.format(date);
		} else {
			return  AppState.getDatabase().getContext().getString(R.string.btn_Datum);
		}
	}

	public int getStatus() {
		return status;
	}

	public Date getDate() {
		return date;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setUnit(CostCenter unit) {
		this.unit = unit;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPositions(ValueList<ProjectPosition> items) {
		this.items = items;
	}

	public void setId(int id) {
		this.id = id;
	}



	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return code;
	}



	public void setStatus(int status) {
		this.status = status;
	}


	public void setDate(Date date) {
		this.date = date;
	}


	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}



	@Override
	public void onResult(Object params) {
	}


	/**
	 * If loading throws, the error is logged and the project keeps its defaults, with the position
	 * list still null.
	 */
	public Project(Integer id) {

		try {
			new DeviceChangeReader(this, id).load(); // Laden der Daten

		} catch (Exception e2) {
			Log.e("bau-mobil", logTag + " ReadGeraeteVeraenderung:" + e2.getMessage());
		}
	}

}
