/*
 * Edits one entity in a frameless dialog. A group spinner and a qualification spinner choose its
 * type, and the rows shown below depend on the chosen qualification's level: dates, a reminder, a
 * number, text or a unit label. Choosing a group loads that group's value list into the
 * qualification spinner, and choosing a qualification resets the entity's dates and values and
 * switches the visible rows. Every edit writes straight into the shared entity and sets its
 * deleted field, which Save checks before it starts an upload task. Date pickers, the document
 * picker and the tasks report back through onResult or onActivityResult, and a successful task
 * result is passed to the host's callback before the dialog closes.
 */
package app.devicedetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.QualifikationAdapter;
import app.model.ResultCallback;
import app.model.ValueList;
import app.model2.CostCenter;
import app.model2.Entity;
import app.model2.RecordDetails;
import app.task.FeatureDeleteTask;
import app.task.MerkmalUploadTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.WheelDateChoiceFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import state.AppState;

/**
 * Serves as the ResultCallback for the date pop-ups and for the upload and delete tasks, and
 * onResult tells them apart by the type of the result object.
 */
public class MerkmalEditFragment extends DialogFragment implements ResultCallback {
    private static final String TAG = MerkmalEditFragment.class.getSimpleName();
    /**
     * onActivityResult compares against this value, so only the document picker's reply is handled
     * here.
     */
    private final Integer requestCode = 25; // Add dokument request
    private Context context = null;
    /**
     * Edited in place: each control writes its fields directly, and this same instance goes to the
     * upload and delete tasks and back to dialogListener.
     */
    private Entity merkmal = null;
    private SimpleCursorAdapter groupAdapter = null;
    private QualifikationAdapter qualifikationAdapter = null;
    private ArrayList<Integer> qualifikationIds = null;
    private FragmentManager fragmentManager;
    /**
     * Set only when the context given to newInstance implements ResultCallback; while it is null,
     * a successful upload or delete leaves the dialog open.
     */
    private ResultCallback dialogListener = null;
    private Spinner groupSpinner;
    private Spinner qualifikationSpinner = null;
    private EditText merkmalEdit;
    private TableLayout editTableLayout;
    /**
     * These rows and fields are shown or hidden by showQualifikationControls according to the
     * qualification level.
     */
    TableRow wertZahlRow = null;
    TableRow erinnerungRow = null;
    TableRow vonBisLabelRow = null;
    TableRow vonBisEditRow = null;
    TextView wertString = null;
    TextView zahlEinheit = null;
    CheckBox erinnerungCheckBox = null;
    private TextView qualifikationLabel = null;
    private Button gueltigAbButton = null;
    private Button gueltigBisButton = null;
    private Button erinnerungDatumButton = null;
    private Button keyboardOffButton = null;
    /**
     * Formats the stored amount for the value field and always shows two fraction digits, so 0.0
     * is displayed with two zero decimals in the default locale's symbols.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#,##,###,##0.00");
    private boolean suppressTextWatch = false;

    /**
     * Default-locale parser used by parseValue, so input must use that locale's decimal separator,
     * the same one numberKeyListener accepts.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * The entity, context and collaborators are kept in fields and not in the argument bundle, so
     * a fragment the system recreates has merkmal null and onResume closes it. A null id list
     * marks the entity visible and later disables both spinners; a non-null list is filtered out
     * of the qualifications offered.
     */
    public static MerkmalEditFragment newInstance(Context context, Entity entity, FragmentManager fm, ArrayList<Integer> qualiIds) {
        MerkmalEditFragment f = new MerkmalEditFragment();
        f.setArguments(new Bundle());
        f.context = context;
        f.qualifikationIds = qualiIds;
        f.merkmal = entity;
        if (qualiIds == null) {
            entity.visible = true;
        }
        f.fragmentManager = fm;
        if (context instanceof ResultCallback) {
            f.dialogListener = (ResultCallback) context;
        }
        return f;
    }

