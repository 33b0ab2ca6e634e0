/*
 * Mutable holder for the current selection (record id, position, block, index, Bauvorhaben,
 * Mitarbeiter) plus an amount, label and payload, all as public fields.
 */
package app.model;

public class CurrentContext {

    public int currentId = 0;
    public int currentIdPos = 0;
    public int currentBlock = 0;
    /**
     * Starts at -1, while the other ids start at 0.
     */
    public int currentIndex = -1;

    public int currentBauvorhaben = 0;
    public int currentMitarbeiter = 0;

    public double amount = 0;
    public String label = null;
    public Object payload = null;

    @Override
    public String toString() {

        // Prints the ids, block, Bauvorhaben and Mitarbeiter only; currentIndex, amount, label and
        // payload are left out.
        return "CurrentID:" + String.valueOf(currentId) + " " +
                "CurrentIDPos:" + String.valueOf(currentIdPos) + " " +
                "CurrentBlock:" + String.valueOf(currentBlock) + " " +
                "CurrentBauvorhaben:" + String.valueOf(currentBauvorhaben) + " " +
                "CurrentMitarbeiter:" + String.valueOf(currentMitarbeiter);

    }
}
