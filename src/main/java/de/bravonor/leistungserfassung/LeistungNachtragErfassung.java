/*
 * Lets the user create or edit a supplement voucher (Nachtrag) for a building. onCreate reads the
 * IDs from the launching Intent, loads the existing voucher or builds a new one, and fills a
 * caption, a unit spinner backed by a database cursor, and two text fields. Picking a unit writes
 * its row id into the voucher, and the save button only persists once such an id is set; it then
 * returns the voucher id and the ID_LV value to the caller as RESULT_OK. Cancel and Back both go
 * through a yes/no dialog before finishing.
 */
package de.bravonor.leistungserfassung;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.model.BaseActivity;

import app.model2.Building;
import app.model2.Voucher;

import state.AppState;

import java.text.MessageFormat;

public class LeistungNachtragErfassung extends BaseActivity {
    private static final String LOG_TAG = LeistungNachtragErfassung.class.getSimpleName() + ",";
    Context context = null;

    /**
     * Both stay 0 when the Intent lacks "ID" or "BAUID"; they are only used to build a new Voucher
     * and to look up the building when no existing voucher is found.
     */
    int entryId = 0, bauId = 0;

    private SimpleCursorAdapter unitAdapter = null;
    private Spinner unitSpinner = null;
    private EditText nameEdit = null, descriptionEdit = null;

    /**
     * Stays -1 when no "NACHTRAG_ID" extra is passed; it is handed to findVoucher, and a null
     * result leads to a new voucher being created.
     */
    private int nachtragId = -1;
    Voucher nachtrag = null;
    private int lvId;

    /**
     * Maps the cursor's "Mengeneinheit" column onto the item's text1 view; the cursor must also
     * carry an "_id" column, which the selection listener in onCreate reads. unitSpinner must
     * already be looked up before this runs.
     */
    private void setupUnitSpinner() {
        String[] from = new String[]{"Mengeneinheit"};
        int[] to = new int[]{R.id.text1};
        unitAdapter = new SimpleCursorAdapter(context, R.layout.bau_mobil_spinner_item, AppState.getDatabase().getUnitsCursor(), from, to);
        unitAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);

