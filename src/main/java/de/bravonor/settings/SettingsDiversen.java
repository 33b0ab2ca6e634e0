/*
 * Shows the miscellaneous settings page inside the SettingsMain parent activity. onCreate fills
 * each widget from AppState.getSettings() and attaches a PrefCheckListener to most check boxes,
 * while server address and port are stored only through the connection button.
 * saveConnectionSettings checks the port, probes the server with ServerVersionTask up to two
 * times, and stores server, port, web-server flag and version only after a usable reply. On API 29
 * and later a spinner offers a fixed picker entry plus at most three detected gallery apps. Back,
 * OK and the hardware back key hand control to the parent through exitActivity or returnToMain.
 */
package de.bravonor.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.MenuItemAdapter;
import app.model.BaseActivity;
import app.model.MenuItem2;
import app.model.PrefCheckListener;
import app.task.ServerVersionTask;

import state.AppState;

import java.util.ArrayList;
import java.util.List;

public class SettingsDiversen extends BaseActivity {

    /**
     * Prefix for log lines: the class name followed by a comma, put in front of each message.
     */
    private static final String logTag = SettingsDiversen.class.getSimpleName()+",";

    private EditText serverAddressField = null;
    private EditText portField = null;
    /**
     * Set in onCreate from getParent(); onBackPressed checks it for null, but menuClickListener
     * uses it directly.
     */
    SettingsMain mainMenu;
    private Context appContext;

