package app.model;

/**
 * Listener for a row of a list or tree that was selected, checked or long-pressed.
 *
 * One method for every use (implementers that named it onSelectionChanged, onSelection, onRowAction, onSelected,
 * onItemClicked, onItemChosen … override {@link #onItemSelected(Integer, boolean, Object)}).
 */
public interface SelectionListener {

    /**
     * @param id       row id or position of the item
     * @param checked  the item's new check state, or {@code true} for a long press, depending on the list
     * @param value    the item itself or an additional value; may be null
     */
    void onItemSelected(Integer id, boolean checked, Object value);
}
