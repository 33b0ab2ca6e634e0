/*
 * Cost center built from another CostCenter, with a text, a level and an index; its text form is
 * the name, a slash and the text.
 */
package app.model2;

import java.util.Date;

public class TaskEntry extends CostCenter {

    public String text;
    public Date created = new Date();
    public int level = 0;
    public int index = -1;

    public TaskEntry(int anIndex, CostCenter work, String aText, int aLevel) {
        super(work);
        text = aText;
        index = anIndex;
        level = aLevel;
    }


    @Override
    public String toString() {
        return name + " / " + text;
    }
}