    /**
     * Binds the group cursor to the spinner and preselects the row whose first column equals the
     * given id; if no row matches, the spinner stays on its first row. Any failure is only logged,
     * which leaves the spinner without an adapter.
     */
    private void fillGroupSpinner(int intialGroupId) {
        // Das Cursor/Adapter Paar wird aufgebaut
        String[] uiBindFrom = {"Bezeichnung"};
        try {
            int[] uiBindTo = {R.id.text1};
            groupAdapter = new SimpleCursorAdapter(context, R.layout.bau_mobil_spinner_item, AppState.getDatabase().getMeasurementCursor(), uiBindFrom, uiBindTo);
            groupAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
            groupSpinner.setAdapter(groupAdapter);
            for (int i = 0; i < groupSpinner.getCount(); i++) {
                Cursor c = (Cursor) groupAdapter.getItem(i);
                // Column 0 of the cursor is read as the group id, and the group selection listener
                // reads the same column.
                int groupId = c.getInt(0);
                if (groupId == intialGroupId) {
                    groupSpinner.setSelection(i);
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + ex.getMessage());
        }
    }

    private void fillQualifikationSpinner(ValueList<RecordDetails> qualiList) {
        try {
            // The edit table stays hidden unless the list passed in has at least one entry.
            editTableLayout.setVisibility(View.INVISIBLE);
            qualifikationAdapter = new QualifikationAdapter(context, R.layout.qualifikation_item, qualiList);
            qualifikationAdapter.setDropDownViewResource(R.layout.qualifikation_dropdown_item);
            qualifikationSpinner.setAdapter(qualifikationAdapter);
            if (qualifikationAdapter.getCount() > 0) {
                editTableLayout.setVisibility(View.VISIBLE);
                // Preselects the entry whose kind matches the entity's current kind; if none
                // matches, the first entry stays selected and its selection handler applies it as
                // a new qualification.
                for (int i = 0; i < qualifikationSpinner.getCount(); i++) {
                    if (((RecordDetails) qualifikationSpinner.getItemAtPosition(i)).kind == merkmal.kind) {
                        qualifikationSpinner.setSelection(i);
                        break;
                    }
                }
                qualifikationSpinner.setVisibility(View.VISIBLE);
                qualifikationLabel.setText(R.string.Qualifikation_label);
            } else {
                qualifikationLabel.setText(R.string.label_allUsed);
                qualifikationSpinner.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "setQualificationSpinnerList:" + e.getMessage());
        }
    }

    /**
     * Runs after the picker returns: it stores the display name in note, keeps the URI and flags
     * the entity so Save uploads it. If the name lookup throws, the exception comes before any
     * assignment, so the entity is left unchanged and the error is only logged.
     */
    private void addDocument(Uri data) {
        try {
            String fname = this.getFileName(data);
            merkmal.note = fname;
            merkmal.uri = data;
            merkmal.deleted = true;
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "  AddDokumentFile:" + e.getMessage());
        }
    }

    /**
     * Sets hidden before it hands the entity to the delete task; the task reports back through
     * onResult, where a result of 204 or 1 passes the entity on and closes the dialog.
     */
    private void deleteDocument() {
        merkmal.hidden = true;
        FeatureDeleteTask deleteTask = new FeatureDeleteTask(this.context, this);
        deleteTask.execute(merkmal);

    }

