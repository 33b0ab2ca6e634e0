package de.bravonor.customclass;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the report viewer: counts as a text editor, so that the soft keyboard opens for the input fields of
 * the report pages.
 */
public class TweakedWebView extends WebView {

    public TweakedWebView(Context context) {
        super(context);
    }

    public TweakedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TweakedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method treat the view as a text editor, so the soft
        // keyboard can open for it.
        return true;
    }
}