    /**
     * Writes a check box change straight to the settings via onCheckChanged, keyed by the view id.
     * When a sync date exists for 3 and the box is turned on, a yes/no dialog asks whether to
     * reload the devices. The dialog returns at once, so the true value is stored first. Yes then
     * resets the data for 3. Any other answer unchecks the box, which calls this listener again
     * with false and stores false. That second call shows no dialog because isChecked is false.
     */
    public CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (AppState.getDatabase().getSyncDate(3) != null) {
                if (isChecked == true) { // ask whether the devices have to be reloaded
                    AppUtils.showResourceDialog(SettingsDiversen.this, R.string.Dialog_reload_Geraete, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonid) {
                            try {
                                dialog.dismiss();
                                if (buttonid == DialogInterface.BUTTON_POSITIVE) {
                                    if (isChecked)
                                        AppState.getDatabase().resetData(3);
                                } else // anything but yes resets the checkbox
                                    buttonView.setChecked(false);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
            // set new Value
            AppState.getSettings().onCheckChanged(buttonView.getId(), isChecked);
        }
    };

    /**
     * Hands control back to the hosting SettingsMain; the cast throws ClassCastException if the
     * parent is another kind of activity.
     */
    private void backToMain() {
        SettingsMain s = (SettingsMain) this.getParent();
        s.exitActivity();
    }

    /**
     * Saves the connection only after the server answers. The port must parse as an integer of at
     * least 80; for example, 21 skips both attempts and shows no message. A ServerVersionTask
     * first runs with its flag true. If that throws, or returns null or a reply of three
     * characters or fewer, a second task runs with false, and the flag that worked becomes the
     * useWebServer setting. An unparsable or empty port, or a failure in the second attempt, ends
     * in the outer catch and the network error toast.
     */
    protected void saveConnectionSettings() {
        //tries to establish a connection to the specified server
        boolean saveok = false;
        try {
            // Closes the soft keyboard opened by the port field before the check starts.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(portField.getWindowToken(), 0);

            // Short progress toast placed 150 pixels below the top edge while the check runs.
            Toast toast = Toast.makeText(appContext, R.string.progress_Connect, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 150);
            toast.show();

            int port = Integer.parseInt(portField.getText().toString());
            if (port >= 80){
                // first attempt with the flag set to true
                ServerVersionTask cSTask = new ServerVersionTask(this, serverAddressField.getText().toString(), String.valueOf(port), true);
                try {
                    // get() hands the task's result string back for checking right here; any
                    // exception from this first attempt is only logged, so the second attempt
                    // still runs.
                    String result = cSTask.execute(cSTask.getParams()).get();
                    if(result != null && result.length()>3){
                        AppState.getSettings().setPort(String.valueOf(port));
                        AppState.getSettings().setServer(serverAddressField.getText().toString());
                        AppState.getSettings().setUseWebServer(true);

                        // A reply such as "5.2/123" is cut to "5.2" before storing; a reply
                        // without a slash is stored whole.
                        String[] values = result.split("/");
                        if(values!=null && values.length>1)
                            result = values[0];

                        AppState.getSettings().setServerVersion(result);
                        // saveSettings persists the values set just above; if the reply check
                        // fails, none of these setters run.
                        AppState.getSettings().saveSettings();
                        saveok=true;
                    }
                }catch(Exception e){
                    Log.i("bau-mobil", logTag +e.getLocalizedMessage());
                }
                if (saveok == false){
                    // second attempt with the flag set to false
                    cSTask = new ServerVersionTask(this, serverAddressField.getText().toString(), String.valueOf(port), false);
                    // Unlike the first attempt, this call has no inner catch, so an exception here
                    // reaches the outer catch and the error toast.
                    String result = cSTask.execute(cSTask.getParams()).get();
                    if(result != null && result.length()>3){
                        AppState.getSettings().setPort(String.valueOf(port));
                        AppState.getSettings().setServer(serverAddressField.getText().toString());
                        AppState.getSettings().setUseWebServer(false);

                        String[] values = result.split("/");
                        if(values!=null && values.length>1)
                            result = values[0];

                        AppState.getSettings().setServerVersion(result);
                        AppState.getSettings().saveSettings();
                        saveok=true;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("bau-mobil", logTag +"Check Connection :"+e.getLocalizedMessage());
            // The error toast joins the network error resource and the exception's message on a
            // second line.
            String msg = getString(R.string.error_Dataserver_network_error)+"\n"+e.getLocalizedMessage();
            AppUtils.showToastText(appContext,msg,R.drawable.toastbackground,6);
        }
        // saveok becomes true only right after saveSettings in one of the two success branches, so
        // the success toast never follows a failed check.
        if(saveok)
            AppUtils.showToast(appContext,R.string.DataSaveSucces);
    }

    /*
    * Back is passed on to the parent settings activity
    * */
    @Override
    public void onBackPressed() {
        // Back is forwarded to the parent; a null parent or any exception from exitActivity is
        // ignored.
        try{if(mainMenu!=null) mainMenu.exitActivity();}catch(Exception ex){}
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.isNightMode(this);
		
		setContentView(R.layout.setting_diverse);
        appContext = getApplicationContext();
        // Gallery app names are gathered up front; they are used only to fill the photo picker
        // spinner below on API 29 and later.
        List<String> galerienList = AppUtils.getPhotoGalleryApps(getApplication()); // will be use for Spinner
		mainMenu = (SettingsMain) this.getParent();

        serverAddressField = findViewById(R.id.edit_ServerAdress);
	    serverAddressField.setText(AppState.getSettings().getServer());

        // disables the input suggestions on the server address field
        serverAddressField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Edits to the address and port fields are not saved on their own; only this button stores
        // them, via saveConnectionSettings.
        Button btnTag = findViewById(R.id.btn_changeconnection);
        btnTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                saveConnectionSettings();
            }
        });

        portField = findViewById(R.id.edit_Port);
        portField.setText(AppState.getSettings().getPort());
        // Only the ten digits are accepted as typed keys; an empty field still reaches
        // Integer.parseInt and ends in the error toast.
        portField.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
            }

            // important to set number or pw style here!
            @Override
            public int getInputType() {
                // Combines the number class with the visible-password variation and no
                // suggestions, so a numeric keyboard is requested without a suggestion bar.
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }

        });
		//Toast-Vibrate
		CheckBox chkbVibrate = findViewById(R.id.chkVibrate);
		chkbVibrate.setChecked(AppState.getSettings().isVibrating());
		// Here and for the following boxes the listener is attached after setChecked, so loading
		// the stored value does not reach the listener.
		chkbVibrate.setOnCheckedChangeListener(new PrefCheckListener());

        CheckBox chkSortGeraet = findViewById(R.id.chkSortGeraet);
        chkSortGeraet.setChecked(AppState.getSettings().isSortGeraetByNumber());
        chkSortGeraet.setOnCheckedChangeListener(new PrefCheckListener());

        CheckBox chkSortMitarbeiter = findViewById(R.id.chkSortMittarbeiter);
        chkSortMitarbeiter.setChecked(AppState.getSettings().isSortMitarbeiterByNumber());
        chkSortMitarbeiter.setOnCheckedChangeListener(new PrefCheckListener());

