/*
 * Basic bookable unit identified by an int id, with kind, names and status flags; Building extends
 * it with site details. Equality and hashing use only the id and the exact class. A CostCenter and
 * a Building with the same id are therefore not equal.
 */
package app.model2;

import app.model.ValueList;

public class CostCenter {
	private int id;
	public String kind;   // LIE = AuftraggeberEntry, BA = Bauvorhaben

	public String name;   // auftraggebername, Bauvorhabenname

	public String displayName;
	public String shortName;
	public ValueList<ProjectRef> projects = null;


	@Override
	public CostCenter clone() {
		// The copy keeps only id and kind; name, display names, flags and projects return to their
		// defaults.
		return new CostCenter(id, kind);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CostCenter other = (CostCenter) obj;
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * Falls back to the id as text; for example, id 7 with an empty or null displayName gives "7".
	 */
	public String getDisplayName() {
		if (displayName != null && !displayName.isEmpty()) {
			return displayName;
		} else {
			return String.valueOf(id);
		}
	}

	public int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	public boolean flagged = false;
	public int sortIndex = 0;

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// Positive ids prefix the name, e.g. "7, Site"; ids of 0 or less show the name alone,
		// which may be null.
		if (id > 0) {
			return String.valueOf(id) + ", " + this.name;
		} else {
			return this.name;
		}
	}

	public boolean hidden;

	public String code;               // scan code or external code
	public String unit;
	public boolean active = true;     // may be booked on
	public boolean enabled = true;
	public boolean complete = false;  // all master data loaded
	public boolean present = false;   // found in the local database
	public boolean container = false; // a container (IsContainer): holds other devices or vehicles

	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException.
	 */
	public CostCenter(Integer id) {

		this.id = id;
	}
	public CostCenter(int id, String kind, String name) {

		this.id = id;
		this.kind = kind;
		this.name = name;
	}

	public CostCenter(int id, String kind) {
		this.id = id;
		this.kind = kind;
	}

	/**
	 * Copies only id, kind and name; every other field starts at its default.
	 */
	public CostCenter(CostCenter acopy) {
		this.id = acopy.id;
		this.kind = acopy.kind;
		this.name = acopy.name;
	}

	public CostCenter(AuftraggeberEntry auftraggeber) {
		id = auftraggeber.id;
		kind = "LIE";
		name = auftraggeber.toString();

	}

}
