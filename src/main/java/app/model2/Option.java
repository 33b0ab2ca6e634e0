/*
 * Selectable option holding an id, a label, a selected flag and a value.
 */
package app.model2;

public class Option
{
    public Integer id;
    public String label;
    public boolean selected;
    public String value;

    public Option(int anId, String aLabel, boolean isChecked, String aValue)
    {
        id = anId;
        label = aLabel;
        selected = isChecked;
        value = aValue;
    }
}
