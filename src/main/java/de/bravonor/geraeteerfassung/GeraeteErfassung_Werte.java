/*
 * Android screen for entering a device report's begin value, end value and end date, and for
 * saving it. onCreate reads the MODUS extra into mode, which picks the layout, the bound value
 * fields and step buttons, the step sizes and the number format. initData then loads the
 * GeraeteMeldung from AppState or the database; it may seed the begin value from the last stored
 * counter reading and start PriceLoadTask to ask the server for a higher one. The text fields, the
 * plus/minus buttons and the date-wheel dialog all write into the shared device object.
 * showDeviceValues writes that object back to the views with updatingText set, so the text
 * watchers ignore those changes. saveAndContinue validates, saves through DeviceReportSaver, adds
 * a next-day report when isMeldung is set, and opens the screen that AppUtils.buildScreenIntent
 * builds for 400.
 */
package de.bravonor.geraeteerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.sync.BauApiClient;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelDateAdapter2;

import app.data.DeviceReportSaver;

import app.model.LayoutHelper;
import app.model.SwipeResultActivity;

import app.model2.GeraeteMeldung;
import app.model2.TimesheetRecord;

import state.AppState;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;

public class GeraeteErfassung_Werte extends SwipeResultActivity {
	/**
	 * Prefix for every log message: the simple class name followed by a comma. All messages are
	 * logged under the tag "bau-mobil".
	 */
	private static final String logTag = GeraeteErfassung_Werte.class
			.getSimpleName() + ",";
	/**
	 * Parcelled into the instance state under currentActivityData and restored in onCreate.
	 * initData writes the ID extra into currentIdPos, and into currentId when it is positive.
	 */
	private ActivitySavedConfiguration savedConfig;

	/**
	 * Created inside the date dialog in onCreateDialog and null until that dialog is first built.
	 * applyWheelDate reads the adapter entry at the wheel's current position.
	 */
	@SuppressWarnings("rawtypes")
	private WheelView dateWheel = null;
	@SuppressWarnings("rawtypes")
	private WheelDateAdapter2 dateAdapter = null;

	/**
	 * The report being edited, assigned in initData. Every listener and showDeviceValues read and
	 * write this one object.
	 */
	private GeraeteMeldung device = null;
	/**
	 * Two-decimal format, used for the total in every mode and for the value fields outside modes
	 * 2 and 4. DecimalFormat applies only the last grouping size, so digits are grouped in threes,
	 * and the separators come from the default locale: 1234.5 becomes "1,234.50" with English
	 * symbols.
	 */
	private DecimalFormat integerFormat = new DecimalFormat("#,##,###,##0.00");
	/**
	 * One-decimal format that formatForMode chooses for modes 2 and 4. Under the default half-even
	 * rounding, 1234.56 becomes "1,234.6".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#,##,###,##0.0");

	private Context appContext = null;
	private EditText beginValueInput = null;
	private EditText endValueInput = null;
	private TextView meldungDateLabel = null;
	private TextView meldeDateLabel = null;
	/**
	 * True while showDeviceValues writes into the inputs, so the text watchers do not parse that
	 * programmatic text back into device.
	 */
	private boolean updatingText = false;
	/**
	 * Taken from the MODUS extra in onCreate. Modes 1 and 3 select one layout and modes 2 and 4
	 * another; values above 2 enable the end value field and its validation.
	 */
	private int mode = 0;
	private Button endDateButton = null;
	/**
	 * Set by wheelScrollListener while the date wheel is being scrolled.
	 */
	private boolean wheelScrolling = false;
	/**
	 * Server counter reading that PriceLoadTask keeps when it exceeds the begin value. Dialog 99
	 * shows it, and applyHigherValue copies it into beginValue.
	 */
	private double higherValue = 0.0;

	private DecimalFormat formatForMode() {
		if (mode == 2 || mode == 4)
			return decimalFormat;
		else
			return integerFormat;

	}

	/**
	 * Copies the start date of the wheel's selected adapter entry into device.endDate, but only
	 * when that entry's id is 0; any other entry leaves endDate unchanged. Any exception is logged
	 * and the date is kept.
	 */
	private void applyWheelDate(@SuppressWarnings("rawtypes") WheelView wheel) {
		try {
			int currentItem = wheel.getCurrentItem();
			TimesheetRecord entry = dateAdapter.getEntry(currentItem);
			if (entry.getId() == 0) {
				device.endDate = entry.getStartDate();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil",
					logTag + ex.getLocalizedMessage());
		}
	}

