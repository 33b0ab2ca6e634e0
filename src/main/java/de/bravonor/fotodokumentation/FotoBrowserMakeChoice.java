/*
 * Collects filter choices for a photo browser into one Bundle, config, and hands it to the next
 * screen. onCreate either seeds config with defaults or restores it from saved state, then wires
 * the buttons and the radio group. The radio choice decides which search activity the device
 * button opens. onActivityResult and onResult write what those screens, dialogs and fragments
 * return back into config under fixed keys. The next button starts screen 70102 with all of config
 * as intent extras.
 */
package de.bravonor.fotodokumentation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.WheelDateChoiceFragment;
import de.bravonor.customclass.WheelRecordedDateChoiceFragment;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import state.AppState;

import app.model.BaseActivity2;
import app.model.DateItem;
import app.model.FlaggedValue;
import app.model.ResultCallback;

import app.model2.Building;
import app.model2.CostCenter;
import app.model2.Employee;

import app.photos.BereichChoiceDialog;
import app.report.choice.StundenartenEntry;

public class FotoBrowserMakeChoice extends BaseActivity2 implements ResultCallback {
    private final static String TAG="FotoBrowserMakeChoice";

    /**
     * Holds every filter value under string keys such as FROMDATE, TODATE, KOSTENSTELLE, BEREICH
     * and CHECKEDID; it is what gets saved on rotation and forwarded to the next screen.
     */
    private Bundle config=null;
    private boolean isFirst=true;

    private ActivitySavedConfiguration savedConfig=null;
    private RadioGroup radioGroup=null;

    /**
     * Static, so these dates are shared by all instances in the process; they mirror the
     * FROMDATE/TODATE longs in config for callers of getDateByKey.
     */
    private static Date fromDate;
    private static Date toDate;
    private Button deviceButton=null;
    private TextView costCenterView=null;
    private Button bereichButton =null;