        CheckBox chkSortBaustellen = findViewById(R.id.chkSortBauvorhaben);
        chkSortBaustellen.setChecked(AppState.getSettings().isSortByNumber());
        chkSortBaustellen.setOnCheckedChangeListener(new PrefCheckListener());

        CheckBox chkbMengenErfassung = findViewById(R.id.chkAufbMengeerfassung);
        CheckBox chkNumericKeyBody = findViewById(R.id.chkuseNumericKeyBoard);
        CheckBox chkbAutobookingPause = findViewById(R.id.chk_AutobookPause);
        //numeric keyboard
        chkNumericKeyBody.setChecked(AppState.getSettings().isUseDecimalKeyBoard());
        chkNumericKeyBody.setOnCheckedChangeListener(new PrefCheckListener());

        CheckBox chk_GeraeteErfassung = findViewById(R.id.chk_GeraeteErfassung);
        CheckBox chk_AddGeraeteTransferToEinstellung = findViewById(R.id.chk_AddGeraeteTransferToEinstellung);
        //Freimeldung, only shown when the sub menu 630 is available
        CheckBox chk_FreimeldungInErfassung = findViewById(R.id.chk_FreimeldungInErfassung);
        // Shown only when the Geraete menu items contain 630. Otherwise it is made INVISIBLE,
        // which keeps its space in the layout, and no listener is attached.
        if(AppState.getSettings().getGeraeteMenuItems().contains(630)){
            chk_FreimeldungInErfassung.setChecked(AppState.getSettings().isFreimeldungInErfassungActive());
            chk_FreimeldungInErfassung.setOnCheckedChangeListener(new PrefCheckListener());
        }
        else
            chk_FreimeldungInErfassung.setVisibility(View.INVISIBLE);
        //GeraeteErfassung Einstellung Uebertragen
        chk_AddGeraeteTransferToEinstellung.setOnCheckedChangeListener(new PrefCheckListener());
        // Here the listener is attached before setChecked, so a stored true value also reaches the
        // listener during this initial load, unlike the other boxes.
        chk_AddGeraeteTransferToEinstellung.setChecked(AppState.getSettings().isAddGeraeteTransfer());

        //GeraeteErfassung, fixed to on for version type 9
        if (AppState.getSettings().getRecordType() == 9) {
            // For record type 9 the box is disabled and forced on with no listener, so the stored
            // isGeraeteErfassung value is neither shown nor changed here.
            chk_GeraeteErfassung.setEnabled(false);
            chk_GeraeteErfassung.setChecked(true);

        } else {
            chk_GeraeteErfassung.setChecked(AppState.getSettings().isGeraeteErfassung());
            chk_GeraeteErfassung.setOnCheckedChangeListener(new PrefCheckListener());

        }

        //FahrzeugErfassung
        CheckBox chk_FahrzeugErfassung = findViewById(R.id.chk_FahrzeugErfassung);
        chk_FahrzeugErfassung.setChecked(AppState.getSettings().isNoDriverRecording());
        chk_FahrzeugErfassung.setOnCheckedChangeListener(new PrefCheckListener());

        //moreAs24Stunden
        CheckBox chk_MoreAs24Stunden = findViewById(R.id.chk_MoreAs24Hour);
        chk_MoreAs24Stunden.setChecked(AppState.getSettings().isMoreAs24Hour());
        chk_MoreAs24Stunden.setOnCheckedChangeListener(new PrefCheckListener());

        //Baumenge
		chkbMengenErfassung.setChecked(AppState.getSettings().isAufbereitungsMenge());
		chkbMengenErfassung.setOnCheckedChangeListener(new PrefCheckListener());

		// When pause times are not recorded, the auto-booking box is removed from the layout with
		// GONE and keeps its default state; its listener is attached in both cases.
		if(!AppState.getSettings().isPausenzeitenErfassung())
		    chkbAutobookingPause.setVisibility(View.GONE);
		else
		    chkbAutobookingPause.setChecked(AppState.getSettings().isAutoPausenBookingActive());
	    chkbAutobookingPause.setOnCheckedChangeListener(new PrefCheckListener());

		TextView btnTex = findViewById(R.id.MENU_BACK_BUTTON);
		btnTex.setOnClickListener(menuClickListener);

        btnTex = findViewById(R.id.MENU_OK_BUTTON);
        btnTex.setOnClickListener(menuClickListener);

