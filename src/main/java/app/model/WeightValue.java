package app.model;

import state.AppState;

/**
 * A weight together with its tare.
 */
public class WeightValue {
	public double weight = 0.0;
	public double tare = 0.0;
	
	public WeightValue(double weight, double tare) {
		this.weight = weight;
		this.tare = tare;
	}

	public double getNetWeight() {
		// The tare is only subtracted while the weight does not exceed the configured limit
		return (this.weight <= AppState.getSettings().getMaxStundenProTag()) ? (this.weight-this.tare) : this.weight;
	}
	
}
