/*
 * Shows the absences for an employee number and a date range, both taken from intent extras.
 * onCreate fills the title with both dates and calls loadAbsences. loadAbsences starts an
 * AbsenceLoadTask with the range and opens a progress dialog. loadListener receives the result: it
 * closes the dialog, then sorts and lists the entries or shows a toast. The back button and system
 * back both leave with a slide animation.
 */
package de.bravonor.report;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.EmployeeAbsenceAdapter;
import app.model.BaseActivity;
import app.model.ProgressDialog2;
import app.model.ResultCallback;
import app.model2.DateEntry;
import app.task.AbsenceLoadTask;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class MitarbeiterAbwesenheitsReport extends BaseActivity
{

	private static final String logTag = MitarbeiterAbwesenheitsReport.class
			.getSimpleName() + ",";
	private ProgressDialog2 progressDialog = null;
	private ListView listView = null;
	final View.OnClickListener backClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View button)
		{
			int id = button.getId();
			AppUtils.vibrate2(button.getContext());
			switch (id)
			{

				case R.id.MENU_BACK_BUTTON:
					goBack();
				break;
			}

		}
	};
	private ResultCallback loadListener = new ResultCallback()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onResult(Object result)
		{
			try
			{
				// The dialog is created only after the task starts, so the check guards against a
				// result that arrives before it exists.
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				// A null result shows the data server error toast.
				if (result != null)
				{
					// Only an exact ArrayList is accepted. A non-null result of any other type is
					// silently ignored.
					if (result.getClass() == ArrayList.class)
					{
						final ArrayList<DateEntry> list = (ArrayList<DateEntry>) result;
						// An empty list shows the "no absences" toast instead of clearing the
						// view.
						if (list.size() > 0)
						{
							showList(list);
						}
						else
						{
							AppUtils
									.showToast(
											MitarbeiterAbwesenheitsReport.this,
											R.string.error_NoAbwesenheit);
						}

					}

				} else
					AppUtils.showToast(MitarbeiterAbwesenheitsReport.this,
							R.string.error_Dataserver_Title);
			} catch (Exception ex)
			{
				Log.e("bau-mobil", logTag
						+ " abwesenheit UpdateOnValueChanged:"
						+ ex.getMessage());
			}
		}
	};

	private void loadAbsences(Date fromDate, Date toDate, int personalnumber)
	{
		final Date[] dates = new Date[2];
		dates[0] = fromDate;
		dates[1] = toDate;
		new AbsenceLoadTask(MitarbeiterAbwesenheitsReport.this, loadListener,
				personalnumber).execute(dates);
		progressDialog = new ProgressDialog2(
				MitarbeiterAbwesenheitsReport.this);
		progressDialog.show();
	}

	private void showList(ArrayList<DateEntry> list)
	{
		// Sorts the list in place by the natural ordering of DateEntry before binding it.
		Collections.sort(list);
		final EmployeeAbsenceAdapter adapter = new EmployeeAbsenceAdapter(this,
				list);
		listView.setAdapter(adapter);

	}

	public void goBack()
	{
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onAttachedToWindow()
	{

		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed()
	{
		goBack();

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mitarbeiterabwesenheit_uebersicht);
		Context con = getApplicationContext();
		Bundle params = getIntent().getExtras();
		int ID = params.getInt("ID");
		final TextView title = (TextView) findViewById(R.id.Title_Abwesenheiten);

		TextView back = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		back.setOnClickListener(backClickListener);

		TextView position = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		position = (TextView) findViewById(R.id.Title_Abwesenheiten);
		listView = (ListView) findViewById(R.id.MitarbeiterListView);
		// If an extra is missing, that bound defaults to the current time.
		final Date fromDate = new Date(getIntent().getLongExtra(
				"FROMDATE", (new Date()).getTime()));
		final Date toDate = new Date(getIntent().getLongExtra(
				"TODATE", (new Date()).getTime()));
		final Calendar cal = Calendar.getInstance();
		cal.setTime(toDate);
		// The loader's end bound is moved one day past the chosen end. For example, a TODATE of
		// 09:30 becomes 09:30 on the next day, while the title still shows the original date.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		title.setText(MessageFormat.format(getResources().getString(
				R.string.Title_Abwesenheit), AppUtils.formatMediumDate(fromDate),AppUtils.formatMediumDate(toDate)));
		// A missing PERSONALNR is passed to the task as 0.
		loadAbsences(fromDate, cal.getTime(), getIntent().getIntExtra(
				"PERSONALNR",0));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{

		}
		return super.onKeyDown(keyCode, event);
	}

}