        // The photo picker row is made visible only on API 29 and later; on older versions the
        // gallery list gathered above is not used.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {
            LinearLayout ll = findViewById(R.id.PhotoPickerLayout);
            ll.setVisibility(View.VISIBLE);
            final Spinner phSp = findViewById(R.id.photobrowser_spinner);
            // First listener: stores the selected item's data as text, and a null data value
            // throws inside the try and is swallowed. When galleries are found, the listener set
            // further down replaces this one.
            phSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    try {
                        MenuItem2 menuItem = (MenuItem2) phSp.getItemAtPosition(position);
                        AppState.getSettings().setFotoPicker(menuItem.data.toString());
                    }catch (Exception ex){}
                }

                @Override
                public void onNothingSelected(AdapterView<?> aview) {
                }
            });
            // With no gallery apps found, the spinner gets no adapter and the first listener stays
            // in place.
            if(galerienList.size()>0){
                // Bit flags for the kinds already added: 1 for gallery, 2 for Google Photos, 4 for
                // any other app; 7 means all three are present. For example, the app list
                // [com.sec.android.gallery3d, an app matching no pattern,
                // com.google.android.apps.photos] gives 1, then 5, then 7.
                int statusBits = 0;

                ArrayList<MenuItem2> listItems = new ArrayList<MenuItem2>();
                // Fixed first entry with null data, added before any gallery app.
                listItems.add(new MenuItem2(appContext.getResources(), R.string.item_baumobil_FotoPicker, R.drawable.ic_fotobrowser, 0, null));

                for (String galerie : galerienList) {
                    // stop once every kind of gallery has been added
                    if (statusBits == 7)
                        break;

                    /*
                     * At most one entry each for the gallery apps, Google Photos and all other apps.
                     */
                    if((statusBits&1) == 0 && (galerie.contains("gallery") || galerie.contains("com.android.gallery") || galerie.contains("com.sec.android.gallery3d") )) {
                        // A second gallery-style app skips this branch because bit 1 is already
                        // set, and can then fall through to the catch-all branch below if bit 4 is
                        // still clear.
                        statusBits += 1;
                        listItems.add(new MenuItem2(appContext.getResources(), R.string.item_google_Gallery, R.drawable.menu_galerie, 1, galerie));
                    }
                    else if((statusBits&2) == 0  && galerie.contains("com.google.android.apps.photos")) {
                        statusBits += 2;
                        listItems.add(new MenuItem2(appContext.getResources(), R.string.item_google_Photos, R.drawable.menu_googlefotos, 2, galerie));
                    }
                    // All other Photo Galleries are placed behind one option
                    else if((statusBits&4) == 0) {
                        statusBits += 4;
                        listItems.add(new MenuItem2(appContext.getResources(), R.string.item_google_default, R.drawable.menu_galerie, 3, galerie));
                    }
                }

                /*
                 * Fill the spinner and select the stored photo browser.
                 */
                MenuItemAdapter adapter = new MenuItemAdapter(appContext, listItems, R.layout.bau_mobil_spinner_item1);
                adapter.setDropDownViewResource(R.layout.menu_with_icon_item);
                phSp.setAdapter(adapter);
                // Selects the entry whose data equals the stored picker. A null stored value, or
                // no match, leaves position 0, the null-data entry, selected.
                int index = 0;
                for (MenuItem2 itm : listItems) {
                    if((AppState.getSettings().getFotoPicker() != null) && (AppState.getSettings().getFotoPicker().equals(itm.data))) {
                        phSp.setSelection(index);
                        break;
                    }
                    index++;
                }

                // Replaces the earlier listener, so later picks store menuItem.data directly,
                // including null for the first entry.
                phSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        MenuItem2 menuItem = (MenuItem2) adapter.getItem(position);
                        AppState.getSettings().setFotoPicker(menuItem.data);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

            }
        }
	}

	/**
	 * Shared by the back and OK buttons: both vibrate first, then back leaves through exitActivity
	 * and OK through returnToMain on the parent.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            // Perform action on click
            switch (id) {
                case R.id.MENU_BACK_BUTTON:
                    mainMenu.exitActivity();
                    break;
                case R.id.MENU_OK_BUTTON:
                    mainMenu.returnToMain();
                    break;
            }
        }
    };

    /**
     * On the first back key event (repeat count 0), control goes to the parent via backToMain; the
     * event is then still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercept the back button
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backToMain();
        }
        return super.onKeyDown(keyCode, event);
    }

}