    /**
     * Matches keys case-sensitively, unlike onResult, which also accepts lower case and a trailing
     * 1; any other key, such as "fromdate", yields null.
     */
    public Date getDateByKey(final String key)
    {
        switch(key)
        {
            case "TODATE":
                return toDate;
            case "FROMDATE":{
                return fromDate;
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the area dialog under the tag "bereichedialog", passing the ids now stored under
     * BEREICH; the inner listener rewrites that list and the button label when the user confirms.
     */
    View .OnClickListener bereichClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            try {
                final ArrayList<Integer> ids = config.getIntegerArrayList("BEREICH");
                FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
                BereichChoiceDialog.newInstance(FotoBrowserMakeChoice.this, ids, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The dialog hands over a view whose tag is its ListView, and the
                            // checked item ids are area ids; checking areas 3 and 7 gives the list
                            // [3, 7] and the label "name of 3, name of 7".
                            final ListView listView = (ListView) v.getTag();
                            listView.getCheckedItemPositions();
                            long[] checkedIds = listView.getCheckedItemIds();
                            String newText="";
                            // The list is cleared first, so deselected areas drop out instead of
                            // piling up with the new ones.
                            ids.clear();
                            for(long bereichId: checkedIds)
                            {
                                ids.add((int)bereichId);
                                if(!newText.isEmpty())
                                    newText+=", ";
                                newText+=AppState.getDatabase().getAreaName((int) bereichId);
                            }
                            // With nothing checked, the button falls back to the default area
                            // label rather than showing an empty string.
                            if(ids.isEmpty())
                                bereichButton.setText(R.string.choice_Bereich_txt);
                            else
                                bereichButton.setText(newText);
                            config.putIntegerArrayList("BEREICH", ids);
                        } catch (Exception e) {
                            Log.e("bau-mobil", TAG + " AddGeraeteFromSettings " + e.getLocalizedMessage());
                        }finally{
                            // Runs whether or not the update succeeded, so the dialog is closed in
                            // every case; it is found by the same tag it was shown with.
                            try {
                                FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
                                BereichChoiceDialog dlg=(BereichChoiceDialog)getSupportFragmentManager().findFragmentByTag("bereichedialog");
                                if(dlg!=null) {
                                    dlg.dismiss();
                                    fragmentTransaction.remove(dlg);
                                }
                            }catch (Exception ex){
                                Log.e("bau-mobil", TAG + "remove Dialog FototBereichMultipleChoiceFragment " + ex.getLocalizedMessage());
                            }
                        }
                    }
                }).show(fragmentTransaction, "bereichedialog");
            }catch(Exception ex)
            {

            }
        }
    };


    /**
     * Shared by the cancel and next buttons and told apart by view id.
     */
    final View.OnClickListener navClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id =v.getId();

            AppUtils.vibrate2(v.getContext());

            if(id ==R.id.MENU_CANCEL_BUTTON)
            {
                // Cancel drops all choices and slides the screen out to the right.
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
            else if(id ==R.id.MENU_NEXT_BUTTON) {
               // Forwards the whole config Bundle, including the screen ID read from the launching
               // intent.
               final Intent intent = AppUtils.buildScreenIntent(FotoBrowserMakeChoice.this, 70102, 0);
                intent.putExtras(config);
                startActivity(intent);
            }
        }
    };


    /**
     * Receives values from child fragments and dialogs and sorts them by runtime type; the checks
     * are independent ifs, so an object matching several types updates several keys.
     */
    @Override
    public void onResult(final Object o) {
        if (o instanceof WheelDateChoiceFragment) {
            final WheelDateChoiceFragment fragment = (WheelDateChoiceFragment) o;
            if(fragment!=null && fragment.getTag()!=null) {
                final String tag = fragment.getTag();
                if (tag.equalsIgnoreCase("FROMDATE") || tag.equalsIgnoreCase("FROMDATE1")) {
                    // Without a selected date the wheel is reset to the value already in config,
                    // so it shows the previous choice again.
                    if(fragment.selectedDate!=null) {
                        fromDate = fragment.selectedDate;
                        config.putLong("FROMDATE", fromDate.getTime());
                    }
                    else {
                        Date date=new Date(config.getLong("FROMDATE"));
                        fragment.setDate(date);
                    }
                }
                if (tag.equalsIgnoreCase("TODATE") || tag.equalsIgnoreCase("TODATE1")) {
                    if(fragment.selectedDate!=null) {
                        toDate = fragment.selectedDate;
                        config.putLong("TODATE", toDate.getTime());
                    }
                    else {
                        Date date=new Date(config.getLong("TODATE"));
                        fragment.setDate(date);
                    }
                }
            }
        }
        // Writes only the config long; the static fromDate is left as it was.
        if (o instanceof WheelRecordedDateChoiceFragment) {
            WheelRecordedDateChoiceFragment recordedDateFragment=(WheelRecordedDateChoiceFragment)o;
            if(recordedDateFragment!=null)
            {
                if(recordedDateFragment.selectedDate!=null)
                    config.putLong("FROMDATE", recordedDateFragment.selectedDate.getTime());
            }
        }
        if(o instanceof Building)
        {
           final Building ks=(Building)o;
            // A chosen Building is stored as the cost center id.
            config.putInt("KOSTENSTELLE", ks.getId());
        }
        if(o instanceof DateItem)
        {
            config.putString("YEARMONTH", o.toString());
        }
        if(o instanceof FlaggedValue)
        {
            final FlaggedValue flaggedValue=(FlaggedValue)o;
            // The flagged value's text is used as the key itself, so each such value becomes its
            // own boolean entry in config.
            config.putBoolean(flaggedValue.value, flaggedValue.flag);
        }
        if(o instanceof StundenartenEntry)
        {
            final StundenartenEntry sae=(StundenartenEntry)o;
            config.putString("STUNDENARTEN", sae.getStundenarten());
        }
        if(o instanceof Employee)
        {
            config.putInt("PERSONALNR",((Employee)o).id);
        }
        if(o instanceof EditText)
        {
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * Request code 2 has to match the case in onActivityResult that reads the chosen cost center.
     */
    final View.OnClickListener bauvorhabenClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                Intent intent=new Intent(v.getContext(), BauvorhabenSearch.class);
                startActivityForResult(intent, 2);
            }catch(Exception ex)
            {
                Log.e("bau-mobil", TAG+" Bauvorhaben click:"+ex);
            }
        }
    };

    final View.OnClickListener geraetClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // Request code 3 for devices; the selection extra is sent as null, so the search
                // starts with nothing preselected.
                Intent intent=new Intent(v.getContext(), Editselected_Geraete.class);
                ArrayList<Integer> idList=null;
                intent.putIntegerArrayListExtra("SELECTEDGERAET", idList);
                startActivityForResult(intent, 3);
            }catch(Exception ex)
            {
                Log.e("bau-mobil", TAG+" GeraetSelectClick:"+ex);
            }
        }
    };

    final View.OnClickListener fahrzeugClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // Request code 4 for vehicles, under the same extra key and with the same null
                // preselection as the device search.
                Intent intent=new Intent(v.getContext(), FahrzeugeSearch.class);
                ArrayList<Integer> idList=null;
                intent.putIntegerArrayListExtra("SELECTEDGERAET", idList);
                startActivityForResult(intent, 4);
            }catch(Exception ex)
            {
                Log.e("bau-mobil", TAG+" FahrzeugeSelectClick:"+ex);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The Bundle is stored under "CurrentConfig", the key onCreate looks for when it restores
        // state.
        outState.putBundle("CurrentConfig", this.config);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        try {
            // A fresh Bundle is replaced on restore only if "CurrentConfig" exists; otherwise it
            // stays empty.
            config = new Bundle();
            if (savedInstanceState == null) {
                final Bundle extras=getIntent().getExtras();
                // On first launch the screen ID comes from the launching intent and is carried on
                // to the next screen inside config.
                int screenID =extras.getInt("ID");
                config.putInt("ID", screenID);
                // The default range ends now and starts two calendar months earlier at the same
                // time of day; from 15 May 10:00 it gives 15 March 10:00, and from 30 April
                // Calendar clamps the start to the last day of February.
                Calendar calendar = Calendar.getInstance();
                toDate = calendar.getTime();
                config.putLong("TODATE", toDate.getTime());
                calendar.add(Calendar.MONTH, -2);
                config.putLong("FROMDATE", calendar.getTime().getTime());
                fromDate = calendar.getTime();

                //Daten ohne Auswahl
                config.putInt("KOSTENSTELLE", 0);

                final ArrayList<Integer> bereichIds = new ArrayList<>();
                config.putIntegerArrayList("BEREICH", bereichIds);
                // The "all" radio is the default category, which leaves the device button hidden.
                config.putInt("CHECKEDID", R.id.radio_Alle);
            } else {
                if (savedInstanceState.containsKey("CurrentConfig")) {
                    config = savedInstanceState.getBundle("CurrentConfig");

                }
            }
            setContentView(R.layout.fotobrowser_choice);

            final TextView txt_navNext = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
            txt_navNext.setOnClickListener(navClickListener);

            final TextView txt_navCancel = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
            txt_navCancel.setOnClickListener(navClickListener);

            bereichButton=(Button)findViewById(R.id.btn_Bereich);
            bereichButton.setOnClickListener(bereichClickListener);
            String newText="";
            // Rebuilds the area label from the stored ids after a restore; with an empty list the
            // label from the layout stays.
            final ArrayList<Integer> ids = config.getIntegerArrayList("BEREICH");
            if (!ids.isEmpty()) {
                for(long bereichId: ids)
                {
                    if(!newText.isEmpty())
                        newText+=", ";
                    newText+=AppState.getDatabase().getAreaName((int) bereichId);
                }
                bereichButton.setText(newText);
            }


            deviceButton=(Button)findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug);
            costCenterView=(TextView)findViewById(R.id.txtKostenstelle_Fahrzeug_Geraet);
            radioGroup=(RadioGroup)findViewById(R.id.radioGroupGF);
            // Each change of category clears the stored cost center and the old device button
            // handler, so a cost center picked under one category is not kept for another.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try{

                        config.putInt("KOSTENSTELLE", 0);
                        deviceButton.setOnClickListener(null);
                        config.putInt("CHECKEDID", checkedId);
                        String text="";
                        // Vehicle, device and construction project each open their own search
                        // activity; any other id, such as "all", leaves the text empty and hides
                        // the button and the cost center label.
                        if (checkedId == R.id.radio_Fahrzeug) {
                            text=getResources().getString(R.string.btn_Fahrzeug_txt);
                            deviceButton.setOnClickListener(fahrzeugClickListener);
                        } else if (checkedId == R.id.radio_Geraet) {
                            text=getResources().getString(R.string.btn_Geraet_txt);
                            deviceButton.setOnClickListener(geraetClickListener);
                        } else if (checkedId == R.id.radio_Bauvorhaben) {
                            text=getResources().getString(R.string.btn_Bauvorhaben_txt);
                            deviceButton.setOnClickListener(bauvorhabenClickListener);
                        }

                        if(text.isEmpty())
                        {
                            deviceButton.setVisibility(View.INVISIBLE);
                            costCenterView.setVisibility(View.INVISIBLE);
                        }
                        else {
                            deviceButton.setText(text);
                            costCenterView.setText("");
                            deviceButton.setVisibility(View.VISIBLE);
                            costCenterView.setVisibility(View.VISIBLE);
                        }


                    }catch(Exception ex)
                    {
                        Log.e("bau-mobil", TAG+ex.getMessage());
                        Log.d("bau-mobil", TAG+ex.getStackTrace().toString());
                    }
                }
            });
            // Selects the stored category, or "all" if none is stored; when this changes the
            // selection, the listener above sets the button label, handler and visibility.
            radioGroup.check(config.getInt("CHECKEDID", R.id.radio_Alle));
        }catch (Exception ex){
            Log.e("bau-mobil", TAG+"onCreate:"+ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled searches leave config and the labels unchanged.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 2:
                    case 3:
                    // All three searches return a cost center id under "ID", so one branch serves
                    // them all.
                    case 4: {
                        final Bundle extras = data.getExtras();
                        // The id is looked up to show the cost center's name on the button and its
                        // display name beside it, and the id itself is stored as KOSTENSTELLE.
                        Integer kostenStellenId = extras.getInt("ID");
                        CostCenter kostenstelle=AppState.getDatabase().getCostCenter(kostenStellenId, "???" );
                        deviceButton.setText(kostenstelle.name);
                        costCenterView.setText(kostenstelle.getDisplayName());
                        config.putInt("KOSTENSTELLE", kostenStellenId);
                    }
                    break;
                }
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
