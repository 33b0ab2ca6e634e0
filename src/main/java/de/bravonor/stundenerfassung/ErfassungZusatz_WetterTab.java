/*
 * Edits the weather of the project selected in the parent ErfassungZusatzInfo. It uses a spinner
 * of weather conditions loaded from the database and two wheels for the minimum and maximum
 * temperature. The spinner writes the chosen condition key into position, and the wheels write
 * into defaultLength (minimum) and maxLength (maximum). refresh and spinner selections push model
 * values back into the widgets, and updatingWheels suppresses change handling while the wheels are
 * set in code. A warning toast appears once when the minimum exceeds the maximum.
 */
package de.bravonor.stundenerfassung;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.OffsetNumberPicker;

import kankan.wheel.widget.WheelView;

import app.model.BaseActivity;
import app.model.SwipeListener;
import app.model2.PlanningRemark;
import state.AppState;

/**
 * Erfassung der Wetter-Daten fuer einen Tab im TabHost
 */
public class ErfassungZusatz_WetterTab extends BaseActivity implements SwipeListener
{
	final private static String TAG = ErfassungZusatz_WetterTab.class.getSimpleName() + ",";
	private OffsetNumberPicker wheelAdapter = null;
	/**
	 * True while a wheel is being scrolled, so change events are held back until the scroll ends.
	 */
	private boolean wheelScrolling = false;
	private SimpleCursorAdapter cursorAdapter = null;
	private Spinner weatherSpinner;
	/**
	 * Set while updateWheels positions the wheels, so onWheelChanged ignores those moves instead
	 * of writing them back or warning.
	 */
	private boolean updatingWheels = false;
	private ErfassungZusatzInfo zusatzInfo = null;
	private WheelView maxTempWheel = null;
	private WheelView minTempWheel = null;
	/**
	 * Limits the min-above-max toast to one showing until the temperatures are in order again or
	 * refresh runs.
	 */
	private boolean tempWarningShown = false;

	Context context = null;

	private void selectCurrentWeather()
	{
		try
		{
			Cursor c = cursorAdapter.getCursor();

			// Walks the cursor until column 0 matches the stored key; with keys 3, 5, 7 and key 5
			// it stops at row 1, which becomes the selection. An unmatched key runs the position
			// up to getCount, so the spinner keeps its current selection.
			if (c.moveToFirst())
			{
				while ((c.getPosition() < c.getCount()) && c.getInt(0) != getInfoData().position)
				{
					c.moveToNext();
				}
			}
			if (c.getPosition() < c.getCount())
			{
				weatherSpinner.setSelection(c.getPosition());
			}
		}
		catch (Exception ex)
		{
			Log.e("bau-mobil", TAG + ex.getMessage());
		}
	}

	private void updateWheels()
	{
		// The wheels are editable only once a condition key is set (position >= 0); otherwise both
		// show item 0.
		minTempWheel.setEnabled(getInfoData().position >= 0);
		maxTempWheel.setEnabled(getInfoData().position >= 0);

		updatingWheels = true;

		if (getInfoData().position >= 0)
		{
			// Stored temperatures pass through applyOffset to become wheel item indices; true
			// animates the move.
			minTempWheel.setCurrentItem(wheelAdapter.applyOffset(getInfoData().defaultLength), true);
			maxTempWheel.setCurrentItem(wheelAdapter.applyOffset(getInfoData().maxLength), true);
		}
		else
		{
			minTempWheel.setCurrentItem(0);
			maxTempWheel.setCurrentItem(0);
		}

		updatingWheels = false;
	}

	private PlanningRemark getInfoData()
	{
		return zusatzInfo.getSelectedProject();
	}

	@Override
	public void refresh(Object obj)
	{
		// Reset so that a min-above-max state in the newly selected project warns again.
		tempWarningShown = false;
		selectCurrentWeather();
		updateWheels();
	}

