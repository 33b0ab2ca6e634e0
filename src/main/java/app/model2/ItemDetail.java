/*
 * Holds one detail line built from an Article: value comes from the article price and typeId from
 * the article id, remoteId is the given UUID, and localId is a fresh random UUID.
 */
package app.model2;

import java.util.Date;
import java.util.UUID;

public class ItemDetail {

    public int typeId;
    public Date createdAt = new Date();
    public Date updatedAt = new Date();
    public String title;
    public int  kind;
    public double startValue = 0;
    public double endValue = 0;
    public double value = 0;
    public UUID remoteId;
    public UUID localId;

    public ItemDetail(Article article, UUID guid) {

        value = article.price;
        typeId = article.id;
        remoteId = guid;
        localId = UUID.randomUUID();

    }

    /**
     * Equality rests only on localId, so two details built from the same article and UUID are
     * still unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ItemDetail other = (ItemDetail) obj;
        return localId.equals(other.localId);
    }

}
