/*
 * Models one order: its header (ids, dates, cost center, block, text, category, delivery state)
 * and a sortable list of positions. The constructors fill it through DeviceTransferReader, by
 * integer id or by GUID, or from a saved activity configuration. That configuration path loads or
 * creates the item list, overwrites the header from the configuration and the database, then syncs
 * the items to the selected ids with updateItems. updateItems adds positions, drops unselected
 * ones and re-sorts them by the current settings. save hands the whole object to
 * DeviceTransferSaver.
 */
package app.model2;

import android.util.Log;

import app.data.DeviceTransferReader;
import app.data.DeviceTransferSaver;
import de.bravonor.customclass.ActivitySavedConfiguration;
import app.model.ResultCallback;
import app.model.ValueList;
import state.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class Order implements ResultCallback {
	/**
	 * Prefix for log messages; the trailing comma separates it from the message text.
	 */
	private static final String logTag = Order.class.getSimpleName() + ",";

	/**
	 * Returned by toString; setCountValue writes it, while setCount writes countIndex instead.
	 */
	private int count;

	private int orderId = -1;
	private int deviceOrderId;
	private Date date = null;          // Bestelldatum
	public Date time = new Date();  // Bestellzeit

	/**
	 * Placeholder cost centers with id -1 until a loader or the configuration constructor replaces
	 * them.
	 */
	private CostCenter block = new CostCenter(-1); // Blockauswahl der Bestellung
	private CostCenter costCenter = new CostCenter(-1);  // Kostenstelle /Auftraggeber Auswahl der Bestellung
	private String text = "";
	private int category = 1;
	
	private int countIndex; // index für Positionen
	private ValueList<Position> items;

	public UUID guid = null;
	public UUID getGuid() {
		return guid;
	}
	public UUID linkedGuid = null;
	private int jobState = -1;
	
	private AppState.DeliveryState state = AppState.DeliveryState.NEW;  // Bestellzustand

	private int flag = 0;
	
	/**
	 * Any load exception is logged and swallowed, so the object keeps whatever fields were set
	 * before the failure.
	 */
	public Order(Integer id) {
		
		try {
			new DeviceTransferReader(this, id).load(); // Laden der Bestellung
			
		} catch (Exception e2) {
			Log.e("bau-mobil", logTag + " ReadGeraeteVeraenderung:" + e2.getMessage());
		}
	}

	public void setCount(int countIndex) {
		this.countIndex = countIndex;
	}
	public void setJobState(int jobState) {
		this.jobState = jobState;
	}
	public void setLinkedGuid(UUID linkedGuid) {
		this.linkedGuid = linkedGuid;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setBlock(CostCenter block) {
		this.block = block;
	}
	public boolean save() {
		return new DeviceTransferSaver(this).saveData();
	}
	/** Saves the transfer if it holds devices; true if it was saved. */
	public boolean isValid() {
		// Short-circuit order means save runs only for a non-null, non-empty list; an empty list
		// returns false without writing.
		return items != null && !items.isEmpty() && save();
	}
	public void sortItems() {
		// Abhängig von Auswahl : Liste sortieren nach Anzeigesymbol bzw. nach Kostenstelle-Id 
		// verwendete Sortierfunktion Defaultreihenfolge (Kostenstelle - Id)
		final boolean sortSymbol = AppState.getSettings().isSortGeraetByNumber();
		Comparator<Position> comparator = new Comparator<Position>() {
		    @Override
			public int compare(Position x, Position y) {
		        // Four cases: extended with symbol sorts by display name, and plain with symbol
		        // sorts by numeric id; without symbol, both sort by name.
		        if (AppState.getSettings().isExtendedGeraeteId() ) {	 // Anzeige Abfrage aus Anzeige Einstellung	
		        	if (sortSymbol) 
		        		return x.getCostCenter().getDisplayName().compareTo(y.getCostCenter().getDisplayName()); 
		        	else
		        		return x.getCostCenter().name.compareTo(y.getCostCenter().name);
		        }
		        else { // sortieren bezüglich Id	
		        	if (sortSymbol) 
		        		return Integer.valueOf( x.getCostCenter().getId()).compareTo(y.getCostCenter().getId()); 
		        	else
		        		return x.getCostCenter().name.compareTo(y.getCostCenter().name);	       
		        }
		    }
		};			
		// Sorts items in place, so items must already be non-null.
		Collections.sort(items, comparator);
	}
	public void updateItems(ArrayList<Integer> ids, boolean safe) {
		// Kopie/ Update auf gelesene Positionen im Kostenstellenbaum
		try {
			// Ids already in the list are skipped; a new position is added only when the database
			// returns a device for that id.
			for (Integer id : ids) {
				if (items.containsId(id))
					continue; // nichts zu tun
				GeContent detail = AppState.getDatabase().getDevice(id); // KS vom Baum auslesen
				if (detail != null)
					items.add(new Position(id));

			}
			// Removals are collected first so items is not changed while the loop iterates over
			// it.
			ArrayList<Position> removeItems = new ArrayList<>();  // zu löschende Positionen
			for (Position Position : items) {
				// A position stays only if its cost center id appears in ids.
				if (!ids.contains(Position.getCostCenter().getId())) {
					removeItems.add(Position);
				}
			}

			for (Position Position : removeItems) {
				items.remove(Position);
			}

			sortItems();
			
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
	}
	public CostCenter getCostCenter() {
		return costCenter;
	}


	public Building getBuilding() {
		// The default block is a plain CostCenter, so this returns null until a Building is set.
		if (block instanceof Building) {
			return (Building)block;
		} else {
			return null;
		}
	}


	public int getCount() {
		return count;
	}

	public AppState.DeliveryState getState() {
		return state;
	}

	public int getStateCode() {
		return state.getValue();
	}


	public int getJobStateValue() {
		return jobState;
	} 



	public ValueList<Position> getItems() {
		return items;
	}


	public int getOrderId() {
		return orderId;
	}

	public int getJobState() {
		return jobState;
	}

	public String getText() {
		return text;
	}

	public int getCategory() {
		return category;
	}

	public Date getDate() {
		return date;
	}


	public UUID getLinkedGuid() {
		return linkedGuid;
	}

	public CostCenter getBlock() {
		return block;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter= costCenter;
	}


	@Override
	public String toString() {
		return String.valueOf(count);
	}
	public void setCountValue(int count) {
		this.count = count;
	}

	public void setState(AppState.DeliveryState state) {
		this.state = state;
	}
	public void setItems(ValueList<Position> items) {
		this.items = items;
	}

	public void setGuid(UUID guid) {
		this.guid = guid;
	}

	
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public void setDeviceOrderId(int deviceOrderId) {
		this.deviceOrderId = deviceOrderId;
	}

	public int getDeviceOrderId() {
		return deviceOrderId;
	}

	public Order (UUID guid) {  

		try {
			new DeviceTransferReader(this, guid).load(); // Laden der Bestellung
		} catch (Exception e2) {
			Log.e("bau-mobil", logTag + " Read Bestellung Erfassung:" + e2.getMessage());
		}
	}
	public Order (ActivitySavedConfiguration tp) {
		try {
			// A positive id loads the stored order; otherwise the order starts with an empty list
			// bound to this order.
			if (tp.currentId > 0)
				new DeviceTransferReader(this, tp.currentId).load(); // Laden der Bestellung
			else 
				setItems(new ValueList<Position>(this));

		} catch (Exception e2) {
			Log.e("bau-mobil", logTag + " ReadGeraeteVeraenderung:" + e2.getMessage());
		}

		// These assignments run after loading, so they overwrite any loaded date, id, cost center,
		// block and text.
		setDate(tp.getDate());  // Setzen ohne Kopie
		this.orderId  = tp.currentId; 
		this.costCenter = AppState.getDatabase().getCostCenter(tp.currentBauvorhaben);
		this.block =  AppState.getDatabase().getCostCenter(tp.currentBlock);
		this.text = tp.text;
		// Brings the items in line with the configuration's selected ids and applies the default
		// sort.
		this.updateItems(tp.ids, true); // Import ausgewählte Positionen / Default Sortierung setzen

	}
	/**
	 * The callback ignores its result.
	 */
	@Override
	public void onResult(Object params) {
	}

}
