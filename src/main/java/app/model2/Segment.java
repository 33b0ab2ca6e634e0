/*
 * Describes a section by start and end index, item count and title, subtitle and footer texts; the
 * indexes and count are -1 when unset.
 */
package app.model2;

public class Segment
{
    public boolean enabled;
    public String title;
    public String subtitle;
    public String footer;
    public int startIndex = -1;
    public int endIndex = -1;
    public int count = -1;

    public Segment()
    {
        // Only title is set, leaving subtitle and footer null.
        title = "";
    }

    public Segment(int aStartIndex, int anEndIndex, int aCount, String aTitle, String aSubtitle, String aFooter)
    {
        startIndex = aStartIndex;
        endIndex = anEndIndex;
        count = aCount;
        title = aTitle;
        subtitle = aSubtitle;
        footer = aFooter;
    }
}
