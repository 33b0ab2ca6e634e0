/*
 * Links an entry to an Article by id and loads the article from the application database only on
 * first access, then caches it. quantity and batch start at -1 for unset, and equality compares
 * them only when the other item's quantity is positive.
 */
package app.model2;

import java.util.Date;

import state.AppState;

public class EntryItem
{
    private static final String logTag = ContractorWorker.class.getSimpleName() + ",";
    // mapping
    private Article item;
    // data
    public int quantity = -1;
    public int batch = -1;
    // other
    private String label;
    private double weight = 0.0;
    private int itemId = 0;
    private int position = 0;
    private double ratio = 0.0;
    private Date stamp = null;

    /**
     * Only the article id is kept; the Article itself is fetched later by getItem.
     */
    public EntryItem(Article anItem)
    {
        itemId = anItem.id;
    }

    public Article getItem() {
        // The lookup runs once and the reference is reused; if the database returns null, the next
        // call tries again.
        if (item == null) item = AppState.getDatabase().getArticle(itemId);
        return item;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        return label;
    }

    public double getWeight() {
        return weight;
    }

    public Date getStamp() {
        return stamp;
    }


    public void setLabel(String aLabel) {
        label = aLabel;
    }

    public void setWeight(double aWeight) {
        weight = aWeight;
    }

    public void setStamp(Date aStamp) {
        stamp = aStamp;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntryItem anItem = (EntryItem) o;
        // When the other item's quantity is -1 or 0, only itemId decides; e.g. quantity 5 batch 2
        // against quantity 5 batch 3 is unequal, but quantity 5 against quantity -1 with the same
        // itemId is equal.
        if (anItem.quantity > 0) {
            if (quantity != anItem.quantity)
                return false;
            else if (batch != anItem.batch)
                return false;
        }
        if (itemId != ((EntryItem) o).itemId) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines quantity, batch and itemId with the usual multiplier 31.
        int result = quantity;
        result = 31 * result + batch;
        result = 31 * result + itemId;
        return result;
    }

    public void setPosition(int newValue)
    {
        position = newValue;
    }
}
