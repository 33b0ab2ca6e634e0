/*
 * Edits the hours of one entry in a list of entries that share a code, and keeps a running total
 * and remainder against the code's total hours. onCreate reads the list position and code from the
 * intent extras or the saved state, and loadEntryData picks the entry. refreshTotals then fills
 * the total and remainder labels, and setupStepButtons makes the field editable only for entries
 * whose priority is zero or less. Typing, the step buttons, the Done key and the back key all
 * write the entry's weight field and then call refreshTotals. Going forward opens the same screen
 * for the next position, while the last position validates, saves the shared recording and opens
 * another screen.
 */
package de.bravonor.leistungserfassung;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.EditBox;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import app.model.PhotoDocumentation;
import app.model.SwipeResultActivity;

import app.model2.LocationEntry;

import state.AppState;

public class Leistungerfassung_edit_BAS extends SwipeResultActivity  {	
	/**
	 * Class simple name plus a comma, put in front of every log message this class writes.
	 */
	private static final String logPrefix = Leistungerfassung_edit_BAS.class.getSimpleName() + ','; //$NON-NLS-1$
	/**
	 * Holds currentIdPos (a zero-based index into the code's entries) and currentBauvorhaben (the
	 * code). It comes from the intent on a fresh start and from the bundle after a restore.
	 */
	private ActivitySavedConfiguration savedConfig;
	private TextView gesSundenValue = null;	
	private TextView restStundenValue = null;	
	private EditBox currentStunde = null;
	/**
	 * Total hours minus the sum of all weights. It is recomputed only in refreshTotals, so
	 * applyRemainder and validateEntries see a stale value unless refreshTotals ran first.
	 */
	private double rest = 0.0;
	private Context context = null;
	
	/**
	 * Shows weights with exactly two decimals, using the default locale's separators, e.g. 7.5
	 * becomes "7.50" or "7,50". The same instance parses typed text back into numbers.
	 */
	private DecimalFormat df = new DecimalFormat("#,##,###,##0.00"); //$NON-NLS-1$
	/**
	 * Every handler dereferences this field, so it must be set by loadEntryData before any of them
	 * runs. It stays null if the load fails.
	 */
	private LocationEntry currentLeistung = null;


	/**
	 * Handles the menu row. Each click vibrates first. Back finishes the screen, cancel returns
	 * RESULT_CANCELED without saving, and next runs goToNext without forcing.
	 */
	final View.OnClickListener m_Click_OnEvent = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						final int id = v.getId();
						final Context c = v.getContext();
						AppUtils.vibrate2( c );
						