        unitSpinner.setAdapter(unitAdapter);
    }

    /**
     * Attached to both text fields but does nothing when focus changes.
     */
    final android.view.View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        public void onFocusChange(View view, final boolean hasFocus) {
        }
    };

    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Next on the name field moves focus to the description field; Next from any other
            // field hides the keyboard and clears focus, and failures while hiding are ignored.
            // Returning true consumes the action, while other actions, such as Done on the
            // description field, return false and get the default handling.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (v.getId() == R.id.BezeichnungTxt) {
                    descriptionEdit.requestFocus();
                }
                else {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.clearFocus();
                    } catch (Exception ex) {
                    }
                }
                return (true);
            }
            return (false);
        }
    };

    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());

            switch (id) {
                case R.id.MENU_CANCEL_BUTTON:
                    confirmExit();
                    break;

                case R.id.MENU_SAVE_BUTTON:
                    // customerId > 0 stands for "a unit was selected", because only the spinner
                    // listener sets it, to the selected row's _id. Without it a warning toast is
                    // shown and nothing is saved.
                    if (nachtrag.customerId > 0) {

                        nachtrag.title = nameEdit.getText().toString();
                        nachtrag.description = descriptionEdit.getText().toString();
                        // itemCount carries the ID_LV value taken from the Intent, which goes back
                        // to the caller unchanged.
                        nachtrag.itemCount = lvId;

                        // If saveNachtrag returns false the activity stays open without a message.
                        // Reusing getIntent() as the result hands the caller its original extras
                        // plus NACHTRAG_ID (the voucher's id after saving) and ID_LV.
                        if (AppState.getDatabase().saveNachtrag(nachtrag)) {
                            Intent intent = getIntent();
                            intent.putExtra("NACHTRAG_ID", nachtrag.id);
                            intent.putExtra("ID_LV", nachtrag.itemCount);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    else {
                        AppUtils.showToastWithBackground(context, R.string.validating_LVNachtragMengeneinheit, R.drawable.toastbackground_warning);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The dialog is dismissed on either button; only the positive button finishes the activity
     * with the slide-right animation, and the negative one leaves the entry open.
     */
    public void confirmExit() {
        AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                    }
                }
            });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation instead of finishing right away.
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is what the unit adapter and the warning toast use.
        context = getApplicationContext();
        setContentView(R.layout.leistungnachtrag_edit);

        TextView saveBut = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
        saveBut.setOnClickListener(clickListener);

        saveBut = (TextView) findViewById(R.id.MENU_SAVE_BUTTON);
        saveBut.setOnClickListener(clickListener);

        Intent intent = getIntent();
        // The Intent must carry extras; each key is optional and leaves its field default when
        // absent.
        if (intent.getExtras().containsKey("ID")) {
            entryId = intent.getExtras().getInt("ID");
        }
        if (intent.getExtras().containsKey("ID_LV")) {
            lvId = intent.getExtras().getInt("ID_LV");
        }

        if (intent.getExtras().containsKey("NACHTRAG_ID"))
            nachtragId = intent.getExtras().getInt("NACHTRAG_ID");

        if (intent.getExtras().containsKey("BAUID"))
            bauId = intent.getExtras().getInt("BAUID");

        Building building = null;

        // The building comes from the found voucher's projectId, otherwise from BAUID; a new
        // Voucher(bauId, entryId) is created only when no voucher was found and the building
        // exists.
        nachtrag = AppState.getDatabase().findVoucher(nachtragId);

        if (nachtrag != null) {
            building = AppState.getDatabase().getBuilding(nachtrag.projectId);
        }
        else {
            building = AppState.getDatabase().getBuilding(bauId);
        }

        if (building != null) {

            if (nachtrag == null)
                nachtrag = new Voucher(bauId, entryId);
        }

        // Überschrift mit Nachtrag und aktuellem Bauvorhaben
        String periodname = AppState.getDatabase().findTimesheetRecord(nachtrag.periodId).getStartDateText();
        // MessageFormat fills the title resource with the voucher code, the start date text of the
        // timesheet record for the voucher's periodId, and the building's text, as arguments 0, 1
        // and 2.
        TextView leistunginfoCaption = (TextView)findViewById(R.id.leistunginfo_caption);
        leistunginfoCaption.setText(MessageFormat.format(getString(R.string.title_Nachtraginfo), nachtrag.code, periodname, building.toString()));

        unitSpinner = (Spinner) findViewById(R.id.Mengeneinheit);
        setupUnitSpinner();

        unitSpinner.setSelection(-1);
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With a SimpleCursorAdapter the item at a position is the cursor moved to that
                // row, so "_id" is the selected unit's row id; it is stored in both customerId and
                // supplierId.
                SQLiteCursor cursor = (SQLiteCursor) parent.getItemAtPosition(position);
                Integer itemId = cursor.getInt(cursor.getColumnIndex("_id"));

                nachtrag.customerId = itemId;
                nachtrag.supplierId = itemId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The name field offers Next, which leads to the description field; the description field
        // offers Done, which the editor listener leaves to default handling.
        nameEdit = (EditText) findViewById(R.id.BezeichnungTxt);
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.setOnFocusChangeListener(focusListener);
        nameEdit.setOnEditorActionListener(editorActionListener);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        descriptionEdit = (EditText) findViewById(R.id.BeschreibungTxt);
        descriptionEdit.setFocusable(true);
        descriptionEdit.setFocusableInTouchMode(true);
        descriptionEdit.setOnFocusChangeListener(focusListener);
        descriptionEdit.setOnEditorActionListener(editorActionListener);
        descriptionEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
