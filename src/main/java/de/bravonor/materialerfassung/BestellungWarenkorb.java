/*
 * Shows the order positions in AppState.order.positions as a basket list and lets the user delete,
 * edit or submit them. onCreate wires the back, order and delete menu texts to one shared click
 * listener and builds a BasketAdapter over the shared positions list, with this activity as the
 * SelectionListener for item clicks. A long click asks to remove one position and rebuilds the
 * adapter; a plain click opens screen 601 with request code 44, and a RESULT_OK return redraws the
 * list. Leaving the basket calls isValid on a non-empty order, then finishes with a slide-right
 * transition.
 */
package de.bravonor.materialerfassung;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.BasketAdapter;
import app.adapter.BasketAdapter.BasketViewHolder;
import app.model.SelectionListener;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.AppUtils.DialogButtons;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.MessageFormat;

public class BestellungWarenkorb extends AppCompatActivity implements
		SelectionListener {

	private static final String TAG = BestellungWarenkorb.class.getSimpleName()
			+ ",";
	private ListView basketListView = null;
	private BasketAdapter basketAdapter = null;
	private TextView emptyText = null;
	private Context context;
	/**
	 * Dispatches on the view id after a vibration: back goes through leaveBasket, delete asks
	 * YES/NO before clearing every position, and order opens screen 605.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				leaveBasket();
				break;
			case R.id.MENU_DELETE_BUTTON: {
				AppUtils.showStyledDialog(
						context,
						context.getResources()
						.getString(
								R.string.Dialog_deleteMaterialPositionen),
								DialogButtons.YESNO,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											// The shared list is cleared in place, so the adapter
											// still holds the same list and notifyDataSetChanged
											// is enough to show it empty; isValid then runs on the
											// emptied order.
											AppState.order.positions.clear();
											basketAdapter.notifyDataSetChanged();
											AppState.order.isValid();
										}
									}
								});

				break;
			}
			case R.id.MENU_ORDER_BUTTON: {
				// An empty basket makes the order button do nothing.
				if (!basketAdapter.isEmpty()) {
					v.setFocusable(true);

					Intent i2 = AppUtils.buildScreenIntent(context,
							605, 0);
					startActivity(i2);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
				}
			}
			default:
				break;
			}
		}
	};

	/**
	 * Builds a new adapter over the current AppState.order.positions and attaches it, so
	 * basketListView and context must already be assigned, as onCreate does before calling this.
	 * An exception is only logged, leaving the previous adapter on the list.
	 */
	private void setBasketAdapter() {

		try {

			basketAdapter = new BasketAdapter(context, AppState.order.positions,
					R.layout.bestellung_basket_item, this);
			basketListView.setAdapter(basketAdapter);
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + "SetBasketAdapter:" + e.getMessage());
		}
	}

	public void leaveBasket() {
		// isValid runs here only for a non-empty basket, while the delete-all path calls it on the
		// emptied order.
		if (AppState.order.positions.size() > 0)
			AppState.order.isValid();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Handles a click or long click on a basket item: a long click asks to
	 * delete the position, a click opens it for editing.
	 */
	@Override
	public void onItemSelected(final Integer position, boolean longclick,
			Object listitem) {

		try {
			// Item objects other than a BasketViewHolder are ignored.
			if ((listitem instanceof BasketViewHolder) == false)
				return;
			final BasketViewHolder holder = (BasketViewHolder) listitem;
			if (longclick) {

				AppUtils.showStyledDialog(context, MessageFormat.format(context
						.getResources().getString(
								R.string.Dialog_deleteMaterialPosition),
								holder.article.name), DialogButtons.YESNO,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											// The position is removed by its object from the
											// shared list, then the adapter is rebuilt instead of
											// notified.
											AppState.order.positions.remove(holder.item);
											setBasketAdapter();
										}
									}
								});

			} else {

				// create a new resultactivity
				Intent i = AppUtils
						.buildScreenIntent(context, 601, 0);
				// POS carries the holder's position to screen 601; request code 44 must match the
				// check in onActivityResult.
				i.putExtra("POS", holder.position);
				startActivityForResult(i, 44);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + e.toString());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the edit screen redraws the rows, reusing the same adapter
		// and shared list.
		if (requestCode == 44 && resultCode == RESULT_OK)
			basketAdapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The system back action goes through leaveBasket, so it gets the same isValid call and
		// transition as the menu back button.
		leaveBasket();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bestellung_warenkorb_list);
		basketListView = (ListView) findViewById(R.id.bestellungList);
		basketListView.setItemsCanFocus(true);

		setTitle(R.string.title_shopbasket);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));

		// Make reference to context
		context = this;
		// context is assigned just above this line, before setBasketAdapter at the end of onCreate
		// passes it to the adapter.
		Button ButtFilter = (Button) findViewById(R.id.artikel_filter_btn);

		TextView MaterialbestellungBackText3 = (TextView) findViewById(R.id.MENU_BACK_BUTTON);

		TextView MaterialbestellungOrderText = (TextView) findViewById(R.id.MENU_ORDER_BUTTON);
		TextView MaterialbestellungDeleteText = (TextView) findViewById(R.id.MENU_DELETE_BUTTON);

		MaterialbestellungBackText3.setOnClickListener(menuClickListener);
		MaterialbestellungOrderText.setOnClickListener(menuClickListener);
		MaterialbestellungDeleteText.setOnClickListener(menuClickListener);

		emptyText = (TextView) findViewById(R.id.emptylist);

		// Runs last so that basketListView and context are already set.
		setBasketAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
