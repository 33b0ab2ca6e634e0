/*
 * Holds one order capture with its dates, quantity, texts, priority, version and position list.
 * The UUID and int constructors hand the new object to OrderReader for loading and only log
 * failures. The no-argument constructor starts an empty position list that reports back to this
 * record. isValid saves through OrderStore when positions exist.
 */
package app.model2;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.model.ResultCallback;
import app.model.ValueList;
import app.data.OrderReader;
import app.data.OrderStore;

public class OrderRecord implements ResultCallback {
    //region Constructor
    public OrderRecord(UUID orderId){
        // OrderReader receives this object to fill. A failure is only logged, leaving the object
        // partly filled or at its member defaults.
        try {
            new OrderReader(this, orderId).load();
        }catch (Exception x){
            Log.e("bau-mobil", TAG+" Read Bestellung Erfassung:"+x.getMessage());
        }
    }
    public OrderRecord(int recordId) {
        try {
            new OrderReader(this, recordId).load();
        } catch (Exception x) {
            Log.e("bau-mobil", TAG + " Read Bestellung Erfassung:" + x.getMessage());
        }
    }
    /**
     * Neuer Eintrag aus Auftragserfassung erstellen
     */
    public OrderRecord(){
        // Field initializers run before this body even though they are declared later, so this
        // list replaces the null default. The loading constructors do not create the list
        // themselves.
        positions=new ValueList<>(this);
        positions.addListener(this);
    }
    //endregion

    //region Members
    private static final String TAG=OrderRecord.class.getSimpleName()+",";
    //Status der Bestellung
    public   int orderState=-1;
    //Datum fuer "Baustialltermin"
    public Date dueDate=null;
    //Datum des Ersteintrages
    public Date createdDate=new Date();
    private Date updatedDate=new Date();
    //Geplante Menge
    public int count = 0;
    //Beschreibung, von Benutzer erzeugt oder übernommen
    public String name;
    //Kommentar fuer Lagerbestellung
    public String note;
    //Primärschlüssel
    public String reference=null;
    //Versionsnummer
    public int version=0;
    //Prioritaet
    public int priority=0;
    //Zugehörige Positionsmenge
    public ValueList<ItemDetail> positions=null;
    //Bestelldatum
    public Date orderDate=new Date();
    //Eindeutige Identifizierung fuer Auftragserfassung
    public UUID orderId=null;
    //endregion

    //region Methods
    public Date getDayStart() {
        // Returns midnight of the creation day in the default time zone, or of today when
        // createdDate is null; a record created at 14:35:10 yields 00:00:00 of that day.
        Calendar dt = Calendar.getInstance();
        if(this.createdDate !=null) dt.setTime(this.createdDate);
        dt.set(Calendar.SECOND, 0);
        dt.set(Calendar.MILLISECOND, 0);
        dt.set(Calendar.MINUTE, 0);
        dt.set(Calendar.HOUR_OF_DAY, 0);
        return dt.getTime();
    }
    /**
     * Valid here means saved: with no positions it returns true without saving, otherwise it
     * returns the result of saveAll.
     */
    public boolean isValid(){
        boolean result=true;
        if(this.positions.size()>0) {
            OrderStore store=new OrderStore(this);
            result=store.saveAll();
        }
        return result;

    }
    //endregion

    @Override
    public void onResult(Object options) {
    }
}
