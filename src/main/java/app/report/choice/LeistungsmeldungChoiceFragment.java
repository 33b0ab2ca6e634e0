/*
 * Lets the user pick a Bauvorhaben, type a Kolonne and a BauTagebuchNr, and toggle five report
 * options, with every control seeded from the fragment's arguments bundle. The Bauvorhaben button
 * opens BauvorhabenSearch for a result. The returned id is written back into the arguments under
 * BAUVORHABEN, and the matching CostCenter goes to the host's ResultCallback. Each checkbox
 * carries its argument key as its view tag, so one shared onCheckedChanged turns any toggle into a
 * FlaggedValue with that key. The two text fields are not reported; their latest text is kept in
 * fields that the getters return.
 */
package app.report.choice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;

import app.model.FlaggedValue;
import app.model.ResultCallback;

import app.model2.CostCenter;

import state.AppState;

public class LeistungsmeldungChoiceFragment extends Fragment implements ResultCallback,
	CompoundButton.OnCheckedChangeListener {
	private static final String TAG = LeistungsmeldungChoiceFragment.class
			.getSimpleName();

	/**
	 * Starts at -1 and is replaced in onCreateView by getInt("BAUVORHABEN"), which yields 0 when
	 * the key is absent, or by the id returned from the search.
	 */
	private Integer bauvorhabenId = -1;
	/**
	 * These two strings are updated only by the TextWatchers, so the getters return empty strings
	 * until the user edits the matching field.
	 */
	private String kolonne = "";
	private String bauTagebuchNr = "";

	private EditText kolonneEdit;
	private EditText bauTagebuchNrEdit;

	private Button bauvorhabenButton = null;
	private Context context;

	ResultCallback listener;

	/**
	 * Request code 2 ties this launch to the branch in onActivityResult; the search screen
	 * receives the USED extra as true.
	 */
	final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(v.getContext(), BauvorhabenSearch.class);
			i.putExtra("USED", true);
			startActivityForResult(i, 2);
		}
	};

	public String getKolonne() {
		return kolonne;
	}

	public String getBauTagebuchNr() {
		return bauTagebuchNr;
	}

	/**
	 * The tag set in onCreateView becomes the FlaggedValue key. For example, unchecking the box
	 * tagged MITPAUSEN sends ("MITPAUSEN", false). Any exception thrown while building or
	 * delivering the value is swallowed, so it does not propagate out of the toggle.
	 */
	public void onCheckedChanged(CompoundButton checkBox, boolean newValue) {
		if (listener != null) {
			try {

				listener.onResult(new FlaggedValue((String) checkBox.getTag(),
						newValue));
			} catch (Exception e) {
				// errors from the listener are ignored
			}
		}
	}

	@Override
	public void onResult(Object value) {

	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				// A bauvorhaben has been selected
				bauvorhabenId = data.getExtras().getInt("ID");
				// The returned ID is looked up again so the button can show the CostCenter name.
				// Storing the id in the arguments lets a recreated view restore the same
				// Bauvorhaben in onCreateView; this requires that the fragment was given an
				// arguments bundle.
				CostCenter bauvorhaben = AppState.getDatabase().getCostCenter(bauvorhabenId);
				bauvorhabenButton.setText(bauvorhaben.name);

				getArguments().putInt("BAUVORHABEN", bauvorhabenId);
				if (listener != null) {
					listener.onResult(bauvorhaben);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			listener = (ResultCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnValueChangedListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {

	getActivity().getWindow().setSoftInputMode(0x00000020); // pan the window
								// for the soft
								// keyboard
	super.onCreate(savedInstanceState);
    }

    /**
     * Returning false leaves the default handling of the editor action in place.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    return false;
	}
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retView = inflater.inflate(
				R.layout.webreport_leistungsmeldung_choice, container, false);
		context = inflater.getContext();
		bauvorhabenButton = (Button) retView
				.findViewById(R.id.Button_Bauvorhaben);
		bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);

		// The reads further down take values from getArguments() without this null check, so the
		// fragment expects to be created with an arguments bundle.
		if (getArguments() != null) {
			bauvorhabenId = getArguments().getInt("BAUVORHABEN");
			if (bauvorhabenId != null) {
				CostCenter bauvorhaben = AppState.getDatabase().getCostCenter(bauvorhabenId);
				// If the database returns null for the id, the button keeps its layout text.
				if (bauvorhaben != null) {

					bauvorhabenButton.setText(bauvorhaben.name);
				}
			}
		}
		kolonneEdit = (EditText) retView.findViewById(R.id.Kolonne);
                kolonneEdit.setOnEditorActionListener(editorActionListener);
		// The text is set before the watcher is attached, so a prefilled KOLONNE value does not
		// reach the kolonne field; the same holds for BAUTAGEBUCHNR below.
		kolonneEdit.setText(getArguments().getString("KOLONNE"));
		kolonneEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {
				kolonne = arg0.toString();

			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

		});

		bauTagebuchNrEdit = (EditText) retView.findViewById(R.id.BauTagebuchNr);
                bauTagebuchNrEdit.setOnEditorActionListener(editorActionListener);
		bauTagebuchNrEdit.setText(getArguments().getString(
				"BAUTAGEBUCHNR"));
		bauTagebuchNrEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {
				bauTagebuchNr = arg0.toString();
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

		});

		// Each box gets its tag and its initial state before the listener is attached, so
		// restoring the state emits no FlaggedValue during setup. A missing key reads as false,
		// which leaves the box unchecked.
		final CheckBox checkMitarbeiterDetails = (CheckBox) retView
				.findViewById(R.id.checkMitarbeiterDetails);
		checkMitarbeiterDetails.setTag("MITDETAILS");
		checkMitarbeiterDetails.setChecked(getArguments().getBoolean(
				"MITDETAILS"));
		checkMitarbeiterDetails.setOnCheckedChangeListener(this);

		final CheckBox checkMitarbeiterPausen = (CheckBox) retView
				.findViewById(R.id.checkMitarbeiterPausen);
		checkMitarbeiterPausen.setTag("MITPAUSEN");
		checkMitarbeiterPausen.setChecked(getArguments().getBoolean(
				"MITPAUSEN"));
		checkMitarbeiterPausen.setOnCheckedChangeListener(this);

		final CheckBox checkBemerkung = (CheckBox) retView
				.findViewById(R.id.checkBemerkung);
		checkBemerkung.setTag("BEMERKUNG");
		checkBemerkung.setChecked(getArguments().getBoolean(
				"BEMERKUNG"));
		checkBemerkung.setOnCheckedChangeListener(this);

		final CheckBox checkGesamtStd = (CheckBox) retView
				.findViewById(R.id.checkGesamtStunden);
		// This box has its state set before its tag, which makes no difference here because the
		// listener is attached only afterwards.
		checkGesamtStd.setChecked(getArguments().getBoolean(
				"GESAMTSTD"));
		checkGesamtStd.setTag("GESAMTSTD");
		checkGesamtStd.setOnCheckedChangeListener(this);

		final CheckBox checkAutonum = (CheckBox) retView
				.findViewById(R.id.checkAutonum);
		checkAutonum.setTag("AUTONUM");
		checkAutonum
				.setChecked(getArguments().getBoolean("AUTONUM"));
		checkAutonum.setOnCheckedChangeListener(this);

		return retView;
	}

}
