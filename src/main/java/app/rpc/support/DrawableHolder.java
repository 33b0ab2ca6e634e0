package app.rpc.support;

import android.graphics.drawable.Drawable;

public final class DrawableHolder extends n.e_2<Object, Drawable> {

    protected DrawableHolder() {
        super(0);
    }
}
