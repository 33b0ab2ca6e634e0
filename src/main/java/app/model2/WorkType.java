/*
 * Describes a work type with key, code entry, level, sort order and display texts. Equality and
 * hashing use only key, level and code. Equal instances may therefore differ in label, name,
 * description or order. toString shows the name.
 */
package app.model2;

import de.bravonor.baumobil.R;
import state.AppState;

public class WorkType    {
	public String key;

	public String label;
	public CodeEntry code = null;
	/**
	 * The default name comes from a string resource, so every construction needs AppState's
	 * database context; the full constructor then overwrites it.
	 */
	public String name = AppState.getDatabase().getContext().getString(R.string.btn_StundenArt_txt);
	public String description;
	public int level;
	public int order;
	public boolean selected;
	
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkType other = (WorkType) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (level != other.level)
			return false;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + level;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return name;
	}


	public WorkType() {
	}
	public WorkType(String key, String name, String description, String label, int level, int order) {
		this();
		
		this.key = key;
		this.label = label;
		this.name = name;
		this.description = description;
		this.level = level;
		this.order = order;  // Sortierfolge
	}



}
