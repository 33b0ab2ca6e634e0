/*
 * Plain mutable holder for the current selection: id, index, name and flag.
 */
package app.model2;

public class Selection {
    public int selectedId = -1;
    public int selectedIndex = -1;
    public String selectedName = "";
    public boolean selected;
}