	private void onWheelChanged(WheelView wheel)
	{
		int id = wheel.getId();

		if (updatingWheels)
			return;

		OffsetNumberPicker adapter = (OffsetNumberPicker) wheel.getViewAdapter();
		// The wheel's item text is the temperature itself, so that text is parsed rather than the
		// item index used.
		String wheelValue = (String) adapter.getItemText(wheel.getCurrentItem());

		Integer value = Integer.parseInt(wheelValue);

		try
		{
			switch (id)
			{
				case R.id.wheel_MinTemp:
					getInfoData().defaultLength = value;
					break;
				case R.id.wheel_MaxTemp:
					getInfoData().maxLength = value;
					break;
			}

			// For example, min 10 and max 5 show the toast once; later changes stay silent until
			// min <= max clears the flag.
			if (getInfoData().defaultLength > getInfoData().maxLength)
			{
				if (tempWarningShown == false)
				{
					AppUtils.showToastWithBackground(context, R.string.Dialog_WrongTempratures, R.drawable.toastbackground_warning);
				}
				tempWarningShown = true;
			}
			else
			{
				tempWarningShown = false;
			}

		}
		catch (Exception e)
		{
			Log.e("bau-mobil", TAG + e.getLocalizedMessage());
		}

	}

	WheelScrollListener scrollListener = new WheelScrollListener()
	{
		@Override
		public void onScrollingStarted(WheelView wheel)
		{
			wheelScrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel)
		{
			// Evaluates the wheel once when the scroll stops, then clears the flag so later
			// changes are handled directly.
			onWheelChanged(wheel);
			wheelScrolling = false;
		}
	};

	OnWheelChangedListener changeListener = new OnWheelChangedListener()
	{
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue)
		{
			// Während des Scrollens wird erst am Ende ausgewertet
			if (wheelScrolling == false)
			{
				onWheelChanged(wheel);
			}
		}
	};

	private void setupSpinner()
	{
		String[] from = new String[] { "BedingungText" };
		int[] to = new int[] { R.id.text1 };

		try
		{
			// Column "BedingungText" is shown in text1, while column 0 of the same cursor is read
			// as the condition key by the spinner listener and selectCurrentWeather.
			cursorAdapter = new SimpleCursorAdapter(context, R.layout.bau_mobil_spinner_item, AppState.getDatabase().getWeatherConditions(), from, to);
			cursorAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);

			weatherSpinner.setAdapter(cursorAdapter);
		}
		catch (Exception e)
		{
			Log.e("bau-mobil", TAG + e.getMessage());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stundenerassung_zusatzinfo_wettertab);

		minTempWheel = (WheelView) findViewById(R.id.wheel_MinTemp);
		context = this;
		try
		{
			// One adapter covering -50 to 50 serves both wheels.
			wheelAdapter = new OffsetNumberPicker(this, -50, 50);

			minTempWheel.setViewAdapter(wheelAdapter);

			maxTempWheel = (WheelView) findViewById(R.id.wheel_MaxTemp);
			maxTempWheel.setViewAdapter(wheelAdapter);

			maxTempWheel.addScrollingListener(scrollListener);

			minTempWheel.addChangingListener(changeListener);

			zusatzInfo = (ErfassungZusatzInfo) getParent();
			zusatzInfo.addListener(this);

			weatherSpinner = (Spinner) findViewById(R.id.Wetter_select_spinner);
			weatherSpinner.setSelected(true);

			weatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Each spinner item is a cursor row; its key is stored, then updateWheels
					// enables and positions the wheels for it.
					SQLiteCursor c = (SQLiteCursor) parent.getItemAtPosition(position);
					Integer weatherKey = c.getInt(0);

					getInfoData().position = weatherKey;

					updateWheels();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});

			// The adapter is set after the listener, and selectCurrentWeather runs last because it
			// needs the adapter's cursor.
			setupSpinner();

			selectCurrentWeather();
		}
		catch (Exception ex)
		{
			Log.e("bau-mobil", TAG + "onCreate:" + ex.toString());
		}
	}

}
