/*
 * Holds one catalog entry: its key, validity range, indent level and visibility. toString renders
 * it as a label that joins the title, the key and the name of the cost center looked up by that
 * key.
 */
package app.model2;

import android.widget.Adapter;

import java.util.Date;

import state.AppState;

/**
 * Leistungsverzeichnis Eintrag 1 der Betriebsstellen (Kostenstellen)
 */
public class CatalogEntry {
    //Primäre Schlüssel
    public int catalogId;
    //Gültiger Zeitraum
    public Date startDate,endDate;
    //Einrückungstiefe
    public int level=0;
    public boolean visible=true;
    private Adapter adapter=null;
    public String title="Standard Leistungsverzeichnis";

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public String toString(){
        CostCenter ref=AppState.getDatabase().getCostCenter(catalogId);
        // The order follows the number-sort setting. For example, title "A", key 5 and cost center
        // "X" give "A / 5 / X" when sorting by number, otherwise "A / X / 5".
        return AppState.getSettings().isSortByNumber()?title+" / "+String.valueOf(catalogId)+" / "+ref.name:title+" / "+ref.name+" / "+String.valueOf(catalogId);
    }
}
