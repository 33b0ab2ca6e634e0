/*
 * A label string with a numeric score; clone builds a new instance copying both fields.
 */
package app.model;

public class ScoredLabel extends ObservableValue {

	public String label;
	public double score;

	public ScoredLabel(String configEntry, double score) {
		this.label = configEntry;
		this.score = score;
	}

	@Override
	public ScoredLabel clone() {
		return new ScoredLabel(label, score);
	}

}