    /**
     * Applies a newly selected qualification. When its kind differs, published is set so the
     * reminder checkbox listener ignores the setChecked call in showQualifikationControls, and the
     * entity's dates, value and code are reset to defaults derived from rd. Selecting the same
     * kind again, as when the spinner preselects the current one, only refreshes photo and the
     * visible controls.
     */
    private void onQualifikationSelected(RecordDetails rd) {
        if (merkmal.kind != rd.kind) {
            Log.d("bau-mobil", TAG + " Qualifikation Changed from " +
                    String.valueOf(merkmal.kind) + " to:" + String.valueOf(rd.kind));
            merkmal.published = true; // Qualifikation changed
            // parentId receives rd.count here, replacing the group id that the group spinner
            // listener stored.
            merkmal.parentId = rd.count;
            if (merkmal.level != rd.orderId ||
                    ((merkmal.createdAt == null) || merkmal.kind != rd.kind)) {
                merkmal.kind = rd.kind;
                Log.d("bau-mobil", TAG + " Qualifikation Typ Changed from " +
                        String.valueOf(merkmal.level) + " to:" + String.valueOf(rd.orderId));
                // All three dates start at today at midnight: clear() before set() drops the time
                // fields, so the dates differ only by day.
                Calendar today = Calendar.getInstance();
                Calendar todayWithoutTime = Calendar.getInstance();
                todayWithoutTime.clear();
                todayWithoutTime.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)); // initialize with today without of the time
                merkmal.level = rd.orderId;
                merkmal.closedAt = todayWithoutTime.getTime();
                merkmal.updatedAt = todayWithoutTime.getTime();
                merkmal.createdAt = todayWithoutTime.getTime();
                merkmal.closedAt = todayWithoutTime.getTime();
                merkmal.code = null;
                merkmal.amount = 0.0;
                merkmal.deleted = true;
                merkmal.photo = rd;
                // The calendar restarts from createdAt. When positionId is positive, updatedAt
                // becomes createdAt plus that many months; for example, positionId 12 gives the
                // same day one year later.
                today.setTime(merkmal.createdAt);
                if ((merkmal.photo != null) && (merkmal.photo.positionId > 0)) {
                    today.add(Calendar.MONTH, merkmal.photo.positionId); // set size of interval
                    merkmal.updatedAt = today.getTime();
                    merkmal.active = merkmal.photo.locked;
                }
                // Reminder date: closedAt is photo.level days before updatedAt, and active is
                // switched on; for example, level 14 with updatedAt on the 20th gives the 6th of
                // that month.
                if ((merkmal.photo != null) && (merkmal.photo.level > 0)) {
                    today.setTime(merkmal.updatedAt);               //   Set Reminder date
                    today.add(Calendar.DAY_OF_YEAR, merkmal.photo.level * -1);
                    merkmal.closedAt = today.getTime();
                    merkmal.active = true;
                }
            }
            merkmal.deleted = true;
        }
        merkmal.photo = rd;
        showQualifikationControls();
    }

    /**
     * Hides every optional row, then shows the ones the current level needs: 1 shows both date
     * rows, 2 the reminder row, 3 the number row, 4 the text field, and 10 or 11 only a unit
     * label. The reminder row is also shown whenever photo.locked is set. photo must be non-null,
     * so this method runs only after onQualifikationSelected has assigned it.
     */
    private void showQualifikationControls() {
        wertZahlRow.setVisibility((View.GONE));
        erinnerungRow.setVisibility((View.GONE));
        vonBisLabelRow.setVisibility((View.GONE));
        vonBisEditRow.setVisibility((View.GONE));
        wertString.setVisibility((View.INVISIBLE));
        zahlEinheit.setVisibility((View.INVISIBLE));
        // Runs while published may still be true from a qualification change, so the checkbox
        // listener then only toggles the date button and does not write to the entity.
        erinnerungCheckBox.setChecked(merkmal.active);
        if (merkmal.photo.locked) {
            erinnerungRow.setVisibility((View.VISIBLE));
            this.erinnerungDatumButton.setText(AppUtils.formatMediumDate(merkmal.closedAt));
        }
        switch (merkmal.level) {
            case 1: // Date Show
                vonBisLabelRow.setVisibility((View.VISIBLE));
                vonBisEditRow.setVisibility((View.VISIBLE));
                gueltigBisButton.setText(AppUtils.formatMediumDate(merkmal.updatedAt));
                gueltigAbButton.setText(AppUtils.formatMediumDate(merkmal.createdAt));
                break;
            case 2:
                erinnerungRow.setVisibility((View.VISIBLE));
                break;
            case 3:
                wertZahlRow.setVisibility((View.VISIBLE));
                break;
            case 4:
                wertString.setVisibility((View.VISIBLE));
                // TextChangedListener
                wertString.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Copies the text into code on every edit and marks the entity changed for
                        // Save.
                        merkmal.code = s.toString();
                        merkmal.deleted = true;
                    }
                });
                break;
            case 10:
                zahlEinheit.setText(R.string.label_Std);
                zahlEinheit.setVisibility((View.VISIBLE));
                break;
            case 11:
                zahlEinheit.setText(R.string.label_KM);
                zahlEinheit.setVisibility((View.VISIBLE));
                break;
        }
        // Clearing published lets later user clicks on the reminder checkbox write active and flag
        // the change.
        merkmal.published = false;
    }

    /**
     * Builds the document picker intent and starts it with requestCode so that onActivityResult
     * can recognise the reply.
     */
    private void pickDocument() {
        Intent intent;

        // Samsung devices: use the My Files picker
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            // This vendor picker action gets only a wildcard content type, so the MIME list below
            // does not apply on that path.
            intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent.putExtra("CONTENT_TYPE", "*/*");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {

            String[] mimeTypes = {
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                    "text/plain",
                    "application/pdf",
                    "application/zip",
                    "application/vnd.android.package-archive"};

            // The type is a wildcard so that EXTRA_MIME_TYPES can list several types.
            // CATEGORY_OPENABLE limits the results to URIs that can be opened as streams, and
            // EXTRA_LOCAL_ONLY asks for content already on the device.
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        startActivityForResult(intent, requestCode);
    }


    /**
     * Parses with the default-locale format and stores the result in amount. NumberFormat.parse
     * reads the longest leading number and ignores trailing characters; text that does not start
     * with a number throws, the exception is swallowed, and amount keeps its old value.
     */
    private void parseValue(String valueInput) {
        try {
            Number number = numberFormat.parse(valueInput);
            merkmal.amount = number.doubleValue();
        } catch (Exception ex) {

        }
    }

    /**
     * Refreshes the date buttons and the text field after a date pick. Setting merkmalEdit's text
     * here fires its watcher, which copies the label back and sets deleted again.
     */
    private void updateDisplay() {
        switch (merkmal.level) {
            case 1: // Date Show
                gueltigBisButton.setText(AppUtils.formatMediumDate(merkmal.updatedAt));
                gueltigAbButton.setText(AppUtils.formatMediumDate(merkmal.createdAt));
                break;
            case 2: // Datum display;
                erinnerungDatumButton.setText(AppUtils.formatMediumDate(merkmal.closedAt));
                break;
            default:
                break;
        }
        merkmalEdit.setText(merkmal.label);
        erinnerungDatumButton.setText(AppUtils.formatMediumDate(merkmal.closedAt));
        erinnerungDatumButton.setText(AppUtils.formatMediumDate(merkmal.closedAt));
    }

    private void closeDialog() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Dispatches every button click by view id after a short vibration.
     */
    private final View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = v.getId();
                    AppUtils.vibrate2(v.getContext());
                    switch (n) {
                        case R.id.btn_AddDocument:
                            if (merkmal.note == null || merkmal.note.isEmpty()) {   // No Document at the moment
                                pickDocument();
                            } else {
                                // Ask if the document should be replaced
                                String message = MessageFormat.format(context.getString(R.string.Dialog_Update_newDokument), merkmal.note);
                                // The confirmation text inserts the current document name into the
                                // resource pattern through MessageFormat; only the positive button
                                // starts a new pick.
                                AppUtils.showIconDialog(context, message, AppUtils.DialogButtons.YESNO, R.drawable.waring, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            pickDocument();
                                        }
                                    }
                                });
                            }
                            break;
                        case R.id.btn_keyboardOff:
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(merkmalEdit.getWindowToken(), 0);
                            break;
                        case R.id.btn_DeleteDocument:
                            if (merkmal.note != null && !merkmal.note.isEmpty()) {   // Only when a document exists
                                String message = MessageFormat.format(context.getString(R.string.Dialog_Delete_Dokument), merkmal.note);
                                AppUtils.showIconDialog(context, message, AppUtils.DialogButtons.YESNO, R.drawable.waring, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            deleteDocument();
                                        }
                                    }
                                });
                            }
                            break;
                        // Uploads only when some edit has set deleted; otherwise Save does nothing
                        // and the dialog stays open. The task's result arrives in onResult.
                        case R.id.Button_Save:
                            if (merkmal.deleted) {
                                MerkmalUploadTask upload = new MerkmalUploadTask(context, MerkmalEditFragment.this);
                                upload.execute(merkmal);
                            }
                            break;
                        case R.id.Button_Abbruch:
                            closeDialog();
                            break;
                        // Each date button opens a pop-up with its own key and the current date;
                        // onResult dispatches on these same key strings to decide which date field
                        // to update.
                        case R.id.Button_gueltigbis_Datum: {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            DatePopUpDialog.newInstance(context, "BISDATUM", MerkmalEditFragment.this, merkmal.updatedAt,
                                    context.getString(R.string.label_gueltigbis)).show(ft, "DatePopUpDialog");
                        }
                        break;
                        case R.id.Button_gueltigab_Datum: {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            DatePopUpDialog.newInstance(context, "ABDATUM", MerkmalEditFragment.this, merkmal.createdAt,
                                    context.getString(R.string.label_gueltigab)).show(ft, "DatePopUpDialog");
                        }
                        break;
                        case R.id.Button_Erinnerungs_Datum: {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            DatePopUpDialog.newInstance(context, "ERDATUM", MerkmalEditFragment.this, merkmal.closedAt,
                                    context.getString(R.string.label_erinnerungsDatum)).show(ft, "DatePopUpDialog");
                        }
                        break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Returns the display name of a content URI from its OpenableColumns.DISPLAY_NAME column and
     * falls back to the last path segment; for example, a path ending in /docs/plan.pdf gives
     * plan.pdf. The finally block closes the cursor even if reading fails. The Range lint check is
     * suppressed because getColumnIndex can return -1.
     */
    @SuppressLint("Range")

    public String getFileName(Uri uri) {

        String result = null;

        if (uri.getScheme().equals("content")) {

            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

        }

        // Reached for URIs that are not content URIs, or when the query returned no row or no
        // name.
        if (result == null) {

            result = uri.getPath();

            int cut = result.lastIndexOf('/');

            if (cut != -1) {

                result = result.substring(cut + 1);

            }

        }

        return result;

    }

    /**
     * Closes the dialog when there is no entity to edit.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (merkmal == null) {
            closeDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Handles two kinds of callback. A date picker result updates the matching date field and
     * recomputes the dates that depend on it. An Integer result of 204 or 1 from the upload or
     * delete task hands the entity to dialogListener and closes the dialog. Any other result is
     * ignored.
     */
    @Override
    public void onResult(Object result) {

        if (result != null && result instanceof WheelDateChoiceFragment) {
            WheelDateChoiceFragment dp = (WheelDateChoiceFragment) result;
            Calendar today = Calendar.getInstance();
            switch (dp.getTitle()) {
                // When photo.locked is set, a new gueltigAb date moves the end date forward by
                // positionId months. The level offset is then subtracted from whatever date the
                // calendar holds: the new end date if it was moved, otherwise the start date
                // itself. For example, level 7 without locked puts closedAt 7 days before
                // createdAt.
                case "ABDATUM":
                    merkmal.createdAt = dp.getSelectedDate();
                    today.setTime(merkmal.createdAt);
                    if (merkmal.photo != null && merkmal.photo.locked) {
                        today.add(Calendar.MONTH, merkmal.photo.positionId);
                        merkmal.updatedAt = today.getTime();
                        merkmal.active = true;
                    }
                    if ((merkmal.photo != null) && (merkmal.photo.level > 0)) {
                        today.add(Calendar.DAY_OF_YEAR, merkmal.photo.level * -1);
                        merkmal.closedAt = today.getTime();
                        merkmal.active = true;
                    }
                    break;
                // A new end date only recomputes the reminder date, level days earlier, when level
                // is positive.
                case "BISDATUM":
                    merkmal.updatedAt = dp.getSelectedDate();
                    if ((merkmal.photo != null) && (merkmal.photo.level > 0)) {
                        today = Calendar.getInstance();
                        today.setTime(merkmal.updatedAt);
                        today.add(Calendar.DAY_OF_YEAR, merkmal.photo.level * -1);
                        merkmal.closedAt = today.getTime();
                        merkmal.active = true;
                    }
                    break;
                case "ERDATUM":
                    merkmal.closedAt = dp.getSelectedDate();
                    break;
            }
            // Any date pick counts as a change for Save, even if the same date was chosen again.
            merkmal.deleted = true;
            updateDisplay();
        } else if (result != null && result instanceof Integer && ((Integer) result == 204 || (Integer) result == 1)) {
            if (dialogListener != null) {
                dialogListener.onResult(merkmal);
                closeDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without a frame, over a translucent theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
    }

    /**
     * Handles only this fragment's request code with RESULT_OK; a cancelled pick leaves the entity
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                Log.i("bau-mobil", " got Data:" + uri.toString());
                this.addDocument(uri);
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * When the value field gains focus, places the cursor just before the default locale's decimal
     * separator; for example, in 12,50 with a comma separator the cursor goes to index 2. If the
     * text has no separator, indexOf gives -1, setSelection throws, and the exception is only
     * logged.
     */
    final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.i("bau-mobil", TAG + "onFocusChange:" + String.valueOf(hasFocus));
            if (hasFocus) {  // Position cursor in front of the decimal separator
                try {
                    DecimalFormatSymbols sym = new DecimalFormatSymbols();
                    EditText edit = (EditText) v;
                    edit.setSelection(edit.getText().toString().indexOf(sym.getDecimalSeparator()));
                } catch (Exception ex) {
                    Log.i("bau-mobil", TAG + "InputValueFocusChangedListener:" + ex.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * On the keyboard's Next action for the ZaehlerValue field, parses its text, moves focus to
     * the keyboard-off button and hides the soft keyboard; returning true consumes the action. Any
     * other field returns false, so the default handling applies.
     */
    final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                switch (v.getId()) {
                    case R.id.ZaehlerValue:
                        parseValue(v.getText().toString());
                        Log.i("bau-mobil", TAG + "InputValueEditorActionListener: Z\u00e4hlerValue");
                        keyboardOffButton.requestFocus();
                        try {
                            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        } catch (Exception ex) {
                        }
                        result = true;  // action consumed
                        break;
                    default:
                        break;

                }
            }
            return result;
        }
    };

    /**
     * Restricts typed characters to digits and the default locale's decimal separator, so grouping
     * separators cannot be typed, even though decimalFormat inserts them when the field is filled.
     */
    NumberKeyListener numberKeyListener = new NumberKeyListener() {

        DecimalFormatSymbols sym = new DecimalFormatSymbols();

        private char[] decimal_char = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', sym.getDecimalSeparator()};
        private final char[] grouping_char = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', sym.getGroupingSeparator()};

        @Override
        protected char[] getAcceptedChars() {
            return decimal_char;
        }

        // Returns one of two fixed input type values, chosen by the decimal-keyboard setting.
        @Override
        public int getInputType() {
            if (AppState.getSettings().isUseDecimalKeyBoard()) {
                return 8338;
            } else {
                return 532625;
            }
        }
    };

    /**
     * Builds and wires the dialog only when an entity is present; otherwise the bare layout is
     * returned and onResume closes the dialog. The group spinner is filled first, its selection
     * listener fills the qualification spinner, and that spinner's listener calls
     * onQualifikationSelected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.geraete_merkmal_edit, container, false);
        CostCenter kst = null;
        this.context = inflater.getContext();
        TextView title = (TextView) dialogView.findViewById(R.id.geratemerkmal_title);
        if (this.merkmal != null) {
            // The title shows the cost center looked up by the entity's rowCount, with "???"
            // passed as the second argument; its kind chooses one of two icons.
            kst = AppState.getDatabase().getCostCenter(this.merkmal.rowCount, "???");
            title.setText(kst.toString());
            if ("FA".equals(kst.kind)) {
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fahrzeug, 0, 0, 0);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bagger, 0, 0, 0);
            }
            groupSpinner = (Spinner) dialogView.findViewById(R.id.merkmalgruppe_spinner);
            groupSpinner.setSelected(true);
            fillGroupSpinner(merkmal.parentId);
            // With a null id list the group cannot be changed.
            if (qualifikationIds == null) {
                groupSpinner.setEnabled(false);
            }
            wertZahlRow = dialogView.findViewById(R.id.WertZahlRow);
            erinnerungRow = dialogView.findViewById(R.id.ErinnerungRow);
            vonBisLabelRow = dialogView.findViewById(R.id.VonBisLabelRow);
            vonBisEditRow = dialogView.findViewById(R.id.VonBisEditRow);
            wertString = dialogView.findViewById(R.id.WertString);
            zahlEinheit = dialogView.findViewById(R.id.ZahlEinheit);

            gueltigBisButton = dialogView.findViewById(R.id.Button_gueltigbis_Datum);
            gueltigAbButton = dialogView.findViewById(R.id.Button_gueltigab_Datum);

            gueltigBisButton.setOnClickListener(clickListener);
            gueltigAbButton.setOnClickListener(clickListener);
            erinnerungDatumButton = dialogView.findViewById(R.id.Button_Erinnerungs_Datum);
            erinnerungDatumButton.setOnClickListener(clickListener);
            editTableLayout = dialogView.findViewById(R.id.EditTableLayout);
            erinnerungCheckBox = dialogView.findViewById(R.id.ErinnerungCheckBox);

            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                    try {
                        SQLiteCursor c = (SQLiteCursor) parent.getItemAtPosition(arg2);
                        Integer groupID = c.getInt(0);
                        merkmal.parentId = groupID;
                        ValueList<RecordDetails> qualis = AppState.getDatabase().loadValueList(groupID, 1, AppState.getSettings().getLocale());
                        // Qualifications whose ids are in qualifikationIds are filtered out. With
                        // a null list, all of them are shown but the spinner is disabled, so the
                        // preselected one stays.
                        if (qualifikationIds != null) {
                            fillQualifikationSpinner(qualis.filterOut(qualifikationIds));
                        } else {
                            fillQualifikationSpinner(qualis);
                            qualifikationSpinner.setEnabled(false);
                        }
                    } catch (Exception ex) {
                        Log.e("bau-mobil", TAG + " MerkmalSpinner omItemSelected ex:" + ex.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            ((Button) dialogView.findViewById(R.id.Button_Abbruch)).setOnClickListener(clickListener);
            Button b = ((Button) dialogView.findViewById(R.id.Button_Save));
            b.setOnClickListener(clickListener);
            keyboardOffButton = (Button) dialogView.findViewById(R.id.btn_keyboardOff);
            keyboardOffButton.setOnClickListener(clickListener);
            ((Button) dialogView.findViewById(R.id.btn_AddDocument)).setOnClickListener(clickListener);
            ((Button) dialogView.findViewById(R.id.btn_DeleteDocument)).setOnClickListener(clickListener);
            qualifikationLabel = (TextView) dialogView.findViewById(R.id.qualispinnerlabel);
            qualifikationSpinner = (Spinner) dialogView.findViewById(R.id.qualifikations_spinner);
            qualifikationSpinner.setVisibility(View.INVISIBLE);
            qualifikationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                    RecordDetails rd = (RecordDetails) qualifikationSpinner.getItemAtPosition(arg2);
                    onQualifikationSelected(rd);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //  NOP
                }
            });
            // The listener writes active only when published is false, so a setChecked call made
            // during a qualification change is not counted as a user edit.
            if (erinnerungCheckBox != null) {
                erinnerungCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            erinnerungDatumButton.setVisibility(View.VISIBLE);
                        } else {
                            erinnerungDatumButton.setVisibility(View.INVISIBLE);
                        }
                        if (isChecked != merkmal.active && merkmal.published == false) { // Wenn Qualifikation des Merkmals geaendert wird oder Setup erfolgt  dann überspringen
                            merkmal.active = isChecked;
                            merkmal.deleted = true;
                        }
                    }
                });
            }

            // Input Value

            EditText editValue = (EditText) dialogView.findViewById(R.id.WertZahlValue);
            // The initial text is set before the watcher is attached, so filling the field does
            // not flag a change.
            editValue.setText(decimalFormat.format(merkmal.amount));
            editValue.setFocusable(true);
            editValue.setFocusableInTouchMode(true); // == Touch, to get an OnFocusChangeEvent (focusListener)
            editValue.setOnFocusChangeListener(focusListener);
            editValue.setKeyListener(numberKeyListener);
            editValue.setOnEditorActionListener(editorListener); // enter Key on NumPad
            editValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editValue.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        // Empty input is skipped, and amount keeps its last parsed value.
                        if (s == null || s.length() <= 0 || suppressTextWatch) {
                            Log.e("bau-mobil", TAG + "this should not happen");
                            return;
                        }
                        NumberFormat.getNumberInstance();
                        try {
                            parseValue(s.toString());
                        } catch (Exception ex) {
                            Log.e("bau-mobil", TAG + "get Anfangsstand:" + ex.getLocalizedMessage());
                        }
                    } catch (Exception ex) {
                        Log.e("bau-mobil", TAG + "afterTextChanged:" + ex.getMessage(), ex);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Flags the change on every keystroke, even when the text does not parse.
                    merkmal.deleted = true;  // data changed
                }
            });

            // Controls for other types

            merkmalEdit = (EditText) dialogView.findViewById(R.id.editMerkmal);
            // The label is copied in before its watcher is attached, so loading it does not flag a
            // change; after that, the watcher copies every edit into label.
            String s = merkmal.label;
            if (s != null) {
                merkmalEdit.setText(s);
            }
            merkmalEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    merkmal.label = s.toString();
                    merkmal.deleted = true;
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }
        return dialogView;
    }

}
