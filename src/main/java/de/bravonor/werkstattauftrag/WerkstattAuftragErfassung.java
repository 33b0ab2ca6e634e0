/*
 * Edits one workshop order (Werkstattauftrag) tied to a timesheet entry, binding its hours, order
 * number, meter value, unit type, notes and two flags to form widgets. onCreate reads an entry id,
 * an optional order id and an optional cost-center id from the launching intent, looks the order
 * up in AppState.recording's extras or builds a new one, wires the listeners, then calls
 * refreshFields to fill the form. Text watchers and checkbox listeners write each edit straight
 * into the shared order object, and refreshFields writes that object back into the widgets
 * whenever a field loses focus. Saving checks the hours against what the cost center still has
 * left, adds the order to the extras if it is not there yet, and returns its id to the caller.
 * Leaving always goes through a yes/no dialog.
 */
package de.bravonor.werkstattauftrag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.DigitsKeyListener;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.TextbausteineSearch;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import state.AppState;

import app.model.SimpleTextWatcher;
import app.model.BaseActivity;

import app.model2.CostCenter;
import app.model2.Werkstattauftrag;

/**
 * Erfassungsmaske für Werkstattaufträge
 */

public class WerkstattAuftragErfassung extends BaseActivity {

    /**
     * Prepended to log messages, so the focus listener's log lines start with the class name and a
     * comma.
     */
    private static final String LOG_PREFIX = WerkstattAuftragErfassung.class.getSimpleName() + ",";

    Context appContext = null;
    /**
     * Timesheet entry id from the intent extra "ID", or 0 if it is absent; it seeds a newly built
     * order and selects the timesheet record whose start date is shown in the header.
     */
    int entryId = 0;
    int reserved = 0;

    private Spinner unitSpinner = null;

    private EditText orderNumberEdit = null;
    private EditText notesEdit = null;
    private EditText hoursEdit = null;
    private EditText meterEdit = null;

    private CheckBox damageCheck = null;
    private CheckBox warrantyCheck = null;
    /**
     * When true, saving skips saveWithLock, and a confirmed exit opens the list screen with
     * CLEAR_TOP instead of returning RESULT_CANCELED.
     */
    private boolean editingExisting = false;
    private Button keyboardOffButton = null;

    /**
     * Stays -1 unless the intent carries "AUFTRAG_ID"; the value is passed unchanged to findById
     * in onCreate.
     */
    private int orderId=-1;
    private Werkstattauftrag order = null;
    /**
     * Formats hours, and meter values for unit types below 1, with grouping and two decimals in
     * the default locale; the last grouping interval sets a group size of 3, so 1234.5 shows as
     * "1,234.50" in English and "1.234,50" in German.
     */
    private DecimalFormat amountFormat = new DecimalFormat("#,##,###,##0.00");
    /**
     * Formats the meter value as a whole number when the unit type is 1 or higher, e.g. 1234
     * becomes "1,234" in an English locale.
     */
    private DecimalFormat countFormat = new DecimalFormat("#,##,###,##0");
    /**
     * Limits typing in hours and decimal meter fields to digits and one decimal separator
     * character.
     */
    final NumberKeyListener numberKeyListener = new NumberKeyListener() {

        @Override
        protected char[] getAcceptedChars() {
            // The separator comes from the default locale, so typed text matches what
            // NumberFormat.getNumberInstance parses in the text watchers.
            return new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
                    (new DecimalFormatSymbols()).getDecimalSeparator()};

        }

