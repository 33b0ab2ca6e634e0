package app.model2;

/**
 * A subgroup of allowances (Zulagenuntergruppen).
 */
public class AllowanceSubgroup {

    public int id;                // ID_UnterGruppennr
    public int groupId;           // ID_Gruppennr
    public String name;           // Bezeichnung
    /**
     * New instances start active; only id, group and name are left to set.
     */
    public boolean active = true;

    public AllowanceSubgroup() {
    }
}
