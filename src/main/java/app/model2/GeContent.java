/*
 * Cost-center entry of kind "GE" with label, amount, notes, category, dates and lock and check
 * flags. Each constructor passes an id and the fixed kind to CostCenter; one maps a preset record
 * code to a category and flags. toString orders display name and name by a user setting, and clone
 * copies through the full constructor.
 */
package app.model2;

import java.util.Date;

import state.AppState;

public class GeContent extends CostCenter
{
    public String label;
    public double amount;
    public String description;
    public String note;
    public boolean locked;
    public int category;
    public Date createdDate;
    public boolean checked;
    public Date dueDate;
    public boolean readOnly = false;

    public GeContent()
    {
        // Without an id the entry uses -1.
        super( -1, "GE" );
    }
    
    public GeContent(Integer aGeId, String designation, Date aDueDate, String aDescription, String anRemark, boolean isLocked, int aCategory, double anAmount, Date creationDate, boolean isChecked, String anUnit, boolean anActive)
    {
        super( aGeId, "GE" );
        name = designation;
        dueDate = aDueDate;
        note = anRemark;
        locked = isLocked;
        description = aDescription;
        category = aCategory;
        amount = anAmount;
        complete = true;
        createdDate = creationDate;
        checked = isChecked;
        // anUnit goes into the inherited unit field; the entry is marked complete.
        unit = anUnit;
        active = anActive;
    }

    public GeContent(Integer aGeId, String geName)
    {
        super( aGeId, "GE" );
        name = geName;
        // Only the name and a current creation date are set; other fields keep defaults.
        createdDate = new Date();
    }

    public GeContent(Integer aGeId, String geName, int records)
    {
        super( aGeId, "GE" );
        name = geName;
        complete = true;
        createdDate = new Date();
        // 0 locks the entry, 10, 20 and 30 give categories 0, 1 and 2, and 40 and 50 give
        // categories 8 and 9 and also set checked; any other value leaves category 0 and both
        // flags false.
        switch(records) {
            case 0 : {
                locked = true;
                break;
            }
            case 10 : {
                category = 0;
                break;
            }
            case 20 : {
                category = 1;
                break;
            }
            case 30 : {
                category = 2;
                break;
            }
            case 40 : {
                category = 8;
                checked = true;
                break;
            }
            case 50 : {
                category = 9;
                checked = true;
                break;
            }
        }
    }


    @Override
    public String toString()
    {
        String stRet;
        // With display name D and name N the text is "D, N" when sorting by number, otherwise "N,
        // D".
        if (AppState.getSettings().isSortGeraetByNumber())
            stRet = getDisplayName() + ", " + name;
        else
            stRet = name + ", " + getDisplayName();
        return stRet;
    }

    @Override
    public CostCenter clone()
    {
        // The full constructor takes neither label nor readOnly, so the copy has label null and
        // readOnly false, and it is marked complete.
        return new GeContent(getId(), name, dueDate, description, note, locked, category, amount, createdDate, checked, unit, active);
    }
}
