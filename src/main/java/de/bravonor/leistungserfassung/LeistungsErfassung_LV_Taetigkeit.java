/*
 * Lets the user edit the activity text of the current work session and move on to the next
 * recording screen. The text field is bound to the session's label by a text watcher, so every
 * edit, including text set by code, updates the shared `AppState.recording` data. Text snippets
 * chosen in a search screen come back through `onActivityResult` and are inserted at the cursor.
 * The keyboard-off button makes the field unfocusable, and a touch or a returned snippet makes it
 * focusable again. The Next action stamps the recording date and saves the recording before it
 * opens the following screen.
 */
package de.bravonor.leistungserfassung;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.TextbausteineSearch;

import java.util.Date;

import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;

import app.model2.WorkSession;

import state.AppState;

public class LeistungsErfassung_LV_Taetigkeit extends SwipeResultActivity implements DialogInterface.OnClickListener {

    private static final String TAG = LeistungsErfassung_LV_Taetigkeit.class.getSimpleName() + ",";

    private Context context;

    // current data
    private WorkSession currentErfassung = null;

    private Button keyboardOffButton = null;
    private Button taetigkeitenButton = null;
    private TextView nextButton = null;

    private boolean textChanged = false;

    private EditText taetigkeitenEdit = null;

    boolean wasFocused = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    // saved data
    private ActivitySavedConfiguration savedConfiguration = null;

