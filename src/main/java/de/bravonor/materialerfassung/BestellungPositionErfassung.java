/*
 * Lets the user enter or edit one position of the current order held in AppState.order, showing
 * the article's image, texts, price and unit. The intent extra ID names an article, and POS,
 * defaulting to -1, names an existing position to edit. One ActivitySavedConfiguration object is
 * the shared state. The remark watcher, the quantity listeners and the plus/minus buttons write
 * amount and text into it, and addPosition reads it to change the order before returning
 * RESULT_OK. It is saved to the instance state under "currentActivityData" and restored in
 * onCreate, and populateViews must run only after both edit fields have been looked up.
 */
package de.bravonor.materialerfassung;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.NumberKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;

import app.model2.Article;
import app.model2.ItemDetail;

import state.AppState;

public class BestellungPositionErfassung extends SwipeResultActivity {

	private static final String TAG_PREFIX = BestellungPositionErfassung.class.getSimpleName() + ",";
	/**
	 * Holds amount, remark text, article id and position index across listeners and configuration
	 * changes; the value of currentIdPos decides between editing and adding.
	 */
	private ActivitySavedConfiguration savedConfiguration = null;
	private ItemDetail orderPosition = null;
	private EditText remarkField = null;
	private EditText quantityField = null;
	private ImageButton keyboardOffButton = null;
	private Context context;
	/**
	 * Bundle that onConfigurationChanged writes the configuration into.
	 */
	private Bundle savedState;

	/**
	 * Lets the quantity field accept only digits plus the default locale's decimal separator and
	 * minus sign; in a locale using commas, "2,5" is accepted and "2.5" is not. The input type is
	 * one of two constants, chosen by the decimal keyboard setting.
	 */
	final NumberKeyListener numberKeyListener = new NumberKeyListener() {

		protected char[] getAcceptedChars() {
			final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', symbols.getDecimalSeparator(), symbols.getMinusSign() };
		}

		@Override
		public int getInputType() {
			if (AppState.getSettings().isUseDecimalKeyBoard()) {
				return 532626;
			} else {
				return 532625;
			}
		}
	};

	/**
	 * Parses the field with the default locale's NumberFormat into amount; if parsing fails, the
	 * trace is printed and amount keeps its old value. Returning false lets the editor's default
	 * action proceed.
	 */
	OnEditorActionListener editorActionListener = new OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			int id = v.getId();
			try {
				Number value = NumberFormat.getNumberInstance().parse(v.getText().toString());
				savedConfiguration.amount = value.doubleValue();
			} catch (Exception ex) {

				ex.printStackTrace();
			}

