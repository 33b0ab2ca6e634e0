/*
 * Extends a cost center with a running weight that starts at the given rate and grows through
 * addWeight.
 */
package app.model2;

/**
 * Einrückbarer Eintrag für Summenliste (Verteiler, Mitarbeiter, Verbrauch)
 */
public class WeightedItem extends CostCenter {
    private double weight=0.0;

    public WeightedItem(CostCenter ref,double rate){
        super(ref);
        setWeight(rate);
    }
    public void addWeight(double delta){
        weight+=delta;
    }
    public void setWeight(double value){
        weight=value;
    }
}
