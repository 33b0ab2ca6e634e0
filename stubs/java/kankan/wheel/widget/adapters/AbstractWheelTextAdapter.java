/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter whose items are single lines of text: subclasses give the count and each item's text.
 */
public abstract class AbstractWheelTextAdapter extends WheelBaseAdapter {

    private static final int DEFAULT_TEXT_SIZE = 24;

    protected Context context;
    private int textSize = DEFAULT_TEXT_SIZE;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** @return the text of the item at index */
    public abstract CharSequence getItemText(int index);

    /** Sets the text size of the items, in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The colour is fixed here; android-wheel's text adapter lets callers set it with
        // setTextColor.
        view.setTextColor(Color.BLACK);
        view.setSingleLine(true);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        CharSequence text = getItemText(index);
        view.setText(text != null ? text : "");
        return view;
    }
}
