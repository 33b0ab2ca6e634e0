/*
 * Collects the settings for an absence query (a from/to date range and an employee) in a Bundle
 * and hands it to the next screen. onCreate either seeds that Bundle with defaults or restores it
 * from saved state. Date-picker fragments report through onResult, and the employee picker reports
 * back through onActivityResult. Both write into the same Bundle, and the Next button copies it
 * into the outgoing intent. The selected dates are also kept in static fields that getDate reads
 * by key.
 */
package de.bravonor.planung;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.BaseActivity2;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model2.Employee;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.customclass.WheelDateChoiceFragment;
import de.bravonor.search.Editselected_Mitarbeiter;
import state.AppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AbwesendheitChoice extends BaseActivity2 implements ResultCallback
{
	private final static String logTag = AbwesendheitChoice.class
			.getSimpleName();
	/**
	 * Static, so the dates outlive a recreated instance; they are reassigned when onCreate starts
	 * without saved state and whenever a date fragment reports a selection.
	 */
	private static Date fromDate, toDate;
	/**
	 * Holds every value passed on to the next screen and written out on save: ID, FROMDATE,
	 * TODATE, PERSONALNR and BEREICH.
	 */
	private Bundle params = null;
	private boolean firstRun = true;
	private SimpleCursorAdapter cursorAdapter = null;
	private Cursor cursor = null;
	private ActivitySavedConfiguration savedConfiguration = null;
	private RadioGroup radioGroup = null;
	private Button actionButton = null;
	private Button employeeButton = null;

	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		/**
		 * Click Event für die Menu Buttons
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_CANCEL_BUTTON:
				// Click abbrechen
				finish();
				// Slides the screen out to the right when it is closed.
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);

			break;
			case R.id.MENU_NEXT_BUTTON:
				// Click Weiter
				final Intent intent = AppUtils.buildScreenIntent(
						AbwesendheitChoice.this,
						70101, 0);
				// Copies all collected values, including the chosen dates in milliseconds and the
				// employee number, into the next screen's extras.
				intent.putExtras(params);
				startActivity(intent);

			break;
			}

		}
	};


	SelectionListener callback =  new SelectionListener() {
		
		@Override
		public void onItemSelected(Integer type, boolean add, Object obj) {
			
		}
	};
	
	final View.OnClickListener employeeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			try {
			// A failure to open the picker is logged rather than allowed to end the activity.
			openEmployeeSelection();
			} catch (Exception ex) {
			Log.e("bau-mobil", logTag
			+ " Mitarbeiter click:" + ex);
			}
		}
		};
	/**
	 * Opens the employee picker with no preselected employees. Request code 1 must match the case
	 * handled in onActivityResult.
	 */
	final private void openEmployeeSelection() {
		final android.content.Intent intent = new android.content.Intent(
				getApplicationContext(), Editselected_Mitarbeiter.class);
		intent.putIntegerArrayListExtra(
				"SELECTEDMITARBEITER", null);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
	}

	/**
	 * Maps "FROMDATE" or "TODATE" to the matching static date; any other key yields null.
	 */
	public Date getDate(String key)
	{
		Date date = null;
		switch (key)
		{
			case "FROMDATE":

				date = fromDate;
			break;

			case "TODATE":

				date = toDate;
			break;

		}

		return date;
	}

	@Override
	public void onResult(Object result)
	{
		if (result instanceof WheelDateChoiceFragment)
		{
			final WheelDateChoiceFragment fragment = (WheelDateChoiceFragment) result;
			if (fragment != null)
				if (fragment.getTag() != null)
				{
					final String tag = fragment.getTag();
					Date date = null;
					// The tag check ignores case and also accepts the variant with a "1" suffix,
					// so either fragment tag updates the same date.
					if (tag.equalsIgnoreCase("FROMDATE")
							|| tag.equalsIgnoreCase("FROMDATE1"))
					{
						date = fragment.getSelectedDate();
						if (date != null)
						{
							fromDate = date;
							params.putLong(
									"FROMDATE",
									date.getTime());
						} else
						{
							// With no selection, the fragment is reset to the last stored
							// from-date, so it never shows an empty value.
							date = new Date(
									params.getLong("FROMDATE"));
							fragment.setDate(date);
						}
					}
					if (tag.equalsIgnoreCase("TODATE")
							|| tag.equalsIgnoreCase("TODATE1"))
					{
						date = fragment.getSelectedDate();
						if (date != null)
						{
							toDate = date;
							params.putLong(
									"TODATE",
									date.getTime());

						} else
						{
							date = new Date(
									params.getLong("TODATE"));
							fragment.setDate(date);
						}
					}

				}

		}
		// Records the employee number but leaves the button label unchanged.
		if (result instanceof Employee)
		{
			params.putInt(
					"PERSONALNR",
					((Employee) result).id);
		}
		if (result instanceof EditText)
		{

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);

			// A cancelled picker leaves both the label and PERSONALNR as they were.
			if (resultCode == Activity.RESULT_OK)
			{
				int id;
				switch (requestCode)
				{

				case 1:
					id = data
							.getIntExtra(
									"SELECTEDMITARBEITER",
									0);
					// A missing extra gives 0, which shows the no-employee label and stores 0 as
					// PERSONALNR.
					if (id > 0)
					{
						final Employee m = AppState.getDatabase()
								.getEmployee(id);
						// An invalid record still has its id stored below; only the label changes.
						if (m.valid)
						{
							employeeButton.setText(m.toString());
						} else
							employeeButton
									.setText(R.string.select_NoMitarbeiter);

					}
					else
							employeeButton
									.setText(R.string.select_NoMitarbeiter);
					params.putInt("PERSONALNR",
							id);
					break;
				}
			}
		} catch (Exception ex)
		{
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			params = new Bundle();
			if (savedInstanceState == null)
			{
				// ID comes from the launching intent's extras.
				params.putInt("ID",
						getIntent().getExtras().getInt("ID"));
				Calendar cal = Calendar.getInstance();
				fromDate = cal.getTime();
				params.putLong("FROMDATE", cal.getTime().getTime());
				// Example: opened on a Monday at 09:00, the to-date becomes the Monday three weeks
				// later at 09:00.
				cal.add(Calendar.WEEK_OF_YEAR, 3);
				toDate = cal.getTime();
				params.putLong("TODATE", cal.getTime().getTime());
					
				params.putInt("PERSONALNR",0);
				params.putIntegerArrayList(
						"BEREICH",
						new ArrayList<Integer>());
			} else
			{
				// If the key is absent, params stays the empty Bundle created above.
				if (savedInstanceState.containsKey("CurrentConfig"))
					params = savedInstanceState
							.getBundle("CurrentConfig");

			}
			setContentView(R.layout.abwesenheit_choice);
			
			final TextView next = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
			next.setOnClickListener(menuClickListener);

			final TextView order = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
			order.setOnClickListener(menuClickListener);

			employeeButton = (Button) findViewById(R.id.btn_Mitarbeiter);
			employeeButton.setOnClickListener(employeeClickListener);
			// After a restore, a stored employee number relabels the button. On a fresh start the
			// value is 0, so the layout's default label stays.
			int id =params.getInt("PERSONALNR", 0);
			if (id>0) {
			final Employee m = AppState.getDatabase()
			.getEmployee(id);
					if (m.valid)
					{
						employeeButton.setText(m.toString());
					} else
						employeeButton
								.setText(R.string.select_NoMitarbeiter);

			}

		} catch (Exception ex)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stored under the same key that onCreate reads on recreation.
		outState.putBundle("CurrentConfig", params);
		super.onSaveInstanceState(outState);
	}

}
