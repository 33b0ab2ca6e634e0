/*
 * Represents a service position whose number, item count, quantity bounds, description and comment
 * come from a Voucher looked up lazily and cached in resolved. Each getter calls resolveDetail
 * while nothing is cached, then overwrites its own backing field from the voucher. The private
 * fields therefore hold the last resolved values or their defaults. compareTo orders positions by
 * item count and then by name, and equals and hashCode use the identifying ids, name and number.
 */
package app.model2;

import app.model.ObservableValue;
import app.model.ValueList;

import de.bravonor.customclass.SelectedLVPosition;

import java.util.Date;

import state.AppState;

public class ServiceItem extends ObservableValue implements Comparable<Object> {

    public int sortIndex = 0;
    public double quantity = 0;
    public double amount = 0;
    public int groupId = -1;
    public int subId = -1;
    public int catalogId = 0;
    public int articleId = 0;
    public int extraId = 0;
    public int kind = -1;
    public int itemNo = 0;
    public boolean optional = false;
    public String unit = null;
    public String name = null;
    private String number = null;
    private String description = null;
    private String comment = null;
    /**
     * Voucher cached by resolveDetail. Once set it is never cleared, so later getters reuse it.
     */
    private Voucher resolved = null;
    private Double minQuantity = null;
    private Double maxQuantity = null;
    public String note = "";
    public ValueList<Formula> listeners = null;
    public Date createdDate = new Date();

    /**
     * The itemNo argument is stored in catalogId while the itemNo field stays 0. Unless articleId
     * is set, resolveDetail for such an item therefore uses the catalog id and name lookup.
     */
    public ServiceItem(int groupId, int subId, String name, int itemNo, double qty, double amt, boolean optional, String unit, String note) {
        this.groupId = groupId;
        this.catalogId = itemNo;
        this.subId = subId;
        this.quantity = qty;
        this.name = name;
        this.amount = amt;
        this.optional = optional;
        this.unit = unit;
        this.note = note;
        this.name = name;
        this.listeners = new ValueList<Formula>(this);
    }

    public ServiceItem(){
        this.listeners = new ValueList<Formula>(this);
    }

    /**
     * Looks up the voucher by precedence: articleId when positive, then itemNo when positive, else
     * catalogId with name. In the last case itemNo is copied from the found voucher. If one of the
     * first two lookups gives null, resolved stays null and the next getter tries again.
     */
    private void resolveDetail() {
        if ((resolved == null)) {
            if ((articleId > 0)) {
                resolved = AppState.getDatabase().findVoucher(articleId);
            } else if ((itemNo > 0)) {
                resolved = AppState.getDatabase().getVoucherByItemCount(itemNo);
            } else {
                resolved = AppState.getDatabase().findVoucher(catalogId, name);
                itemNo = resolved.itemCount;
            }
        }
    }

    /**
     * Orders by voucher item count and, on a tie, by name ignoring case; counts 3 and 5 give a
     * negative result whatever the names. Both items may trigger a database lookup. The argument
     * is cast to ServiceItem, so any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object object) {
        ServiceItem b = (ServiceItem) object;
        int compare;
        if (getItemCount() == b.getItemCount()) {
            compare = name.compareToIgnoreCase(b.name);
        } else {
            compare = Integer.compare(getItemCount(), b.getItemCount());
        }
        return compare;
    }

    /**
     * Identity rests on number, groupId, itemNo, catalogId, articleId, subId and name; quantity,
     * amount and notes are ignored. number is filled only by getNumber, so it stays null until
     * that getter has run on the item.
     */
    @Override
    public boolean equals(final Object self) {
        if (this == self) {
            return true;
        }
        if ((self == null)) {
            return false;
        }
        if (getClass() != self.getClass()) {
            return false;
        }
        ServiceItem other = (ServiceItem) self;
        if (number == null) {
            if (other.number != null) {
                return false;
            }
        } else if (!number.equals(other.number)) {
            return false;
        }
        if (groupId != other.groupId) {
            return false;
        }
        if (itemNo!= other.itemNo) {
            return false;
        }
        if (catalogId != other.catalogId) {
            return false;
        }
        if (articleId != other.articleId) {
            return false;
        }
        if (subId != other.subId) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, in the same order, so equal items hash alike.
        int j = 31 + (number == null ? 0 : number.hashCode());
        j = 31 * j + groupId;
        j = 31 * j + itemNo;
        j = 31 * j + catalogId;
        j = 31 * j + articleId;
        j = 31 * j + subId;
        j = 31 * j + (name == null ? 0 : name.hashCode());
        return j;
    }

    /**
     * If no voucher can be resolved, the getters here return the field's last stored value or its
     * default.
     */
    public String getNumber() {
        if (resolved == null) {
            resolveDetail();
        }
        if (resolved != null) {
            number = resolved.title;
        }
        return number;
    }

    public int getItemCount() {
        if (resolved == null) {
            resolveDetail();
        }
        if (resolved != null) {
            return resolved.itemCount;
        } else {
            return 0;
        }
    }

    public Double getMinQuantity() {
        if (resolved == null) {
            resolveDetail();
        }
        if (resolved != null) {
            minQuantity = resolved.minValue;
        }
        return minQuantity;
    }

    public Double getMaxQuantity() {
        if (resolved == null) {
            resolveDetail();
        }
        if (resolved != null) {
            maxQuantity = resolved.maxValue;
        }
        return maxQuantity;
    }

    /**
     * Falls back to an empty string when no text is found, whereas getComment may return null.
     */
    public String getDescription() {
        if (resolved == null) {
            resolveDetail();
        }
        if (resolved != null) {
            description = AppState.getDatabase().getText(resolved.customerId);
        }

        if (description != null) {
            return description;
        }
        return "";
    }

    /**
     * getItemCount may resolve the voucher as a side effect.
     */
    public SelectedLVPosition toSelectedPosition() {
        return new SelectedLVPosition(getItemCount(), name);
    }

    public String getComment() {
        if (resolved == null) {
            resolveDetail();
        }
        if (resolved != null)  {
            comment = AppState.getDatabase().getText(resolved.supplierId);
        }
        return comment;
    }

    /**
     * Only labels starting with "AV." trigger a lookup by OwnCount and label; Voucher builds its
     * codes with the same prefix. That lookup also sets articleId. Other positions keep articleId
     * 0 and resolve lazily later.
     */
    public ServiceItem(int Id, SelectedLVPosition position, int OwnCount) {
        catalogId = Id;
        name = position.label;
        if (position.label.startsWith("AV.")) {
            resolved = AppState.getDatabase().getVoucherForPosition(OwnCount, position.label);
            articleId = resolved.id;
        }
        this.listeners = new ValueList<Formula>(this);
    }
}
