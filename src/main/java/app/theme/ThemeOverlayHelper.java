/*
 * Wraps a view's context with the theme overlay named by the materialThemeOverlay attribute. It
 * then re-applies any theme set directly on the view, so that explicit theme takes precedence over
 * the overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import material.AttrIds;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayHelper
{
    /**
     * Index 0 is android:theme and index 1 is the app theme attribute; resolveThemeResId relies on
     * this order.
     */
    private static final int[] themeAttrs = { android.R.attr.theme, AttrIds.theme };
    private static final int[] overlayAttrs = { AttrIds.materialThemeOverlay };

    private static int resolveThemeResId(Context context, AttributeSet attrs)
    {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidTheme = ta.getResourceId(0, 0);
        int appTheme = ta.getResourceId(1, 0);
        ta.recycle();

        // android:theme takes precedence, and 0 means neither attribute is set.
        return androidTheme != 0 ? androidTheme : appTheme;
    }

    private static int resolveOverlayResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        TypedArray ta = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int themeId = ta.getResourceId(0, 0);
        ta.recycle();

        return themeId;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        int themeId = resolveOverlayResId(context, attrs, defStyleAttr, defStyleRes);
        // A context that is already a wrapper for this same overlay is returned unchanged instead
        // of being wrapped again.
        boolean wrappedAlready = (context instanceof ContextThemeWrapper)
                && (((ContextThemeWrapper) context).getThemeResId() == themeId);

        if ((themeId == 0) || wrappedAlready)
        {
            return context;
        }

        Context wrappedContext = new ContextThemeWrapper(context, themeId);

        // The view's own theme is read from the original context and attrs, not from the overlay.
        themeId = resolveThemeResId(context, attrs);
        if (themeId != 0)
        {
            // force true lets the view's own theme override any values the overlay set.
            wrappedContext.getTheme().applyStyle(themeId, true);
        }
        return wrappedContext;
    }
}
