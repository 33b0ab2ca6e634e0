/*
 * Screen for entering extra information on the current order: a free text, a weather condition
 * picked from a database cursor, and a minimum and maximum temperature on two wheels. Every edit
 * is written straight into the PlanningRemark that getInfoData finds, or creates, in
 * AppState.recording's vehicle assignments, so there is no separate save step. Picking a weather
 * row stores its key and calls updateWheels, which moves the wheels under the updatingWheels guard
 * so that saveWheelValue does not write those moves back. The menu buttons, the back key and
 * swipes lead either to screen 121 or to a device screen built from a list of ids.
 */
package de.bravonor.stundenerfassung.auftragbezogen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.TextbausteineSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.OffsetNumberPicker;
import app.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import app.model.SwipeListener;
import app.model.SwipeResultActivity;

import app.model2.PlanningRemark;

import state.AppState;

public class ErfassungZusatzInfo extends SwipeResultActivity {

	/**
	 * Ends with a comma because log lines append their message directly after it.
	 */
	static private final String TAG = ErfassungZusatzInfo.class.getSimpleName() + ",";

	/**
	 * Carries the id list taken from the starting intent; it is put into the instance state so
	 * that it survives re-creation.
	 */
	private ActivitySavedConfiguration savedConfiguration;
    private EditText infoText;
    private Spinner weatherSpinner;
    private Button keyboardOffButton = null;
    /**
     * True between the start and end of a scroll, so that the change listener skips the
     * intermediate values and only the final one is saved.
     */
    protected boolean scrolling;
  
    private WheelAdapter wheelAdapter = null;
    private PlanningRemark infoData = null;
    private OffsetNumberPicker tempAdapter = null;
    private SimpleCursorAdapter cursorAdapter = null;
    /**
     * Set while updateWheels moves the wheels in code, so that saveWheelValue returns without
     * writing back.
     */
    private boolean updatingWheels = false;
    private WheelView maxTempWheel = null;
	private WheelView minTempWheel = null;

    /**
     * Ensures the min-above-max warning toast appears once per invalid stretch; it is cleared as
     * soon as min is no longer above max.
     */
    private boolean wrongTempWarned = false;
    
    private Context context = null;

    private List<SwipeListener> conditions = new LinkedList<SwipeListener>();

