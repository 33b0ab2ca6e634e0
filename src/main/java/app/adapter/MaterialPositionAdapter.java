/*
 * Lists EntryItem materials with article number, name, unit name and quantity, shown either in an
 * editable field or as plain text depending on which views the row layout holds. Edited quantities
 * are parsed with the default-locale number format and written back through setWeight into the
 * items list when the field loses focus or fires its editor action. Every bind overwrites the
 * quantity field's view id with the row position, and the focus and editor listeners use that id
 * to find the item. The last focused quantity field is remembered so callers can later clear or
 * request focus on it.
 */
package app.adapter;

import android.content.Context;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.EntryItem;
import state.AppState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class MaterialPositionAdapter extends ArrayAdapter<EntryItem> {

    private static final String TAG = MaterialPositionAdapter.class.getSimpleName();

    private Context context = null;
    /**
     * Always three fraction digits; e.g. 12.5 is shown as "12.500" in a locale that uses a dot as
     * decimal separator.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##,###,##0.000");

    /**
     * Rows are read and weights written back through this list by position.
     */
    private ArrayList<EntryItem> items;

    private View.OnLongClickListener longClickListener = null;
    private int layoutId = 0;
    private ListView listView = null;
    /**
     * Set by the focus listener whenever a quantity field gains or loses focus; clearEditFocus and
     * requestEditFocus act on it.
     */
    private EditText focusedEditText = null;

    /**
     * Stored as the row tag so recycled rows reuse their looked-up views instead of searching
     * again.
     */
    public class ViewHolder {
        public EditText quantityEdit = null;
        public TextView quantityText = null;            // Wenn nicht editierung wird nur dieses angezeigt
        public TextView nameText = null;
        public int position = 0;

        TextView articleNumberText = null;
        TextView unitText = null;

        public ViewHolder(int p) {
            position = p;
        }
    };

    /**
     * Allows only digits and the default locale's decimal separator and minus sign; e.g. under a
     * German locale "," is accepted and "." is not.
     */
    final NumberKeyListener quantityKeyListener = new NumberKeyListener() {

        @Override
        protected char[] getAcceptedChars() {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', symbols.getDecimalSeparator(), symbols.getMinusSign() };
        }

        @Override
        public int getInputType() {
            // Which of two input types is returned depends on the decimal keyboard setting, read
            // again at each call.
            if(AppState.getSettings().isUseDecimalKeyBoard())
                return 532626;
            else
                return 532625;
        }
    };

    /**
     * Fired by a quantity field's editor action; the field's view id equals its row position, set
     * in buildRow.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            // Beim letzten Eintrag die Tastatur ausblenden
            if(v.getId()+1 == items.size()) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            // Scrolls the list down by 3 pixels when the condition holds.
            if(listView.getLastVisiblePosition()<listView.getCount()){
                listView.scrollBy(0, 3);
            }

            // Erst mal noch ordentlich der Werte abspeichern
            try {
                // Parsed in the default locale, so "1,5" under German becomes 1.5; text that does
                // not parse leaves the stored weight unchanged and only prints a stack trace.
                NumberFormat f = NumberFormat.getNumberInstance();
                Number n = f.parse(v.getText().toString());
                items.get(v.getId()).setWeight(n.doubleValue());

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning false leaves the action unconsumed, so the default handling of the action
            // still runs.
            return false;
        }
    };

    /**
     * resource is both the ArrayAdapter resource and the row layout; a null longClick leaves name
     * and article number without a long-click handler; the list view is the one scrolled by the
     * editor listener.
     */
    public MaterialPositionAdapter(Context context, int resource, ArrayList<EntryItem> _items, View.OnLongClickListener longClick, ListView _listview) {
        super(context, resource, _items);
        items = _items;
        this.context = context;
        longClickListener = longClick;
        layoutId = resource;
        listView = _listview;
    }

    /**
     * Only clears focus when the remembered field still holds it; any exception is swallowed.
     */
    public void clearEditFocus() {
        try {
            if (focusedEditText != null && focusedEditText.hasFocus()) {
                focusedEditText.clearFocus();
            }
        } catch (Exception ex) {}
    }

    /**
     * Removes the item from the adapter's data and redraws the rows.
     */
    public void removeItem(EntryItem i) {
        this.remove(i);
        this.notifyDataSetChanged();
    }

    /**
     * Asks for focus only when the remembered field does not already have it.
     */
    public void requestEditFocus() {
        try {
            if(focusedEditText != null && !focusedEditText.hasFocus()) {
                focusedEditText.requestFocus();
            }
        } catch (Exception ex) {}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildRow(position,convertView,parent);
    }


    public View buildRow(int position, View convertView, ViewGroup parent){
        View row;

        EntryItem item = items.get(position);

        ViewHolder holder;

        // A new row is inflated against the parent without attaching, and its views are looked up
        // once into a holder.
        if (convertView == null) {
            holder = new ViewHolder(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, parent, false);

            holder.quantityEdit = (EditText)row.findViewById(R.id.MaterialPositionMengeEdit);
            holder.quantityText = (TextView)row.findViewById(R.id.MaterialPositionMengeTxt);

            holder.articleNumberText = (TextView)row.findViewById(R.id.MaterialPositionArtikelNr);
            holder.nameText = (TextView)row.findViewById(R.id.MaterialPositionArtikelBez);
            holder.unitText = (TextView)row.findViewById(R.id.MaterialEinheit);

            // Listeners are installed only for layouts with an editable quantity field; read-only
            // layouts skip this block.
            if (holder.quantityEdit != null && holder.articleNumberText != null) {
                holder.quantityEdit.setTag(holder);
                holder.quantityEdit.setKeyListener(quantityKeyListener);

                holder.quantityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        NumberFormat f = NumberFormat.getNumberInstance();
                        // The view id was set to the row position during binding, so pos points at
                        // the item even after the row was recycled.
                        int pos = v.getId();

                        EditText tv = (EditText)v;
                        focusedEditText = tv;
                        if (!hasFocus) {
                            try {
                                Number n = f.parse(tv.getText().toString());
                                // Guards against a list that has shrunk since binding, e.g. after
                                // removeItem, before writing the weight back.
                                if (items.size() > pos) {
                                    items.get(pos).setWeight(n.doubleValue());

                                    int cursorPos = tv.getSelectionStart();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }else {
                            try {
                                Number n = null;
                                int separatorPos = 0;

                                try {
                                    n = f.parse(tv.getText().toString());

                                    // Position des Dezimaltrennzeichens ermitteln
                                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                                    separatorPos = tv.getText().toString().indexOf(symbols.getDecimalSeparator());
                                } catch (ParseException pe) { }

                                // When the field gains focus, a zero shown exactly as "0,00" or
                                // "0,000" is cleared so a new value can be typed at once; other
                                // zero spellings stay.
                                if (n != null && n.doubleValue() == 0) {
                                    if (tv.getText().toString().equals("0,00") || tv.getText().toString().equals("0,000")) {
                                        tv.setText("");
                                    }
                                }
                                if (separatorPos > 1) {
                                    int cursorPos = tv.getSelectionStart();
                                }
                            } catch (Exception e) {}
                        }
                    }
                });

                // One shared listener instance serves every row.
                holder.quantityEdit.setOnEditorActionListener(editorActionListener);

                if (longClickListener != null) {
                    holder.nameText.setOnLongClickListener(longClickListener);
                    holder.nameText.setTag(item);

                    holder.articleNumberText.setOnLongClickListener(longClickListener);
                    holder.articleNumberText.setTag(item);
                }
            }
            row.setTag(holder);

        } else {
            // Recycled rows take their holder back from the tag.
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        // Tags are refreshed on every bind so long-click handlers get the item now at this
        // position, not the one from when the row was created.
        holder.nameText.setTag(item);
        holder.articleNumberText.setTag(item);
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);

        try {
            if (holder.quantityEdit != null && holder.articleNumberText != null) {
                holder.quantityEdit.setText(priceFormat.format(item.getWeight()));
                // Row position stored as the view id; the focus and editor listeners read it back
                // to index items.
                holder.quantityEdit.setId(position);
                // Makes the keyboard's action key report the done action to editorActionListener.
                holder.quantityEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

                // extendedNumber, when present, is shown in place of the numeric articleNumber.
                if (item.getItem().extendedNumber != null) {
                    holder.articleNumberText.setText(
                            item.getItem().extendedNumber);
                } else {
                    holder.articleNumberText.setText(
                            String.valueOf(item.getItem().articleNumber));
                }

                holder.nameText.setText(item.getItem().name);

                // Unit name is looked up in the database by unitId on every bind.
                holder.unitText.setText(AppState.getDatabase().getUnitName(Integer.valueOf(item.getItem().unitId)));
            } else if(holder.quantityText != null && holder.articleNumberText != null) {
                holder.quantityText.setText(priceFormat.format(item.getWeight()));

                if (item.getItem().extendedNumber != null) {
                    holder.articleNumberText.setText(
                            item.getItem().extendedNumber);
                } else {
                    holder.articleNumberText.setText(
                            String.valueOf(item.getItem().articleNumber));
                }
                holder.nameText.setText(item.getItem().name);
                holder.unitText.setText(AppState.getDatabase().getUnitName(Integer.valueOf(item.getItem().unitId)));
            }
            // Rows with a zero weight log their position.
            if (item.getWeight() == 0) {
                Log.i("position:", String.valueOf(position));
            }

        } catch (Exception e) {
            // Any failure while filling is logged and the row is returned partly filled.
            Log.e("bau-mobil", "material Position" + e.getMessage());
        }

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

}
