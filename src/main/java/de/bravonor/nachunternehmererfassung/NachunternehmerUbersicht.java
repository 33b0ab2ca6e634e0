/*
 * Shows one subcontractor entry read-only, together with its list of employees. The entry id comes
 * from the intent extra "ID". The loaded record is stored in AppState.currentNachunternehmer, and
 * its date, building, company, activities, notes and four yes/no flags are written into the
 * layout. onCreate must call loadErfassung before building the employee list, because the adapter
 * reads its workers from that shared field. The back button, onBackPressed and swipe selection 1
 * close the screen with a slide animation.
 */
package de.bravonor.nachunternehmererfassung;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.EmployeeHoursAdapter2;

import app.model.SwipeResultActivity;

import app.model2.NachunternehmerErfassung;

import state.AppState;

/**
 * Read-only summary of a single Nachunternehmer entry with its list of employees.
 */
public class NachunternehmerUbersicht extends SwipeResultActivity{
	private final static String	LOG_TAG					=NachunternehmerUbersicht.class.getSimpleName()+",";

	private EmployeeHoursAdapter2		mitarbeiterAdapter			=null;
	private ListView					mitarbeiterList				=null;

	boolean						pendingRefresh				=false;

	/** click listener for the menu area */
	final View.OnClickListener	backClickListener	=new View.OnClickListener(){
														@Override
														public void onClick(final View v){
															// Only the back button closes the screen; any other
															// view just vibrates.
															switch (v.getId()){
																case R.id.MENU_BACK_BUTTON:
																	AppUtils.vibrate2(v.getContext());
																	closeScreen();
																	break;
																default:
																	AppUtils.vibrate2(v.getContext());
																	break;
															}
														}
													};

	/** load the entry values into the screen for controlling */
	private void loadErfassung(){

		final int id=getIntent().getExtras().getInt("ID");

		final NachunternehmerErfassung anErfassung=new NachunternehmerErfassung(id);
		// Stored globally so onCreate can read the workers list right afterwards.
		AppState.currentNachunternehmer=anErfassung;
		showErfassung(anErfassung);

	}

	/** show the Nachunternehmer entry values */
	private void showErfassung(final NachunternehmerErfassung anErfassung){
		try{
			((TextView)findViewById(R.id.Datumtxt)).setText(anErfassung.getDatumText());
			final TextView Bauvortxt=((TextView)findViewById(R.id.Bauvorhabentxt));
			// The building name is filled in only for a positive cost centre id; otherwise the
			// layout text stays as it is.
			if (anErfassung.costCenterId>0){
				Bauvortxt.setText(AppState.getDatabase().getBuilding(anErfassung.costCenterId).toString());
			}
			final TextView NachunternehmerT=((TextView)findViewById(R.id.Firmatxt));
			// A positive contractor id shows the contact record's text. Otherwise the free-text
			// contractor name is shown.
			if (anErfassung.contractorId>0){
				NachunternehmerT.setText(AppState.getDatabase().getAuftraggeber(anErfassung.contractorId).toString());
			} else{
				NachunternehmerT.setText(anErfassung.contractorName);
			}

			final TextView taetigkeittxt=((TextView)findViewById(R.id.Taetigkeittxt));
			taetigkeittxt.setText(anErfassung.activities);
			final TextView notiztxt=((TextView)findViewById(R.id.Notitzentxt));
			notiztxt.setText(anErfassung.notes);
			final CheckedTextView baufortschrittTxt=((CheckedTextView)findViewById(R.id.BaufortschrittOKchk));
			// Each of the four flags shows a check mark when true and a red cross when false.
			if (anErfassung.progressOk){
				baufortschrittTxt.setCheckMarkDrawable(R.drawable.checked);
			} else{
				baufortschrittTxt.setCheckMarkDrawable(R.drawable.redcross);
			}
			final CheckedTextView Verstekungstk=((CheckedTextView)findViewById(R.id.Versterkungchk));
			if (anErfassung.reinforcement){
				Verstekungstk.setCheckMarkDrawable(R.drawable.checked);
			} else{
				Verstekungstk.setCheckMarkDrawable(R.drawable.redcross);
			}
			final CheckedTextView Schlechtwetter=((CheckedTextView)findViewById(R.id.Schlechtwetterchk));
			if (anErfassung.badWeather){
				Schlechtwetter.setCheckMarkDrawable(R.drawable.checked);
			} else{
				Schlechtwetter.setCheckMarkDrawable(R.drawable.redcross);
			}
			final CheckedTextView Bauunterbrechungtk=((CheckedTextView)findViewById(R.id.Bauunterberechungchk));
			if (anErfassung.interruption){
				Bauunterbrechungtk.setCheckMarkDrawable(R.drawable.checked);
			} else{
				Bauunterbrechungtk.setCheckMarkDrawable(R.drawable.redcross);
			}

		} catch (final Exception e){
			// An exception is logged at debug level, and any fields not yet written keep their
			// layout text.
			Log.d("bau-mobil",LOG_TAG+"ShowErfassung:"+e.toString());
		}
	}

	/** close the screen */
	private void closeScreen(){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onSelect(final int selection){
		// Only selection 1 closes the screen; other values are ignored.
		if (selection==1){
			closeScreen();
		}
	}

	@Override
	public void onBackPressed(){
		AppUtils.vibrate2(this.getAppContext());

		closeScreen();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nachunternehmer_erfassung_uebersicht);

		((TextView)findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(backClickListener);

		loadErfassung();
		mitarbeiterList=((ListView)findViewById(R.id.MitarbeiterListView));
		// The adapter shows the workers of the entry just loaded, one
		// nachunternehmer_mitarbeiter_item row each.
		mitarbeiterAdapter=new EmployeeHoursAdapter2(this,
				R.layout.nachunternehmer_mitarbeiter_item, AppState.currentNachunternehmer.workers, null);
		Log.i("bau-mobil", LOG_TAG+"  count:"+String.valueOf(mitarbeiterAdapter.getCount()));
		mitarbeiterList.setAdapter(mitarbeiterAdapter);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		// The first back key press, with repeat count 0, goes to confirmExit and is consumed. The
		// menu key is consumed without action, and other keys go to the superclass.
		if ( (keyCode==KeyEvent.KEYCODE_BACK)
				&&  (event.getRepeatCount()==0)){
			confirmExit();
			return true;
		}
		if (keyCode==KeyEvent.KEYCODE_MENU){
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}

}
