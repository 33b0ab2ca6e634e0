/*
 * Binds article rows from a database cursor into list rows. It highlights the search text in the
 * name and number fields, loads a thumbnail when the cursor has a "Thumbnail" column, and shows an
 * availability label for dates that lie in the future. Each row view is tagged with its row
 * position. A tap goes through onClick to notifySelection, which reads that row's "_id" and passes
 * it with the position to every registered SelectionListener. The cursor given to the constructor
 * is shared with the superclass and moved directly by getView, so its position follows whichever
 * row was bound last.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model.SelectionListener;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ArticleCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = ArticleCursorAdapter.class.getSimpleName();
    private Context context;
    /**
     * Same cursor handed to the superclass; getView moves it to each bound position, and finalize
     * closes it.
     */
    private Cursor cursor;
    private int layout;
    /**
     * When non-null and non-empty, its first case-insensitive match in the name and in the number
     * is drawn red and bold.
     */
    private String searchText = null;
    private ColorStateList textColor = null;
    private List<SelectionListener> listeners = new LinkedList<>();
    private List<ResultCallback> secondaryListeners = new LinkedList<>();

    public ArticleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String searchText) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        this.layout = layout;
        this.searchText = searchText;
    }

    public void addListener(SelectionListener listener) {
        this.listeners.add(listener);
    }


    /**
     * getItem on a cursor adapter returns the cursor moved to that position, so the cast needs an
     * SQLiteCursor and the "_id" read belongs to the clicked row. For example, objIndex 3 sends
     * the _id of row 3, with the same index and the longClick flag, to each listener in
     * registration order.
     */
    protected void notifySelection(Integer objIndex, boolean longClick) {
        SQLiteCursor cursor = (SQLiteCursor) this.getItem(objIndex.intValue());
        int articleId = cursor.getInt(cursor.getColumnIndex("_id"));
        for (SelectionListener l : this.listeners) {
            l.onItemSelected(objIndex, longClick, articleId);
        }
    }

    /**
     * Closes the shared cursor if it is still open when the adapter is garbage-collected. When
     * that happens is up to the runtime.
     */
    @Override
    protected void finalize() throws Throwable {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.finalize();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only freshly inflated views get the click listener; recycled views already carry it.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection deprecation
            convertView = vi.inflate(layout, null);
            convertView.setOnClickListener(this);
        }

        // If the cursor cannot move to the position, the view is returned unchanged and may still
        // show an earlier row's data.
        try {
            cursor.moveToPosition(position);
        } catch (Exception ex) {
            return convertView;
        }

        // Remember the row position for click handling
        convertView.setTag(new Integer(position));

        TextView nameView = (TextView) convertView.findViewById(R.id.artikel_list_Bezeichnung);
        if (textColor != null) {
            nameView.setTextColor(textColor);
        }

        // SPANNABLE lets the text be cast to Spannable further down, where highlight spans are
        // added.
        nameView.setText(cursor.getString(
                cursor.getColumnIndex("Bezeichnung")),
                TextView.BufferType.SPANNABLE);

        TextView tw = (TextView) convertView.findViewById(R.id.artikel_list_Nummer);
        if (textColor != null) {
            tw.setTextColor(textColor);
        }

        // Shows "Artikelnr" when "extendedArtikelNummer" is null, empty or its column index is not
        // positive; otherwise it shows the extended number.
        if (cursor.isNull(cursor.getColumnIndex("extendedArtikelNummer")) || cursor.getColumnIndex("extendedArtikelNummer") <= 0 || cursor.getString(cursor.getColumnIndex("extendedArtikelNummer")).isEmpty()) {
            tw.setText(cursor.getString(cursor.getColumnIndex("Artikelnr")),
                    TextView.BufferType.SPANNABLE);
        } else {
            tw.setText(
                    cursor.getString(cursor.getColumnIndex("extendedArtikelNummer")),
                    TextView.BufferType.SPANNABLE);
        }

        if (searchText != null && searchText.length() > 0) {
            // Example: name "Kupferrohr" with search "ROHR" lowercases both, finds index 6, and
            // spans 6 to 10. Only the first occurrence is marked.
            int startPos = nameView.getText().toString().toLowerCase().indexOf(searchText.toLowerCase());
            if (startPos >= 0) {
                Spannable str = (Spannable) nameView.getText();
                str.setSpan(new ForegroundColorSpan(Color.RED), startPos, startPos + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startPos = tw.getText().toString().toLowerCase().indexOf(searchText.toLowerCase());
            if (startPos >= 0) {
                Spannable str = (Spannable) tw.getText();
                str.setSpan(new ForegroundColorSpan(Color.RED), startPos, startPos + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.ShopImage);
        // Every branch sets an image so a recycled view never keeps the previous row's picture. A
        // blob that fails to decode shows no_image, and a missing column shows the transparent
        // icon.
        if (imgView != null && cursor.getColumnIndex("Thumbnail") > 0) {
            Bitmap b = AppUtils.decodeBitmap(cursor.getBlob(cursor.getColumnIndex("Thumbnail")));
            if (b != null) {
                imgView.setImageBitmap(b);
            } else {
                imgView.setImageResource(R.drawable.no_image);
            }
        } else if (imgView != null) {
            imgView.setImageResource(R.drawable.transparent32_icon);
        }

        tw = (TextView) convertView.findViewById(R.id.artikel_list_lieferbar);
        if (tw != null) {
            // The label is cleared first, so a date that is not in the future, or a parse failure,
            // leaves it empty.
            if (!cursor.isNull(cursor.getColumnIndex("Verfuegbar_Ab"))) {
                tw.setText("");
                try {
                    Date availableDate = AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("Verfuegbar_Ab")));
                    // A date equal to or before now ends binding early; nothing else follows this
                    // block.
                    if (!availableDate.after(new Date())) {
                        return convertView;
                    }
                    // verfuegbar ab [Datum]
                    String label_VerfuegbarAb_Format = context.getResources().getString(R.string.label_VerfuegbarAb);
                    String label = MessageFormat.format(label_VerfuegbarAb_Format, AppUtils.formatMediumDate(AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("Verfuegbar_Ab")))));
                    if (label != null) {
                        tw.setText(label);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            } else {
                tw.setText("");
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in getView, so it selects the row last bound into
        // this view.
        if (v.getTag() != null) {
            Integer objIndex = (Integer) v.getTag();
            this.notifySelection(objIndex, false);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null) {
            Integer objIndex = (Integer) v.getTag();
            this.notifySelection(objIndex, true);
        }
        // Returning false leaves the long press unconsumed, so other handlers still receive it.
        return false;
    }

}