	/**
	 * Shared by both value fields. On gaining focus it puts the cursor at the locale's decimal
	 * separator, so with German symbols "12,50" gets the cursor before the comma. Without a
	 * separator, indexOf gives -1, setSelection throws, and the exception is only logged. On
	 * losing focus, the text is parsed with the default locale and rewritten in the mode's format,
	 * so 5 becomes 5.00 outside modes 2 and 4. That setText goes through the text watcher, which
	 * stores the parsed value in device; unparsable text shows the validating_Parsing toast.
	 */
	final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText valueInput = null;
			try {
				valueInput = (EditText) v;
				if (hasFocus) {
					try {
						DecimalFormatSymbols sym = new DecimalFormatSymbols();
						String valueString = valueInput.getText().toString();
						int index = valueString.indexOf(sym
								.getDecimalSeparator());
						valueInput.setSelection(index);
					} catch (Exception e) {
						Log.i("bau-mobil", logTag
								+ "InputValueFocusChangedListener:"
								+ e.getLocalizedMessage());
					}
				} else {
					NumberFormat nf = NumberFormat.getNumberInstance();
					try {
						Number value = nf.parse(valueInput.getText()
								.toString());
						valueInput.setText(formatForMode().format(
								value.doubleValue()));
					} catch (ParseException ex) {
						ex.printStackTrace();
						AppUtils.showToast(appContext, R.string.validating_Parsing);
					}
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " onFocusChange:"
						+ e.getMessage());
			}
		}
	};

	/**
	 * Handles the keyboard action key. NEXT from BeginValue moves focus to EndValue. NEXT from any
	 * other field, and DONE, hide the soft keyboard and clear focus, which makes focusListener
	 * reformat the field. NEXT is consumed by returning true, while DONE returns false so the
	 * default handling still runs.
	 */
	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				try {
					if (v.getId() == R.id.BeginValue) {
						endValueInput.requestFocus();
					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						v.clearFocus();
					}
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag
							+ " OnEditorActionListener IME_ACTION_NEXT:"
							+ ex.getMessage());
					AppUtils.showToast(appContext, R.string.validating_Parsing);
				}
				return true;
			} else {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						v.clearFocus();
					} catch (Exception ex) {
						Log.e("bau-mobil", logTag
								+ " OnEditorActionListener IME_ACTION_DONE:"
								+ ex.getMessage());
						AppUtils.showToast(appContext, R.string.validating_Parsing);
					}
				}
			}

			return false;
		}
	};

	/**
	 * Steps the begin value (buttons 1 to 3) or the end value (buttons 4 to 6) by a fixed amount,
	 * then redraws through showDeviceValues, whose updatingText flag keeps the watchers from
	 * re-parsing. Steps are 5, 1 and 0.25 in modes 1 and 3, and 10, 5 and 1 otherwise. With mode 3
	 * and a begin value of 100, minus_3 gives 99.75. There is no lower bound, so values may go
	 * below zero.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			try {
				// Hides the soft keyboard first. Any failure here is swallowed, so the step is
				// still applied.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.clearFocus();
			} catch (Exception ex) {

			}
			if (mode == 1 || mode == 3)
				switch (id) {
				case R.id.btn_plus_1:
					device.beginValue += 5;
					break;
				case R.id.btn_plus_2:
					device.beginValue += 1;
					break;
				case R.id.btn_plus_3:
					device.beginValue += 0.25;
					break;
				case R.id.btn_plus_4:
					device.endValue += 5;
					break;
				case R.id.btn_plus_5:
					device.endValue += 1;
					break;
				case R.id.btn_plus_6:
					device.endValue += 0.25;
					break;

				case R.id.btn_minus_1:
					device.beginValue -= 5;
					break;
				case R.id.btn_minus_2:
					device.beginValue -= 1;
					break;
				case R.id.btn_minus_3:
					device.beginValue -= 0.25;
					break;
				case R.id.btn_minus_4:
					device.endValue -= 5;
					break;
				case R.id.btn_minus_5:
					device.endValue -= 1;
					break;
				case R.id.btn_minus_6:
					device.endValue -= 0.25;
					break;
				default:
					break;
				}
			else
				switch (id) {
				case R.id.btn_plus_1:
					device.beginValue += 10;
					break;
				case R.id.btn_plus_2:
					device.beginValue += 5;
					break;
				case R.id.btn_plus_3:
					device.beginValue += 1;
					break;
				case R.id.btn_plus_4:
					device.endValue += 10;
					break;
				case R.id.btn_plus_5:
					device.endValue += 5;
					break;
				case R.id.btn_plus_6:
					device.endValue += 1;
					break;

				case R.id.btn_minus_1:
					device.beginValue -= 10;
					break;
				case R.id.btn_minus_2:
					device.beginValue -= 5;
					break;
				case R.id.btn_minus_3:
					device.beginValue -= 1;
					break;
				case R.id.btn_minus_4:
					device.endValue -= 10;
					break;
				case R.id.btn_minus_5:
					device.endValue -= 5;
					break;
				case R.id.btn_minus_6:
					device.endValue -= 1;
					break;
				default:
					break;
				}
			showDeviceValues(device);
		}
	};

	/**
	 * Wires the begin field, and for modes above 2 the end field, to the shared listeners and to
	 * text watchers that parse each edit into device. It must run after endDateButton is found,
	 * because modes up to 2 hide that button along with the end section, the total labels and the
	 * date text.
	 */
	private void bindValueInputs() {
		beginValueInput = (EditText) findViewById(R.id.BeginValue);
		beginValueInput.setFocusableInTouchMode(true);
		beginValueInput.setOnFocusChangeListener(focusListener);
		beginValueInput.setKeyListener(numberKeyListener);
		beginValueInput.setOnEditorActionListener(editorActionListener);
		beginValueInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		beginValueInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Empty text and text written by showDeviceValues are skipped; otherwise the
				// parsed number goes to device.beginValue. NumberFormat.parse reads the longest
				// leading number, so "12x" stores 12, and text with no leading number is replaced
				// by the current beginValue.
				if (s.length() > 0 && !updatingText) {
					if (device != null) {
						NumberFormat nf = NumberFormat.getNumberInstance();
						try {
							Number value = nf.parse(s.toString());
							device.beginValue = value.doubleValue();
						} catch (ParseException e) {
							Log.e("bau-mobil", logTag
									+ "get Anfangsstand:"
									+ e.getLocalizedMessage());
							showDeviceValues(device);
						}
					} else
						Log.e("bau-mobil", logTag
								+ "this should not happen");
				}
			}
		});

		LinearLayout linealLayoutEnd = (LinearLayout) findViewById(R.id.linearLayoutZeitenEnde);
		// Modes of 2 or lower have no end value: the end section, the totals and the date controls
		// are hidden. endValueInput stays null, and later code checks for that before use.
		if (mode <= 2) {
			((TextView) findViewById(R.id.labelGesamt)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.labelValue)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.Geraet_GesamtSumme))
					.setVisibility(View.GONE);
			linealLayoutEnd.setVisibility(View.GONE);
			TextView eingabedatum = (TextView) findViewById(R.id.TxtDatum);
			eingabedatum.setVisibility(View.INVISIBLE);
			endDateButton.setVisibility(View.INVISIBLE);
		} else {
			linealLayoutEnd.setVisibility(View.VISIBLE);

			endValueInput = (EditText) findViewById(R.id.EndValue);
			endValueInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			endValueInput.setFocusable(true);
			endValueInput.setFocusableInTouchMode(true);
			endValueInput.setOnFocusChangeListener(focusListener);
			endValueInput.setOnEditorActionListener(editorActionListener);
			endValueInput.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					try {
						// Same rule as the begin watcher, except that unparsable text is only
						// logged and the field is left as typed.
						if (s.length() > 0 && !updatingText) {
							if (device != null) {
								NumberFormat nf = NumberFormat
										.getNumberInstance();
								Number value = nf.parse(s.toString());
								device.endValue = value.doubleValue();
							} else {
								Log.e("bau-mobil", logTag
										+ "this should not happen");
							}
						}
					} catch (ParseException ex) {
						Log.e("bau-mobil", logTag + " Unparsesable:"
								+ s.toString() + " " + ex.getLocalizedMessage());
					} catch (Exception ex) {
						Log.e("bau-mobil", logTag
								+ ex.getLocalizedMessage());
					}
				}
			});
			endValueInput.setKeyListener(numberKeyListener);
		}
	}

	/**
	 * Returns false so a long press on the next button is not consumed.
	 */
	final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	/**
	 * Restricts typed characters to the ten digits and the default locale's decimal separator, so
	 * a sign or a grouping separator cannot be typed. The input type handed to the keyboard is one
	 * of two fixed values, chosen by the isUseDecimalKeyBoard setting.
	 */
	NumberKeyListener numberKeyListener = new NumberKeyListener() {
		DecimalFormatSymbols sym = new DecimalFormatSymbols();
		final char[] localeChars = new char[] { '1', '2', '3', '4', '5', '6',
				'7', '8', '9', '0', sym.getDecimalSeparator() };

		@Override
		public int getInputType() {
			if (AppState.getSettings().isUseDecimalKeyBoard())
				return 8338;
			else
				return 532625;
		}

		@Override
		protected char[] getAcceptedChars() {
			return localeChars;
		}
	};

	/**
	 * Vibrates, then maps the three menu buttons. Back closes without saving, cancel asks for
	 * confirmation, and next validates and saves.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				closeScreen();
				break;
			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;
			case R.id.MENU_NEXT_BUTTON:
				saveAndContinue();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int segments, int resultCode, Intent data) {
		super.onActivityResult(segments, resultCode, data);
	}

	/**
	 * Opens the screen built for 400 with CLEAR_TOP and NEW_TASK, so any activities above an
	 * existing instance of it are removed from the back stack. Used both after saving and after a
	 * confirmed cancel.
	 */
	private void startNextActivity() {
		Intent intent = null;
		intent = AppUtils.buildScreenIntent(appContext, 400, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.grow_fade_in_center, R.anim.fade_out);
	}

	/**
	 * Chooses the report. A positive ID extra reuses AppState.currentMeldung when its id matches
	 * and otherwise loads the report from the database; a missing or zero ID takes currentMeldung
	 * directly. Bundle.getInt returns 0 for an absent key. Any exception is logged and ends
	 * initialisation at that point.
	 */
	private void initData() {
		try {
			int iFahrer;
			Integer deviceId = getIntent().getExtras().getInt("ID");
			if (deviceId > 0) {
				savedConfig.currentId = deviceId;
				if (AppState.currentMeldung != null
						&& AppState.currentMeldung.id == savedConfig.currentId)
					device = AppState.currentMeldung;
				else
					device = AppState.getDatabase().getGeraeteMeldung(deviceId);
			} else
				device = AppState.currentMeldung;

			// A positive MELDUNG extra marks the report. This changes the date labels below and
			// makes saving add a next-day report.
			iFahrer = getIntent().getExtras().getInt("MELDUNG");
			if (iFahrer > 0)
				device.isMeldung = true;

			// Only a report without an end date gets defaults. If the device modus is nonzero and
			// no begin value is set, the begin value is seeded from the last stored counter
			// reading and copied into endValue for modes above 2; PriceLoadTask then asks the
			// server for a newer reading. If a begin value is already set, modes above 2 just copy
			// it into endValue, so the difference starts at zero.
			if (device.endDate == null) {
				if (device.getModus() > 0 && device.beginValue == 0) {
					device.beginValue = AppState.getDatabase().getLastZaehlerstand(
							device.getGeraetId());
					if (mode > 2)
						device.endValue = device.beginValue;
					PriceLoadTask task = new PriceLoadTask();
					task.execute(device.getGeraetId());
				} else if (mode > 2 && device.getModus() > 0)
					device.endValue = device.beginValue;
			}
			savedConfig.currentIdPos = deviceId;

			// Shows the end-date text, the header and the values. The labels get the report
			// wording only when isMeldung is set.
			if (device != null) {
				endDateButton.setText(device.getEndDateText());
				showDeviceHeader(device);
				if (meldungDateLabel != null)
					if (device.isMeldung)
						meldungDateLabel
								.setText(R.string.label_MeldungsDatum);
				if (meldeDateLabel != null)
					if (device.isMeldung)
						meldeDateLabel.setText(R.string.label_MeldeDatum);
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag
					+ "Erfassung Geraete InitData:" + ex.getMessage());
		}
	}

	/**
	 * Saves only after validateInput passes, stamps status 0 and the current time, and then moves
	 * on to the next screen. If saving throws, the NoDataSaved toast appears and the screen stays
	 * open.
	 */
	private void saveAndContinue() {
		if (validateInput()) {
			DeviceReportSaver saver = new DeviceReportSaver();
			try {
				device.status = 0;
				device.recordDate = new Date();
				saver.saveDeviceReport(device, 0);

				// a report also creates the entry for the following day
				if (device.isMeldung) {
					// Calendar.add rolls over month and year, so an end date of 31 December yields
					// 1 January. The new entry starts at this report's endValue and copies the
					// Bauvorhaben id, Geraet id, type and staysOnSite.
					Calendar cal = Calendar.getInstance();
					cal.setTime(device.endDate);
					cal.add(Calendar.DAY_OF_YEAR, 1);
					GeraeteMeldung m = new GeraeteMeldung(cal.getTime());
					m.beginValue = device.endValue;
					m.setBauvorhabenId(device.getBauvorhabenId());
					m.setGeraetId(device.getGeraetId());
					m.type = device.type;
					m.staysOnSite = device.staysOnSite;
					saver.saveDeviceReport(m, 0);
				}

				startNextActivity();
			} catch (Exception exx) {
				Log.e("bau-mobil", logTag + "saveAndContinue:" + exx.getMessage());
				AppUtils.showToast(appContext, R.string.NoDataSaved);
			}
		}
	}

	/**
	 * Finishes without saving and plays the slide-right transition. Used by the back key, the back
	 * menu button and onSelect direction 1.
	 */
	private void closeScreen() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	/**
	 * Called from the Yes button of dialog 99. Replaces beginValue with the server reading and
	 * redraws.
	 */
	private void applyHigherValue() {
		device.beginValue = higherValue;
		showDeviceValues(device);
	}

	/**
	 * Modes up to 2 always pass. Above 2, the end date must be set and not before startDate, or
	 * the date toast appears. Then endValue must not be below beginValue, or the
	 * validating_GeraeteMeldungStunden toast appears in mode 3 and validating_GeraeteMeldungKM
	 * otherwise. With a begin value of 120, an end of 118.5 fails and an end of 120 passes with a
	 * difference of 0. An exception is logged and counts as invalid.
	 */
	private boolean validateInput() {
		boolean valid = true;
		if (mode > 2) {
			try {
				Date reportDate = device.endDate;
				if (reportDate != null
						&& reportDate.compareTo(device.startDate) >= 0)
					valid = true;
				else {
					AppUtils.showToast(appContext,
							R.string.validating_GeraeteMeldungDatum);
					valid = false;
				}
				if (!valid)
					return valid;
				if (!(device.endValue - device.beginValue < 0.0))
					return valid;
				if (mode == 1 || mode == 3)
					AppUtils.showToast(appContext,
							R.string.validating_GeraeteMeldungStunden);
				else
					AppUtils.showToast(appContext,
							R.string.validating_GeraeteMeldungKM);
			} catch (Exception ex) {
				Log.e("bau-mobil", logTag + ex.getLocalizedMessage());
			}
			valid = false;
		}
		return valid;
	}

	/**
	 * Builds the managed dialogs requested through showDialog: 99 offers the server reading, 0 is
	 * the end-date picker, and any other id gives null. The Activity calls this only when an id is
	 * first shown and reuses the dialog afterwards, so the 99 message keeps the higherValue from
	 * its first creation.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 99: {
			String message = String
					.format(getResources().getString(
							R.string.Dialog_higherValue), String
							.valueOf(higherValue));
			return new AlertDialog.Builder(this).setMessage(message)
					.setTitle("bau-mobil").setIcon(2131230822)
					.setPositiveButton(R.string.DialogYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									applyHigherValue();
								}
							})
					.setNegativeButton(R.string.DialogNo, null).create();
		}
		case 0:
			// Today at midnight is the wheel's default position, looked up through findPosition.
			final Calendar initialDate = Calendar.getInstance();
			initialDate.setTime(new Date());
			initialDate.set(Calendar.HOUR_OF_DAY, 0);
			initialDate.clear(Calendar.MINUTE);
			initialDate.clear(Calendar.SECOND);
			initialDate.clear(Calendar.MILLISECOND);
			// Create custom dialog object
			final Dialog dialog = new Dialog(this, R.style.BaumobilTranslucent);
			LayoutInflater inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(layout);
			layout.setBackgroundResource(R.drawable.transparent40);

			View view = inflater.inflate(R.layout.datechoice_dialog, null);
			layout.addView(view);
			dialog.setContentView(layout);
			dateWheel = (WheelView) view.findViewById(R.id.wheel_Datum);
			dateWheel.setLongClickable(true);
			// The wheel lists dates from the report's startDate onward, with getShowDaysFuture
			// from the settings passed as the future range.
			dateAdapter = new WheelDateAdapter2(appContext, device.startDate,
					AppState.getSettings().getShowDaysFuture());
			dateWheel.setViewAdapter(dateAdapter);
			// setze aktuelles Datum als default
			int currentItem = dateAdapter.findPosition(initialDate.getTime());
			dateWheel.setCurrentItem(currentItem);
			dialog.setContentView(layout);
			dateWheel.addScrollingListener(wheelScrollListener);
			dateWheel.addChangingListener(wheelChangeListener);

			((Button) view.findViewById(R.id.Button_OK))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// OK and a tap on a wheel item both dismiss the dialog, apply the
							// selected date and redraw; cancel only dismisses.
							dialog.dismiss();
							applyWheelDate(dateWheel);
							showDeviceValues(device);
						}
					});

			dateWheel.addClickingListener(new WheelClickListener() {
				public void onItemClicked(WheelView wheel, int itemIndex) {
					dialog.dismiss();
					applyWheelDate(wheel);
					showDeviceValues(device);
				}
			});
			((Button) view.findViewById(R.id.Button_Abbruch))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			return dialog;
		}
		return null;
	}

	final WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolling = false;
		}
	};

	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int index, int position) {
			boolean isScrolling = wheelScrolling;
		}
	};

	/**
	 * Asks whether to end the entry. Yes goes to the next screen without saving; No only closes
	 * the dialog.
	 */
	@Override
	public void confirmExit() {
		AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd,
				AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startNextActivity();
						}
					}
				});
	}

	/**
	 * Only direction 1 closes the screen; other directions are ignored.
	 */
	@Override
	public void onSelect(int direction) {
		if (direction == 1)
			closeScreen();
	}

	/**
	 * Fetches the device's counter reading from the server off the UI thread, using the server,
	 * port and web-server flag from the settings and the device id from AppUtils. onPostExecute
	 * runs on the UI thread and offers the value only when it is strictly greater than beginValue.
	 * With a beginValue of 1200 and a result of 1250.5, dialog 99 offers 1250.5; a null, equal or
	 * lower result does nothing.
	 */
	class PriceLoadTask extends AsyncTask<Integer, Void, Double> {
		@Override
		protected Double doInBackground(final Integer... params) {
			final String deviceName = AppUtils.getDeviceId(appContext);
			final BauApiClient apiClient = new BauApiClient(AppState
					.getSettings().getServer(), AppState.getSettings()
					.getPortNumber(), deviceName,appContext,AppState.getSettings().isUseWebServer());
			return apiClient.fetchGeraeteZahlerstand(params[0]);
		}

		@Override
		protected void onPostExecute(final Double result) {
			if (result != null) {
				if (Double.compare(result, device.beginValue) > 0) {
					higherValue = result;
					showDialog(99);
				}
			}
		}
	}

	/**
	 * Sets the name and number labels, then the values. The null check and the name use the device
	 * field, while the number and values use the argument; the only caller passes that same
	 * object.
	 */
	@SuppressWarnings("deprecation")
	private void showDeviceHeader(GeraeteMeldung aDevice) {
		if (device != null) {
			TextView lblName = (TextView) findViewById(R.id.label_GeraetName);
			TextView lblNr = (TextView) findViewById(R.id.label_GeraetNr);
			lblName.setText(device.getGeraetText());
			lblNr.setText(String.valueOf(aDevice.getGeraeteNummer()));
			showDeviceValues(aDevice);
		}
	}

	/**
	 * Writes the report into the views with updatingText raised, so the watchers skip it. The
	 * total shows getDifferenceValue when the device modus is nonzero and endValue otherwise,
	 * always in the two-decimal format. The input fields are filled only when bound, so the
	 * tagesgeraet layout gets labels only.
	 */
	private void showDeviceValues(GeraeteMeldung aDevice) {
		try {
			if (aDevice != null) {
				updatingText = true;
				DateFormat sdf = android.text.format.DateFormat
						.getDateFormat(getApplicationContext());
				TextView lblStartDate = (TextView) findViewById(R.id.label_ErfassungsDatum);
				lblStartDate.setText(sdf.format(aDevice.startDate));
				TextView lblBV = (TextView) findViewById(R.id.label_Bauvorhaben);
				lblBV.setText(aDevice.getBauvorhabenText());
				TextView tvSum = (TextView) findViewById(R.id.Geraet_GesamtSumme);
				endDateButton.setText(device.getEndDateText());
				Integer ivalue = device.getModus();
				if (ivalue != null && ivalue != 0)
					tvSum.setText(integerFormat.format(aDevice.getDifferenceValue()));
				else
					tvSum.setText(integerFormat.format(aDevice.endValue));
				if (beginValueInput != null)
					beginValueInput.setText(formatForMode().format(aDevice.beginValue));
				if (endValueInput != null)
					endValueInput.setText(formatForMode().format(aDevice.endValue));
				updatingText = false;
			} else
				Log.e("bau-mobil", logTag
						+ "ShowGeraeteData = null (shout not happen)");
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "ShowGeraeteData :"
					+ ex.getLocalizedMessage());
		}
	}

	/**
	 * Restores savedConfig from the instance state if present, then uses the MODUS extra to pick
	 * the layout. Modes 1 to 4 bind the value fields and step buttons; any other mode uses the
	 * tagesgeraet layout with only the date button, and modes above 100 change its title.
	 * endDateButton is found before bindValueInputs, which may hide it. initData runs last because
	 * it fills the views just found.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedConfig = new ActivitySavedConfiguration();
		if (savedInstanceState == null)
			savedConfig = new ActivitySavedConfiguration();
		else if (savedInstanceState.containsKey("currentActivityData")) {
			savedConfig = savedInstanceState
					.getParcelable("currentActivityData");
		}

		appContext = getApplicationContext();
		mode = getIntent().getExtras().getInt("MODUS");
		switch (mode) {
		case 1:
		case 3:
			setContentView(R.layout.geraeteerfassung_std);
			endDateButton = (Button) findViewById(R.id.Button_End_Datum);
			bindValueInputs();
			bindIncrementButtons();
			break;
		case 2:
		case 4:
			setContentView(R.layout.geraeteerfassung_km);
			endDateButton = (Button) findViewById(R.id.Button_End_Datum);
			bindValueInputs();
			bindIncrementButtons();
			break;
		default:
			setContentView(R.layout.geraeteerfassung_tagesgeraet);
			endDateButton = (Button) findViewById(R.id.Button_End_Datum);
			if (mode > 100) {
				TextView title = (TextView) findViewById(R.id.title_Tagesgeraet);
				title.setText("Telematikgerät");
			}
		}
		endDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0); // Datums-Eingabedialog öffnen.
			}
		});

		meldungDateLabel = (TextView) findViewById(R.id.TxtDatum);
		meldeDateLabel = (TextView) findViewById(R.id.bittenurEndDatumTxt);
		((TextView) findViewById(R.id.MENU_BACK_BUTTON))
				.setOnClickListener(menuClickListener);
		((TextView) findViewById(R.id.MENU_CANCEL_BUTTON))
				.setOnClickListener(menuClickListener);
		TextView tv = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		tv.setOnClickListener(menuClickListener);
		tv.setOnLongClickListener(longClickListener);
		initData();
	}

	/**
	 * Routes all twelve step buttons to buttonClickListener, which tells them apart by view id.
	 */
	private void bindIncrementButtons() {
		((Button) findViewById(R.id.btn_plus_1))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_plus_2))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_plus_3))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_plus_4))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_plus_5))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_plus_6))
				.setOnClickListener(buttonClickListener);

		((Button) findViewById(R.id.btn_minus_1))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_minus_2))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_minus_3))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_minus_4))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_minus_5))
				.setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.btn_minus_6))
				.setOnClickListener(buttonClickListener);
	}

	/**
	 * Redraws the inputs from device when the stopped activity restarts.
	 */
	@Override
	protected void onRestart() {
		if (savedConfig != null) {
			try {
				showDeviceValues(device);
			} catch (Exception ex) {
				Log.e("bau-mobil", logTag + "onRestart :"
						+ ex.getLocalizedMessage());
			}
		}
		super.onRestart();
	}

	/**
	 * Stores savedConfig under the key that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentActivityData", savedConfig);
	}

}
