/*
 * Describes a construction site as a cost center of kind "BA". It adds address, section,
 * coordinates, client and manager ids, validity dates and exception periods. Its text form depends
 * on whether the id is positive and on the sort-by-number setting. clone rebuilds the site through
 * the full constructor.
 */
package app.model2;

import de.bravonor.baumobil.R;
import state.AppState;

import java.util.ArrayList;
import java.util.Date;

public class Building extends CostCenter {
	public  String code;  // Bauvorhaben Code
	public String label; // Bauvorhaben Label

	public int floor;
	public int wing;
	public int section;
	public String street;
	public String city;
	public int auftraggeberId;   // ID_Auftraggeber (client)
	public int bauleiterId;      // ID_Bauleiter (site manager)
	
	public String zone;
	public String note;
	public boolean locked;
	public boolean special;
	public boolean inactive;
	public boolean archived = false;
	public double latitude;
	public double longitude;
	public double altitude;
	public Date updated = new Date(0);
	public int rank = 0;
	public Date from = null;
	public Date until = null;
	public Date lastModified = null;
	public  ArrayList<IntPair> exceptions = new ArrayList<IntPair>();
	public boolean maxWorkTimeExceeded = false; // MaxArbeitszeitUeberschreitung


	@Override
	public CostCenter clone() {
		// The copy gets only what the full constructor takes; dates, locked and special flags,
		// client and manager ids, rank and exceptions return to their defaults.
		return new Building(getId(), this.name, this.floor, this.wing, this.section, this.street, this.city, this.zone, this.label, this.code, this.latitude, this.longitude, this.altitude, this.archived);
	}

	// Beschreibung mit Ausnahmezeitraum, falls eingetragen
	public String describeExceptions() {
		// A missing start or end date gives the plain text with a marker; with both set, the dates
		// are appended in Date.toString form.
		if (this.from == null || until == null) {    
			return toString() + " no Ausnahmen";
		} else {
			return toString() + "von:" + this.from  + "bis" + this.until;
		}
	}

	@Override
	public String toString() {

		// Example: id 12, name "North", zone "A" and no display name give "North / 12 / A" when
		// sorting by number, otherwise "North / A / 12"; ids of 0 or less show only the name.
		if (getId() > 0) {
			if (AppState.getSettings().isSortByNumber()) {
				return this.name + " / " + getDisplayName() + " / " + this.zone;
			}
			else {
				return this.name + " / " + this.zone + " / " + getDisplayName();
			}
		}
		else {  
			return this.name ;
		}
		
	}

	public Building(int id, String name) {
		super(id, "BA");
		this.name = name;
	}
	
	/**
	 * The default instance has id -1 and takes its name from a string resource, so the database
	 * context must already be available.
	 */
	public Building() {
		this( -1,
				AppState.getDatabase().getContext().getString(R.string.label_Bauvorhaben)
				);
	}
	
	public Building(int id, String name, int floor, int wing, int section, String street, String city, String zone, String label, String code,
			double latitude, double longitude, double altitude, boolean archived) {

		super(id, "BA");

		this.name = name;

		this.floor = floor;
		this.wing = wing;
		this.section = section;
		this.street = street;
		this.city = city;
		this.zone = zone;

		this.label = label;
		this.code = code;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.archived = archived;

	}

}
