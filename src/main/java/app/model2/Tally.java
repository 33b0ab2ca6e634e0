/*
 * Counters for counted, total and failed items plus an error flag and last error text starting
 * empty.
 */
package app.model2;

public class Tally {
    public int count;
    public int total;
    public int failed;
    public boolean hasErrors;
    public String lastError = "";
}