    /**
     * Replaced on every getInfoData call, so it only holds the result of the last lookup.
     */
    private PlanningRemark cachedInfoData = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auftrag_info_erfassung);

        savedConfiguration = new ActivitySavedConfiguration();

        // A restored instance state wins; the intent's "IDs" list is copied only on a fresh start.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("currentActivityData")) {
                savedConfiguration = savedInstanceState.getParcelable("currentActivityData");
            }
        } else {
            if (this.getIntent().getExtras().containsKey("IDs")) {
                savedConfiguration.ids.addAll(getIntent().getExtras().getIntegerArrayList("IDs"));
            }
        }

        TextView AuftragTv = (TextView)findViewById(R.id.AuftragInfo);
        AuftragTv.setText(AppState.recording.getCurrentOrder().getCostCenter().toString());
		((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.MENU_NEXT_BUTTON)).setOnClickListener(buttonClickListener);

		minTempWheel = (WheelView)findViewById(R.id.wheel_MinTemp);
		context = this;
		// One adapter spanning -50 to 50 serves both wheels. saveWheelValue parses the item text
		// back into a number, and applyOffset turns a stored number into a wheel item index.
		tempAdapter = new OffsetNumberPicker(this, -50, 50);

		minTempWheel.setViewAdapter(tempAdapter);
		maxTempWheel = (WheelView)findViewById(R.id.wheel_MaxTemp);
		maxTempWheel.setViewAdapter(tempAdapter);
		
		// The max wheel saves when its scroll finishes; the min wheel saves through the change
		// listener while no scroll flag is set.
		maxTempWheel.addScrollingListener(wheelScrollListener);
		minTempWheel.addChangingListener(wheelChangedListener);

        //spinner
        weatherSpinner = (Spinner)findViewById(R.id.Wetter_select_spinner);
        weatherSpinner.setSelected(true);

		weatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Column 0 of the selected cursor row is the condition key; it is stored as the
				// remark's position, and updateWheels then enables or disables the wheels based on
				// it.
				Integer beStd = ((SQLiteCursor) parent.getItemAtPosition(position)).getInt(0);
				getInfoData().position = beStd;
				updateWheels();
			}

			public void onNothingSelected(AdapterView<?> parent) {}

        });

		// Must come before selectWeather, which reads the cursor of the adapter created here.
		initWeatherSpinner();
		selectWeather();

		infoText = (EditText)findViewById(R.id.edit_ZusatzInfotxt);
		// Pre-fills the text from the stored remark, so returning to this screen shows earlier
		// input.
		infoText.setText(getInfoData().text);

        //text listening
        infoText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        infoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // On Done the keyboard and the off button are hidden; if that throws, false lets
                // the default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        keyboardOffButton.setVisibility(View.GONE);
                    } catch (Exception error) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
		});

		infoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        keyboardOffButton.setVisibility(View.VISIBLE);
                        // Places the caret at the end, so inserted templates and typing continue
                        // the existing text.
                        infoText.setSelection(infoText.getText().length(), infoText.getText().length());
                    } else {
                        keyboardOffButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        });

        //keyboard off button
        keyboardOffButton = (Button) findViewById(R.id.keyboardOff);
        keyboardOffButton.setOnClickListener(buttonClickListener);
        keyboardOffButton.setVisibility(View.VISIBLE);

        infoText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every edit, including setText calls from this class, is mirrored into the remark's
            // text immediately.
            public void afterTextChanged(Editable s) {
                try {
                    getInfoData().text = s.toString();
                } catch (Exception e) {
                    Log.e("bau-mobil", TAG + ", infotxt.addTextChangedListener:" + e.getMessage());
                }
            }
        });

        //vorlage button
        TextView vorlageButton = (TextView)findViewById(R.id.MENU_VORLAGE_BUTTON);
        vorlageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppUtils.vibrate2(v.getContext());
                Intent i = new Intent(v.getContext(), TextbausteineSearch.class);
                // Request code 2 opens the template search; onActivityResult takes any OK result
                // without checking the code.
                startActivityForResult(i, 2);
            }
        });

        //delete button
        TextView deleteButton = (TextView)findViewById (R.id.MENU_DELETE_BUTTON);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppUtils.showResourceDialog(v.getContext(), R.string.Dialog_deleteInfoText, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button clears the field, and the TextWatcher then
                        // empties the stored text as well; any button dismisses the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            infoText.setText("");
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Scans the cursor for the row whose column 0 equals the stored key and selects that row. If
     * no row matches, the loop runs past the last row, so the position equals the count and the
     * selection stays unchanged. Example: keys 0, 1, 2 with stored key 5 end at position 3 of 3,
     * so nothing is selected.
     */
    private void selectWeather(){
    	Cursor cursor = cursorAdapter.getCursor();
    	
    	if (cursor.moveToFirst()) {
    		   while (cursor.getPosition() < cursor.getCount()) {    			   
    			   int BedingungKZ = cursor.getInt(0);
    			   if (BedingungKZ == getInfoData().position) {
    				   break;
    			   }
    			   cursor.moveToNext();
    		   }
    		}
    	
	    if(cursor.getPosition()< cursor.getCount()){
	         weatherSpinner.setSelection(cursor.getPosition());
	    }

    }

    private void updateWheels() {
  		// The wheels are usable only when a condition key of 0 or more is stored.
  		minTempWheel.setEnabled(getInfoData().position >= 0);
  		maxTempWheel.setEnabled(getInfoData().position >= 0);
  		// The guard must wrap both setCurrentItem calls, otherwise the change listener would save
  		// the animated intermediate values as user input.
  		updatingWheels = true;
    	if (getInfoData().position >= 0) {
    		minTempWheel.setCurrentItem(tempAdapter.applyOffset(getInfoData().defaultLength), true);
    		maxTempWheel.setCurrentItem(tempAdapter.applyOffset(getInfoData().maxLength), true);
    	} else {
    		// Without a valid condition, both wheels are reset to the first item.
    		minTempWheel.setCurrentItem(0);
    		maxTempWheel.setCurrentItem(0);
    	}
    	updatingWheels = false;
    }

    private PlanningRemark getInfoData() {
        // Looks up the remark for the current order on every call; if there is none, one is
        // created and added, so later calls find that same object.
        cachedInfoData = (PlanningRemark) AppState.recording.getVehicleAssignments().findMatch(AppState.recording.getCurrentOrder());
        if (cachedInfoData == null) {
            cachedInfoData = new PlanningRemark(AppState.recording.getCurrentOrder());
            AppState.recording.getVehicleAssignments().add(cachedInfoData);
        }
        return cachedInfoData;
    }

    /** Wheel listeners **/
    WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Saves before clearing the flag; the save itself does not depend on the flag.
			saveWheelValue(wheel);
			scrolling = false;
		}
	};

	OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// While a scroll is running, changes are ignored because onScrollingFinished saves the
			// final value.
			if (!scrolling) {
				saveWheelValue(wheel);
			}
		}
	};

    private void saveWheelValue(WheelView wheel) {
        int wheelkey = wheel.getId();
        // Ignores moves made by updateWheels.
        if (updatingWheels) {
            return;
        }

        OffsetNumberPicker adapter = (OffsetNumberPicker) wheel.getViewAdapter();
        // The value is the displayed item text parsed as an integer, so an item showing "-3"
        // stores -3.
        Integer value = Integer.parseInt((String) adapter.getItemText(wheel.getCurrentItem()));

        try {
            // The view id decides which field is written: the min wheel sets defaultLength and the
            // max wheel sets maxLength.
            switch (wheelkey) {
                case R.id.wheel_MinTemp:
                    getInfoData().defaultLength = value;
                    break;
                case R.id.wheel_MaxTemp:
                    getInfoData().maxLength = value;
                    break;
            }

            // Example: min 10 and max 5 show the warning once; a later change to min 4 resets the
            // flag, so a new inversion warns again.
            if (getInfoData().defaultLength > getInfoData().maxLength) {
                if (!wrongTempWarned)
                    AppUtils.showToastWithBackground(context, R.string.Dialog_WrongTempratures, R.drawable.toastbackground_warning);
                wrongTempWarned = true;
            } else {
                wrongTempWarned = false;
            }

        } catch (Exception e) {
            Log.e("bau-mobil", TAG + e.getLocalizedMessage());
        }
    }

    
  
	private void initWeatherSpinner() {
		// Only the "BedingungText" column is displayed; the key in column 0 is read by the
		// selection listener and by selectWeather.
		String[] from = new String[] {
                "BedingungText"
        };
        int[] to = new int[] {R.id.text1};

        cursorAdapter = new SimpleCursorAdapter(ErfassungZusatzInfo.this,
                R.layout.bau_mobil_spinner_item,
                AppState.getDatabase().getWeatherConditions(),
                from, to);

        cursorAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);

        weatherSpinner.setAdapter(cursorAdapter);
	}

    /**
     * Shared by the back, next, cancel and keyboard-off views; each click vibrates before the view
     * id is dispatched.
     */
    final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int buttonID = v.getId();
            AppUtils.vibrate2(v.getContext());

            switch (buttonID) {
                case R.id.MENU_BACK_BUTTON:
                    openPreviousActivity(false);
                    break;
                case R.id.MENU_NEXT_BUTTON:
                    openNextActivity();
                    break;
                case R.id.MENU_CANCEL_BUTTON:
                    confirmExit();
                    break;
                case R.id.keyboardOff:
                    // hide the keyboard and the button itself
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(infoText.getWindowToken(), 0);
                    // Clearing focus also fires the focus listener, which sets the button to GONE;
                    // the INVISIBLE below then applies last.
                    infoText.clearFocus();

                    keyboardOffButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Goes to the previous screen instead of simply finishing this activity.
        openPreviousActivity(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Inserts the template from the "TXT" extra in one of three ways. An empty field is
        // replaced by it. With the caret at the end, it is appended on a new line. Otherwise it is
        // inserted at the caret with a leading space and its newlines turned into spaces: "abcdef"
        // with the caret at 3 and "x\ny" becomes "abc x ydef".
        if (resultCode == RESULT_OK) {
            if(infoText.getText().length() > 0){
                int cursorPosition = infoText.getSelectionStart();
                if (cursorPosition != infoText.getText().length()) {
                    String strBeforeCursor = infoText.getText().toString();
                    String strAfterCursor = data.getStringExtra("TXT");
                    strAfterCursor = strAfterCursor.replace("\n", " ");
                    infoText.setText(strBeforeCursor.substring(0,cursorPosition) + " " + strAfterCursor + strBeforeCursor.substring(cursorPosition));
                } else {
                    infoText.setText(infoText.getText() + "\n" +  data.getStringExtra("TXT"));
                }
            } else {
                infoText.setText(data.getStringExtra("TXT"));
            }
            // Moves the caret to the end so the next template is appended.
            infoText.setSelection(infoText.getText().length(), infoText.getText().length());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("bau-mobil", TAG+ " onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
	};

	@Override
	public boolean onKeyDown(int keyCode,
			android.view.KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			int i = event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putParcelable("currentActivityData", savedConfiguration);
    }

    @Override
    protected void onStop() {
        super.onStop();
	};

    /**
     * Swipe handler: 1 opens the previous screen, 2 the next one.
     */  
    
    @Override
    public void onSelect(int selection) {
    	// Other swipe values are ignored.
    	switch (selection) {
        case 2:
            openNextActivity();
            break;
        case 1:
            openPreviousActivity(false);
            break;
    	}
    }

    public void openNextActivity(){
        Intent intent = AppUtils.buildScreenIntent(this.getApplicationContext(), 121, 0);
        // With auto-validation the current order is validated first, and the next screen receives
        // its id and the CURRENT_ONLY flag.
        if ((AppState.recording.isAutoValidate())) {

            AppState.recording.validateCurrentOrder();
            intent.putExtra("AUFTRAGID", AppState.recording.getCurrentOrderId());
            intent.putExtra("CURRENT_ONLY", true);
            AppState.recording.onResult(AppState.recording.getCurrentOrder());
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);

    }
    
    public void openPreviousActivity(boolean isNew) {
        try {
        	ArrayList<Integer> ids = new ArrayList<Integer>();
        	Intent intent = null;

            // The ids come from the order's employees when auto-validation is on, and from all
            // devices otherwise.
            if (AppState.recording.isAutoValidate()) {
                ids = AppState.recording.getEmployeeIdsForOrder(AppState.recording.getCurrentOrder());
            } else {
                ids = AppState.recording.getDevices().collectIds();
            }
        	
            if (ids.size() > 0) {
            	// isNew picks the first id, otherwise the last; every call in this class passes
            	// false, so it goes back to the last entry. The index is passed along with the id.
            	int index = isNew ? 0 : ids.size() - 1;
                Integer newEmpId = ids.get(index);
                intent = AppUtils.buildDeviceIntent(this.getApplicationContext(), index, newEmpId);
                startActivity(intent);
            } else {
                // With no ids there is no earlier device screen, so this screen simply closes.
                finish();
            }
             overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);

        } catch (Exception e) {
            // Any exception during navigation is logged and the user stays on this screen.
            Log.e("bau-mobil", TAG + "," + e.getMessage());
        }
    }

}