    /**
     * Shared handler for all buttons on this screen. Every click vibrates first and is then
     * dispatched by view id.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int resId = v.getId();
            AppUtils.vibrate2(v.getContext());
            switch (resId) {
                case R.id.MENU_CANCEL_BUTTON:
                    // cancel
                    confirmExit();
                    break;
                case R.id.btn_Taetigkeiten:
                    openTextSearch();
                    break;
                case R.id.MENU_NEXT_BUTTON:
                    startNextScreen();
                    break;
                case R.id.MENU_BACK_BUTTON:
                    // back button
                    closeScreen();
                    break;
                case R.id.btn_keyboardOff:
                    // Hides the soft keyboard and makes the field unfocusable so it cannot take
                    // focus back at once. Focus moves to the snippet button. The touch listener
                    // set in onCreate makes the field focusable again.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(taetigkeitenEdit.getWindowToken(), 0);
                    taetigkeitenEdit.clearFocus();
                    taetigkeitenEdit.setFocusableInTouchMode(false);
                    taetigkeitenEdit.setFocusable(false);
                    keyboardOffButton.setVisibility(View.INVISIBLE);
                    taetigkeitenButton.requestFocus();
            }
        }
    };

    /**
     * Shows the keyboard-off button only while the text field has focus. The cast to EditText
     * holds because this listener is attached only to taetigkeitenEdit.
     */
    final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            if (hasFocus) {
                try {
                    int resId = editText.getId();
                    if (resId == R.id.TaetigkeitenTxtEditValue) {
                        keyboardOffButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.i("bau-mobil", TAG + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
                }

            } else {
                int resId = editText.getId();
                if (resId == R.id.TaetigkeitenTxtEditValue) {
                    keyboardOffButton.setVisibility(View.INVISIBLE);
                }
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed snippet search leaves the text unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 3 is the one used by openTextSearch. Focusability is restored because
            // the keyboard-off button may have switched it off.
            case 3:
                taetigkeitenEdit.setFocusableInTouchMode(true);
                taetigkeitenEdit.setFocusable(true);

                if (taetigkeitenEdit.getText().length() > 0) {
                    int currentpos = taetigkeitenEdit.getSelectionStart();

                    // When the cursor is at the end, the snippet goes on a new line with its line
                    // breaks kept. For example, text "abc" with the cursor at 3 and snippet "x\ny"
                    // gives "abc\nx\ny".
                    if (currentpos == taetigkeitenEdit.getText().length()) {
                        taetigkeitenEdit.setText(taetigkeitenEdit.getText() + "\n" + intent.getStringExtra("TXT"));

                    } else {
                        // When the cursor is inside the text, the snippet's line breaks become
                        // spaces and it is inserted after one added space. For example, "abcd"
                        // with the cursor at 2 and snippet "x\ny" gives "ab x ycd".
                        String text = taetigkeitenEdit.getText().toString();

                        String cnt = intent.getStringExtra("TXT");
                        cnt = cnt.replace("\n", " ");

                        String tmp = text.substring(0, currentpos);
                        tmp+=" ";
                        tmp+=cnt;
                        tmp+= text.substring(currentpos);
                        taetigkeitenEdit.setText(tmp);
                    }

                }
                else {
                    // An empty field simply takes the snippet as it is.
                    taetigkeitenEdit.setText(intent.getStringExtra("TXT"));
                }
                // move cursor to the end
                taetigkeitenEdit.setSelection(taetigkeitenEdit.getText().length(),taetigkeitenEdit.getText().length());
        }
    }

    /**
     * Looks up the session by the building id held in savedConfiguration, so savedConfiguration
     * must be set first. The session is assigned before its text is shown, because the text
     * watcher writes into currentErfassung.
     */
    private void loadErfassung() {
        currentErfassung = AppState.recording.findOrder(savedConfiguration.currentBauvorhaben);
        showErfassung(currentErfassung);
    }

    private void showErfassung(final WorkSession erfassung) {
        // If erfassung is null, the resulting exception is only logged and the field keeps its
        // text.
        try {
            taetigkeitenEdit.setText(erfassung.label);
        } catch (Exception e) {
            Log.d("bau-mobil", TAG + "ShowErfassung:" + e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // The back key does not close the screen directly; it goes through confirmExit.
        AppUtils.vibrate2(getAppContext());
        confirmExit();
    }

    private void startNextScreen() {
        // The date reference is set to now and the recording is saved before the next intent is
        // built. The save therefore happens even when buildScreenIntent returns null and nothing
        // opens.
        AppState.recording.setRecordDateRef(new Date());
        AppState.recording.saveWithLock();

        Intent intentNext = AppUtils.buildScreenIntent(getAppContext(), 550, 0);
        if (intentNext != null) {
            // If the target activity is already in the back stack, the activities above it are
            // finished instead of a new copy being stacked.
            intentNext.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The next screen receives the recording's midnight date as milliseconds.
            intentNext.putExtra("STARTDATUM", AppState.recording.getRecordDateMidnight().getTime());
            startActivity(intentNext);
            overridePendingTransition(R.anim.grow_fade_in_center, R.anim.fade_out);
        }
    }

    /**
     * Closes without calling saveWithLock. Label edits stay only in the in-memory session object.
     */
    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    // get new TextbausteinNode
    private void openTextSearch() {
        Intent intentTEXT = new Intent(context, TextbausteineSearch.class);
        // Passes the "BAU" flag to the snippet search; the result arrives in onActivityResult
        // under code 3.
        intentTEXT.putExtra("BAU", true);
        startActivityForResult(intentTEXT, 3);

    }

    @Override
    public void onSelect(int positionCode) {
        // Code 1 acts like back and code 2 like next; any other code is ignored.
        switch (positionCode) {
            case 1:
                closeScreen();
                break;
            case 2:
                startNextScreen();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leistungserfassung_lv_taetigkeiten);

        // On a fresh start, ID and BAUID are read from the intent extras, which must be present.
        // On re-creation, the configuration comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            savedConfiguration = new ActivitySavedConfiguration();
            savedConfiguration.currentId = getIntent().getExtras().getInt("ID");
            savedConfiguration.currentBauvorhaben = getIntent().getExtras().getInt("BAUID");
        } else {
            if (savedInstanceState.containsKey("currentActivityData")) {
                savedConfiguration = savedInstanceState.getParcelable("currentActivityData");
            }
        }
        context = getAppContext();
        // read data
        Intent intent = getIntent();

        taetigkeitenEdit = (EditText) findViewById(R.id.TaetigkeitenTxtEditValue);

        // Set dynamic Focus
        taetigkeitenEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Makes the field focusable again after the keyboard-off button disabled it.
                // Returning false lets normal touch handling continue, such as cursor placement.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                return false;
            }
        });
        taetigkeitenEdit.setOnFocusChangeListener(focusChangeListener);

        // Resolution correction
        if (AppState.screenHeight >= 800) {
            taetigkeitenEdit.setMinLines(10);
        }

        taetigkeitenEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable etaxt) {
                // Mirrors every change into the session label, including the setText calls made by
                // showErfassung and onActivityResult.
                currentErfassung.label = etaxt.toString();
            }

        });

        keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
        // Hidden until the text field gains focus.
        keyboardOffButton.setVisibility(View.INVISIBLE);
        keyboardOffButton.setOnClickListener(clickListener);
        taetigkeitenButton = (Button) findViewById(R.id.btn_Taetigkeiten);
        taetigkeitenButton.setOnClickListener(clickListener);

        // buttons
        TextView cancel = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
        cancel.setOnClickListener(clickListener);
        nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
        nextButton.setOnClickListener(clickListener);
        TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
        backButton.setOnClickListener(clickListener);
        // Runs only after all views and listeners are wired, so the loaded text passes through the
        // watcher into the session.
        loadErfassung();
        // Gives focus to the button so the text field does not start focused.
        taetigkeitenButton.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press asks for confirmation; repeated events go to the
        // superclass. The menu key is consumed and does nothing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            confirmExit();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads on re-creation.
        outState.putParcelable("currentActivityData", savedConfiguration);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

}
