/*
 * Collects the closing details of an order: a due date picked on a date wheel, a cost center and a
 * free-text note. It writes them into the shared AppState.order before switching to the next
 * screen. The cost center comes either from a spinner or from one of three search screens,
 * depending on a setting. Work in progress is kept in the savedConfig Bundle under
 * "KostenstelleID", "Datum" and "Bemerkung". onSaveInstanceState stores that bundle under
 * "CurrentConfig", and onCreate reads it back, falling back to AppState.order when it is absent.
 * Whenever the chosen ID changes, refreshButtons re-derives the button texts and the next-button
 * handler from the ID stored in savedConfig.
 */
package de.bravonor.materialerfassung;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;

import kankan.wheel.widget.WheelScrollListener;

import app.adapter.CostCenterAdapter3;
import app.adapter.WheelDateAdapter2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

import app.model.SimpleTextWatcher;
import app.model.SwipeActivity;

import app.model2.CostCenter;
import app.model2.TimesheetRecord;

import state.AppState;

/**
 * Abschluss einer Bestellung: Datum, Kostenstelle und Bemerkung erfassen
 *
 */
public class BestellungAbschluss extends SwipeActivity {
     /**
      * Simple class name plus a comma; it is prefixed to every message logged under the tag
      * "bau-mobil".
      */
     private static final String LOG_TAG = BestellungAbschluss.class.getSimpleName()+",";

    /**
     * Only created in spinner mode, when the shop-all setting is off; the spinner's selection
     * listener reads its entries by position.
     */
    private CostCenterAdapter3 kostenstelleAdapter = null;    
    private Spinner bauvorhabenSpinner = null;

    private TextView selectionText;
    private EditText bemerkungEdit = null;
    private ImageButton keyboardOffButton = null;

    boolean dirty = false;

    // Menue
    private LinearLayout geraetFahrzeugLayout = null;
    private RadioGroup radioGroup = null;
    private TextView locationText;
    private Button actionButton;
    private TextView kostenstelleLabel ;
    private TextView nextButton = null;

    /**
     * True from the start to the end of a scroll gesture on the date wheel, as set by
     * wheelListener.
     */
    private boolean datumWheelBusy = false;
    private WheelView datumWheel = null;
    private WheelDateAdapter2 datumAdapter = null;

    private Context context ;
    
    /**
     * -1 marks "nothing chosen"; validateErfassung rejects any ID whose cost center is missing or
     * has an ID of zero or below.
     */
    private int kostenstelleId = -1;
    /**
     * Starts as now and is replaced in onCreate from the restored bundle or AppState.order; initUI
     * uses it to position the wheel, and validateErfassung overwrites it with the selected wheel
     * entry's start date.
     */
    private Date datum = new Date();
    /**
     * Kept in step with the note field on every text change by the watcher set up in initUI.
     */
    private String bemerkung = null;

    private RadioButton bauvorhabenRadio = null;

    /** Stores state changes. */
    private Bundle savedConfig ;


    // ---------------------------------------------------
    // Refresh the Buttons layer
    // ---------------------------------------------------
    private void refreshButtons() {
     // Any exception in here, for example a view that was never found, is caught and only logged,
     // so the buttons keep their previous state.
     try {
        if (actionButton != null) {
            actionButton.setOnClickListener(null);
            String btn_text = "";
            actionButton.setOnClickListener(null);
            
            // In spinner mode this block is skipped, so btn_text stays empty for the fallback
            // branch below.
            if (AppState.getSettings().isAllowShopAllKostenstellen()) {
                int id = radioGroup.getCheckedRadioButtonId();
                if (id == R.id.radio_Fahrzeug) {
                    btn_text = getResources().getString(R.string.btn_Fahrzeug_txt);
                    actionButton.setOnClickListener(this.fahrzeugClickListener);
                } else if (id == R.id.radio_Geraet) {
                    btn_text = getResources().getString(R.string.btn_Geraet_txt);
                    actionButton.setOnClickListener(this.geraetClickListener);
                } else if (id == R.id.radio_Bauvorhaben) {
                    btn_text = getResources().getString(R.string.btn_Bauvorhaben_txt);
                    actionButton.setOnClickListener(this.bauvorhabenClickListener);
                } else {
                    btn_text = "";
                }
            }
            // Reads the ID from savedConfig rather than from kostenstelleId, so every caller must
            // put the new ID into the bundle first, as onActivityResult and the spinner listener
            // do.
            CostCenter kostenstelle = AppState.getDatabase().getCostCenter(savedConfig.getInt("KostenstelleID"), "???");
            // Only an active cost center enables ordering: the next button becomes the order
            // button wired to menuClickListener. Otherwise it is unwired and blank, so the user
            // cannot continue.
            if (kostenstelle != null && kostenstelle.active) {
                nextButton.setOnClickListener(menuClickListener);
                nextButton.setText(R.string.btn_order);
                actionButton.setText(kostenstelle.name);
                selectionText.setText(kostenstelle.getDisplayName());
            } else {
                nextButton.setOnClickListener(null);
                nextButton.setText(R.string.btn_leerstring);
                actionButton .setText(btn_text);
                selectionText.setText("");

            }
        }
     }catch(Exception e) {
         Log.e("bau-mobil", LOG_TAG+ "BestellungAbschluss:" +  e.toString());
     }
    }


