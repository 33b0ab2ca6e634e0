/*
 * Binds the items of an order basket to list rows, each showing article number, name, unit, image
 * and an editable quantity with plus, minus and delete buttons. Views are inflated and wired once,
 * then recycled through BasketViewHolder. Each bind resets the holder's item and position, so the
 * plus and minus handlers act on the item currently shown. Quantity edits are parsed with the
 * default-locale number format and written into AppState.order.positions at the index stored as
 * the edit's view id, which bindItemView sets to the row index. Row clicks and delete clicks both
 * go to the single SelectionListener through notifyAction, told apart by the longClick flag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.model.SelectionListener;
import app.model.ValueList;
import app.model2.Article;
import app.model2.ItemDetail;
import state.AppState;
import de.bravonor.baumobil.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class BasketAdapter extends ArrayAdapter<ItemDetail> implements View.OnClickListener {
    private static final String TAG = BasketAdapter.class.getSimpleName();
    private int imageWidth = 80;
    private int imageHeight = 80;
    private Context context = null;
    private int layoutResId = 0;
    private SelectionListener actionListener = null;
    /**
     * Formats bound quantities with three decimals and grouping in the default locale. The last
     * grouping size of three is the one used, so 1234.5 becomes 1,234.500 with US symbols or
     * 1.234,500 with German ones, and zero becomes 0.000 or 0,000.
     */
    private DecimalFormat quantityFormat = new DecimalFormat("#,##,###,##0.000");
    private View.OnLongClickListener longClickListener = null;
    private int lastIndex = 0;
    private ListView listView = null;
    /**
     * Set by the focus listener in bindItemView, so it holds whichever quantity field last gained
     * or lost focus.
     */
    private EditText focusedEdit = null;


    /**
     * Limits typing in quantity fields to digits, the locale decimal separator and the locale
     * minus sign. Grouping separators cannot be typed, though text written by quantityFormat may
     * contain them.
     */
    final NumberKeyListener quantityKeyListener = new NumberKeyListener() {


        public int getInputType() {
            // raw input type flags: number class when the numeric keyboard is enabled, text class otherwise
            if (AppState.getSettings().isUseDecimalKeyBoard()) {
                return 532626;
            }
            return 532625;
        }

        @Override
        protected char[] getAcceptedChars() {
            // Symbols come from the default locale, so a German device accepts ',' as the
            // separator where a US device accepts '.'.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            char[] chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', symbols.getDecimalSeparator(), symbols.getMinusSign()};
            return chars;
        }
    };

    /**
     * Runs when the keyboard action fires on a quantity field: it hides the keyboard on the last
     * row, nudges the list and stores the parsed quantity. Every path returns false, so the system
     * still performs its default handling of the action.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView editView, int actionId, KeyEvent event) {
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // The edit's id is its row index, so id + 1 equal to the order size marks the last
            // position; for example, id 4 in a five-item order.
            int editId = editView.getId() + 1;
            if (editId == AppState.order.positions.size())
                inputManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);

            if(listView!=null)
            {
                // Scrolls the list by three pixels when the last visible index is below the item
                // count.
                int itemsOnScreen = listView.getLastVisiblePosition();
                int count  = listView.getCount();
                if(itemsOnScreen<count)
                    listView.scrollBy(0,3);
            }
            try {
                // NumberFormat parses the leading number and ignores trailing text, so '12abc'
                // gives 12. Text with no leading number throws, and the stored quantity stays
                // unchanged.
                Number myNumber = NumberFormat.getNumberInstance().parse(editView.getText().toString());
                // The target is looked up in AppState.order.positions by the edit's id, not
                // through getItem, so the row index must match that list's order.
                ItemDetail choosenArticle = AppState.order.positions.get(editView.getId());
                choosenArticle.startValue = myNumber.doubleValue();
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Keeps the context for inflating rows and reaching system services, and the listener that
     * receives row and delete actions.
     */
    public BasketAdapter(Context context, ValueList<ItemDetail> list, int resource, SelectionListener listen) {
        super(context, resource, list);
        this.context = context;
        layoutResId = resource;
        actionListener = listen;
    }
    /**
     * Caches one row's child views plus the item, article and unit name bound to it. Item,
     * position, article and unitText are replaced on each rebind, while the views and their
     * listeners stay.
     */
    public static class BasketViewHolder {
        public Article article = null;
        public EditText quantityEdit = null;
        public TextView nameView = null;
        public int position = 0;
        ImageView image = null;
        TextView numberView = null;
        TextView unitView = null;
        String unitText = null;
        ImageButton plusButton = null;
        ImageButton minusButton = null;
        ImageButton deleteButton = null;
        public ItemDetail item = null;


        public BasketViewHolder(int position) {
            this.position = position;
        }
    }

    /**
     * Creates or recycles a row view and fills it for the item at index. A new view gets its
     * listeners once, and they read the holder at event time. A recycled view only has its
     * holder's data refreshed before the shared text and tag setup below. Any exception is logged,
     * and the view is returned as far as it was bound.
     */
    public View bindItemView(int index, View view, ViewGroup parent) {

        try {
            ItemDetail choosenArticle = getItem(index);
            BasketAdapter.BasketViewHolder holder = null;
            DecimalFormat onPlusPriceFormat = new DecimalFormat("#0.00");
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bestellung_basket_item, null);
                view.setOnClickListener(this);
                holder = new BasketAdapter.BasketViewHolder(index);
                holder.item = choosenArticle;
                holder.position = index;
                holder.article = AppState.getDatabase().getArticle(choosenArticle.typeId);
                holder.unitText = AppState.getDatabase().getUnitName(holder.article.unitId);

                holder.quantityEdit = (EditText) view.findViewById(R.id.ShopMengeEdit);
                holder.numberView = (TextView) view.findViewById(R.id.ShopArtikelNr);
                holder.nameView = (TextView) view.findViewById(R.id.ShopArtikelBezeichnung);
                holder.unitView = (TextView) view.findViewById(R.id.ShopEinheit);
                holder.image = (ImageView) view.findViewById(R.id.ShopImage);
                // Captured by the button listeners, which read finalHolder.item at click time.
                // After recycling, they change the newly bound item rather than the one the view
                // was created for.
                final BasketAdapter.BasketViewHolder finalHolder = holder;
                holder.plusButton = (ImageButton) view.findViewById(R.id.plusMengeButton);
                holder.plusButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        double value = 0;

                        // Adds one and shows the result with two decimals. For example, 2.5
                        // becomes 3.5 and the field shows 3.50, or 3,50 under a comma locale. The
                        // field text is not parsed here, so only startValue counts.
                        finalHolder.item.startValue += 1;
                        value =  finalHolder.item.startValue;
                        finalHolder.quantityEdit.setText(onPlusPriceFormat.format(value));
                    }
                });

                holder.minusButton = (ImageButton) view.findViewById(R.id.minMengeButton);
                holder.minusButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        double value = 0;

                        // Values above one drop by one, and anything at or below one is set to
                        // one: 3 becomes 2, 1.5 becomes 0.5, and 0.5 becomes 1.
                        if(finalHolder.item.startValue>1) {
                            finalHolder.item.startValue -= 1;
                            value = finalHolder.item.startValue;
                        }else {
                            finalHolder.item.startValue = 1;
                            value = 1;
                        }

                        finalHolder.quantityEdit.setText(onPlusPriceFormat.format(value));
                    }
                });

                holder.deleteButton = (ImageButton) view.findViewById(R.id.deleteMengeButton);
                // The holder is the tag handed to the listener, and longClick true marks the
                // action as a delete rather than a row click.
                holder.deleteButton.setTag(holder);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (view.getTag() != null) {
                            notifyAction(view.getTag(), true);
                        }
                    }
                });
                // The image is looked up only when the view is first created. Without a stored
                // bitmap, the layout's own image stays.
                Bitmap bmp = AppState.getDatabase().getArticleImage(choosenArticle.typeId);

                if (bmp != null) {
                    holder.image.setImageBitmap(bmp);
                }
                // The key listener, focus and editor handling and long-click tags are wired only
                // when both the quantity field and the number view exist in the layout.
                if (holder.quantityEdit != null && holder.numberView != null) {

                    holder.quantityEdit.setTag(holder);
                    holder.quantityEdit.setKeyListener(quantityKeyListener);

                    // Losing focus commits the typed quantity. Gaining focus clears a zero
                    // placeholder so the user can type over it.
                    holder.quantityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            NumberFormat format = DecimalFormat.getNumberInstance();
                            EditText editView = null;
                            int id = view.getId();
                            editView = (EditText) view;
                            focusedEdit = editView;
                            if (!hasFocus) {
                                try {
                                    Number number = format.parse(((EditText) view).getText().toString());

                                    // Writes only when the id is a valid index into the order
                                    // positions. Unparsable text throws before this and leaves the
                                    // stored value as it was.
                                    if (AppState.order.positions.size() > id) {
                                        ItemDetail choosenArticle = AppState.order.positions.get(id);
                                        choosenArticle.startValue = number.doubleValue();

                                        int cursorPos = editView.getSelectionStart();
                                    }


                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    DecimalFormatSymbols symbols = null;
                                    int position = 0;
                                    Number number = null;
                                    try {
                                        number = format.parse(((EditText) view).getText().toString());
                                        symbols = new DecimalFormatSymbols();
                                        position = ((EditText) view).getText().toString().indexOf(symbols.getDecimalSeparator());
                                    } catch (ParseException e) {
                                    }
                                    // Clears the field only when it holds zero in exactly the
                                    // comma-decimal forms produced by the button format or
                                    // quantityFormat, such as '0,000'. Other zero texts such as
                                    // '0.000' are left alone.
                                    if (number != null && number.doubleValue() == 0 && ((((EditText) view).getText().toString().equals("0,00") || ((EditText) view).getText().toString().equals("0,000")))) {
                                        ((EditText) view).setText("");
                                    }

                                    if (position > 1) {
                                        int cursorPos = ((EditText) view).getSelectionStart();
                                    }
                                } catch (Exception exc) {

                                }
                            }

                        }
                    });

                    holder.quantityEdit.setOnEditorActionListener(editorActionListener);

                    // Long clicks on name and number receive the item as tag; these tags are
                    // refreshed on every bind further down.
                    if (longClickListener != null) {
                        holder.nameView.setOnLongClickListener(longClickListener);
                        holder.nameView.setTag(choosenArticle);

                        holder.numberView.setOnLongClickListener(longClickListener);
                        holder.numberView.setTag(choosenArticle);
                    }
                }
                // Stores the holder so a recycled view can find its fields and current item.
                view.setTag(holder);
            } else {
                // Reused view: only the data is rebound. The listeners set at creation keep
                // working because they read the holder.
                holder = (BasketAdapter.BasketViewHolder) view.getTag();
                holder.item = choosenArticle;
                holder.position = index;
                // Article and unit name are fetched from the database on every bind, including
                // reuse.
                holder.article = AppState.getDatabase().getArticle(choosenArticle.typeId);
                holder.unitText = AppState.getDatabase().getUnitName(holder.article.unitId);
            }

            holder.nameView.setTag(choosenArticle);
            holder.numberView.setTag(choosenArticle);
            DecimalFormat onLoadPriceFormat = new DecimalFormat();
            onLoadPriceFormat.setGroupingUsed(false);
            if (holder.quantityEdit != null && holder.numberView != null) {

                // Setting the id to the row index links the field to AppState.order.positions for
                // the focus and editor listeners. It must be set on every bind because the view
                // moves between rows.
                holder.quantityEdit.setText(quantityFormat.format(choosenArticle.startValue));
                holder.quantityEdit.setId(index);
                // IME_ACTION_DONE makes the keyboard offer a done action, which triggers
                // editorActionListener.
                holder.quantityEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                holder.numberView.setText(String.valueOf(holder.article.articleNumber));
                holder.nameView.setText(holder.article.name);
                holder.unitView.setText(holder.unitText);
            } else {
                // Fallback for layouts without a quantity field: only the labels are filled.
                if (holder.numberView != null) {
                    holder.numberView.setText(String.valueOf(holder.article.articleNumber));
                    holder.nameView.setText(holder.article.name);
                    holder.unitView.setText(holder.unitText);
                }
            }


            // Rows whose quantity is zero are logged with their index.
            if (choosenArticle.startValue == 0)
                Log.i("position:", String.valueOf(index));

        } catch (Exception exc) {
            Log.e("bau-mobil", TAG + exc.toString());
        }

        return (view);
    }

    /**
     * Forwards an action to the single listener with the index fixed at 0, so the listener
     * identifies the row from the tag, a BasketViewHolder here. Without a listener, nothing
     * happens.
     */
    protected void notifyAction(Object tag,boolean longClick){

        if(actionListener!=null)
            actionListener.onItemSelected(0,longClick,tag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (bindItemView(position, convertView, parent));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }


    /**
     * Row click: forwards the row's tag, its BasketViewHolder, with longClick false.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            notifyAction(v.getTag(), false);
        }
    }
}
