/*
 * Caches drawables keyed by any object, holding one entry.
 */
package app.rpc.support;

import android.graphics.drawable.Drawable;

public final class DrawableHolder extends androidx.collection.LruCache<Object, Drawable> {

    protected DrawableHolder() {
        // Each entry counts as one, so a new key evicts the old one.
        super(1);
    }
}