			return false;
		}
	};

	/**
	 * Clearing focus from the quantity field first makes its focus listener parse the typed value
	 * into amount, so addPosition sees the latest number. Back returns RESULT_CANCELED with the
	 * original intent, and the keyboard-off button hides the keyboard for the remark field.
	 */
	final OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			final int id = v.getId();
			View view = v;
			Context c = view.getContext();
			AppUtils.vibrate2(c);
			if (quantityField.isFocused()) {
				quantityField.clearFocus();
			}
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;
			case R.id.MENU_ADD_BUTTON:
				addPosition();
				break;
			case R.id.btn_keyboardOff:
				EditText eT = (EditText) (findViewById(R.id.BemerkungText));
				imm.hideSoftInputFromWindow(eT.getWindowToken(), 0);
				eT.clearFocus();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Shows the keyboard-off button when the remark field gains focus; losing focus leaves it
	 * visible.
	 */
	final OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			EditText editText = (EditText) v;
			int editTextId = editText.getId();
			if (hasFocus == true) {
				try {
					switch (editTextId) {
					case R.id.BemerkungText:
						keyboardOffButton.setVisibility(View.VISIBLE);
						break;
					}
				} catch (Exception ex) {
					Log.i("bau-mobil", TAG_PREFIX + "InputValueFocusChangedListener:" + ex.getLocalizedMessage());
				}
			} else {
				switch (editTextId) {
				case R.id.BemerkungText:
					break;
				}
			}

		}
	};

	/**
	 * With a position index it overwrites that position's quantity and remark. Otherwise it looks
	 * up a position by article id, creating it from the article only when the id is positive and
	 * the article exists, then adds the entered amount and appends the remark after "\n\r".
	 * Example: an existing 2 plus an entered 3 gives 5. The result is RESULT_OK even when no
	 * position was found or created.
	 */
	private void addPosition() {

		if (savedConfiguration.currentIdPos >= 0) {

			ItemDetail pendingPho = AppState.order.positions.get(savedConfiguration.currentIdPos);
			pendingPho.startValue = savedConfiguration.amount;
			pendingPho.title = savedConfiguration.text;
		} else {
			ItemDetail pendingPo = (ItemDetail) AppState.order.positions.findById(savedConfiguration.currentId);

			if (pendingPo == null) {
				Article article = AppState.getDatabase().getArticle(savedConfiguration.currentId);
				if (savedConfiguration.currentId > 0 && article != null) {
					pendingPo = new ItemDetail(article, AppState.order.orderId);
					AppState.order.positions.add(pendingPo);

				}
			}
			if (pendingPo != null) {

				if (pendingPo.title != null && savedConfiguration.text != null) {

					pendingPo.title += "\n\r" + savedConfiguration.text;

				} else {
					pendingPo.title = savedConfiguration.text;

				}

				pendingPo.startValue = pendingPo.startValue + savedConfiguration.amount;
			}
		}

		AppState.order.isValid();
		setResult(Activity.RESULT_OK, getIntent());
		finish();

	}

	/**
	 * In edit mode, amount and text are first loaded from the stored position; after that, article
	 * data and the shared state fill the views, and the quantity listeners are attached. Any
	 * exception is logged and leaves the screen partly filled.
	 */
	private void populateViews() {

		try {

			Article article = null;

			if (savedConfiguration.currentIdPos >= 0) {

				ItemDetail pendingPo = AppState.order.positions.get(savedConfiguration.currentIdPos);
				article = AppState.getDatabase().getArticle(pendingPo.typeId);
				savedConfiguration.amount = pendingPo.startValue;
				savedConfiguration.text = pendingPo.title;
			} else {
				article = AppState.getDatabase().getArticle(savedConfiguration.currentId);
			}

			// Views and quantity listeners are set up only when the article exists and has a
			// positive id.
			if (article != null && article.id > 0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				// Built with a null order id, unlike the positions that addPosition creates.
				orderPosition = new ItemDetail(article, null);

				ImageView articleImageView = (ImageView) findViewById(R.id.ShopImage);
				Bitmap thumbnail = AppState.getDatabase().getArticleImage(article.id);

				if (thumbnail != null) {
					articleImageView.setImageBitmap(thumbnail);
				}

				TextView desc = (TextView) findViewById(R.id.Beschreibung);
				desc.setText(article.description);
				desc.setMovementMethod(new ScrollingMovementMethod());

				remarkField.setText(savedConfiguration.text);

				TextView txtView;

				txtView = (TextView) findViewById(R.id.PreisEinheit);

				final DecimalFormat df = new DecimalFormat("#0.00");
				df.format(savedConfiguration.amount);

				if (article.price > 0 && AppState.getSettings().isShopAllowed()) {
					txtView.setText(MessageFormat.format(context.getResources().getString(R.string.label_Preis_Einheit), article.price,
							AppState.getDatabase().getUnitName(article.unitId)));
				} else {
					txtView.setText(MessageFormat.format(context.getResources().getString(R.string.label_Einheit), AppState.getDatabase().getUnitName(article.unitId)));
				}

				TextView textEinheit = (TextView) findViewById(R.id.Einheit);
				textEinheit.setText(AppState.getDatabase().getUnitName(article.unitId));

				txtView = (TextView) findViewById(R.id.ArtikelBezeichnung);
				txtView.setText(article.name);

				txtView = (TextView) findViewById(R.id.ArtikelNr);
				// The manufacturer reference is shown when present, otherwise the numeric article
				// number.
				if (article.refNoHersteller != null) {
					txtView.setText(article.refNoHersteller);
				} else {
					txtView.setText(String.valueOf(article.articleNumber));
				}

				// An availability date is shown only when it lies in the future.
				if (article.availableFrom != null && article.availableFrom.after(new Date())) {
					txtView = (TextView) findViewById(R.id.VerfuegbarAb);
					txtView.setText(MessageFormat.format(context.getResources().getString(R.string.label_VerfuegbarAb),
							AppUtils.formatShortDate(AppUtils.formatMediumDate(article.availableFrom))));
				}

				quantityField.clearFocus();
				imm.hideSoftInputFromWindow(quantityField.getWindowToken(), 0);
				// Shown with exactly two decimals in the default locale, for example 1 becomes
				// "1,00" where the comma is the separator.
				quantityField.setText(df.format(savedConfiguration.amount));

				quantityField.setKeyListener(numberKeyListener);

				quantityField.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {

						NumberFormat nf = NumberFormat.getNumberInstance();
						int id = v.getId();
						EditText eT = (EditText) v;

						// On losing focus the text is parsed into amount. On gaining focus, a zero
						// written exactly as "0,00" or "0,000" is cleared so the user can type a
						// new value at once.
						if (hasFocus == false) {
							try {

								Number value = nf.parse(eT.getText().toString());
								savedConfiguration.amount = value.doubleValue();

							} catch (ParseException e) {
								e.printStackTrace();
							}

						} else {
							try {
								int decimalSeparatorPos = 0;
								Number value = null;
								try {
									value = nf.parse(eT.getText().toString());
									final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
									decimalSeparatorPos = eT.getText().toString().indexOf(symbols.getDecimalSeparator());

								} catch (ParseException ex) {
								}

								if (value != null && value.doubleValue() == 0.0
										&& (eT.getText().toString().equals("0,00") || eT.getText().toString().equals("0,000"))) {
									eT.setText("");
								}

								// gültiger Index und > 1
								if (decimalSeparatorPos > 1) {
									int cursorPos = eT.getSelectionStart();
								}

							} catch (Exception ex) {

							}

						}

					}
				});

				quantityField.setOnEditorActionListener(editorActionListener);

				ImageButton plusButton = (ImageButton) findViewById(R.id.plusMengeButton);
				// Adds one to the current amount, so 2.5 becomes 3.5, and writes it back to the
				// field.
				plusButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						savedConfiguration.amount++;
						quantityField.setText(df.format(savedConfiguration.amount));

					}

				});

				ImageButton minusButton = (ImageButton) findViewById(R.id.minMengeButton);
				// Subtracts one when the amount is at least 1, otherwise sets it to 1; so 1
				// becomes 0, while 0.5 becomes 1.
				minusButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						if (savedConfiguration.amount >= 1) {
							savedConfiguration.amount--;
						} else {
							savedConfiguration.amount = 1;
						}
						quantityField.setText(df.format(savedConfiguration.amount));

					}

				});
			}

		} catch (Exception e) {
			Log.e("bau-mobil", TAG_PREFIX + e.toString());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Both orientations write the current configuration into the stored bundle through
			// onSaveInstanceState.
			onSaveInstanceState(savedState);
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			onSaveInstanceState(savedState);
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bestellung_position_erfassung);
		// The activity itself, not the application context, serves as context for system services
		// and resources here.
		context = this;

		remarkField = (EditText) findViewById(R.id.BemerkungText);

		// Makes the remark field focusable again on each touch. Returning false lets normal touch
		// handling, such as placing the cursor, go on.
		remarkField.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		remarkField.setOnFocusChangeListener(focusListener);

		// On screens at least 800 pixels tall the remark field gets room for ten lines.
		if (AppState.screenHeight >= 800) {
			remarkField.setMinLines(10);

		}
		// Every edit copies the remark text into the shared state, so saving state or adding the
		// position sees it without a focus change.
		remarkField.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				savedConfiguration.text = s.toString();
			}
		});

		keyboardOffButton = (ImageButton) (findViewById(R.id.btn_keyboardOff));
		keyboardOffButton.setOnClickListener(clickListener);

		quantityField = (EditText) findViewById(R.id.MengeEdit);

		// Fresh start: the amount defaults to 1, a missing ID reads as 0 and a missing POS as -1,
		// which means adding an article.
		if (savedInstanceState == null) {
			savedConfiguration = new ActivitySavedConfiguration();
			savedConfiguration.amount = 1;
			savedConfiguration.currentId = getIntent().getExtras().getInt("ID");
			savedConfiguration.currentIdPos = getIntent().getExtras().getInt("POS", -1);
			savedState = new Bundle();

			populateViews();

		} else {
			// The configuration is replaced only if the saved bundle holds it under the key used
			// in onSaveInstanceState.
			savedState = savedInstanceState;
			if (savedState.containsKey("currentActivityData")) {
				savedConfiguration = savedInstanceState.getParcelable("currentActivityData");
			}

			populateViews();
		}

		TextView button = (TextView) this.findViewById(R.id.MENU_CANCEL_BUTTON);
		button.setOnClickListener(clickListener);

		button = (TextView) this.findViewById(R.id.MENU_ADD_BUTTON);
		button.setOnClickListener(clickListener);

		button = (TextView) this.findViewById(R.id.MENU_BACK_BUTTON);
		button.setOnClickListener(clickListener);

		ImageButton keyoffButtonn = (ImageButton) this.findViewById(R.id.btn_keyboardOff);
		keyoffButtonn.setOnClickListener(clickListener);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Moves focus to a dummy view, so that on resuming neither edit field holds focus or opens the
	 * keyboard.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		quantityField.clearFocus();
		imm.hideSoftInputFromWindow(quantityField.getWindowToken(), 0);

		TextView tV = (TextView) findViewById(R.id.dummy);
		tV.requestFocus();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedState) {

		super.onSaveInstanceState(savedState);

		// Stored under the key that onCreate reads back when the activity is recreated.
		savedState.putParcelable("currentActivityData", savedConfiguration);

	}

}