        @Override
        public int getInputType() {
            // The setting is read on each call rather than stored in the listener.
            if(AppState.getSettings().isUseDecimalKeyBoard()) return 8338; // number keyboard with decimal flag
            else
                return 532625; // text keyboard, visible password variation, no suggestions
        }
    };

    /**
     * Moves focus on the keyboard's Next action in a fixed chain: hours, then meter, then order
     * number, then notes.
     */
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                int id = v.getId();
                switch (id) {
                    case R.id.MitarbeiterStundenEditValue: {
                        meterEdit.requestFocus();
                        break;
                    }
                    case R.id.AuftragsNrtxt: {
                        notesEdit.requestFocus();
                        break;
                    }
                    case R.id.ZaehlerEditValue: {
                        orderNumberEdit.requestFocus();
                        break;
                    }
                    // Any other view that reports Next gets the soft keyboard hidden and loses
                    // focus; errors while hiding are ignored.
                    default: {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        catch(Exception e) { }
                    }
                }
                // Returning true consumes Next, so the platform does not also move focus on its
                // own; other actions, such as Done from the notes field, return false and get
                // default handling.
                return true;
            }
            return false;
        }
    };

    /**
     * One listener serves the three menu buttons, the text-block button and the keyboard-off
     * button; every click vibrates first.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());

            switch (id) {

                case R.id.MENU_BACK_BUTTON: {
                    if (editingExisting) {
                        confirmExit();
                    } else {
                        confirmExit();
                    }
                    break;
                }

                case R.id.MENU_CANCEL_BUTTON: {
                    confirmExit();
                    break;
                }

                case R.id.MENU_SAVE_BUTTON: {
                    if (validateInput()) {
                        // The contains check keeps an order that was found in the extras from
                        // being added twice.
                        if (!AppState.recording.getExtras().contains(order)) {
                            AppState.recording.getExtras().add(order);
                        }

                        if (!editingExisting) {
                            AppState.recording.saveWithLock();
                        }

                        // The launching intent is reused as the result, carrying the saved order's
                        // id under "AUFTRAG_ID".
                        Intent intent = getIntent();
                        intent.putExtra("AUFTRAG_ID", order.id);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                }
                case R.id.btn_Notizen: {
                    openNotesSearch();
                    break;
                }
                // Clearing focus from the notes field also runs the focus listener's loss branch,
                // which hides this button and refreshes all fields.
                case R.id.btn_keyboardOff: {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(notesEdit.getWindowToken(), 0);
                    notesEdit.clearFocus();
                    keyboardOffButton.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * Shared by all four EditTexts, so the cast to EditText holds for each registered view.
     */
    final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final EditText editInput = (EditText) v;
            if (hasFocus) {
                try {
                    if(v.getId() == R.id.LebenslaufTxtEditValue) {
                        keyboardOffButton.setVisibility(View.VISIBLE);
                    }
                    // Zero hours or meter values are blanked on focus so the user types a fresh
                    // number; when parsing "" fails later, the model keeps its old value.
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    try {
                        Number num = nf.parse(editInput.getText().toString());
                        // Order number and notes are left alone, so an order number of "0" is not
                        // erased.
                        if(num.doubleValue() == 0.0 && (editInput == hoursEdit || editInput == meterEdit)) {
                            editInput.setText("");
                        }
                    } catch (ParseException e) { }

                    final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    // Puts the cursor just before the decimal separator: "8.00" has it at index 1,
                    // so the integer part can be edited at once; a position of 0 or -1 (no
                    // separator) leaves the cursor where it is.
                    final int nDecSepPos = editInput.getText().toString().indexOf(symbols.getDecimalSeparator());
                    if (nDecSepPos > 0) {
                        editInput.setSelection(nDecSepPos);
                    }

                }
                catch(Exception e)
                {
                    Log.i("bau-mobil", LOG_PREFIX + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
                }
            } else {
                if(v.getId() == R.id.LebenslaufTxtEditValue) {
                    keyboardOffButton.setVisibility(View.INVISIBLE);
                }
                // Leaving any field rewrites every widget from the order, which normalizes
                // formatting and fills in hours left at zero.
                refreshFields();
            }
        }
    };

    /**
     * Adds up the hours of every other order in the recording's extras that books to the given
     * cost center, skipping the edited order by id so its own hours are not counted twice.
     */
    private double sumOtherHours(int forCostCenter){
        double amountOfOthers = 0.0;

        for(Werkstattauftrag iterOrder : AppState.recording.getExtras()) {
            if(iterOrder.costCenterId == forCostCenter) {
                if(iterOrder.id != order.id) {
                    amountOfOthers += iterOrder.hours;
                }
            }
        }
        return amountOfOthers;
    }

    private void refreshFields()
    {
        // Zero hours count as unset and default to what the cost center has left: 8.0 project
        // hours minus 3.5 in other orders gives 4.5.
        if(order.hours == 0.0) {
            double hoursRemaining = (AppState.recording.getHoursForProject(this.order.costCenterId) - sumOtherHours(this.order.costCenterId));
            this.order.hours = hoursRemaining;
        }

        // setText fires the text watchers, which parse the formatted text back into the same order
        // fields.
        hoursEdit.setText(amountFormat.format(order.hours));
        this.orderNumberEdit.setText(order.orderNumber);

        // unitType comes from spinner position minus one, so positions 0 and 1 (types -1 and 0)
        // take decimals and later positions take whole numbers.
        if(this.order.unitType < 1) {
            meterEdit.setText(amountFormat.format(order.meterValue));
            meterEdit.setKeyListener(this.numberKeyListener);
        }
        else
        {
            meterEdit.setText(countFormat.format(order.meterValue));
            // Digits only, with no decimal separator, for whole-number units.
            meterEdit.setKeyListener(DigitsKeyListener.getInstance());
        }
        notesEdit.setText(order.info);
        warrantyCheck.setChecked(order.warranty);
        damageCheck.setChecked(order.damage);

        // Spinner position is unitType + 1, e.g. type 0 maps to position 1; the selection is set
        // only when it differs.
        final int nSpinnerSelection = unitSpinner.getSelectedItemPosition();
        if(nSpinnerSelection != this.order.unitType + 1) {
            unitSpinner.setSelection(this.order.unitType + 1);
        }
    }

    /**
     * Returns true only when hours are within what is left, the meter value is non-zero and the
     * notes are non-empty; each failure shows its own toast.
     */
    private boolean validateInput()
    {
        double hoursRemaining = (AppState.recording.getHoursForProject(order.costCenterId) - sumOtherHours(order.costCenterId));

        boolean bReturn = false;
        // Clearing focus runs the focus listener's loss branch first, so the order reflects the
        // reformatted fields before the checks below.
        this.notesEdit.clearFocus();

        // Hours that are zero or over what is left are set to the remaining amount and the save is
        // refused; e.g. 6 entered with 4.5 left becomes 4.5, and a second save passes this check.
        if(order.hours == 0.0 || order.hours > hoursRemaining)
        {
            order.hours = hoursRemaining;
            refreshFields();
            AppUtils.showToast(this, R.string.validating_Werkstattauftrag_Stunden);
            bReturn = false;
        }
        else
        {
            if(order.meterValue == 0.0)
            {
                AppUtils.showToast(this, R.string.validating_Werkstattauftrag_zaehlerzero);
                bReturn = false;
            }
            else if(order.info.length() == 0)
            {
                AppUtils.showToast(this, R.string.validating_Werkstattauftrag_LebenslaufEmpty);
                bReturn = false;
            }
            else
            {
                bReturn = true;
            }
        }

        return bReturn;

    }
    /**
     * Request code 3 is the one onActivityResult checks for to insert the chosen text block.
     */
    private void openNotesSearch()
    {
        Intent intent = new Intent(this.appContext, TextbausteineSearch.class );
        startActivityForResult(intent, 3);
    }


    /**
     * Nothing happens unless the user picks the positive button; a negative answer only closes the
     * dialog and stays on the form.
     */
    public void confirmExit()
    {
        // Captured because inside the anonymous listener "this" refers to the listener, not the
        // activity.
        final Context self = this;
        AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dlg, final int button) {
                dlg.dismiss();
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    if (editingExisting) {
                        // The target is whatever AppUtils.buildScreenIntent builds for arguments 1
                        // and 0; CLEAR_TOP brings an existing instance of it forward and drops the
                        // screens above it.
                        Intent listIntent = AppUtils.buildScreenIntent(self, 1, 0);
                        listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(listIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
                    } else {
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                    }
                }
            }
        });
    }

    /**
     * Finishes with the same slide-out animation used when a new order is cancelled.
     */
    public void closeScreen()
    {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 3 is handled; the text block arrives in the
        // "TXT" extra.
        if (resultCode == RESULT_OK && requestCode == 3) {
            if (this.notesEdit.getText().length() > 0) {
                int nPosition = this.notesEdit.getSelectionStart();
                // With the cursor inside the text, the block is flattened to one line and inserted
                // with a leading space: "abcdef" with the cursor at 3 and block "x\ny" becomes
                // "abc x ydef". With the cursor at the end, the block is appended on a new line
                // with its breaks kept, and an empty field is simply replaced.
                if (nPosition != this.notesEdit.getText().length()) {
                    // insert the text block at the cursor position as a single line
                    String aktText = this.notesEdit.getText().toString();
                    String newText = data.getStringExtra("TXT").replace("\n", " ");
                    aktText = aktText.substring(0, nPosition) + " " + newText + aktText.substring(nPosition);
                    this.notesEdit.setText(aktText);
                } else {
                    String aktText = this.notesEdit.getText().toString();
                    aktText += "\n" + data.getStringExtra("TXT");
                    this.notesEdit.setText(aktText);
                }
            } else
                this.notesEdit.setText(data.getStringExtra("TXT"));

            // Moves the cursor to the end so the next text block is appended rather than inserted.
            this.notesEdit.setSelection((this.notesEdit.getText().length()), this.notesEdit.getText().length());
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes through the same confirmation dialog as the menu's back and cancel
        // buttons.
        confirmExit();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        setContentView(R.layout.werkstattauftrag_erfassung);

        findViewById(R.id.MENU_BACK_BUTTON).setOnClickListener(this.clickListener);
        findViewById(R.id.MENU_CANCEL_BUTTON).setOnClickListener(this.clickListener);
        findViewById(R.id.MENU_SAVE_BUTTON).setOnClickListener(this.clickListener);

        final Intent intent = getIntent();

        // Wurde ein Satz vorgegeben via Intent?
        if (intent.getExtras() != null) {
            if(intent.getExtras().containsKey("ID"))
            {
                entryId = intent.getExtras().getInt("ID");
            }
        }


        // Eine Referenz auf einen existierenden Werkstattauftrag wurde übergeben:
        if (intent.getExtras() != null) {
            if(intent.getExtras().containsKey("AUFTRAG_ID"))
            {
                orderId = intent.getExtras().getInt("AUFTRAG_ID");
            }
        }

        CostCenter costCenter = null;
        // Looks up the order only in the recording's in-memory extras; with no "AUFTRAG_ID" the
        // lookup uses -1.
        order = (Werkstattauftrag) AppState.recording.getExtras().findById(orderId);

        // Heraus finden, welche Kostenstelle angesprochen war:
        if(order != null)
        {
            // A missing or inactive cost center is replaced by whatever findCostCenterOrDefault
            // returns for the same id.
            costCenter = AppState.getDatabase().getCostCenter(order.costCenterId);
            if(costCenter == null || costCenter.active==false)
                costCenter = AppState.getDatabase().findCostCenterOrDefault(order.costCenterId);

        }
        else
        {
            // With no existing order, the cost center can come from the "KOSTENSTELLE_ID" extra,
            // with the same inactive fallback.
            if (intent.getExtras() != null) {
                if(intent.getExtras().containsKey("KOSTENSTELLE_ID"))
                {
                    int costCenterId = intent.getExtras().getInt("KOSTENSTELLE_ID");

                    costCenter =  AppState.getDatabase().getCostCenter(costCenterId);
                    if(costCenter == null || costCenter.active==false)
                        costCenter = AppState.getDatabase().findCostCenterOrDefault(costCenterId);
                }
            }
        }

        TextView titleCost = (TextView) findViewById(R.id.KostenstellenHeader);

        // Wurde tatsächlich eine gültige Kostenstelle zugeordnet?
        if(!(costCenter == null || order == null))
        {
            titleCost.setText(costCenter.name);
        }
        else
        {
            order = new Werkstattauftrag(entryId);
            if (costCenter != null) {
                order.costCenterId = costCenter.getId();
                titleCost.setText(costCenter.name);
            }
        }

        // The header shows the start date of the timesheet record for entryId, so that record must
        // exist.
        final String date = AppState.getDatabase().findTimesheetRecord(entryId).getStartDateText();
        final TextView DateOfService = (TextView) findViewById(R.id.label_TagAuswahl);
        DateOfService.setText(date);

        this.hoursEdit = (EditText) findViewById(R.id.MitarbeiterStundenEditValue);
        this.orderNumberEdit = (EditText) findViewById(R.id.AuftragsNrtxt);

        this.meterEdit = (EditText) findViewById(R.id.ZaehlerEditValue);
        this.damageCheck = (CheckBox) findViewById(R.id.checkBox_Schadensfall);
        this.warrantyCheck = (CheckBox) findViewById(R.id.checkBox_Garantiefall);
        this.notesEdit = (EditText) findViewById(R.id.LebenslaufTxtEditValue);
        keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
        keyboardOffButton.setVisibility(View.INVISIBLE);
        keyboardOffButton.setOnClickListener(this.clickListener);

        // The unit spinner's entries come from a resource array; the listener below maps each
        // position to unitType = position - 1.
        String[] TAGMODUS_Spinner = getResources().getStringArray(R.array.spinneritems_wekstattauftrag);

        unitSpinner = (Spinner) findViewById(R.id.Mengeneinheit);
        ArrayAdapter<String> adata = new ArrayAdapter<String>(this,
                R.layout.bau_mobil_spinner_item,
                R.id.text1,
                TAGMODUS_Spinner);

        adata.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
        unitSpinner.setAdapter(adata);

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int selectType = (position-1);
                order.unitType=selectType;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner is made focusable so it can take the first focus at the end of onCreate,
        // leaving the EditTexts, whose focus listener blanks zero values, unfocused at start.
        unitSpinner.setFocusable(true);
        unitSpinner.setFocusableInTouchMode(true);

        this.hoursEdit.setFocusable(true);
        this.hoursEdit.setFocusableInTouchMode(true);
        this.hoursEdit.setOnFocusChangeListener(focusListener);
        this.hoursEdit.setOnEditorActionListener(this.editorActionListener);
        this.hoursEdit.setKeyListener(this.numberKeyListener);
        this.hoursEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // Hours are parsed with the default locale, so "4,5" in a German locale gives 4.5; text
        // that does not parse, such as an empty field, leaves order.hours unchanged.
        hoursEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                NumberFormat nf = NumberFormat.getNumberInstance();
                try {
                    Number num = nf.parse(s.toString());
                    order.hours = num.doubleValue();
                } catch (ParseException e) { }
            }
        });

        this.orderNumberEdit.setFocusable(true);
        this.orderNumberEdit.setFocusableInTouchMode(true);
        this.orderNumberEdit.setOnFocusChangeListener(focusListener);
        this.orderNumberEdit.setOnEditorActionListener(this.editorActionListener);
        this.orderNumberEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        orderNumberEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                order.orderNumber = s.toString();
            }
        });

        this.meterEdit.setFocusable(true);
        this.meterEdit.setFocusableInTouchMode(true);
        this.meterEdit.setOnFocusChangeListener(focusListener);
        this.meterEdit.setOnEditorActionListener(this.editorActionListener);
        this.meterEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.meterEdit.setKeyListener(this.numberKeyListener);

        // Parsed the same locale-aware way; text that does not parse leaves meterValue unchanged.
        meterEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                NumberFormat nf = NumberFormat.getNumberInstance();
                try {
                    Number num = nf.parse(s.toString());
                    order.meterValue = num.intValue();
                } catch (ParseException e) { }
            }
        });

        this.notesEdit.setFocusable(true);
        this.notesEdit.setFocusableInTouchMode(true);
        this.notesEdit.setOnFocusChangeListener(focusListener);
        this.notesEdit.setOnEditorActionListener(this.editorActionListener);
        // Done instead of Next makes the editor listener return false for this field, so it is the
        // end of the focus chain.
        this.notesEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Text set by onActivityResult passes through here too, so inserted text blocks reach
        // order.info.
        notesEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                order.info = s.toString();
            }
        });

        // The two checkboxes write their state straight into the order's damage and warranty
        // flags.
        this.damageCheck.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    order.damage = true;
                else
                    order.damage = false;
            }
        });

        this.warrantyCheck.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                    order.warranty = true;
                else
                    order.warranty = false;
            }
        });

        Button notens=(Button)findViewById(R.id.btn_Notizen);
        notens.setOnClickListener(this.clickListener);

        // Fills the form from the order; a new order with zero hours starts with the cost center's
        // remaining hours.
        refreshFields();
        this.unitSpinner.requestFocus();
    }
}
