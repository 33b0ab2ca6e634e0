/*
 * Activity for choosing an item through three cascading, database-backed spinners (group,
 * subgroup, item), entering an amount and an optional comment. The amount editor offers step
 * buttons, and its step sizes and formatting depend on the selected item's footer unit. Selection
 * state, amount and comment live in savedConfig, which is seeded from intent extras, written to
 * the instance-state bundle and read back from it on recreation. The loading flag mutes spinner
 * callbacks while lists are filled programmatically, and loadSelections chains loadGroups,
 * loadSubgroups, loadZulagen and showDetails for a preselected item. Saving either writes one
 * record into the current employee's list in AppState.recording, or opens a multi-choice dialog
 * whose OK button passes the checked employees to distributeZulagen.
 */
package de.bravonor.zulagenerfassung;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.EditBox;

import app.adapter.ChoiceAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import state.AppState;

import app.model.BaseActivity;
import app.model.LayoutHelper;
import app.model.SimpleTextWatcher;

import app.model2.Employee;
import app.model2.EmployeeEntry;
import app.model2.Segment;
import app.model2.Zulagenerfassung;

public class Zulagenauswahl extends BaseActivity
{

	/**
	 * Prefix prepended to every log message from this class so its entries can be told apart.
	 */
	final private static String logPrefix = Zulagenauswahl.class.getSimpleName()+",";
	
	/**
	 * Holds the state that must survive recreation: selected item id, amount, project id, employee
	 * id, optional employee id list, record id and comment text. It is written to the bundle in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private ActivitySavedConfiguration savedConfig;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the employee distribution
	 * list; id 0 is used for the detail dialog.
	 */
	final private int dialogType = 8;
	
	private TextView groupLabel=null;
	private TextView subgroupLabel=null;
	private TextView zulagenLabel=null;
	
	private EditBox valueBox=null;
	private TextView unitLabel=null;
	private Spinner groupSpinner=null;
	private Spinner subgroupSpinner=null;
	private Spinner zulagenSpinner=null;

	private EditText commentEdit=null;
	
	
	private Context appContext=null;
	private ImageView unitImage=null;
	/**
	 * With several grouping separators DecimalFormat uses the last interval, so these formats
	 * group by three. With default locale symbols, 1234.5 formats as 1,234.50 in English or
	 * 1.234,50 in German; the kilometer and day formats differ only in their fraction digits.
	 */
	private DecimalFormat moneyFormat = new DecimalFormat("#,##,###,##0.00");
	private DecimalFormat kilometerFormat = new DecimalFormat("#,##,###,##0.0");
	private DecimalFormat dayFormat = new DecimalFormat("#,##,###,##0");
	
	/**
	 * Unit mode set by showDetails from the item's footer: 0 for std, 1 for km, 2 for tag and 3
	 * for any other unit. adjustClickListener and formatValueForEdit branch on it.
	 */
	private int inputMode=0;
	
	/**
	 * Item currently displayed by showDetails; it is read when saving, for the step labels and by
	 * the detail dialog. loadSubgroups resets it to null when the wanted subgroup is not found.
	 */
	private Segment selectedZulage= null;
	
	/**
	 * True while spinners are filled programmatically; the selection listeners ignore events while
	 * it is set, so filling one list doesn't cascade into reloading the next.
	 */
	private boolean loading= false;
	private Button keyboardOffButton=null;
	
	
	
	/**
	 * Limits typing in the amount box to the digits plus the default locale's decimal separator,
	 * so no minus sign or grouping character can be typed.
	 */
	NumberKeyListener valueKeyListener = new NumberKeyListener()
	{
		final char localizedChars[] = {'1', '2','3','4','5','6','7','8','9','0',new DecimalFormatSymbols().getDecimalSeparator()};
		
		// Returns one of two fixed input-type values, chosen by the decimal keyboard setting; this
		// decides which soft keyboard appears.
		public int getInputType()
		{
			if (AppState.getSettings().isUseDecimalKeyBoard())
			{
				return 8338;
			}
			else
			{
				return 532625;
			}
		}
		
		@Override
		protected char[] getAcceptedChars()
		{
			return localizedChars;
		}
	};
	
