/*
 * Renders item details of a shop list as rows. Each row looks up the article, its unit name and
 * its thumbnail from the database. It shows quantity, article number, name, unit or unit price,
 * and a price total. A delivered section appears when a delivered quantity exists. A row tap
 * passes the view's tag to the SelectionListener with index 0. Rows are filled only when a new
 * view is inflated; a recycled view is returned as it is.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model.SelectionListener;
import app.model.ValueList;
import app.model2.Article;
import app.model2.ItemDetail;
import state.AppState;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class ShopItemAdapter extends ArrayAdapter<ItemDetail> implements View.OnClickListener {
    private static final String TAG = ShopItemAdapter.class.getSimpleName();

    private Context context;
    private int imageWidth = 80;
    private int imageHeight = 80;
    private int itemLayout = 0;

    private SelectionListener selectionListener = null;
    private DecimalFormat priceFormat = new DecimalFormat("#,##,###,##0.000");
    private View.OnLongClickListener longClickListener = null;
    private int selectedPosition = 0;
    private ListView itemList = null;
    private EditText searchField = null;

    public ShopItemAdapter(Context context, ValueList<ItemDetail> objects, int layout, SelectionListener listener) {
        super(context, layout, objects);
        this.context = context;
        this.itemLayout = layout;
        this.selectionListener = listener;
    }

    public View buildItemView(final int position, View convertView, ViewGroup parent) {

        try {
            ItemDetail itemDataModel = this.getItem(position);

            // Quantity pattern: 2.5 becomes "2.50" and 12 becomes "12.00" (separator per default
            // locale).
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");

            // All filling, including the position tag, happens only on inflation, so the tag and
            // content belong to the position the view was first built for.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection deprecation
                convertView = vi.inflate(itemLayout, null);

                convertView.setOnClickListener(this);
                // Remember the row position for click handling
                convertView.setTag(position);

                // image
                Bitmap thumb = AppState.getDatabase().getArticleThumbnail(itemDataModel.typeId);

                // article
                Article article = AppState.getDatabase().getArticle(itemDataModel.typeId);
                String articleUnit = AppState.getDatabase().getUnitName(article.unitId);

                TextView txtView = (TextView) convertView.findViewById(R.id.ShopMenge);
                txtView.setText(decimalFormat.format(itemDataModel.startValue));
                TextView detailView = (TextView) convertView.findViewById(R.id.ShopArtikelNr);
                // Falls back to the plain articleNumber when no extended number is present.
                if (article.extendedNumber == null || article.extendedNumber.isEmpty()) {
                    detailView.setText(String.valueOf(article.articleNumber));
                } else {
                    detailView.setText(article.extendedNumber);
                }

                detailView = (TextView) convertView.findViewById(R.id.ShopArtikelBezeichnung);
                detailView.setText(article.name);

                detailView = (TextView) convertView.findViewById(R.id.ShopEinheit);
                // With shop allowed, the label combines the unit price (value) and the unit;
                // otherwise only the unit name is shown.
                if (AppState.getSettings().isShopAllowed()) {
                    detailView.setText(MessageFormat.format(context.getResources().getString(R.string.label_Preis_Einheit), itemDataModel.value, articleUnit));
                } else {
                    detailView.setText(articleUnit);
                }

                ImageView imgView = (ImageView) convertView.findViewById(R.id.ShopImage);
                if (imgView != null) {
                    imgView.setImageBitmap(thumb);
                }

                detailView = (TextView) convertView.findViewById(R.id.ShopPreisSumme);
                // Total is value times startValue; for example, 1.5 × 4 = 6.0 goes into
                // label_MaterialSumme. It is hidden when the price is not positive or shop is not
                // allowed.
                if (itemDataModel.value <= 0 || !AppState.getSettings().isShopAllowed()) {
                    detailView.setVisibility(View.INVISIBLE);
                } else {
                    detailView.setText(MessageFormat.format(context.getResources().getString(R.string.label_MaterialSumme), itemDataModel.value * itemDataModel.startValue));
                }

                TableRow detailRow = (TableRow) convertView.findViewById(R.id.GeliefertRow);
                // The delivered row is made visible only for a positive endValue; otherwise it
                // keeps the visibility set in the layout.
                if (detailRow != null && itemDataModel.endValue > 0) {
                    detailRow.setVisibility(View.VISIBLE);

                    txtView = (TextView) convertView.findViewById(R.id.ShopGeliefert);
                    detailView = (TextView) convertView.findViewById(R.id.ShopGeliefertTxt);
                    txtView.setText(decimalFormat.format(itemDataModel.endValue));
                    detailView = (TextView) convertView.findViewById(R.id.ShopGeliefertEinheit);
                    if (AppState.getSettings().isShopAllowed()) {
                        detailView.setText(MessageFormat.format(context.getResources().getString(R.string.label_Preis_Einheit), itemDataModel.value, articleUnit));
                    } else {
                        detailView.setText(articleUnit);
                    }
                    detailView = (TextView) convertView.findViewById(R.id.ShopLieferSumme);
                    // The delivered total uses endValue in place of startValue and follows the
                    // same hiding rule as the ordered total.
                    if (itemDataModel.value <= 0 || !AppState.getSettings().isShopAllowed()) {
                        detailView.setVisibility(View.INVISIBLE);
                    } else {
                        detailView.setText(MessageFormat.format(context.getResources().getString(R.string.label_MaterialSumme), itemDataModel.value * itemDataModel.endValue));
                    }
                }

            }
        } catch (Exception ex) {
            // Any exception while filling is logged, and the view is returned in whatever state it
            // reached.
            Log.e("bau-mobil", TAG + ex.toString());
        }

        return convertView;
    }

    /**
     * The index passed is always 0; callers identify the item by the tag, which is the Integer
     * position set on inflation.
     */
    protected void notifyItemAction(Object tag, boolean longClick) {

        if (selectionListener != null)
            selectionListener.onItemSelected(0, longClick, tag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void onClick(View view) {
        // Untagged views are ignored, so only rows built by buildItemView report clicks.
        if (view.getTag() != null) {
            notifyItemAction(view.getTag(), false);
        }
    }
}
