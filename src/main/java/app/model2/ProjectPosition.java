/*
 * One work package line pointing at a device detail from AppState's database, with quantity,
 * priority and date. Project uses the detail to display and sort its positions.
 */
package app.model2;

import state.AppState;

import java.util.Date;

public class ProjectPosition {
	private GeContent detail = null;  // Beschreibung nur zur Anzeige bzw. zur sort-Funktion
	private int priority = 1;
	private int quantity = 0;
	private Date date;
	
	public ProjectPosition(int id) {
		setDetail(AppState.getDatabase().getDevice(id)); // hier wird nur die Beschreibung für die Baumdarstellung oder Sort gesetzt
		
	}
	
	public GeContent getDetail() {
		return detail;
	}
	public int getQuantity() {
		return quantity;
	}
	
	
	public int getPriority() {
		return priority;
	}
	
	
	public void setDetail(GeContent detail) {
		this.detail = detail;
	}
	
	/**
	 * Replaces the detail with a new lookup for the given id, which need not be the id used at
	 * construction; an unknown id gives null.
	 */
	public void reloadDetail(int positionId) {
		this.setDetail(AppState.getDatabase().getDevice(positionId));

	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Sets the quantity as well; priority keeps its default of 1 and date stays null.
	 */
	public ProjectPosition( int quantity, int id ) {
		
		this.quantity = quantity;
		setDetail(AppState.getDatabase().getDevice(id)); 

		
	}
	
}
