/*
 * Plain holder pairing an integer code with a text label.
 */
package app.model;

public class LabelEntry {

    public int code;
    public String label;

}
