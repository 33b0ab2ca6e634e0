package app.model;

/**
 * A pair of ids, e.g. a checked child row and its parent in a selection tree.
 */
public class RangeEntry {

    public int start;
    public int end;

    public RangeEntry(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RangeEntry)) {
            return false;
        }
        // Both ids must match in place, so (1,2) and (2,1) differ.
        return start == ((RangeEntry) o).start && end == ((RangeEntry) o).end;
    }

    @Override
    public int hashCode() {
        // Order-sensitive and consistent with equals.
        return start * 31 + end;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
