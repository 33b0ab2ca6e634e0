/*
 * Plain mutable holder for a toggle: enabled flag, label and count.
 */
package app.model2;

public class ToggleInfo {
    public boolean enabled;
    public String label;
    public int count;
}
