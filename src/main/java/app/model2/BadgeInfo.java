/*
 * Plain mutable holder for a badge: a label, an enabled flag and a count.
 */
package app.model2;

public class BadgeInfo {
    public String label;
    public boolean enabled;
    public int count;
}