	/**
	 * Installed on the amount box by showDetails, where it replaces the listener set in onCreate.
	 * It parses the text with the default locale's number format and stores the result in
	 * savedConfig.amount; unparsable text is only printed and leaves the amount unchanged.
	 * Returning false lets the default handling of the IME action run as well.
	 */
	TextView.OnEditorActionListener valueEditorListener = new TextView.OnEditorActionListener()
	{
			
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			@SuppressWarnings("unused")
			int id = v.getId();

			try {
				NumberFormat format = NumberFormat.getNumberInstance(); 
				
				Number value;
				value = format.parse(v.getText().toString());
				savedConfig.amount = value.doubleValue();
			} catch (Exception e)
			{
				e.printStackTrace();
			}			
	
			return false;
		}
	};
	/**
	 * Handles the footer buttons and the keyboard-off button. Both save buttons require a positive
	 * amount and otherwise show a validation toast. Clearing focus on the amount box first
	 * triggers valueFocusListener, which re-reads the box text before the amount is checked.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				int id = v.getId();
			
				valueBox.clearFocus();
				
				AppUtils.vibrate2(v.getContext());
				
				
				switch (id)
				{
					// Only opens the distribution dialog; records are written when its OK button
					// is pressed.
					case R.id.MENU_ALLMITARBEITER_BUTTON:
						
							if (savedConfig.amount > 0)	{
								showDialog(dialogType);
							}
							else
							{
								AppUtils.showToast(Zulagenauswahl.this, R.string.validating_ZulagenerfassungMinValue);
							}
							
						break;
					case R.id.MENU_MITARBEITERONLY_BUTTON:
							if (savedConfig.amount > 0)	{
								// Looks up the current employee's entry and any existing record
								// for the pair of selected item id and project id.
								EmployeeEntry record  = (EmployeeEntry)AppState.recording.getEntries().findById(savedConfig.currentMitarbeiter);
								Zulagenerfassung erfassung = (Zulagenerfassung)record.absences.findByIdPair(selectedZulage.startIndex,savedConfig.currentBauvorhaben);
								// When no record exists for this item and project, a new one is
								// created with id -1, the entered amount and the comment, and is
								// appended to the employee's list.
								if (erfassung == null)								{
									//neue Erfassung hinzufügen
									erfassung = new Zulagenerfassung(-1, AppState.recording.getPlanningId(),savedConfig.currentMitarbeiter, selectedZulage.startIndex, new Date(), savedConfig.currentBauvorhaben,0,savedConfig.amount,savedConfig.text);
									
									((EmployeeEntry)AppState.recording.getEntries().findById(savedConfig.currentMitarbeiter)).absences.add(erfassung);	

								}
								else
								{
									// A record with status 0 or lower is updated in place with the
									// amount and comment; a record with a higher status keeps its
									// values. The same toast appears in both cases.
									if (erfassung.status <= 0) {
										erfassung.quantity = savedConfig.amount;
										erfassung.comment = savedConfig.text;
										AppUtils.showToast(appContext, R.string.Dialog_ZulageRecorded);
									} else {
										AppUtils.showToast(appContext, R.string.Dialog_ZulageRecorded);
									}
								}								
								
								// Returns the launching intent with RESULT_OK, then plays the
								// slide-right transition after finish.
								setResult(RESULT_OK, getIntent());
								finish();
								
								overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
								
								
							}
							else
							{
								AppUtils.showToast(appContext, R.string.validating_ZulagenerfassungMinValue);
							}
							
						break;
					case R.id.MENU_CANCEL_BUTTON:
						setResult(RESULT_CANCELED, getIntent());
						finish();
						break;
					// Hides the soft keyboard and makes the comment field unfocusable so focus
					// returns to the amount box; the comment field's touch listener in onCreate
					// makes it focusable again on the next touch.
					case R.id.btn_keyboardOff:
						//Tastatur ausblenden
						InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
						commentEdit.clearFocus();
						commentEdit.setFocusableInTouchMode(false);
						commentEdit.setFocusable(false);
						keyboardOffButton.setVisibility(Button.INVISIBLE);
						valueBox.requestFocus();
						break;
				}
			}
			catch (Exception e)
			{
				Log.e("bau-mobil", logPrefix + "MenuOnclickListner:" + e.getMessage());
			}
		}
	};
	/**
	 * Handles the eight step buttons. The step sizes depend on inputMode; the new amount is
	 * written back formatted and the cursor is placed before the decimal separator. No lower bound
	 * is applied here; the save buttons reject amounts of zero or less.
	 */
	final View.OnClickListener adjustClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				int id = v.getId();
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(valueBox.getWindowToken(), 0);
				v.clearFocus();
				
				// Modes 1 (km) and 2 (tag) use whole-number steps, but showDetails hides the
				// buttons in mode 2, so in practice this is the kilometer branch.
				if ((inputMode != 0) && (inputMode != 3))
				{
					// Schritte für Kilometer
					switch (id)
					{
						case R.id.btn_minus_1:
							savedConfig.amount -= 100;
							break;
						case R.id.btn_minus_2:
							savedConfig.amount -= 10;
							break;
						case R.id.btn_minus_3:
							savedConfig.amount -= 5;
							break;
						case R.id.btn_minus_4:
							savedConfig.amount -= 1;
							break;
						case R.id.btn_plus_1:
							savedConfig.amount += 100;
							break;
						case R.id.btn_plus_2:
							savedConfig.amount += 10;
							break;
						case R.id.btn_plus_3:
							savedConfig.amount += 5;
							break;
						case R.id.btn_plus_4:
							savedConfig.amount += 1;
							break;
					}
					valueBox.setText(kilometerFormat.format(savedConfig.amount));
				}
				else
				{
					// Schritte für Stunden bzw. Beträge
					Double minutenstep = Math.floor(AppState.getSettings().getMinStep() * 1000 / 60) * 0.001;
					// For hours and free amounts, the smallest step is the configured minute step
					// as a fraction of an hour, cut to three decimals. For example, a setting of
					// 10 gives 10000/60 floored to 166, times 0.001, which is 0.166 hours.
					switch (id)
					{
						case R.id.btn_minus_1:
							savedConfig.amount -= 5;
							break;
						case R.id.btn_minus_2:
							savedConfig.amount -= 1;
							break;
						case R.id.btn_minus_3:
							savedConfig.amount -= 0.25;
							break;
						case R.id.btn_minus_4:
							savedConfig.amount -= minutenstep;
							break;
						case R.id.btn_plus_1:
							savedConfig.amount += 5;
							break;
						case R.id.btn_plus_2:
							savedConfig.amount += 1;
							break;
						case R.id.btn_plus_3:
							savedConfig.amount += 0.25;
							break;
						case R.id.btn_plus_4:
							savedConfig.amount += minutenstep;
							break;
					}
					// The amount is shown with two decimals; in hours mode the unit label also
					// shows the duration text from AppUtils.formatDuration.
					valueBox.setText(moneyFormat.format(savedConfig.amount));
					if (inputMode == 0)
					{
						unitLabel.setText(selectedZulage.footer + " " + AppUtils.formatDuration(savedConfig.amount));
					}
				}
			}
			catch (Exception e)
			{
				Log.e("bau-mobil", logPrefix + e.getMessage());
				return;
			}
			
			// Puts the cursor at the decimal separator; if the text has none, indexOf gives -1 and
			// the resulting exception is swallowed.
			try
			{
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				valueBox.setSelection(valueBox.getText().toString().indexOf(symbols.getDecimalSeparator()));
			}
			catch (Exception e)
			{
			
			}
		}
	};
	/**
	 * Shared by the amount box and the comment field. For the amount box, both gaining and losing
	 * focus run formatValueForEdit; for the comment field, the keyboard-off button is shown while
	 * it has focus and hidden otherwise.
	 */
	View.OnFocusChangeListener valueFocusListener = new View.OnFocusChangeListener()
	{
		
		public void onFocusChange(View view, boolean hasFocus)
		{
			EditText text = (EditText) view;

			if (hasFocus)
			{
				try
				{
					if (text.getId() != R.id.KommentarTxtEditValue)					
						formatValueForEdit();
					else
						keyboardOffButton.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					Log.i("bau-mobil", logPrefix + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
				}
			}
			else
			{
				if (text.getId() != R.id.KommentarTxtEditValue)	{
					formatValueForEdit();
				}
				else{
					keyboardOffButton.setVisibility(Button.INVISIBLE);
					}
			}
		};
	};
	
	/**
	 * Fills the subgroup spinner for a group from a database cursor, shows the row count in the
	 * subgroup label and selects the row whose first column equals selectedId. When no row
	 * matches, selectedZulage is cleared.
	 */
	private void loadSubgroups(int idGruppe, int selectedId)
	{
		int[] to = new int[] { R.id.text1 };
		String[] from = new String[] { "Bezeichnung" };

		Cursor c;
		try
		{
			// Spinnerliste aufbauen
			c = AppState.getDatabase().getUntergruppenCursor(idGruppe);

			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.appContext, R.layout.bau_mobil_spinner_item, c, from, to);
			subgroupLabel.setText(MessageFormat.format(this.getResources().getString(R.string.format_ZulagenUntergruppen),
					c.getCount()));

			adapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);

			subgroupSpinner.setAdapter(adapter);
			c.moveToFirst();
			// Linear scan for the wanted id; with selectedId 0 or less it stops on the first row.
			// Past the last row the position equals the count, and this is checked before getInt
			// is called; an empty cursor starts there already. For example, ids 3, 7, 9 with
			// selectedId 7 stop at position 1.
			while ((c.getPosition() < c.getCount()) && (c.getInt(0) != selectedId) && (selectedId > 0))
			{
				c.moveToNext();
			}
			// With selectedId 0 the first row only matches when its id is 0, so a plain group
			// change from the group spinner also clears selectedZulage.
			if ((c.getPosition() < c.getCount()) && (c.getInt(0) == selectedId))
			{
				subgroupSpinner.setSelection(c.getPosition());
			}
			else
			{
				selectedZulage=null;
			}

		}
		catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + "setUnterGruppenSpinnerList:" + e.getMessage());
		}
	}
	/**
	 * Same pattern as loadSubgroups for the item spinner, with a second column shown in the
	 * two-line dropdown rows. A missing or non-positive selectedId leaves both the spinner's
	 * default selection and selectedZulage untouched.
	 */
	private void loadZulagen(int idUntergruppe, int selectedId)
	{
		int[] to = new int[] { R.id.text1, R.id.text2 };
		
		String[] from = new String[] { "Bezeichnung", "Hinweiss" };
		
		Cursor c;
		try
		{
			// Spinnerliste aufbauen
			c = AppState.getDatabase().getZulagenCursor(idUntergruppe);
			
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.appContext, R.layout.bau_mobil_spinner_item, c, from, to);
			zulagenLabel.setText(MessageFormat.format(this.getResources().getString(R.string.format_Zulagen), c.getCount()));
			
			adapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_2item);
			
			zulagenSpinner.setAdapter(adapter);
			c.moveToFirst();
			while ((c.getPosition() < c.getCount()) && (c.getInt(0) != selectedId)
					&& (selectedId > 0))
			{
				c.moveToNext();
			}
			if ((c.getPosition() < c.getCount()) && (c.getInt(0) == selectedId) && (selectedId > 0))
			{
				zulagenSpinner.setSelection(c.getPosition());
			}
			
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + "setZulagenSpinnerList:" + e.getMessage());
		}
	}
	
	/**
	 * Re-reads the amount box with the default locale's number format. A value of zero empties the
	 * box so typing starts fresh. A non-zero value is stored in savedConfig.amount only in modes 1
	 * and 3; in modes 0 and 2 the amount already held in savedConfig is kept.
	 */
	private void formatValueForEdit(){
		try
		{
			Number value;
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			
			NumberFormat format = NumberFormat.getNumberInstance(); 
			
			value =0;
			
			
			try
			{

				// Unparsable text raises a ParseException, which is ignored; value stays 0 and
				// nothing changes.
				value = format.parse(valueBox.getText().toString());
				if (value.doubleValue() == 0)
				{
					valueBox.setText("");
				}
				else
				{
					if ((inputMode == 3)||(inputMode == 1)) {
						savedConfig.amount = value.doubleValue();
					}
				}
				
			}
			catch (ParseException e)
			{
				// ignored
			}
			
			// Positive values get the cursor placed before the decimal separator; a missing
			// separator makes setSelection fail, and the outer catch logs it.
			if (value.doubleValue() > 0)
			{
				valueBox.setSelection(valueBox.getText().toString().indexOf(symbols.getDecimalSeparator()));
			}
		}
		catch (Exception e)
		{
			Log.i("bau-mobil", logPrefix + "setZulagenValueForEdit:" + e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Fills the header labels and, for a preselected item id, rebuilds the three spinners in the
	 * order group, subgroup, item before showing the item's details. The segment's endIndex is
	 * passed as the group id, its count as the subgroup id and its startIndex as the item id.
	 * Without a segment, only the group list is loaded.
	 */
	private void loadSelections(){
		
		try
		{
			
			
			if (savedConfig.currentMitarbeiter > 0)
			{
				Employee mitarbeiter= AppState.getDatabase().getEmployee(savedConfig.currentMitarbeiter);
				((TextView) findViewById(R.id.label_MitarbeiterAuswahl)).setText(mitarbeiter.getName());
			}
			
			((TextView) findViewById(R.id.label_ZusatzerfassungTagAuswahl)).setText(AppState.recording.formatRecordDate());
			
			if (savedConfig.currentBauvorhaben == 0)
			{
				Log.e("bau-mobil", logPrefix + "kein Bauvorhaben!!");
				finish();
			}
			
			Segment segment= AppState.getDatabase().getSegment(savedConfig.currentIdPos);
			
			if (segment != null){
				// Set so that callbacks from the programmatic selections below are ignored;
				// onCreate clears it after all listeners are attached.
				loading=true;
				loadGroups(segment.endIndex);
				loadSubgroups(segment.endIndex,segment.count);
				loadZulagen(segment.count, segment.startIndex);
				showDetails(segment);
				
			}
			else{
				loadGroups(0);
			}
			// The comment text comes either from the existing record found in onCreate or from the
			// restored state.
			commentEdit.setText(savedConfig.text);
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Binds selectedZulage and configures the amount editor for the segment's footer unit: it
	 * labels, shows or hides the step buttons, picks the icon, formats the current amount and sets
	 * inputMode. Footer matching ignores case, and any footer other than std, tag or km is treated
	 * as a free amount (mode 3).
	 */
	private void showDetails(Segment segment){
		
		selectedZulage=  segment;
		Double minutenstep = Math.floor(AppState.getSettings().getMinStep() * 1000 / 60) * 0.001;

		Button plus1 = (Button) findViewById(R.id.btn_plus_1);
		plus1.setOnClickListener(adjustClickListener);
		Button plus2 = (Button) findViewById(R.id.btn_plus_2);
		plus2.setOnClickListener(adjustClickListener);
		
		Button plus3 = (Button) findViewById(R.id.btn_plus_3);
		plus3.setOnClickListener(adjustClickListener);
		Button plus4 = (Button) findViewById(R.id.btn_plus_4);
		plus4.setOnClickListener(adjustClickListener);
		Button minus1 = (Button) findViewById(R.id.btn_minus_1);
		minus1.setOnClickListener(adjustClickListener);
		Button minus2 = (Button) findViewById(R.id.btn_minus_2);
		minus2.setOnClickListener(adjustClickListener);
		Button minus3 = (Button) findViewById(R.id.btn_minus_3);
		minus3.setOnClickListener(adjustClickListener);
		Button minus4 = (Button) findViewById(R.id.btn_minus_4);
		minus4.setOnClickListener(adjustClickListener);
		
		plus1.setVisibility(View.VISIBLE);
		plus2.setVisibility(View.VISIBLE);
		plus3.setVisibility(View.VISIBLE);
		plus4.setVisibility(View.VISIBLE);
		minus1.setVisibility(View.VISIBLE);
		minus2.setVisibility(View.VISIBLE);
		minus3.setVisibility(View.VISIBLE);
		minus4.setVisibility(View.VISIBLE);
		
		unitLabel.setText(segment.footer);
		valueBox.setText("");

		// A new entry starts at zero; when an existing record is edited, the amount passed in the
		// intent is kept.
		if (savedConfig.currentId==0){
			savedConfig.amount =0;
		}
		// German formatting with at most two decimals is used for the smallest-step labels; for
		// example, 0.166 becomes "0,17" and 0.25 becomes "0,25".
		DecimalFormat tempformat = (DecimalFormat) DecimalFormat.getInstance(Locale.GERMAN);
		tempformat.setMaximumFractionDigits(2);
		valueBox.setEnabled(true);
		// Replaces the editor action listener set in onCreate, since a TextView keeps only one.
		valueBox.setOnEditorActionListener(valueEditorListener);

		if (segment.footer.equalsIgnoreCase("std"))	{
			
			unitImage.setImageResource(R.drawable.timecount_icon);
			plus1.setText("+5");
			plus2.setText("+1");
			plus3.setText("+0,25");
			plus4.setText("+"+tempformat.format(minutenstep));
			minus1.setText("-5");
			minus2.setText("-1");
			minus3.setText("-0,25");
			minus4.setText("-"+tempformat.format(minutenstep));
			valueBox.setText(moneyFormat.format(savedConfig.amount),TextView.BufferType.SPANNABLE);
			inputMode=0;
			// When the minute step is already a quarter hour or more, the separate 0.25 buttons
			// are removed; a setting of 15 minutes gives exactly 0.25 and hides them.
			if (minutenstep >= 0.25) {
				minus3.setVisibility(View.GONE);
				plus3.setVisibility(View.GONE);
			}
					
		}
		else
			if (segment.footer.equalsIgnoreCase("tag"))
			{
				// Day units use a fixed amount of 1: the step buttons are hidden and the box
				// cannot be edited.
				plus1.setVisibility(Button.INVISIBLE);
				plus2.setVisibility(Button.INVISIBLE);
				plus3.setVisibility(Button.INVISIBLE);
				plus4.setVisibility(Button.INVISIBLE);
				minus1.setVisibility(Button.INVISIBLE);
				minus2.setVisibility(Button.INVISIBLE);
				minus3.setVisibility(Button.INVISIBLE);
				minus4.setVisibility(Button.INVISIBLE);
				
				unitImage.setImageResource(R.drawable.calendar_day);
				valueBox.setEnabled(false);
				valueBox.setFocusable(false);
				valueBox.clearFocus();
				savedConfig.amount=1;
				valueBox.setText(dayFormat.format(1));
				inputMode=2;
			}
			else
				if (segment.footer.equalsIgnoreCase("km"))
				{
					unitImage.setImageResource(R.drawable.distance_icon);
					plus1.setText("+100");
					plus2.setText("+10");
					plus3.setText("+5");
					plus4.setText("+1");
					minus1.setText("-100");
					minus2.setText("-10");
					minus3.setText("-5");
					minus4.setText("-1");
					valueBox.setEnabled(true);
					valueBox.setFocusableInTouchMode(true);
					valueBox.requestFocus();
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					valueBox.setText(kilometerFormat.format(savedConfig.amount),TextView.BufferType.SPANNABLE);
					inputMode = 1;
				}
				else
				{
					
					// Free amounts have no step buttons; the box takes focus and the soft keyboard
					// is toggled so the amount can be typed directly.
					inputMode = 3;
					
					unitImage.setImageResource(R.drawable.money);
					groupSpinner.requestFocus();
					plus1.setVisibility(View.GONE);
					plus2.setVisibility(View.GONE);
					plus3.setVisibility(View.GONE);
					plus4.setVisibility(View.GONE);
					minus1.setVisibility(View.GONE);
					minus2.setVisibility(View.GONE);
					minus3.setVisibility(View.GONE);
					minus4.setVisibility(View.GONE);
					valueBox.setEnabled(true);
					valueBox.setFocusableInTouchMode(true);
					valueBox.requestFocus();
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					valueBox.setText(moneyFormat.format(savedConfig.amount),TextView.BufferType.SPANNABLE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					
				}
				
		try
		{
			// Places the cursor at the decimal separator for an editable box; failures, such as
			// text without a separator, are ignored.
			if (valueBox.isEnabled())
			{
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				
				valueBox.setFocusable(true);
				valueBox.setSelection(valueBox.getText().toString().indexOf(symbols.getDecimalSeparator()));
				
			}
		}
		catch (Exception e)
		{
		
		}		
		
	}



	/**
	 * Fills the group spinner from the database and selects the row whose first column equals
	 * selectedId, using the same scan as loadSubgroups; 0 leaves the spinner's default first row.
	 */
	private void loadGroups(int selectedId)
	{
		int[] to = new int[]
		{ R.id.text1 };
		String[] from = new String[]
		{ "Bezeichnung" };

		Cursor c;
		try
		{
			// Spinnerliste aufbauen
			c = AppState.getDatabase().getGruppenCursor();
			
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.appContext,
					R.layout.bau_mobil_spinner_item, c, from, to);

			adapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);			
			groupLabel.setText(MessageFormat.format(this.getResources().getString(R.string.format_Zulagengruppen), c.getCount()));
			
			groupSpinner.setAdapter(adapter);
			c.moveToFirst();
			while ((c.getPosition() < c.getCount()) && (c.getInt(0) != selectedId) && (selectedId > 0))
			{
				c.moveToNext();
			}
			
			if ((c.getPosition() < c.getCount()) && (c.getInt(0) == selectedId)) {
				groupSpinner.setSelection(c.getPosition());
			}
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + "setGruppenSpinnerList:" + e.getMessage());
		}
	}


	/**
	 * Writes the current item, amount and comment into the records of each given employee id in
	 * AppState.recording. Existing records with status 0 or lower get the new amount only, and
	 * their comment stays. Records with a higher status are left alone and make the method return
	 * false, while the remaining ids are still processed. Exceptions are logged and rethrown to
	 * the caller.
	 */
	protected boolean distributeZulagen(ArrayList<Integer> serverTrackingIds) {
		boolean bDistributed=true;
		try
		{
			for (Integer item: serverTrackingIds){
				Zulagenerfassung existingErfassung  =(Zulagenerfassung)((EmployeeEntry)AppState.recording.getEntries().findById(item)).absences.findByIdPair(selectedZulage.startIndex,savedConfig.currentBauvorhaben);
				if (existingErfassung == null)
				{
					//neue Erfassung hinzufügen
					
					Zulagenerfassung newErfassung = new Zulagenerfassung(-1, AppState.recording.getPlanningId(),item, selectedZulage.startIndex, new Date(), savedConfig.currentBauvorhaben,0,savedConfig.amount,savedConfig.text);
					((EmployeeEntry)AppState.recording.getEntries().findById(item)).absences.add(newErfassung);
				}
				else
				{
					if (existingErfassung.status <= 0) {
						existingErfassung.quantity = savedConfig.amount;
						AppUtils.showToast(appContext, R.string.Dialog_ZulageRecorded);
					} else {
						AppUtils.showToast(appContext, R.string.Dialog_ZulageRecorded);
						bDistributed=false;
					}
				}		
			}
			
			
			
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
			throw e;
		}
		
		return bDistributed;
	}

	/**
	 * When a hardware keyboard becomes available, the soft keyboard is toggled with
	 * HIDE_NOT_ALWAYS.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);			
		}
	}

	/**
	 * Reads the initial state from the intent extras on first start, or from the saved bundle on
	 * recreation, then wires the views and listeners and calls loadSelections. The loading flag
	 * stays true from before the spinners are set up until the end, so selection events raised
	 * during setup are ignored. When a record id is passed, all three spinners are disabled and
	 * get no selection listeners, so the item cannot be changed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zulagenauswahl);
		
		appContext = this.getApplicationContext();
		
		if (savedInstanceState == null)
		{
			savedConfig = new ActivitySavedConfiguration();
			// The ZULAGE extra holds the item id, MENGE the amount, ID_BAU the project, ID the
			// employee, IDs an optional list for distribution and ERFASSUNGS_ID the record being
			// edited.
			savedConfig.currentIdPos = getIntent().getExtras().getInt("ZULAGE");
			savedConfig.amount = getIntent().getExtras().getDouble("MENGE");
			savedConfig.currentBauvorhaben = getIntent().getExtras().getInt("ID_BAU");
			savedConfig.currentMitarbeiter = getIntent().getExtras().getInt("ID");
			if (getIntent().hasExtra("IDs"))
			{
				savedConfig.ids.addAll(getIntent().getExtras().getIntegerArrayList("IDs"));
			}

			if (getIntent().getExtras().containsKey("ERFASSUNGS_ID"))
			{
				savedConfig.currentId = getIntent().getExtras().getInt("ERFASSUNGS_ID");
			}

			Zulagenerfassung erfassung = null;
			try
			{
				// Lookup failures are ignored; the comment is then not prefilled.
				erfassung=	(Zulagenerfassung) ((EmployeeEntry)AppState.recording.getEntries().findById(savedConfig.currentMitarbeiter)).absences.findByIdPair(savedConfig.currentIdPos,savedConfig.currentBauvorhaben);

			}
			catch (Exception e)
			{
				// Ignore any e
			}
			if (erfassung != null)
			{
				savedConfig.text = erfassung.comment;

			}
		}
		else
		{
			savedConfig = new ActivitySavedConfiguration();
			if (savedInstanceState.containsKey("currentActivityData"))
			{
				// A bundle without the key keeps the fresh configuration created above.
				savedConfig = savedInstanceState.getParcelable("currentActivityData");
			}
			
		}
		
		TextView button = (TextView) findViewById(R.id.MENU_ALLMITARBEITER_BUTTON);
		
		button.setOnClickListener(menuClickListener);

		button = (TextView) findViewById(R.id.MENU_MITARBEITERONLY_BUTTON);
		
		button.setOnClickListener(menuClickListener);

		button = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		button.setOnClickListener(menuClickListener);
		
		
		groupLabel = ((TextView) findViewById(R.id.label_ZulagenGruppen));
		subgroupLabel = ((TextView) findViewById(R.id.label_ZulagenUntergruppen));
		zulagenLabel = ((TextView) findViewById(R.id.label_Zulagen));
				
		unitImage = (ImageView) findViewById(R.id.EinheitImageView);
		
		valueBox = (EditBox)  findViewById(R.id.ZulagenValue);
		valueBox.setKeyListener(valueKeyListener);
		
		commentEdit= (EditText) findViewById(R.id.KommentarTxtEditValue);
		
		// The comment field is shown only if the server version compares at or above a fixed
		// threshold; otherwise the field and its container are hidden and savedConfig.text is not
		// changed here.
		if (AppState.getSettings().compareServerVersion("1.8.500") >= 0) {
			commentEdit.setText(savedConfig.text);
			// Restores the focusability removed by the keyboard-off button; returning false lets
			// normal touch handling continue.
			commentEdit.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					return false;
				}
			});
			
			commentEdit.setOnFocusChangeListener(valueFocusListener);
		
			commentEdit.addTextChangedListener(new SimpleTextWatcher()
			{
				
				@Override
				public void afterTextChanged(Editable s)
				{
					savedConfig.text = s.toString();
				}
			});
		}
		else
		{
			commentEdit.setVisibility(View.GONE);
			findViewById(R.id.linearZulagenBemerkung).setVisibility(View.INVISIBLE);
		}
		
		// When the box reports a back press that is not pre-IME, the text is parsed with
		// moneyFormat and stored; parse failures keep the previous amount.
		valueBox.setListener(new EditBox.BackPressListener()
		{
			public void onBack(boolean preIme)
			{
				if (!preIme)
				{
					Number value;
					try
					{
						value = moneyFormat.parse(valueBox.getText()
								.toString());
						savedConfig.amount = value.doubleValue();
					}
					catch (Exception e)
					{
						// Ignore
					}
				}
			}
		});
		// Stays disabled until showDetails enables it for a chosen item.
		valueBox.setEnabled(false);
		// Active only until showDetails installs valueEditorListener; it does nothing while
		// loading is set.
		valueBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				try
				{
					
					if (!loading) {
						Number value = moneyFormat.parse(v.getText().toString());
						savedConfig.amount = value.doubleValue();
					}
				}
				catch (Exception e)
				{
					Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
				}
				
				return false;
			}
		});
		valueBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		valueBox.setOnFocusChangeListener(valueFocusListener);
		
		
		unitLabel = (TextView) findViewById(R.id.EinheitTxt);
		
		ImageView detailImageView = (ImageView) findViewById(R.id.ZulagenimageView);
		detailImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				try
				{
					// Removing the dialog before showing it forces onCreateDialog to build the
					// detail dialog again, so it shows the currently selected item instead of a
					// cached one.
					removeDialog(0);
					showDialog(0);
				}
				catch (Exception e)
				{
					
				}
			}
		});
		
		keyboardOffButton=(Button) findViewById(R.id.btn_keyboardOff);
		keyboardOffButton.setVisibility(Button.INVISIBLE);
		keyboardOffButton.setOnClickListener(menuClickListener);
		
		loading=true;
		
		groupSpinner = (Spinner) findViewById(R.id.Zulagengruppen_spinner);
		groupSpinner.setFocusable(true);
		groupSpinner.requestFocus();
		// New entries get cascading listeners; a group choice reloads the subgroups with no
		// preselection.
		if (savedConfig.currentId==0) {
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				// Wird bei Selection eines Spinner Eintrages aufgerufen...
				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id)
				{
					if (!loading) {
					    SQLiteCursor selectedItem = (SQLiteCursor) adapterView.getItemAtPosition(position);
	
					    // Holt den Schluessel der Selection
					    int idGruppe = selectedItem.getInt(0);
	
					    // The flag is set around the reload to mask selection events raised while
					    // it runs.
					    if (!loading)
					    {
							loading=true;
					    	loadSubgroups(idGruppe,0);
							loading=false;
					    	}
					}
				}


				@Override
				public void onNothingSelected(AdapterView<?> arg0){
					// do nothing
					}
			});
		}
		else
			groupSpinner.setEnabled(false);
		
		subgroupSpinner = (Spinner) findViewById(R.id.ZulagenUntergruppen_spinner);
		if (savedConfig.currentId==0) {
			subgroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				// Wird bei Selection eines Spinner Eintrages aufgerufen...
				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id)
				{
					if (!loading) {
					    SQLiteCursor selectedItem = (SQLiteCursor) adapterView.getItemAtPosition(position);
	
					    // Holt den Schluessel der Selection
					    int idGruppe = selectedItem.getInt(0);
	
					    if (!loading)
					    {
							loading=true;
								// Passes the current item id so that item stays selected if the
								// new subgroup contains it.
								loadZulagen(idGruppe, savedConfig.currentIdPos);
							loading=false;
					    }
					}
				}


				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
					// Nichts gewählt!
					
				}
			});
		}
		else
			subgroupSpinner.setEnabled(false);
		


		
		
		zulagenSpinner = (Spinner) findViewById(R.id.Zulagen_spinner);
		
		// Runs before the item listener is attached and while loading is still true.
		loadSelections();
		
		if (savedConfig.currentId == 0){

			zulagenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				// Wird bei Selection eines Spinner Eintrages aufgerufen...
				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id)
				{
					if (!loading) {
					    SQLiteCursor selectedItem = (SQLiteCursor) adapterView.getItemAtPosition(position);
	
					    // Only a different item triggers showDetails, which resets the amount for
					    // new entries; reselecting the shown item leaves the amount alone. The
					    // stored id becomes the segment's startIndex, or 0 when no segment is
					    // found.
					    if (savedConfig.currentIdPos!=selectedItem.getInt(0)) {
						    Segment segment = AppState.getDatabase().getSegment(selectedItem.getInt(0));
							if(segment!=null){
								savedConfig.currentIdPos = segment.startIndex;
								showDetails(segment);
					     	}
							else{
								savedConfig.currentIdPos=0;
							}
							 
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0){
					// Nichts gewählt!
					}
			});
		}
		else
			zulagenSpinner.setEnabled(false);
		
		
		loading=false;
	}
		
	/**
	 * Builds the managed dialogs: id 0 shows the selected item's title and subtitle, and
	 * dialogType shows a multi-choice list of employees for distribution. It returns null for
	 * other ids, when no employee ids are found, or when building fails.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		try
		{	
			if (id == 0)
			{
				
				final Dialog dialog = new Dialog(this,R.style.BaumobilTranslucent);			
								
				LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				LinearLayout mainLayout = new LinearLayout(this);
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setGravity(Gravity.CENTER);
				LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(mainLayout);
				mainLayout.setBackgroundResource(R.drawable.transparent);
			
				View dialogLayout = inflater.inflate(R.layout.zulagen_detailinfo, null);
				
				mainLayout.addView(dialogLayout);
				dialog.setContentView(mainLayout);
				
				
				TextView caption = (TextView) dialogLayout.findViewById(R.id.ZulageHeader_text);
				// Relies on selectedZulage being set; otherwise the exception is logged and null
				// is returned.
				caption.setText(selectedZulage.title);
				TextView text = (TextView) dialogLayout.findViewById(R.id.Zulage_Detailtext);
				text.setText(selectedZulage.subtitle);
				
				final Button listOkButton = (Button) dialogLayout.findViewById(R.id.btn_wizzard_finished);
						
				listOkButton.setOnClickListener(new View.OnClickListener() {

				  public void onClick(View v) {
					  dialog.dismiss();
				  }
				});
				
				dialog.setCanceledOnTouchOutside(true);
				return dialog;
			}
			else
				if (id == dialogType)
				{
					
					final ArrayList<Employee> mitarbeiterList = new ArrayList<Employee>();
					ArrayList<Integer> mitarbeiterIds = new ArrayList<Integer>();
					
					// Employee ids come from the list passed in the intent, or else from the
					// recording's employees for the project, with the isZulagenOhneStunden setting
					// passed along.
					if ((savedConfig.ids!=null) && (savedConfig.ids.size() > 0))	
						mitarbeiterIds.addAll(savedConfig.ids);
					
					if (mitarbeiterIds.size()==0)
						mitarbeiterIds = AppState.recording.getEmployeeIdsForProject(savedConfig.currentBauvorhaben, AppState.getSettings().isZulagenOhneStunden());
					
					if (mitarbeiterIds.size() > 0)
					{
						for (Integer mitarbeiterId : mitarbeiterIds)
						{
							mitarbeiterList.add(AppState.getDatabase().getEmployee(mitarbeiterId));						
						}
						
						
						final Dialog dialog = new Dialog(this,R.style.BaumobilTranslucent);
						LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						LinearLayout mainLayout = new LinearLayout(this);
						mainLayout.setOrientation(LinearLayout.VERTICAL);
						mainLayout.setGravity(Gravity.CENTER);
						LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(mainLayout);
						mainLayout.setBackgroundResource(R.drawable.transparent40);
						
						View dialogLayout = inflater.inflate(R.layout.uebernahmechoice_dialog, null);
						final ListView choiceListView = (ListView) dialogLayout.findViewById(R.id.choceListView);
						TextView menu_caption = ((TextView) dialogLayout.findViewById(R.id.custom_menu_item_caption));
						if (menu_caption != null)
							menu_caption.setText(R.string.distribute_zulage);					
						
						final CheckBox checkAllCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkAllBox);
						// Checking or clearing the box applies the same state to every row.
						checkAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
							{
								for (int i=0;i<choiceListView.getCount();i++)									
									choiceListView.setItemChecked(i, isChecked);
							}
						});
						
						choiceListView.setAdapter(createChoiceAdapter(mitarbeiterList)); 						
						choiceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						choiceListView.setCacheColorHint(0);
						
						// Each row's initial check state comes from that employee's selected flag.
						for (int i=0;i<mitarbeiterList.size();i++)						
							choiceListView.setItemChecked(i, mitarbeiterList.get(i).selected);
						
						mainLayout.addView(dialogLayout);
						dialog.setContentView(mainLayout);
						
						final Button listOkButton = (Button) dialogLayout.findViewById(R.id.Button_OK);
						final Button listAbortButton = (Button) dialogLayout.findViewById(R.id.Button_Abbruch);
						
						listOkButton.setOnClickListener(new View.OnClickListener() 
						{
						  public void onClick(View v) 
						  {
							  ArrayList<Integer> tempMitarbeiterIds = new ArrayList<Integer>();						  	
							  choiceListView.getCheckedItemPositions();
							  // The checked rows' adapter item ids are cast to int and used as
							  // employee ids.
							  long[] itemids = choiceListView.getCheckedItemIds();
							  
							  for(long itemId : itemids)
								  tempMitarbeiterIds.add((int) itemId);

							// Whatever distributeZulagen reports, the dialog closes and the
							// activity finishes with RESULT_OK; a rethrown exception is only
							// logged.
							try {
								if (distributeZulagen(tempMitarbeiterIds)) {
									AppUtils.showToastWithBackground(Zulagenauswahl.this,R.string.distribute_zulagen_to_Mitarbeiter_Ok,R.drawable.toastbackground_positivemessage);
								} else {
									AppUtils.showResourceDialog(Zulagenauswahl.this, R.string.distribute_zulagen_to_Mitarbeiter_Error,
											AppUtils.DialogButtons.OK, null);

								}
							} catch (Exception e) {
								Log.e("bau-mobil",logPrefix + " DistributeClick "+ e.getLocalizedMessage());
							}

							dialog.dismiss();
							setResult(RESULT_OK, getIntent());
							finish();
							
							overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
						  }
						});
						
						listAbortButton.setOnClickListener(new View.OnClickListener() 
						{
						  public void onClick(View v) 
						  {
						    dialog.dismiss();
						  }
						});
		
						return dialog;
						
					}
					
				}
			
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", logPrefix + " OnCreateDialog "  + e.toString());
		}
		
		return null;
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back key events fall through to the default handling like every other key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if ((event.getRepeatCount() == 0))
			{

			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the key that onCreate reads on recreation.
		savedInstanceState.putParcelable("currentActivityData", savedConfig);
	}
	
	/**
	 * Wraps the employees in a ChoiceAdapter that uses the dialog text colors.
	 */
	public ChoiceAdapter createChoiceAdapter(ArrayList<Employee> items) {

		ChoiceAdapter choiceAdapter = new ChoiceAdapter(this, items);

		choiceAdapter.setTextColors(AppUtils.getColorStateList(this, R.color.dialog_textcolors));

		return choiceAdapter;
	}
	
	
	
}
