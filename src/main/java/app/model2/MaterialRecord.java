/*
 * Model for one material-entry record: a date, a content that may be a Building, GeContent or
 * StationInfo, an optional pending content, counters, text and a list of EntryItem rows. It is
 * built from a date and content with an empty list, or loaded by id through DeliveryNoteReader,
 * which is given this object. reset clears the header values and blanks every entry for reuse,
 * validate delegates to MaterialDeliverySaver, and getContentType maps the content's runtime class
 * to a small code.
 */
package app.model2;

import android.util.Log;

import app.data.DeliveryNoteReader;
import app.data.MaterialDeliverySaver;
import app.model.ResultCallback;
import app.model.ValueList;

import de.bravonor.baumobil.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import state.AppState;

public class MaterialRecord implements ResultCallback
{
    private static final String logTag = MaterialRecord.class.getSimpleName() + ",";

    /**
     * -1 means no status set; reset returns it to this value.
     */
    private int status = -1;
    private Date date = null;
    public Date createdAt = new Date();
    private CostCenter content = null;
    private CostCenter pendingContent = null;
    private int kind = 0;
    private String text = "";
    private int quantity = 0;
    private String label;
    private int count = 0;
    private ValueList<EntryItem> entries = null;

    public MaterialRecord(Date date, CostCenter content)
    {
        this.date = date;
        this.content = content;
        // Starts with an empty entry list created with this record.
        setEntries(new ValueList<>(this));
    }

    public void setQuantity(int aQuantity)
    {
        quantity = aQuantity;
    }

    public void setLabel(String aLabel)
    {
        label = aLabel;
    }

    public MaterialRecord(Integer anRecordId)
    {
        // Any exception is logged and swallowed, leaving fields at their defaults, with entries
        // null unless the reader set them.
        try {
            new DeliveryNoteReader(this, anRecordId).load();
        }
        catch (Exception err) {
            Log.e("bau-mobil", logTag + " ReadMaterialErfassung:" + err.getMessage());
        }
    }

    @Override
    public void onResult(Object anResult)
    {

    }

    /**
     * Entries are kept, but each has quantity and batch set to -1, weight 0 and a fresh stamp;
     * content is cleared, so getContentType gives 0 afterwards. Since status is set to -1 just
     * before the check, the result is always true. entries must not be null here or the loop
     * throws.
     */
    public boolean reset(Date aSelectedDate)
    {
        boolean isDeleted = false;
        status = -1;
        createdAt = new Date();
        content = null;
        pendingContent = null;
        text = "";
        quantity = 0;
        label = "";
        count = 0;
        setDate(aSelectedDate);
        for(EntryItem anItem : entries) {
            anItem.quantity = -1;
            anItem.batch = -1;
            anItem.setWeight(0.0);
            anItem.setStamp(new Date());
        }
        if (status < 0) isDeleted = true;
        return isDeleted;
    }

    public boolean validate()
    {
        // Returns whatever deleteOldRecords of a MaterialDeliverySaver built for this record
        // reports.
        return new MaterialDeliverySaver(this).deleteOldRecords();
    }

    public CostCenter getPendingContent() {
        return pendingContent;
    }

    public Building asHeader()
    {
        // Null when the content is not a Building.
        return ((content instanceof Building) ? (Building) content : null);
    }

    public Date getDate() {
        return date;
    }

    public int getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    public CostCenter getContent() {
        return content;
    }

    public int getContentType()
    {
        // Codes: 0 for no content or another type, 1 Building, 2 GeContent, 3 StationInfo.
        int nRet = 0;
        if (content != null) {
            if (content instanceof Building)
                nRet = 1;
            else if (content instanceof GeContent)
                nRet = 2;
            else if (content instanceof StationInfo)
                nRet = 3;
        }
        return nRet;
    }

    public String getText() {
        return text;
    }

    public ValueList<EntryItem> getEntries() {
        return entries;
    }

    public String formatDate()
    {
        String stRet;
        if (date != null) {
            SimpleDateFormat dpFormat = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
            stRet = dpFormat.format(date);
        }
        else {
            // Without a date, a string resource from the database's context is shown instead.
            stRet = AppState.getDatabase().getContext().getString(R.string.btn_Datum);
        }
        return stRet;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return label;
    }


    public void setPendingContent(CostCenter aPendingContent) {
        pendingContent = aPendingContent;
    }

    public void setPendingFrom(AuftraggeberEntry aClient) {
        // Wraps the client in a new CostCenter.
        pendingContent = new CostCenter(aClient);
    }

    /**
     * The typed setters all write the same content field, so each replaces whatever an earlier one
     * set.
     */
    public void setHeaderContent(Building aContent) {
        content = aContent;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFooterContent(StationInfo aContent) {
        content = aContent;
    }

    public void setItemContent(GeContent aContent) {
        content = aContent;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCount(int aCount) {
        count = aCount;
    }

    public void setContent(CostCenter content) {
        this.content = content;
    }

    public void setText(String aText) {
        text = aText;
    }


    public void setEntries(ValueList<EntryItem> aList) {
        entries = aList;
    }
}
