/*
 * Shows the order history, where each order is a header, a table of its positions and a footer,
 * stacked in one scrolling layout. onCreate first builds a custom action bar title. Without a
 * BESTELLUUID extra it starts a background order sync and at once draws every order id held in the
 * local database; if the sync later reports open orders, the user is asked whether to load them
 * and the list is redrawn. With the extra, only the order loaded for that UUID is drawn. One
 * numeric status code, held in the order's count field, picks both the header icon and the status
 * text.
 */
package de.bravonor.materialerfassung;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.task.OrderSyncTask;
import app.task.OrderUpdateTask;

import app.adapter.ShopItemAdapter;

import app.data.SqliteBackupHelper;

import app.model.ResultCallback;
import app.model.SelectionListener;

import app.model2.CostCenter;
import app.model2.OrderRecord;
import app.model2.ItemDetail;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import state.AppState;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class BestellungHistorie extends AppCompatActivity implements SelectionListener {

	/**
	 * Put in front of every log message from this class so its entries can be told apart in the
	 * log.
	 */
	private final static String TAG_PREFIX = BestellungHistorie.class.getSimpleName() + ",";
	/**
	 * Application context, set in onCreate. It is used for resources and intents, so listeners
	 * that read it must not fire before onCreate.
	 */
	private Context context;
	private SqliteBackupHelper orderProvider = null;
	private TextView titleView = null;
	private Integer pendingCount = 0;
	private AutoCompleteTextView searchField = null;
	private ScrollView overviewScroller = null;


	/**
	 * Acts only on the search and done actions: it hides the keyboard, drops focus and passes the
	 * typed text to filterOrders. It returns true for every action id, so the editor's default
	 * handling never runs, and any exception is only logged.
	 */
	final OnEditorActionListener editorActionListener = new OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
				try {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();

					filterOrders(searchField.getText().toString());

				} catch (Exception e) {
					Log.e("bau-mobil", TAG_PREFIX + e.getLocalizedMessage());
				}
			}

			return true;
		}
	};

	/**
	 * Vibrates on every tap, then sends the back button to goBack and the basket button to screen
	 * 602. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of that screen
	 * instead of stacking a second one.
	 */
	final OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			final int id = v.getId();
			View view = v;
			Context c = view.getContext();
			AppUtils.vibrate2(c);

			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				goBack();
				break;
			case R.id.MENU_BASKET_BUTTON:
				Intent basketIntent = AppUtils.buildScreenIntent(context, 602, 0);
				basketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BestellungHistorie.this.startActivity(basketIntent);
				BestellungHistorie.this.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Clears the layout before adding views, so a second call, such as the one after the sync
	 * dialog, replaces the list rather than appending to it; a null array leaves it empty.
	 * Example: ids {7, 9}, where 9 has no positions, give header 7, table 7, footer 7, header 9,
	 * footer 9.
	 */
	private void showOrders(final Integer ordersToShow[]) {

		LinearLayout scrollLayout = (LinearLayout) findViewById(R.id.ScrollLayout);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		scrollLayout.removeAllViews();

		if (ordersToShow != null) {
			for (Integer o : ordersToShow) {
				OrderRecord currentOrderItem = new OrderRecord(o);

				View orderHeaderView = buildOrderHeader(currentOrderItem, null, scrollLayout);
				scrollLayout.addView(orderHeaderView);

				TableLayout orderView = (TableLayout) inflater.inflate(R.layout.standard_table_layout, null);

				if (currentOrderItem.positions.size() > 0) {
					scrollLayout.addView(orderView);

					View header = inflateLayout(R.layout.bestellung_positionen_header);
					orderView.addView(header);

					// The adapter serves only as a row factory. Each row is built with a null
					// convertView and added straight to the table, so every position gets its own
					// view with no recycling.
					ShopItemAdapter cia = new ShopItemAdapter(context, currentOrderItem.positions, R.layout.bestellung_historie_item, this);

					int count = cia.getCount();

					for (int i = 0; i < count; i++) {
						View v = cia.getView(i, null, orderView);
						orderView.addView(v);
					}

				}

				View orderFooterView = inflateFooter();
				scrollLayout.addView(orderFooterView);
			}

		}
	}

	/**
	 * Always called with a null convertView, so a fresh header is inflated each time; parent is
	 * not used.
	 */
	private View buildOrderHeader(OrderRecord currentOrderItem, View convertView, ViewGroup parent)

	{
		View view = convertView;
		TextView txtViewItemInfo = null;
		DecimalFormat df = new DecimalFormat("#0.00");

		if (view == null) {
			// inflate UI from XML file
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.bestellung_header, null);
		}

		// The cost center line is filled only for a positive priority, and "???" is passed as a
		// fallback to the lookup. Otherwise the layout's default text stays.
		if (currentOrderItem.priority > 0) {
			CostCenter kostenstelle = AppState.getDatabase().getCostCenter(currentOrderItem.priority, "???");
			txtViewItemInfo = (TextView) view.findViewById(R.id.KostenstelleBestellung);

			txtViewItemInfo.setText(kostenstelle.toString());
		}
		txtViewItemInfo = (TextView) view.findViewById(R.id.GeratePlanung);
		// The date line and status icon are set only when a creation date exists. A missing due
		// date fills the second placeholder of the pattern with an empty string.
		if (currentOrderItem.createdDate != null) {
			if (currentOrderItem.dueDate != null) {
				txtViewItemInfo.setText(MessageFormat.format(context.getResources().getString(R.string.label_OrderFrom),
						AppUtils.formatMediumDate(currentOrderItem.createdDate), AppUtils.formatMediumDate(currentOrderItem.dueDate)));
			} else {
				txtViewItemInfo.setText(MessageFormat.format(context.getResources().getString(R.string.label_OrderFrom),
						AppUtils.formatMediumDate(currentOrderItem.createdDate), ""));
			}

			int imageRessourceId;
			// Uses the same status codes as getStatusText: 5, 8, 10, 15/16 and 20 each get their
			// own icon, and any other code, including 0 and 1, shows the cart.
			switch (currentOrderItem.count) {
			case 5:
				imageRessourceId = R.drawable.package_bearbeiten;
				break;
			case 8:
				imageRessourceId = R.drawable.delivery_time;
				break;
			case 10:
				imageRessourceId = R.drawable.symbol_cancel;
				break;
			case 15:
			case 16:
				imageRessourceId = R.drawable.trolley_f;
				break;
			case 20:
				imageRessourceId = R.drawable.checked;
				break;
			default:
				imageRessourceId = R.drawable.shopping_cart;
				break;
			}

			// Version 2 orders get an extra star on the right and also trigger a status update in
			// the database. This happens each time the header is built, so each redraw repeats it.
			if (currentOrderItem.version == 2) {
				txtViewItemInfo.setCompoundDrawablesWithIntrinsicBounds(imageRessourceId, 0, R.drawable.star, 0);
				AppState.getDatabase().updateErfassungStatus(currentOrderItem.orderState, 1, "Bestellung");
			} else {
				txtViewItemInfo.setCompoundDrawablesWithIntrinsicBounds(imageRessourceId, 0, 0, 0);
			}
		}

		txtViewItemInfo = (TextView) view.findViewById(R.id.BestellStatusInfo);
		txtViewItemInfo.setText(getStatusText(currentOrderItem));

		txtViewItemInfo = (TextView) view.findViewById(R.id.Bestellung_Wert);
		if (AppState.getSettings().isShopAllowed()) {

			// The order value is the sum of startValue times value over all positions; for example
			// 3 × 2.50 + 1 × 4.00 gives 11.50. It is formatted through the resource pattern.
			double sum = 0.0;
			for (ItemDetail po : currentOrderItem.positions) {

				sum = sum + (po.startValue * po.value);

			}
			txtViewItemInfo.setText(MessageFormat.format(context.getResources().getString(R.string.Order_Summe), sum));
		} else {
			// INVISIBLE rather than GONE, so the value's space stays reserved in the header.
			txtViewItemInfo.setVisibility(View.INVISIBLE);

		}

		txtViewItemInfo = (TextView) view.findViewById(R.id.BemerkungInfotxt);

		// The remark line is removed from the layout when the note is null or empty.
		if (currentOrderItem.note != null && !currentOrderItem.note.isEmpty()) {
			txtViewItemInfo.setText(currentOrderItem.note);
		} else {
			txtViewItemInfo.setVisibility(View.GONE);
		}

		return view;
	}

	private View inflateLayout(int layoutId) {
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View receivedView = li.inflate(layoutId, null);
		return receivedView;
	}

	/**
	 * Maps the status code to a resource text and appends " /:" plus the order's name when there
	 * is one. The result is wrapped in the Order_Status pattern; for example code 15 with name "A"
	 * gives the ready-for-pickup text followed by " /:A".
	 */
	private String getStatusText(OrderRecord item) {

		String text;
		String shippingPoint = item.name;

		switch (item.count) {
		case 0:
			text = getResources().getString(R.string.Order_Basket);
			break;
		case 1:
			text = getResources().getString(R.string.Order_New);
			break;
		case 20:
			text = getResources().getString(R.string.Order_Completed);
			break;
		case 15:
		case 16:
			text = getResources().getString(R.string.Order_ReadyForPickup);
			break;
		case 5:
			text = getResources().getString(R.string.Order_Processing);
			break;
		case 8:
			text = getResources().getString(R.string.Order_Waiting);
			break;
		case 10:
			text = getResources().getString(R.string.Order_Cancelled);
			break;
		default:
			text = getResources().getString(R.string.Order_Unknown);

		}

		if (shippingPoint != null && !shippingPoint.isEmpty()) {
			text = text + " /:" + shippingPoint;
		}

		return MessageFormat.format(context.getResources().getString(R.string.Order_Status), text);
	}

	private View inflateFooter() {
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View receivedView = li.inflate(R.layout.bestellung_footer, null);
		return receivedView;
	}

	private void filterOrders(String text) {
	}

	/**
	 * The hardware back key and the menu back button both end here, so both close the screen with
	 * the same slide-right animation.
	 */
	public void goBack() {
		this.finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onBackPressed() {

		goBack();
	}

	/**
	 * Starts an OrderSyncTask with no parameters; its result reaches the caller only through
	 * callBack.
	 */
	public void checkOpenOrders(ResultCallback callBack) {

		OrderSyncTask orderSyncTask = new OrderSyncTask(this);
		orderSyncTask.setCallback(callBack);
		orderSyncTask.execute(new Integer[] {});

	}

	/**
	 * Starts an OrderUpdateTask for the given UUID. The dialog path passes an empty string here.
	 */
	public void loadOrderByUuid(ResultCallback callBack, String orderUuid) {

		OrderUpdateTask orderUpdateTask = new OrderUpdateTask(this, orderUuid);
		orderUpdateTask.setCallback(callBack);
		orderUpdateTask.execute(new Integer[] {});

	}

	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	@Override
	public void onItemSelected(Integer requestCode, boolean booleanResult, Object objectResult) {

		int intResult = (Integer) objectResult;

	}

	@SuppressLint("RestrictedApi")
	@Override
	protected void onCreate(final Bundle bundle) {

		super.onCreate(bundle);
		setContentView(R.layout.bestellung_historie_list);
		ActionBar actionBar = getSupportActionBar();
		Drawable actionbarBackground = getResources().getDrawable(R.drawable.baumobilheader);
		actionBar.setBackgroundDrawable(actionbarBackground);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		// Builds the action bar title as a TextView with a cart icon. The 12 dp icon padding is
		// converted to pixels for the current screen density.
		TextView title = new TextView(actionBar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_shopping_cart_blue, 0, 0, 0);
		title.setText(R.string.title_orderhistorie);
		title.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12, actionBar.getThemedContext().getResources().getDisplayMetrics()));
		final ActionBar.LayoutParams customParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
		title.setLayoutParams(customParams);
		actionBar.setCustomView(title);
		actionBar.setDisplayShowCustomEnabled(true);

		orderProvider = AppState.getDatabase().getDatabase();

		overviewScroller = (ScrollView) findViewById(R.id.uebersichtscroller);

		this.context = getApplicationContext();

		TextView button = (TextView) this.findViewById(R.id.MENU_BACK_BUTTON);
		button.setOnClickListener(clickListener);

		Bundle params = getIntent().getExtras();
		// The intent must carry an extras bundle, because params is used without a null check.
		if (params.containsKey("BESTELLUUID") == false) {

			// A positive integer result from the sync opens a yes/no dialog. Yes loads orders with
			// an empty UUID and then redraws every stored order id; no does nothing.
			checkOpenOrders(new ResultCallback() {

				@Override
				public void onResult(Object result) {
					if (result != null && (Integer) result > 0)

						AppUtils.showResourceDialog(BestellungHistorie.this, R.string.Dialog_Bestellungendetected, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:

									loadOrderByUuid(new ResultCallback() {

										@Override
										public void onResult(Object result) {

											Integer ordersForShow[] = AppState.getDatabase().getOrderIds();
											showOrders(ordersForShow);
										}
									}, "");

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}

						});
				}
			});

			// The local orders are drawn at once, without waiting for the sync; the dialog path
			// redraws them later.
			final Integer ordersForShow[] = AppState.getDatabase().getOrderIds();

			showOrders(ordersForShow);

		} else {
			final String bestelluuid = getIntent().getExtras().getString("BESTELLUUID");

			loadOrderByUuid(new ResultCallback() {

				@Override
				public void onResult(Object result) {

					// In the UUID path the task's result is read as the id of the single order to
					// show.
					Integer ordersForShow[] = new Integer[1];
					ordersForShow[0] = ((Integer) result).intValue();

					showOrders(ordersForShow);

				}
			}, bestelluuid);

		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void cleanup() {

	}

}