    /**
     * - Muss datum validieren
     * - Eintragen
     * - Anzeigen des Folge-Dialogs
     */
    private void showNextScreen() {
        // Any failure during validation or navigation is logged and leaves the user on this
        // screen.
        try {
              // Nothing is sent and no screen change happens unless validation passes; validation
              // itself already copied date, cost center and note into AppState.order.
              if (validateErfassung()) {

                 // -------------------------------------------
                 // noetige Infos in global Bereich
                  // ------------------------------------------
                  AppState.order.createdDate = getWheelValue(datumWheel).getEndDate();

                  // Each order created here counts as a single item.
                  AppState.order.count = 1;
                  AppState.order.isValid();
                  // -------------------------------------------
                  AppUtils.sendMitarbeiterStatus(this.context);

                  // -------------------------------------------
                  // Screen starten und alte finish
                  // -------------------------------------------
                  Intent nextScreen = AppUtils.buildScreenIntent(this, 1, 0);
                  // CLEAR_TOP removes any activities above an existing instance of the target.
                  // Together with finish() below, this screen does not stay in the back stack.
                  nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(nextScreen);
                  finish();
                  // Called right after finish() so these animations replace the default exit
                  // transition.
                  overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
              }

        } catch (Exception e) {
             Log.e("bau-mobil", LOG_TAG + " ShowNextErfassungScreen:" + e);
        }
    }

      /**
      * @return boolean valide Eingabe wenn true
      */
      private boolean validateErfassung() {
          // The result starts as true and turns false only when the cost center is missing. The
          // order fields below are still written in that case.
          boolean valid = true;
          try {
           TimesheetRecord datumEntry= getWheelValue(datumWheel);
           CostCenter kostenstelle = AppState.getDatabase().getCostCenter(kostenstelleId, "???");
           // The wheel entry's start date becomes the order's due date; a null entry throws and
           // ends in the catch block.
           datum = datumEntry.getStartDate();
           
           if (kostenstelle == null || kostenstelle.getId() <= 0) {
                 AppUtils.showToast(this.context, R.string.label_Kostenstelle_waehlen) ;
                 valid =  false;
           }
            // Truncates the current time to local midnight, e.g. 14:37:12.345 becomes 00:00:00.000
            // on the same day. showNextScreen replaces this value afterwards with the wheel
            // entry's end date.
            Calendar cal =  Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            AppState.order.createdDate = cal.getTime();

            // The cost center ID travels in the priority field; onCreate reads it back from there
            // when no saved bundle exists.
            AppState.order.priority = kostenstelleId;
            AppState.order.note = bemerkung;
            AppState.order.dueDate = datum;

          } catch (Exception e) {
                Log.e("bau-mobil", LOG_TAG + "checkErfassung:" + e.toString());
          }
          return valid;
      }

 
    /**
     * Liefert den aktuell gewaehlten Eintrag des Wheels
     *
     * @param wheel
     * @return wheelValue aus Wheel, null bei Fehler
     */
    private TimesheetRecord getWheelValue(WheelView wheel) {
        // Reads from datumAdapter whatever wheel is passed. It returns null on any exception, e.g.
        // when the adapter has not been created yet.
        TimesheetRecord wheelValue = null;
        try {
            int position = wheel.getCurrentItem();
            wheelValue = datumAdapter.getEntry(position);
        } catch (Exception e) {
             Log.e("bau-mobil",   LOG_TAG  + " getWheelValues "  + e.getMessage());
        }
       
        return wheelValue;
    }


