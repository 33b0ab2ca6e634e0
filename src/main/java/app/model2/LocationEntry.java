/*
 * Represents an entry identified by id, rank, kind and an Integer code, optionally tied to a
 * parent EmployeeEntry. Its display name is looked up lazily from the database's service type for
 * the code and then cached. Ordering follows the app settings: by code when sorting by number is
 * on, otherwise by name ignoring case.
 */
package app.model2;

import app.model.ObservableValue;
import state.AppState;

import java.util.Date;
import java.util.Objects;

public class LocationEntry extends ObservableValue implements Comparable {
    public int id = -1;
    public int rank = -1;
    public int kind = 0;
    /**
     * Boxed so that compareTo can use Integer.compareTo; hashCode unboxes it.
     */
    public Integer code = 0;
    public int priority = 0;
    public double weight = 0.0;

    public EmployeeEntry parent = null;
    public Date lastUsed = new Date();
    /**
     * Filled by the first successful getName lookup. It stays null, and the lookup is repeated,
     * for as long as no service type matches.
     */
    private String nameCache = null;

    public LocationEntry(int anId, int aRank, int aCode, int aKind, double aWeight) {
        super();
        id = anId;
        rank = aRank;
        kind = aKind;
        code = aCode;
        weight = aWeight;
    }

    public LocationEntry() {
        super();
    }

    /**
     * With number sorting on, codes compare numerically. Otherwise an entry without a name sorts
     * before one with a name: null against "Beta" gives 0 - 1 = -1, and two missing names give 0.
     */
    @Override
    public int compareTo(Object o) {

        LocationEntry other = (LocationEntry) o;

        if (AppState.getSettings().isSortByNumber()) {
            return code.compareTo(other.code);
        } else {
            if (getName() == null || other.getName() == null) {
                return (getName() == null ? 0 : 1) - (other.getName() == null ? 0 : 1);
            }
            return getName().compareToIgnoreCase(other.getName());
        }
    }

    /**
     * Equality uses id, kind, code and rank; weight, priority, parent and lastUsed are ignored,
     * matching hashCode.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LocationEntry other = (LocationEntry) obj;
        if (id != other.id) return false;
        if (kind != other.kind) return false;
        if (!Objects.equals(code, other.code)) return false;
        return rank == other.rank;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + kind;
        result = prime * result + code;
        result = prime * result + rank;
        return result;
    }

    public String getName() {
        if (nameCache == null) {
            ServiceType serviceType = AppState.getDatabase().findServiceType(code);
            if (serviceType != null) {
                nameCache = serviceType.name;
            }
        }
        return nameCache;
    }

    /**
     * Leaves id and rank at -1, so two such entries are equal whenever code and kind match.
     */
    public LocationEntry(Integer aCode, int aKind) {
        super();
        code = aCode;
        kind = aKind;
    }
}
