/*
 * Lists photo documentation rows. Each row shows the description, with the first case-insensitive
 * match of the highlight text in bold red, the cost center name and code in an order set by the
 * settings, the photo decoded from bytes in the database, and the capture date. Each row view is
 * tagged with its list position. A click or long click maps that position back to the row's _id
 * and passes both values to the selection listeners.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.BitmapFactory;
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

import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model2.CostCenter;
import state.AppState;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DokumentationCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private String highlight = null;
    private int layoutId;
    private ColorStateList textColor = null;
    private List<SelectionListener> listeners = new LinkedList<SelectionListener>();
    private List<ResultCallback> changeListeners = new LinkedList<ResultCallback>();

    public DokumentationCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String highlight) {
        super(context, layout, c, from, to);
        this.context = context;
        layoutId = layout;
        this.highlight = highlight;
    }

    /**
     * Formats the date as abbreviated weekday, day.month.year in the default locale; a null date
     * gives null.
     */
    private String formatDate(Date datum) {
        if (datum != null) {

            String myFormat = "E, dd.MM.yyyy";
            SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.getDefault());
            return dateFormat.format(datum);
        }
        return null;
    }

    public void addListener(SelectionListener s) {
        listeners.add(s);
    }

    /**
     * Refreshes the list first, then deletes the photo documentation record with the given id from
     * the database.
     */
    public void setSelectedId(int Id) {
        notifyDataSetChanged();
        AppState.getDatabase().deletePhotoDocumentation(Id);
    }

    protected void notifyListeners(Integer groupPosition, boolean longClick) {

        // getItem moves the adapter's cursor to the position; the cast needs that cursor to be an
        // SQLiteCursor.
        SQLiteCursor cur = (SQLiteCursor) getItem(groupPosition);
        int rowId = cur.getInt(cur.getColumnIndex("_id"));
        for (SelectionListener l : listeners)
            l.onItemSelected(groupPosition, longClick, rowId);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Click and long-click handlers are attached only when a row is first inflated; recycled
        // rows keep them.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutId, null);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
        Cursor cursor = (Cursor) getItem(position);
        // The position stored here is what onClick and onLongClick pass to notifyListeners.
        view.setTag(position);
        TextView text1 = (TextView) view.findViewById(R.id.list_Bezeichnung);

        if (textColor != null)
            text1.setTextColor(textColor);

        // The SPANNABLE buffer type lets getText() be cast to Spannable below, so spans can be
        // added in place.
        text1.setText(cursor.getString(cursor.getColumnIndex("Beschreibung")), TextView.BufferType.SPANNABLE);
        if ((highlight != null) && (highlight.length() > 0)) {
            String strBody = text1.getText().toString();
            String searchText = highlight.toLowerCase();

            // Example: highlight "Rohr" in "Kupferrohr verlegt" gives start 6, and both spans
            // cover characters 6 to 10. Only the first match is marked.
            int start = strBody.toLowerCase().indexOf(searchText);
// if a match start - end idx will be a value >= 0

            if (start >= 0) {
                Spannable spannable = (Spannable) text1.getText();
                spannable.setSpan(new ForegroundColorSpan(Color.RED), start, start + highlight
                        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        TextView datumText = (TextView) view.findViewById(R.id.dokumentation_Datum);
        TextView bauvorhabenText = (TextView) view.findViewById(R.id.dokumentation_Bauvorhaben);

        // The cost center is looked up by the row's ID_Kostenstelle value, with "???" passed as
        // the second argument.
        CostCenter kst = AppState.getDatabase().getCostCenter(cursor.getInt(cursor.getColumnIndex("ID_Kostenstelle")), "???");

        if (kst != null) {
            boolean showTownFirst = false;
            // Kind "BA" follows the isSortByNumber setting and every other kind follows
            // isSortGeraetByNumber; true puts the display name before the code.
            if (kst.kind.equals("BA"))
                showTownFirst = AppState.getSettings().isSortByNumber();
            else
                showTownFirst = AppState.getSettings().isSortGeraetByNumber();
            if (showTownFirst)
                bauvorhabenText.setText(kst.getDisplayName() + " - " + kst.code);
            else
                bauvorhabenText.setText(kst.code + " - " + kst.getDisplayName());
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.FotoView);
        byte[] arr = AppState.getDatabase().getPhoto(
                cursor.getInt(cursor.getColumnIndex("_id")));
        if (arr != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // A sample size of 1 decodes the photo at full resolution.
            options.inSampleSize = 1;
            options.inPurgeable = true;
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(arr, 0,
                    arr.length, options));
        } else
            imageView.setImageBitmap(null);

        // If the stored date cannot be parsed, the error is printed and the date view keeps its
        // current text.
        try {
            datumText
                    .setText(formatDate(AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("ErfassungDate")))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null)
            notifyListeners((Integer) v.getTag(), false);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null)
            notifyListeners((Integer) v.getTag(), true);
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