						switch (id) {
						case R.id.MENU_BACK_BUTTON:
							goBack();
							break;

						case R.id.MENU_CANCEL_BUTTON:
							setResult(RESULT_CANCELED, getIntent());
							finish();
							break;

						case R.id.MENU_NEXT_BUTTON:
							goToNext( false );
							break;
						}
				}
		};

	/**
	 * Adjusts the weight by fixed steps. The keyboard is hidden and focus cleared first, so the
	 * field is not being typed into while its text is rewritten.
	 */
	final View.OnClickListener m_Button_OnEvent = new View.OnClickListener(){
	@Override
	public void onClick(View v) {
			final int id = v.getId();

			final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentStunde.getWindowToken(), 0);
			v.clearFocus();
			switch (id) {
			
				case R.id.btn_plus_1:				
					currentLeistung.weight += 5d;
					break;
					
				case R.id.btn_plus_2:				
					currentLeistung.weight += 1d;
					break;
					
				case R.id.btn_plus_3:				
					currentLeistung.weight += 0.25d;
					break;		
					
				case R.id.btn_minus_1:				
					// Can go below zero, e.g. 2.00 minus 5 gives -3. refreshTotals then clamps it
					// to 0 and shows a toast.
					currentLeistung.weight -= 5d;
					break;
					
				case R.id.btn_minus_2:				
					currentLeistung.weight -= 1d;
					break;
					
				case R.id.btn_minus_3:				
					currentLeistung.weight -= 0.25d;
					break;								
			}			
			
			// refreshTotals runs first so the clamp and the new rest are in place before
			// applyRemainder checks them. If the remainder was added, the totals are stale and are
			// recomputed.
			refreshTotals();
			if(applyRemainder( false ) )
			{
				refreshTotals();
			}
		}
	};
	
    /**
     * When the field gains focus, a value that parses to zero is cleared so typing starts from an
     * empty field. Otherwise the cursor is placed at the decimal separator, e.g. before the
     * separator in "12,50". If the text has no separator, indexOf gives -1, setSelection throws,
     * and the outer catch only logs it.
     */
    final View.OnFocusChangeListener onFocusChange_Event = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                try {
                    final EditText text = (EditText) v;
                    final NumberFormat nf = NumberFormat.getNumberInstance();

                    try {
                        final Number number = nf.parse(text.getText()
                                .toString());
                        if (number.doubleValue() == 0.0) {
                            text.setText(""); //$NON-NLS-1$
                            return;
                        }
                    } catch (ParseException e) {
                        // not a number: only move the cursor
                    }

                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();

                    text.setSelection(text.getText().toString()
                            .indexOf(symbols.getDecimalSeparator()));

                } catch (Exception e) {
                    Log.i("bau-mobil", logPrefix
                            + "InputValueFocusChangedListener:"//$NON-NLS-1$
                            + e.getLocalizedMessage());
                }
            }
        }
    };


	/**
	 * Runs only for a non-negative position. It fills the header labels, takes the entry at that
	 * index and shows its name and weight. An index outside the list throws, and the exception is
	 * caught and logged.
	 */
	private void loadEntryData(){
		try {
			if (savedConfig.currentIdPos >= 0){
				TextView title = (TextView) findViewById(R.id.label_LeistungsartHeader);			
			
				final TextView tagAuswahl  = (TextView) findViewById(R.id.label_LeistungserfassungTagAuswahl); 
				
				tagAuswahl.setText((AppState.recording.formatRecordDate()));			
	
				final TextView countLeistung  = (TextView) findViewById(R.id.label_LeistungsartCount);
				
				// The format gets a one-based position and the list size, e.g. index 2 of five
				// entries gives 3 and 5.
				countLeistung.setText(MessageFormat.format(this.context.getString(R.string.format_Leistungsart), savedConfig.currentIdPos + 1 , AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben).size()));
				
				final List<LocationEntry> pls = AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben);
				
				currentLeistung = pls.get(savedConfig.currentIdPos); 
			   
				if(currentLeistung != null)
				{
					title.setText(currentLeistung.getName());
					currentStunde.setText(df.format(currentLeistung.weight));
				}
				
				refreshTotals();	
	
			}
			
			// On the last position of an editable entry, the next button is relabelled to save,
			// because goToNext saves there instead of moving on.
			if(savedConfig.currentIdPos + 1 == AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben).size())
			{
				if(currentLeistung.priority <=0 )
					((TextView)findViewById(R.id.MENU_NEXT_BUTTON)).setText(R.string.btn_speichern);
				
				refreshTotals();											
			}
		
		}
		catch(Exception e){
			Log.e("bau-mobil", logPrefix + " Init Data:" + e.getLocalizedMessage()); 
			
		}
	}
	
	/**
	 * True only at the final index, e.g. index 4 when the code has five entries.
	 */
	private boolean isLastitem()
	{
		return ((savedConfig.currentIdPos + 1) == AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben).size()); 
	}
	/**
	 * On the last position with a nonzero rest, adds rest to the weight when the weight is zero or
	 * force is set. Example: total 8, sum of weights 6, this weight 0, so rest is 2 and the weight
	 * becomes 2. A negative rest lowers the weight. Returns whether the weight changed, so the
	 * caller knows to call refreshTotals again.
	 */
	private boolean applyRemainder( boolean force )
	{
		boolean ret = false;
		if(isLastitem())
		{
			if(rest != 0)
			{
				if(currentLeistung.weight == 0 || force)
				{
					currentLeistung.weight += rest;
					ret = true;
				}
			}
		}
		
		// Always rewrites the text, even when nothing changed. This fires the text watcher, which
		// parses the value back into the weight.
		currentStunde.setText(df.format(currentLeistung.weight));		
		try {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			
			currentStunde.setSelection(currentStunde.getText().toString().indexOf(symbols.getDecimalSeparator()));
		} catch (Exception e) {
		}
		
		return ret;
	}
	/**
	 * Entries with priority zero or less get working step buttons and an enabled field that is
	 * pre-filled with the remainder where it applies. Any other entry has its buttons hidden and
	 * keyboard input blocked.
	 */
	private void setupStepButtons()
	{
		//setup step buttons
		final Button btn_plus_1  = (Button) findViewById(R.id.btn_plus_1); 
		final Button btn_plus_2  = (Button) findViewById(R.id.btn_plus_2); 
		final Button btn_plus_3  = (Button) findViewById(R.id.btn_plus_3); 

		final Button btn_minus_1  = (Button) findViewById(R.id.btn_minus_1); 
		final Button btn_minus_2  = (Button) findViewById(R.id.btn_minus_2); 
		final Button btn_minus_3  = (Button) findViewById(R.id.btn_minus_3); 

		if(currentLeistung.priority <=0 )
		{
			btn_plus_1.setOnClickListener(m_Button_OnEvent);				
			btn_plus_2.setOnClickListener(m_Button_OnEvent);				
			btn_plus_3.setOnClickListener(m_Button_OnEvent);			
			btn_minus_1.setOnClickListener(m_Button_OnEvent);				
			btn_minus_2.setOnClickListener(m_Button_OnEvent);				
			btn_minus_3.setOnClickListener(m_Button_OnEvent);			
			currentStunde.setText("");
			currentStunde.setEnabled(true);
			btn_plus_1.setText("+5");
			btn_plus_2.setText("+1");
			btn_plus_3.setText("+0,25");
			btn_minus_1.setText("-5");
			btn_minus_2.setText("-1");
			btn_minus_3.setText("-0,25");
			
			currentStunde.setText(df.format(currentLeistung.weight), TextView.BufferType.SPANNABLE);
			try {
				if(currentStunde.isEnabled())
				{
					final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					
					currentStunde.setFocusable(true);
					currentStunde.setSelection(currentStunde.getText().toString().indexOf(symbols.getDecimalSeparator()));
					// Without force, the remainder fills only an empty (zero) last entry.
					// refreshTotals then updates rest, and the text is written once more from the
					// final weight.
					applyRemainder( false );
					refreshTotals();
					currentStunde.setText(df.format(currentLeistung.weight));
				}				
			} catch (Exception e) {
			}
		}
		else
		{
			btn_plus_1.setVisibility(View.INVISIBLE);				
			btn_plus_2.setVisibility(View.INVISIBLE);				
			btn_plus_3.setVisibility(View.INVISIBLE);			
			btn_minus_1.setVisibility(View.INVISIBLE);				
			btn_minus_2.setVisibility(View.INVISIBLE);				
			btn_minus_3.setVisibility(View.INVISIBLE);			
	
			// TYPE_NULL stops the soft keyboard from editing the field, and the field also stays
			// disabled from onCreate.
			currentStunde.setInputType(InputType.TYPE_NULL);
			currentStunde.clearFocus();			
		}		
	}

	/**
	 * Clamps a negative weight to 0 with a toast, then sums every entry's weight for the code. The
	 * sum is rounded to two decimals so float noise does not leave a tiny nonzero rest. Example:
	 * total 8 and weights 3.25, 2 and 1.5 give sum 6.75 and rest 1.25. Rewriting the field fires
	 * the text watcher.
	 */
	private void refreshTotals()
	{
		double sum = 0;
		
		if(currentLeistung.weight <0)
		{
			currentLeistung.weight = 0;			
			AppUtils.showToast(context, R.string.validating_LeistungerfassunBASminValue);
		}

		for (final LocationEntry l : AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben)) {			
			sum+= l.weight;
		}			
		sum = PhotoDocumentation.round(sum, 2);
		
		currentStunde.setText(df.format(currentLeistung.weight));
		
		double gesStunden = AppState.recording.getTotalHours(savedConfig.currentBauvorhaben);
		gesSundenValue.setText(df.format(gesStunden));													
		rest = gesStunden - sum;							
		restStundenValue.setText(df.format(rest));
		
	}	
	/**
	 * Nothing happens unless validation passes. Before the last position, unless forced, it opens
	 * screen 502 for the next index with the same code. Otherwise editable entries are saved with
	 * RESULT_OK and other entries get a toast with RESULT_CANCELED, and both cases open screen 500
	 * with index 0.
	 */
	private void goToNext( boolean force){
		if(validateEntries())
		{
			if ((savedConfig.currentIdPos+1) != AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben).size() && !force)  {
	
				final Intent intent = AppUtils.buildScreenIntent(this.getAppContext(), 502, savedConfig.currentIdPos+1);			
				intent.putExtra("ID_BAU", savedConfig.currentBauvorhaben);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
			else{
				if(currentLeistung.priority <= 0)
				{
					// Writes the whole shared recording, so the weights of every entry for this
					// code are kept.
					AppState.recording.saveWithLock();
					AppUtils.showToastWithGravity(getApplicationContext(), R.string.DataSaveSucces, R.drawable.toastbackground_positivemessage, 3);
					
					setResult(RESULT_OK, getIntent());
				}
				else
				{
					AppUtils.showToastWithGravity(getApplicationContext(), R.string.Dialog_NoUpdateOnRecordedData, R.drawable.toastbackground, 3);				
					setResult(RESULT_CANCELED, getIntent());
				}
				startActivity(AppUtils.buildScreenIntent(this.context, 500, 0));
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		}
	}
	
	/**
	 * Always true, so goBack always finishes.
	 */
	private boolean canLeave()
	{
		return true;		
	}

	/**
	 * Finishes this screen and plays the slide-right animation.
	 */
	private void goBack() 
	{
		if(canLeave())
		{
			finish();
			this.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
		}
	}
	
	/**
	 * Calls refreshTotals first so rest is current. On the last position, it fails for each entry
	 * with a weight of zero or less (one toast per entry) and for any nonzero rest. At any
	 * position it fails if this weight exceeds the total hours, but only when the earlier checks
	 * passed. On failure it forces the remainder into the weight, e.g. rest 1 raises the weight by
	 * 1, so the next attempt can pass.
	 */
	private boolean validateEntries()
	{
		boolean ret = true;
		
		refreshTotals();
		
		for (final LocationEntry l : AppState.recording.getAssignmentsByCode(savedConfig.currentBauvorhaben)) {				
			if(isLastitem())
			{
				if(l.weight <= 0)
				{
					AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASRestStunden);					
					ret = false;
				}
			}			
		}
		
		if(isLastitem())
		{
			if(rest != 0){
				AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASRestStunden);					
				ret = false;
			}
		}
	
		final double gesStunden = AppState.recording.getTotalHours(savedConfig.currentBauvorhaben);
		if(ret && currentLeistung.weight > gesStunden)
		{
			AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASmaxValue);
			ret = false;
		}
		
		if(!ret)
		{
			if(applyRemainder( true ))
			{
				refreshTotals();
			}
		}
		return ret;
	}

	/**
	 * Swipe result: id 1 goes back, id 2 moves forward without forcing, and any other id is
	 * ignored.
	 */
	@Override
	public void onSelect( int id)
	{	
		switch( id )
		{
			case 1:
				goBack();
				break;
				
			case 2:
				goToNext( false);														
				break;
		}				
	}
	
	/**
	 * When a hardware keyboard becomes available, the soft keyboard is toggled with SHOW_FORCED.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    //keyboard is hardware keyboard
	    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    	   final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	   imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	    	   
	    }
	}	
	/**
	 * The views must be looked up before loadEntryData, because it calls refreshTotals, which
	 * writes to them. setupStepButtons runs last because it needs the loaded entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.leistungserfassung_bas_edit);
		this.context = getApplicationContext();		
		if (savedInstanceState == null) {
			savedConfig = new ActivitySavedConfiguration();
			// A fresh start needs both the ID and ID_BAU extras.
			savedConfig.currentIdPos=getIntent().getExtras().getInt("ID");
			savedConfig.currentBauvorhaben = getIntent().getExtras().getInt("ID_BAU");
		}else {
			// Restore value of members from saved state
			if(savedInstanceState.containsKey("currentActivityData")) {
				// If the key is missing, savedConfig stays null and loadEntryData fails inside its
				// catch.
				savedConfig = savedInstanceState.getParcelable("currentActivityData");
			}
		}		
		
		//gesammt stunden
		gesSundenValue = (TextView) findViewById(R.id.gesStunden);
		
		//rest stunden
		restStundenValue = (TextView) findViewById(R.id.restStunden);
		
		currentStunde = (EditBox) findViewById(R.id.LeistungsStundenValue);						
				
	    ((TextView)findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(m_Click_OnEvent);
	    ((TextView)findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(m_Click_OnEvent);
	    ((TextView)findViewById(R.id.MENU_NEXT_BUTTON)).setOnClickListener(m_Click_OnEvent);

		loadEntryData();	
		
		// When the back key leaves the field without focus, the text is parsed into the weight and
		// the totals are refreshed. Unparsable text is ignored and the weight stays as it was.
		currentStunde.setListener(new EditBox.BackPressListener()		        
        {              
            @Override
            public void onBack(boolean focused) {
                if( !focused )
                {
                    try {

                        final Number value = df.parse(currentStunde.getText()
                                .toString());

                        currentLeistung.weight  = value.doubleValue();
                        refreshTotals();
                        
                    } catch (Exception e) {                       
                    }
                    
                }
            }
        });
		
		
		// Starts disabled, and setupStepButtons enables it only for editable entries.
		currentStunde.setEnabled(false);
		currentStunde.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        currentStunde.setImeOptions(EditorInfo.IME_ACTION_DONE);
        currentStunde.setOnFocusChangeListener(onFocusChange_Event);
		// Accepts digits and the locale's decimal separator only, so a minus sign cannot be typed.
		currentStunde.setKeyListener(new android.text.method.NumberKeyListener() {

            @Override
            protected char[] getAcceptedChars() {
                final char[] accept = new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', new DecimalFormatSymbols().getDecimalSeparator() };
                return accept;
            }

            @Override
            public int getInputType() {
                // Returns one of two fixed input-type values, depending on the decimal keyboard
                // setting.
                if (AppState.getSettings().isUseDecimalKeyBoard()) {
                    return 532626;
                }
                return 532625;
            }

        });
        // On the editor action, parses the text into the weight and refreshes the totals. If
        // refreshTotals changed the value by clamping, the text is rewritten. Returning false lets
        // the default handling for the action run.
        currentStunde.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
            	try {
                    final Number value = df.parse(v.getText().toString());

                    currentLeistung.weight = value.doubleValue();
                    refreshTotals();

                    if (currentLeistung.weight != value.doubleValue()) {                       
                    	currentStunde.setText(df.format(currentLeistung.weight));
                    }
                } catch (Exception e) {
                    Log.e("bau-mobil", logPrefix + "parse number:"//$NON-NLS-1$
                            + v + " "
                            + e.getLocalizedMessage());
                }
                return false;
            }
        });
        
        // Only afterTextChanged does any work.
        currentStunde.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {                
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {                                
            }

            @Override
            public void afterTextChanged(Editable s) {
            	try {
            		
            		// Empty text is skipped, so clearing the field leaves the weight unchanged.
            		if(s.toString().length()>0)
            		{
	                    final Number value = df.parse(s.toString());
	
	                    // Rounds to two decimals, e.g. 1.234 becomes 1.23. Refreshing only when
	                    // rounding changed the value stops a loop. refreshTotals rewrites "1.23",
	                    // that pass parses to the same rounded value, and it refreshes nothing.
	                    // Unparsable text is logged and keeps the previous weight.
	                    currentLeistung.weight = PhotoDocumentation.round(value.doubleValue(), 2);
	                    if(currentLeistung.weight != value.doubleValue()) {
	                    	refreshTotals();	                    	
	                    }
            		}                    
                } catch (Exception e) {
                	Log.e("bau-mobil", logPrefix + "parse number:"//$NON-NLS-1$
                            + s.toString() + " (s)"
                            + e.getLocalizedMessage());
                }

            }
        });					
		setupStepButtons();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	    	
	    	event.getRepeatCount();
	    }
	    return super.onKeyDown(keyCode, event);
	}	
	@Override
	protected void onResume() {
		// The null check skips the refresh until onCreate has found the views. After that, each
		// return to the foreground recomputes the totals from the shared recording.
		if(gesSundenValue != null)
		{
			refreshTotals();
		}

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads on restore.
		outState.putParcelable("currentActivityData",savedConfig);  //$NON-NLS-1$
	}
}
