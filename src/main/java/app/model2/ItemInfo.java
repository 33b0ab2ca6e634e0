/*
 * Plain mutable holder for an item: start id, title, count and selected flag.
 */
package app.model2;

public class ItemInfo {
    public int startId;
    public String title = "";
    public int count;
    public boolean selected;
}
