package app.model2;

/**
 * A group of characteristics (MerkmalGruppe).
 */
public class CharacteristicGroup {

    public int id;
    public String name;           // Bezeichnung
    public boolean active = true;

    /**
     * The group starts active; only id and name are taken.
     */
    public CharacteristicGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
