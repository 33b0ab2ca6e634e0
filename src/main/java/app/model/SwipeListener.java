package app.model;

/**
 * A tab of a tabbed entry screen that is told to show the data again when the host screen changed it.
 */
public interface SwipeListener {

    /**
     * @param value the object that changed (the selected project, or null)
     */
    void refresh(Object value);
}
