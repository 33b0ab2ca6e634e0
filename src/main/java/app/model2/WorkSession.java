package app.model2;

import java.util.Date;
import java.util.UUID;

import app.model.ValueList;

/**
 * POCO class
 */
public class WorkSession{
    //region Constructor
    public WorkSession(int groupId) {
        // Each session gets a new random uuid and a creation timestamp, so sessions with the same
        // groupId still have distinct ids.
        this.uuid = UUID.randomUUID();
        this.groupId = groupId;
        timestamp = new Date();
        // The session is passed as owner of its items list.
        this.items = new ValueList<>(this);
    }
    //endregion

//region Members
    private static final String TAG= WorkSession.class.getSimpleName()+",";
    //viewItem Anzeigetext
    public String label;
    //Zeitstempel
    public Date timestamp;
    //Referenz auf Elternobjekt
    public int groupId;
    //Dirty-Check fuer Datenbank
    public int revision=0,number=-1,status=0;
    //Notwendig fuer viewItem
    public ValueList<ServiceItem> items;
    //Noetig fuer Casten von viewItem Liste
    public UUID uuid =null;
    //endregion
}
