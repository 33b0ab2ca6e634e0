package app.model2;

import java.util.Date;
import java.util.UUID;

/**
 * A document (picture) of an article (ArtikelDokuments).
 */
public class ArtikelDokument {

    /**
     * Keyed by a UUID, while the article it belongs to (articleId) has an int key.
     */
    public UUID id;               // ID_ArtikelDokuments
    public int articleId;         // ID_Artikel
    public Date changedAt;        // Datum_Aenderung
    public String documentType;   // DokumentType
    public int orientation;       // Orientation
    public byte[] thumbnail;      // Thumbnail

    public ArtikelDokument() {
    }
}
