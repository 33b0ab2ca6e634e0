/*
 * Plain data holder with an active flag, a rank and a tag.
 */
package app.model2;

public class Marker
{
    public boolean active;
    public int rank;
    public String tag;
}
