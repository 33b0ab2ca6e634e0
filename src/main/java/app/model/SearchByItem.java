package app.model;

/**
 * An entry of the "search by" choice of the construction-project search: caption, icon and the search type.
 */
public class SearchByItem {

    public final String label;
    public final int iconRes;
    private final int type;

    public SearchByItem(String label, int iconRes, int type) {
        this.label = label;
        this.iconRes = iconRes;
        this.type = type;
    }

    /**
     * @return the search type (the entry's index in the search-by list)
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the label, so an adapter lists the caption.
     */
    @Override
    public String toString() {
        return label;
    }
}
