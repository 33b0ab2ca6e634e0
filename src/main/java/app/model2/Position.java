/*
 * One line of an order's position list: a device detail looked up in AppState's database, plus
 * quantity, priority, status, delivered count and a date. Each instance gets a fresh random guid.
 * The detail is used for display and for sorting in Order.
 */
package app.model2;

import state.AppState;

import java.util.Date;
import java.util.UUID;

public class Position {
	//   Element der Bestelliste
	public int id;
	public UUID guid = UUID.randomUUID();

	private GeContent costCenter = null;  // Beschreibung nur zur Anzeige bzw. zur sort-Funktion
	public int priority = 1; // Priorität
	private int quantity = 0;
	private int status = 0;
	public Date date;
	private int delivered = 0;  // geliefert

	public Position(int id) {
		// The detail is whatever getDevice returns for the id, possibly null, and date is stamped
		// with the current time.
		setDetail(AppState.getDatabase().getDevice(id)); // hier wird nur die Beschreibung für Baumdarstellung oder Sort gesetzt
		date = new Date();  // aktuelles Datum
	}

	public int getStatus() {
		return status;
	}

	public GeContent getCostCenter() {
		return costCenter;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getPriority() {
		return priority;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDetail(GeContent detail) {
		this.costCenter = detail;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getDelivered() {
		return delivered;
	}

	public void setDelivered(int delivered) {
		this.delivered = delivered;
	}

	/**
	 * Unlike the single-argument form, this one sets the quantity and leaves date null.
	 */
	public Position( int quantity, int id ) {

		this.quantity = quantity;
		setDetail(AppState.getDatabase().getDevice(id)); 


	}

}
