/*
 * Links an order to a cost center with a kind, ratio and sort index, and marks it active when the
 * database reports containers for the order's vehicle. Equality and hashing use id, kind,
 * positionId, orderId and the cost center through CostCenter.equals. Two assignments can therefore
 * match even if their dates, ratios or active flags differ. The constructors that take an order id
 * query AppState's database while they run.
 */
package app.model2;

import app.model.ValueList;
import state.AppState;

import java.util.Date;

public class Assignment  {   
	
	public int id = -1;
	public int orderId;
	public int positionId = -1;
	
	
    public CostCenter costCenter;
    public int costCenterId;
	
	public Date date = new Date();
	public double ratio = 0;
	public int kind = -1;
	public double factor = 0;
	
	public boolean active = false;
	public ValueList<ProjectRef> projects = null;
	public int sortIndex = 0;
	
	
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Assignment other = (Assignment) obj;
		if (id != other.id)
			return false;
		if (kind != other.kind)
			return false;
		if (positionId != other.positionId)
			return false;
		if (orderId != other.orderId)
			return false;
		if (costCenter == null) {
			if (other.costCenter != null)
				return false;
		} else if (!costCenter.equals(other.costCenter))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + kind;
		result = prime * result
				+ positionId;
		result = prime * result + orderId;
		result = prime * result
				+ ((costCenter == null) ? 0 : costCenter.hashCode());
		return result;
	}

	/**
	 * Holds a placeholder cost center with id -1 instead of null; projects stays null and active
	 * stays false.
	 */
	public Assignment () {
		this.costCenter = new CostCenter( -1, "");
	}
	public Assignment (int orderId, CostCenter project, int status) {
		this.orderId = orderId;
		this.costCenter = project;
		this.kind = status;
		
		StationInfo vehicle = AppState.getDatabase().getVehicle(this.orderId);
		// Keeps the container list in projects and sets active only when it has at least one
		// entry.
		this.active = (projects = AppState.getDatabase().getContainers(vehicle, 0)).size() > 0;
	}

	public Assignment (int orderId, int sortIndex, CostCenter costCenter) {
		this.orderId = orderId;
		// costCenterId comes from the settings' employee id here, not from the cost center
		// argument.
		this.costCenterId = AppState.getSettings().getEmployeeId();
		CostCenter vehicle = AppState.getDatabase().getVehicle(this.orderId);
	    this.active = vehicle.flagged;
	    this.costCenter = costCenter;

	    this.sortIndex = sortIndex;

	    projects = AppState.getDatabase().getContainers(vehicle, 0);
	    this.active = projects.size() > 0;
	  }
	
	public Assignment (int orderId,CostCenter project,int costCenterId, int status) {
		this.orderId = orderId;
		// Stores a clone rather than the caller's object; CostCenter.clone copies only id and
		// kind, while Building.clone also copies location and label fields.
		this.costCenter = project.clone();
		this.costCenterId = costCenterId;
		this.kind = status;
		
		StationInfo vehicle = AppState.getDatabase().getVehicle(this.orderId);



		projects = AppState.getDatabase().getContainers(vehicle, 0);
		this.active = projects.size() > 0;
		
	}


}