      // ---------------------------------------------------
      // Get Kostenstellen from Repository
      // ---------------------------------------------------

    private void fillKostenstelleSpinner() {
          try{
              // The spinner lists the entries returned by getSiteList, shown with the icon layout
              // in the dropdown.
              List<CostCenter> costCenterItems = AppState.getDatabase().getSiteList();
              this.kostenstelleAdapter = new CostCenterAdapter3(context, costCenterItems);
              this.kostenstelleAdapter.setDropDownViewResource(R.layout.kostenstelle_with_icon_item);
              bauvorhabenSpinner.setAdapter(kostenstelleAdapter);
         } catch( Exception e) {
              Log.e("bau-mobil", LOG_TAG + " setSpinnerItemList():" + e.getMessage());
         }
    }
    // ---------------------------------------------------
    // Dialog 2 fuehrt zum Folge-Screen
    // ---------------------------------------------------
    @Override
    public void onSelect(int dlgID) {
            // Only dialog ID 2 continues to the next screen; every other ID is ignored.
            if (dlgID == 2) {
                this.showNextScreen();
            }
        }
    // ---------------------------------------------------
    // Alle Ereignisse
    // ---------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the current choice unchanged.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // gewaehlte Kostenstelle uebernehmen
                Bundle bun = data.getExtras();
                // Results from all three search screens (request codes 2, 3 and 4) are handled
                // alike: the returned "ID" extra becomes the cost center ID.
                this.kostenstelleId = bun.getInt("ID");
                // Stored before refreshButtons because that method reads the ID from savedConfig.
                savedConfig.putInt("KostenstelleID", kostenstelleId);
                CostCenter ks1 = AppState.getDatabase().getCostCenter(kostenstelleId, "???");
                refreshButtons();
                // If the lookup returned null, this line throws and the catch block only logs it,
                // leaving the next button as it was.
                nextButton.setEnabled(ks1.active);
            } catch (Exception e) {
                Log.e("bau-mobil", LOG_TAG + " Exception on DialogResult:" + e.getMessage() + "/" + String.valueOf(requestCode));
            }

        }

    }

    // ---------------------------------------------------
    // Event Handler Bauvorhaben select button press
    // ---------------------------------------------------
    final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                    try {
                        // Request code 2; the chosen ID arrives in onActivityResult.
                        Intent intentBuild = new Intent(view.getContext(), BauvorhabenSearch.class);
                        startActivityForResult(intentBuild, 2);
                    } catch (Exception e) {
                        Log.e("bau-mobil", LOG_TAG + " Bauvorhaben click:" + e);
                    }
                }
        };

    // ---------------------------------------------------
    /**
     * Event Handler Geraet select button press
     */
    final View.OnClickListener geraetClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                    try {
                        Intent intentBuild = new Intent(view.getContext(), Editselected_Geraete.class);
                        intentBuild.putIntegerArrayListExtra("SELECTEDGERAET", null);
                        // Request code 3; the result is handled the same way as for the other
                        // search screens.
                        startActivityForResult(intentBuild, 3);
                    } catch (Exception e) {
                        Log.e("bau-mobil", LOG_TAG + " GeraetSelectClick:" + e);
                    }
                }
        };

    // ---------------------------------------------------
    //Event Handler Fahrzeug select button press
    // ---------------------------------------------------
    final View.OnClickListener fahrzeugClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                    try {
                        Intent intentBuild = new Intent(view.getContext(), FahrzeugeSearch.class);

                        intentBuild.putIntegerArrayListExtra("SELECTEDGERAET", null);
                        // Request code 4, the same code path in onActivityResult as codes 2 and 3.
                        startActivityForResult(intentBuild, 4);
                    } catch (Exception e) {
                        Log.e("bau-mobil", LOG_TAG + " FahrzeugeSelectClick:" + e);
                    }

                }
        };



     WheelScrollListener wheelListener = new WheelScrollListener() {
     
      @Override
      public void onScrollingStarted(WheelView wheel) {
        // Set on every scroll start; onScrollingFinished resets it.
        datumWheelBusy = true;
      }
      
       @Override
       public void onScrollingFinished(WheelView wheel) {
           datumWheelBusy = false;
           // The wheel passed in is the date wheel, the only one this listener is registered on.
           TimesheetRecord te =  getWheelValue(wheel);
           if (te.getId() > 0) {
             te.getLabel();
           }
            
       }
    };    
    // ---------------------------------------------------
    // Event Focus
    // ---------------------------------------------------
    final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean gotFocus) {
          // The cast relies on this listener being registered only on EditText views; here that is
          // bemerkungEdit.
          EditText et = (EditText)view;
            try {
             // Gaining focus shows the hide-keyboard button. Nothing in this listener hides it
             // again when focus is lost.
             if (gotFocus) { 
                 // Button zum Ausblenden der Tastatur beim Memo einblenden
                if (et.getId()==R.id.BemerkungText) {
                    keyboardOffButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                et.getId();
            }
            
            } catch (Exception e) {
              Log.i("bau-mobil", LOG_TAG + "InputValueFocusChangedListener:" + e.getLocalizedMessage() );
            }
        }
    };    
    
    // ---------------------------------------------------
    // Event Menue
    // ---------------------------------------------------
    final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
                public void onClick(View view) {
                   
                   // One listener serves the cancel, next and hide-keyboard buttons, dispatching
                   // on the clicked view's ID.
                   int menuItem = view.getId();
                   // Gives haptic feedback for every menu click, whichever button was pressed.
                   AppUtils.vibrate2(view.getContext());
                   InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                       
                   
                   switch(menuItem){
                    case R.id.MENU_CANCEL_BUTTON:
                        confirmExit();
                        break; 
                    case R.id.MENU_NEXT_BUTTON:
                      showNextScreen();
                      break;
                    case R.id.btn_keyboardOff:
                      // Hides the soft keyboard for the note field's window, then drops focus so
                      // the keyboard is not reopened for that field.
                      imm.hideSoftInputFromWindow(bemerkungEdit.getWindowToken(), 0);
                      bemerkungEdit.clearFocus();
                      break;
                  }
               }
    };

    // ---------------------------------------------------
    /**
     * Shows the exit confirmation dialog
     * 
     * @see app.model.SwipeActivity#confirmExit()
     */
    @Override
    public void confirmExit() {
      // Yes/no dialog: only the positive button closes the screen, with a slide-right animation.
      // Any other button just dismisses the dialog.
      AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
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
    
    
    /** (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
      super.finalize();
    }
    
    
    @Override
    public boolean isChangingConfigurations() {
       // Logs each query, then returns the framework's answer unchanged.
       Log.i("bau-mobil", LOG_TAG + " isChangingConfigurations");
       return super.isChangingConfigurations();
    }

    /**
     * @see app.model.SwipeActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
      // Same haptic feedback as the menu buttons before asking for exit confirmation.
      AppUtils.vibrate2(this.getAppContext());
      confirmExit();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }

  /** (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Starts with an empty bundle so savedConfig is never null, even when restoring fails below.
      savedConfig = new Bundle();
      try {
          if ((savedInstanceState != null) && savedInstanceState.containsKey("CurrentConfig")) {
              savedConfig = savedInstanceState.getBundle("CurrentConfig");
          }     
          // The presence of "KostenstelleID" decides whether the restored bundle or the global
          // order supplies the initial values.
          if ((savedConfig != null)&&(savedConfig.containsKey("KostenstelleID"))) {
            this.kostenstelleId = savedConfig.getInt("KostenstelleID", -1);
            // A missing "Datum" falls back to the current time.
            this.datum = new Date(savedConfig.getLong("Datum", (new Date()).getTime()));
            this.bemerkung = savedConfig.getString("Bemerkung", null);

            } else {
              savedConfig = new Bundle();
              // Takes the ID from the priority field, which validateErfassung fills with the cost
              // center ID.
              this.kostenstelleId = AppState.order.priority;
              savedConfig.putInt("KostenstelleID", AppState.order.priority);

              // Wenn in Config nicht gesetzt, aus Global
              if (AppState.order.createdDate != null) {
                  // A date in the past is moved to now in AppState.order itself, e.g. a date from
                  // yesterday becomes the current moment. Future dates are kept.
                  if (AppState.order.createdDate.before((new Date()))) {
                    AppState.order.createdDate = new Date();
                  }
                  // Date and note are copied only when the global date is set; otherwise datum
                  // stays now and bemerkung stays null.
                  savedConfig.putLong("Datum", AppState.order.createdDate.getTime());
                  savedConfig.putString("Bemerkung", AppState.order.note);
                  savedConfig.putInt("KostenstelleID", this.kostenstelleId);

                  this.datum = AppState.order.createdDate;
                  this.bemerkung = AppState.order.note;
              }
            }
      } catch (Exception e) {
              Log.e("bau-mobil", LOG_TAG +e.getMessage());
              Log.e("bau-mobil", LOG_TAG +e.getStackTrace().toString());
              Log.d("bau-mobil", LOG_TAG + " use savedInstanceState") ;
              // bei Ausnahme auf erhaltene
              savedConfig = new Bundle();
              savedConfig.putInt("KostenstelleID", this.kostenstelleId);
              savedConfig.putLong("Datum", datum.getTime());
       }
       // ---------------------------------------------------
       // build UI
      // ---------------------------------------------------
       initUI();
      
    }
    
    /**
     * Layout anpassen und Daten fuellen
     */
    private void initUI() {
      // Must run before any findViewById call below, which all look up views in this layout.
      setContentView(R.layout.bestellung_abschliessen);
      try {
          geraetFahrzeugLayout = (LinearLayout) findViewById(R.id.GeraetFahrtzeugLayout);
          bauvorhabenRadio = (RadioButton)findViewById(R.id.radio_Bauvorhaben);
          TextView discardButton = (TextView)findViewById(R.id.MENU_CANCEL_BUTTON);
          discardButton.setOnClickListener(menuClickListener);

          nextButton = (TextView)findViewById(R.id.MENU_NEXT_BUTTON);
          
          // The application context is used later for toasts, the wheel adapter and the input
          // method service.
          context = this.getAppContext();
          
          // ---------------------------------------
          // Setup datum wheelLabel
          // ---------------------------------------
          datumWheel = (WheelView)findViewById(R.id.wheel_Datum);
          datumWheel.setLongClickable(true);
          datumAdapter =  new WheelDateAdapter2(8, this.getAppContext());
          datumWheel.setViewAdapter(datumAdapter );
          // Registers the scroll listener that tracks datumWheelBusy.
          datumWheel.addScrollingListener(wheelListener);
          this.kostenstelleLabel = (TextView)findViewById(R.id.txtKostenstelle);
          this.selectionText = (TextView)findViewById(R.id.txtKostenstelle_Fahrzeug_Geraet);
          this.locationText = (TextView)findViewById(R.id.txtOrt);

          
          // ---------------------------------------------
          // Init GeraetFahrzeug Auswahl
          // ---------------------------------------------
         bauvorhabenSpinner = (Spinner)findViewById(R.id.bauvorhaben_searchitem_spinner);


         radioGroup = (RadioGroup)findViewById(R.id.radioGroupGF);
        // The setting picks one of two modes: radio group with a search-screen button, or a plain
        // spinner of sites.
        if (AppState.getSettings().isAllowShopAllKostenstellen()) {
            this.geraetFahrzeugLayout.setVisibility(View.VISIBLE);
            actionButton =  (Button)findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug);
            // Until a radio button is checked, the button opens the vehicle search.
            actionButton.setOnClickListener(this.fahrzeugClickListener);
            bauvorhabenSpinner.setVisibility(View.GONE);

            // A radio change retargets the button and clears the shown selection, but leaves the
            // stored cost center ID unchanged.
            radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
               try {
                // Bestimmen Text for Button
                  String btn_text;
                  actionButton.setOnClickListener(null);
                  if (i == R.id.radio_Fahrzeug) {
                     btn_text = getResources().getString(R.string.btn_Fahrzeug_txt);
                     actionButton.setOnClickListener(fahrzeugClickListener);
                  }
                  else if (i == R.id.radio_Geraet) {
                    btn_text = getResources().getString(R.string.btn_Geraet_txt);
                    actionButton.setOnClickListener(geraetClickListener);
                  }
                  else if (i == R.id.radio_Bauvorhaben) {
                    btn_text = getResources().getString(R.string.btn_Bauvorhaben_txt);
                    actionButton.setOnClickListener(bauvorhabenClickListener);
                  }
                  else {
                    btn_text = "";
                  }
                  actionButton.setText(btn_text);
                  selectionText.setText("");

               } catch (Exception e) {
                  Log.e("bau-mobil", LOG_TAG +e.getMessage());
                  Log.d("bau-mobil", LOG_TAG +e.getStackTrace().toString());
                  }
                }
            });
         } else {
            // Spinner mode: the radio layout is hidden and the cost center is picked directly from
            // the list.
            this.geraetFahrzeugLayout.setVisibility(View.GONE);
            actionButton =  (Button)findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug);
            selectionText.setText("");
            bauvorhabenSpinner.setVisibility(View.VISIBLE);
            //Called when a new item is selected (in the Spinner)
            bauvorhabenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                    CostCenter cc =  kostenstelleAdapter.getItem(pos);

                    // Entries that are null or have an ID of zero or below are ignored, so the
                    // previous choice stays.
                    if (cc != null && cc.getId() > 0) {
                        kostenstelleId = cc.getId();
                        savedConfig.putInt("KostenstelleID", kostenstelleId);
                        refreshButtons();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Fills the spinner after its listener is set.
            this.fillKostenstelleSpinner();


        }
        bemerkungEdit = (EditText) findViewById(R.id.BemerkungText);
        // Makes the field focusable on touch. Returning false lets the normal touch handling
        // continue.
        bemerkungEdit.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent arg1) {
                  v.setFocusable(true);
                  v.setFocusableInTouchMode(true);
                  return false;
              }
        });
        bemerkungEdit.setOnFocusChangeListener(focusListener);
        // Screens at least 800 pixels high show a note field of at least ten lines.
        if (AppState.screenHeight >= 800) {
          bemerkungEdit.setMinLines(10);
        }
        bemerkungEdit.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
              // Each edit is saved to the field and the bundle, so the note survives a state
              // restore.
              bemerkung = editable.toString();
              savedConfig.putString("Bemerkung", bemerkung);
            }
          });
        keyboardOffButton = (ImageButton) findViewById(R.id.btn_keyboardOff);
        keyboardOffButton.setOnClickListener(menuClickListener);

        // A position is applied only when it is below the adapter's count; otherwise the wheel
        // keeps its default item.
        int pos = datumAdapter.findPosition(this.datum);
        if (pos < datumAdapter.getCount()) {
          datumWheel.setCurrentItem(pos);
        }


      } catch (Exception e) {
               Log.e("bau-mobil", LOG_TAG +e.getMessage());
      }
    
      // Runs outside the try block, so the buttons are refreshed even if setup stopped partway;
      // refreshButtons catches its own errors.
      refreshButtons();
      // -----------------------------------------
    
      
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onCreateView(android.view.View, java.lang.String, android.content.Context, android.util.AttributeSet)
     */
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Returning false means no options menu is shown.
      return false;
    }
    /** (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Only the first press of the back key asks for confirmation; repeats from a held key fall
      // through to the default handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
          confirmExit();
          return true;
      }
          
      // The menu key is consumed and does nothing.
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        return true;
      }
      return super.onKeyDown(keyCode, event);
    }
    
    /**
     * @see android.app.Activity#onLowMemory()
     */
    public void onLowMemory() {
      Log.i("bau-mobil", LOG_TAG +  " onLowMemory");
      super.onLowMemory();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {     
          // For dialog ID 0 the wheel is moved to the date of the current material entry; errors
          // are logged only.
          if (id == 0) {
              try{
                int pos = datumAdapter.findPosition(AppState.currentMaterial.getDate());
                datumWheel.setCurrentItem(pos);
              } catch(Exception e) {
                  Log.e("bau-mobil",   LOG_TAG   + " onPrepareDialog" + e.getMessage());
              }
          }
    }
    
    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
       Log.i("bau-mobil", LOG_TAG +  " onRestart");
       super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Writes the current ID into the bundle before storing it under "CurrentConfig", the
            // key onCreate looks for.
            savedConfig.putInt("KostenstelleID", kostenstelleId);
            outState.putBundle("CurrentConfig", savedConfig);
        } catch (Exception e) {
        Log.e("bau-mobil", LOG_TAG +" Ex:" + e.getMessage());
        Log.e("bau-mobil", LOG_TAG +" Ex:" + e.getStackTrace());
        }
        super.onSaveInstanceState(outState);
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
      super.onStart();
    }
    
    /** (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override 
    protected void onStop() {
      super.onStop();
    }
    
    
}
