package app.model2;

import java.util.Date;

/**
 * An article (Artikel) of the material master data.
 */
public class Article {

    public int id;                    // ID_Artikel
    public String name;               // Bezeichnung
    public int articleNumber;         // Artikelnr
    public int groupId;               // ID_ArtikelGruppe
    public int subgroupId;            // ID_ArtikelUnterGruppe
    public String costType;           // Kostenart
    public double price;              // Listenpreis
    /**
     * unitId and unit describe the same unit of measure: the id of the Mengeneinheit and its name.
     */
    public int unitId;                // Einheit (ID of the Mengeneinheit)
    public String unit;               // name of the unit
    public boolean active = true;
    public int verfuegbarFuer;        // VerfuegbarFuer: 1 = shop, 2 = order
    public String status;             // Status
    public Date availableFrom;        // Verfuegbar_Ab
    public String description;        // Beschreibung
    public String externalKey;        // Externer_Schluessel
    public String extendedNumber;     // extendedArtikelNummer
    public String scanCode;           // Scancode
    /**
     * Both hasDocument and miniThumbnail refer to the article's documents.
     */
    public boolean hasDocument;       // an ArtikelDokument exists
    public byte[] miniThumbnail;      // thumbnail of the first document
    public String refNoHersteller;    // manufacturer's reference number

    public Article() {
    }
}
