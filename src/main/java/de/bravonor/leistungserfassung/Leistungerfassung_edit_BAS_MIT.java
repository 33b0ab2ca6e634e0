/*
 * Lets the user edit the hours each employee booked for one service type of a project, as one step
 * in a sequence of service-type screens. onCreate restores or creates the session, binds the views
 * and the hour and minute wheels, fills the header in initData, and then builds the employee rows
 * in loadEmployees. Selecting an employee loads that employee's segment into the wheels. Wheel
 * movements go through applyWheelValues, which checks the new value, writes it into the
 * ShiftSegment and recalculates the totals. Next validates the input and then either opens the
 * screen for the following service type or, on the last type, saves and returns to screen 500.
 */
package de.bravonor.leistungserfassung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import app.adapter.EmployeeListAdapter;
import app.adapter.TimeWheelAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import kankan.wheel.widget.WheelView;

import app.model.CurrentContext;
import app.model.InfoViews;
import app.model.EmployeeRow;
import app.model.SwipeResultActivity;
import app.model.TimeOfDay;

import app.model2.EmployeeEntry;
import app.model2.LocationEntry;
import app.model2.ShiftSegment;

import state.AppState;

public class Leistungerfassung_edit_BAS_MIT extends SwipeResultActivity {

	/**
	 * Log prefix; the trailing comma separates it from the message text in Init Data log lines.
	 */
	private static final String TAG = Leistungerfassung_edit_BAS_MIT.class.getSimpleName() + ",";

	private TextView gesamtStunden = null;
	private TextView restStunden = null;
	private TextView leistungsStunden = null;
	private Context actContext = null;
	/**
	 * Formats all hour values shown on screen with two decimals and grouping separators.
	 */
	private DecimalFormat f = new DecimalFormat("#,##,###,##0.00");
	/**
	 * Read from the MODE intent extra; when true, the last step neither saves nor starts screen
	 * 500.
	 */
	private boolean mode = false;
	private LocationEntry currentBasType = null;
	private ListView mitarbeiterView = null;
	/**
	 * Project total hours minus all booked segment hours, as computed by updateTotals;
	 * validateInput reads it on the last service type.
	 */
	private double remainStunden;

	private WheelView wHours = null;
	private WheelView wMins = null;

	private TimeWheelAdapter wMinutes = null;

	/**
	 * Set while showWheelValues positions the wheels, so the resulting change events are not
	 * written back as user input.
	 */
	private boolean updatingWheels = false;
	private InfoViews mitarbeiterItem = null;
	/**
	 * True between scroll start and scroll end, so changedListener skips the intermediate
	 * positions of a fling.
	 */
	private boolean scrolling = false;
	private LinearLayout linearLayoutWheelValues = null;

	private EmployeeListAdapter employeeListAdapter = null;

	/**
	 * Per-screen state kept across configuration changes through onRetainNonConfigurationInstance:
	 * the positions, the payload rows and the first booked total.
	 */
	private CurrentContext session;
	
	WheelScrollListener scrolledListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrolling = true;

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			scrolling = false;
			// Applies the value once, at the position where the wheel stopped.
			onWheelChanged(wheel);
		}
	};

	OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Only changes made outside a scroll are applied here; a scroll is applied once its
			// scrolling ends.
			if (!scrolling) {
				onWheelChanged(wheel);
			}
		}
	};

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			AppUtils.vibrate2(view.getContext());
			if (id == R.id.MENU_BACK_BUTTON) {
				goBack();
			}
			else if (id == R.id.MENU_CANCEL_BUTTON) {
				// Cancel returns the original intent with RESULT_CANCELED and does not save.
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
			}
			else if (id == R.id.MENU_NEXT_BUTTON) {
				goNext(false);
			}
		}
	};

	private void onWheelChanged(WheelView wheel) {
		if (updatingWheels)
			return;

		int h = wHours.getCurrentItem();
		int m = wMins.getCurrentItem();
		// The minute wheel holds indices, so the index is mapped back to minutes through the
		// step-based adapter.
		int mins = wMinutes.indexToValue(m);

		applyWheelValues(h, mins);
	}

	/**
	 * 
	 * lädt die Mitarbeiter in die Liste laden
	 * 
	 */
	private void loadEmployees() {
		// Reloads the settings before the rows are built.
		AppState.getSettings().readSettings();

		// get all Mitarbeiter
		ArrayList<EmployeeEntry> mitarbeiterItems = AppState.recording.getOrdersForProject(session.currentBauvorhaben);
		ArrayList<EmployeeRow> mitarbeiterRows = null;
		// Rows are built only once per session; after a rotation the retained payload is reused,
		// so edits that were not saved survive.
		if (session.payload == null) {
			// init rows
			mitarbeiterRows = new ArrayList<EmployeeRow>();
			for (EmployeeEntry mitarbeiterItem: mitarbeiterItems) {
				EmployeeRow row = new EmployeeRow(mitarbeiterItem.employeeId, session.currentBauvorhaben, currentBasType.code);
				// Attaches the employee's existing segment for this service type, if there is one;
				// the entry may stay null.
				row.getItem().entry = mitarbeiterItem.observers2.findById(currentBasType.code);

				mitarbeiterRows.add(row);
			}

			session.payload = mitarbeiterRows;

			// On the last service type, any positive remaining balance of an employee is booked
			// onto this type, either as a new segment or by overwriting the existing amount.
			if (isLastServiceType()) {

				for (EmployeeRow mitarbeiterRow: mitarbeiterRows) {
					if (mitarbeiterRow.getItem().getBalance() > 0) {

						if (mitarbeiterRow.getItem().entry == null) {

							mitarbeiterRow.getItem().entry = new ShiftSegment(0, currentBasType.code, mitarbeiterRow.employeeId, mitarbeiterRow.getItem().getBalance(),
									session.currentBauvorhaben, mitarbeiterRow.getItem().plan.sequence);
							mitarbeiterRow.getItem().plan.observers2.add(mitarbeiterRow.getItem().entry);
						}
						else {
							mitarbeiterRow.getItem().entry.amount = mitarbeiterRow.getItem().getBalance();
						}
					}
				}
			}

		}
		else {
			// Reused from the retained session; the cast relies on payload having been set to this
			// list type above.
			mitarbeiterRows = (ArrayList<EmployeeRow>) session.payload;
		}

		// bind
		employeeListAdapter = new EmployeeListAdapter(this.actContext, mitarbeiterRows, R.layout.leistungserfassung_mitarbeiter_item, session.currentBauvorhaben,
				this.currentBasType.code);

		mitarbeiterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view != null) {
					EmployeeRow employeeListItem = (EmployeeRow) mitarbeiterView.getAdapter().getItem(position);
					// Stores the selected position so the selection can be restored after
					// recreation.
					session.currentBlock = position;

					mitarbeiterItem = employeeListItem.getItem();

					// A selected employee without a segment gets a new zero-hour segment, so the
					// wheels always have an entry to edit.
					if (mitarbeiterItem.entry == null) {
						currentBasType = (LocationEntry) AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).get(session.currentIdPos);
						mitarbeiterItem.entry = new ShiftSegment(0, currentBasType.code, mitarbeiterItem.plan.employeeId, 0, session.currentBauvorhaben, mitarbeiterItem.plan.sequence);
						mitarbeiterItem.plan.observers2.add(mitarbeiterItem.entry);
					}

					showWheelValues(mitarbeiterItem.entry.amount, mitarbeiterItem.total);
					linearLayoutWheelValues.setVisibility(View.VISIBLE);
					updateTotals();
				}
			}
		});

		mitarbeiterView.setAdapter(employeeListAdapter);

		mitarbeiterView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mitarbeiterView.setFocusable(true);
		mitarbeiterView.setFocusableInTouchMode(true);
		mitarbeiterView.setItemsCanFocus(false);
		mitarbeiterView.setClickable(true);

		// Selektion des Mitarbeiters wiederherstellen
		if (session.currentBlock >= 0) {
			EmployeeRow mitarbeiterRow = (EmployeeRow) mitarbeiterView.getItemAtPosition(session.currentBlock);
			mitarbeiterView.setItemChecked(session.currentBlock, true);

			if (mitarbeiterRow != null && mitarbeiterRow.getItem() != null) {
				this.mitarbeiterItem = mitarbeiterRow.getItem();
				showWheelValues(mitarbeiterRow.getItem().getAmount(), mitarbeiterRow.getItem().total);
			}
		}

	}

	/*
	 * I N I T D A T A
	 */
	private void initData() {

		Intent intent = getIntent();
		try {

			// The header and totals are filled only for a valid service-type position.
			if (session.currentIdPos >= 0) {
				// Aktuell zu bearbeitenden Bas-Satz selektieren
				TextView tvBas = (TextView) findViewById(R.id.label_LeistungsartHeader);
				TextView tvTag = (TextView) findViewById(R.id.label_LeistungserfassungTagAuswahl);
				tvTag.setText(AppState.recording.formatRecordDate());
				mode = intent.getExtras().getBoolean("MODE");
				int basIdCount = AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).size();
				((TextView) findViewById(R.id.label_LeistungsartCount)).setText(MessageFormat.format(actContext.getString(R.string.format_Leistungsart), session.currentIdPos + 1, basIdCount));
				currentBasType = (LocationEntry) AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).get(session.currentIdPos);

				if (currentBasType != null) {
					tvBas.setText(currentBasType.getName());
					leistungsStunden.setText(f.format(currentBasType.weight));
				}
				updateTotals();
			}
			// On the last service type with priority 0 or lower, the next button is relabeled to
			// save, matching the save path in goNext.
			if (session.currentIdPos + 1 == AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).size()) {
				if (currentBasType.priority <= 0) {
					TextView tvNext = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
					tvNext.setText(R.string.btn_speichern);

				}
				updateTotals();
			}
		}
		catch (Exception ex) {
			// Any failure while filling the header is only logged, and the screen stays open.
			Log.e("bau-mobil", TAG + " Init Data:" + ex.getLocalizedMessage());
		}

	}

	private boolean isLastServiceType() {
		return session.currentIdPos + 1 == AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).size();
	}

	private void updateTotals() {

		// Before the recalculation, a negative weight is reset to zero and reported with a toast.
		if (currentBasType.weight < 0) {
			currentBasType.weight = 0;
			AppUtils.showToast(actContext, R.string.validating_LeistungerfassunBASminValue);
		}

		BigDecimal bi = BigDecimal.valueOf(0);
		currentBasType.weight = 0;
		// bi sums the amounts of all segments of the project, while weight sums only the segments
		// whose rank equals this type's code.
		for (ShiftSegment weightItem: AppState.recording.getShiftSegments(session.currentBauvorhaben)) {
			bi = bi.add(BigDecimal.valueOf(weightItem.amount));
			if (weightItem.rank == currentBasType.code.intValue())
				currentBasType.weight += weightItem.amount;
		}

		// remember the booked total of the first calculation
		if (session.amount == 0.0) {
			session.amount = bi.doubleValue();
		}

		leistungsStunden.setText(f.format(currentBasType.weight));
		currentBasType.weight = session.amount;

		BigDecimal total = BigDecimal.valueOf(AppState.recording.getTotalHours(session.currentBauvorhaben));
		total.setScale(2, RoundingMode.UP);

		gesamtStunden.setText(f.format(total));
		// Example: 8.00 total hours and segments of 3.00 and 2.50 give a remainder of 2.50.
		remainStunden = total.subtract(bi).doubleValue();
		restStunden.setText(f.format(remainStunden));

		// The weight finally holds the performance hours that the recording reports for this
		// project and type, and the label shows that value.
		currentBasType.weight = AppState.recording.getPerformanceHoursInProject(session.currentBauvorhaben, currentBasType.code);

		leistungsStunden.setText(f.format(currentBasType.weight));

	}

	private boolean applyWheelValues(Integer h, Integer mins) {

		// The employee's open balance; it widens how many hours may be booked on this type.
		double wertOtherDays = mitarbeiterItem.getBalance();

		TimeOfDay tod = new TimeOfDay(0);
		if (mitarbeiterItem.entry != null) {
			tod = new TimeOfDay(mitarbeiterItem.entry.amount);
		}

		if (h != null) {
			if (tod.getHour() != h.intValue())
				tod.setHour(h);
		}

		if (mins != null) {
			if (tod.getMinute() != mins.intValue())
				tod.setMinute(mins);
		}

		// The value is accepted if it fits within the current amount plus the balance, for example
		// amount 2 and balance 1.5 allow up to 3.5. With a zero balance it is also accepted up to
		// the current amount, as long as that amount does not exceed the employee's total.
		if ((tod.getDecimalHours() <= mitarbeiterItem.getAmount() + wertOtherDays) || ((tod.getDecimalHours() <= mitarbeiterItem.getAmount()) && wertOtherDays == 0 && mitarbeiterItem.getAmount() <= mitarbeiterItem.total)) {
			if (mitarbeiterItem.entry == null) {
				// The service type is re-read for the current position before a new segment is
				// created with the wheel value.
				currentBasType = (LocationEntry) AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).get(session.currentIdPos);
				mitarbeiterItem.entry = new ShiftSegment(0, currentBasType.code, mitarbeiterItem.plan.employeeId, tod.getDecimalHours(), session.currentBauvorhaben, mitarbeiterItem.plan.sequence);
				mitarbeiterItem.plan.observers2.add(mitarbeiterItem.entry);
			}

			if (mitarbeiterItem.entry.amount != tod.getDecimalHours().doubleValue()) {
				mitarbeiterItem.entry.amount = tod.getDecimalHours();
			}

		}
		else if (!updatingWheels && wertOtherDays != 0) {
			// Wert zu gross: Buchung des Mitarbeiters zuruecksetzen
			AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASmaxValue);
			if (mitarbeiterItem.entry != null) {
				mitarbeiterItem.entry.amount = 0;
			}
			mitarbeiterItem.getBalance();
		}

		// The row label is refreshed in every case, so it shows the booked amount and balance
		// after acceptance, reset or rejection.
		mitarbeiterItem.detailView.setText(
				MessageFormat.format(actContext.getString(R.string.format_LeistungsStunden_mitarbeiter), f.format(mitarbeiterItem.getAmount()),
						f.format(mitarbeiterItem.getBalance())));

		((EmployeeListAdapter) mitarbeiterView.getAdapter()).notifyDataSetChanged();
		mitarbeiterView.refreshDrawableState();
		updateTotals();
		// Always returns true; the caller ignores the result.
		return true;

	}

	private void showWheelValues(
		double amount,
		double total) {

		// Splits decimal hours into an hour and a minute part for the two wheels.
		TimeOfDay todAllDays = new TimeOfDay(amount);

		updatingWheels = true;

		// The hour wheel runs from 0 to the integer part of the total, for example 0 to 8 for a
		// total of 8.75.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getAppContext(), 0, (int) total);
		wHours.setViewAdapter(hourAdapter);

		linearLayoutWheelValues.setVisibility(View.VISIBLE);

		session.label = "true";

		wHours.setCurrentItem(todAllDays.getHour());
		// The minute wheel is positioned by index, so the minutes are converted back through the
		// step adapter.
		wMins.setCurrentItem(wMinutes.valueToIndex(todAllDays.getMinute()));

		// Cleared only after both wheels are set; a change event fired before this point is
		// ignored by onWheelChanged.
		updatingWheels = false;

	}

	/*************************** Methods of super class ***********************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.leistungserfassung_bas_mit_edit);
		actContext = getApplicationContext();

		// A retained session means the screen is recreated after a configuration change, so the
		// intent extras are not read again.
		session = (CurrentContext) getLastNonConfigurationInstance();
		if (session == null) {
			session = new CurrentContext();
			session.currentIdPos = getIntent().getExtras().getInt("ID");
			session.currentBauvorhaben = getIntent().getExtras().getInt("ID_BAU");
		}
		/**
		 * Event fuuml;r den Back-Button
		 */
		TextView back_Button = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		back_Button.setOnClickListener(this.clickListener);

		/**
		 * Event fuuml;r den Abbruch-Button
		 */

		TextView cancel_Button = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		cancel_Button.setOnClickListener(this.clickListener);

		/**
		 * Event fuuml;r den Show-Next_Button
		 */

		TextView next_Button = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		next_Button.setOnClickListener(this.clickListener);

		// create a Listview
		mitarbeiterView = (ListView) findViewById(R.id.MitarbeiterlistView);

		gesamtStunden = (TextView) findViewById(R.id.gesStunden);
		restStunden = (TextView) findViewById(R.id.restStunden);
		leistungsStunden = (TextView) findViewById(R.id.LeistungsStunden);

		// The minute step from the settings decides the minute values on the wheel and the
		// tolerance in validateInput.
		wMinutes = new TimeWheelAdapter(getAppContext(), AppState.getSettings().getMinStep());

		wHours = (WheelView) findViewById(R.id.wheel_hour);
		wHours.setCyclic(true);
		wHours.addScrollingListener(scrolledListener);
		wHours.addChangingListener(changedListener);

		wMins = (WheelView) findViewById(R.id.wheel_minutes);
		wMins.setCyclic(true);
		wMins.addScrollingListener(scrolledListener);
		wMins.addChangingListener(changedListener);
		wMins.setViewAdapter(wMinutes);

		linearLayoutWheelValues = (LinearLayout) findViewById(R.id.linearLayoutWheelValues);

		// initData must run before loadEmployees, because it sets currentBasType, which the rows
		// and updateTotals use.
		initData();

		loadEmployees();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSelect(int keyCode) {
		// Wischgeste: 1 = zurueck, 2 = weiter
		switch (keyCode) {
			case 1:
				goBack();
				break;
			case 2:
				goNext(false);
				break;

		}

	}

	@Override
	protected void onResume() {

		// Totals are refreshed only once the views have been bound in onCreate.
		if (gesamtStunden != null) {
			updateTotals();
			if (employeeListAdapter != null)
				employeeListAdapter.notifyDataSetChanged();
		}
		super.onResume();

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the session to the next instance, where onCreate picks it up with
		// getLastNonConfigurationInstance.
		return session;
	}

	private boolean canLeave() {

		return true;
	}

	private void goNext(boolean forceSave) {
		if (validateInput()) {
			Intent flipScreenIntent = null;
			// True when the current position is the last service type of the project.
			boolean isLastDay = session.currentIdPos + 1 == AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).size();
			if (!isLastDay && !forceSave) {
				// The next service type opens screen 502 or 504, depending on the
				// Baskolonnenerfassung setting, at the next position.
				if (AppState.getSettings().isBaskolonnenerfassung()) {

					flipScreenIntent = AppUtils.buildScreenIntent(getAppContext(), 502, session.currentIdPos + 1);
				}
				else {

					flipScreenIntent = AppUtils.buildScreenIntent(getAppContext(), 504, session.currentIdPos + 1);
				}
				flipScreenIntent.putExtra("ID_BAU", session.currentBauvorhaben);
			}

			else {
				if (!mode) {
					// Data is saved only when the type's priority is 0 or lower; otherwise a
					// no-update toast is shown and the result is canceled.
					if (currentBasType.priority <= 0) {
						AppState.recording.saveWithLock();
						AppUtils.showToastWithGravity(getApplicationContext(), R.string.DataSaveSucces, R.drawable.toastbackground_positivemessage, 3);
						setResult(Activity.RESULT_OK, getIntent());
					}
					else {
						AppUtils.showToastWithGravity(
							getApplicationContext(),
							R.string.Dialog_NoUpdateOnRecordedData,
							R.drawable.toastbackground,
							3);
						setResult(Activity.RESULT_CANCELED, getIntent());
					}
					startActivity(AppUtils.buildScreenIntent(this.actContext, 500, 0));
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}

			}
			if (flipScreenIntent != null) {
				startActivity(flipScreenIntent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}

	}

	private void goBack() {
		if (canLeave()) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	private boolean validateInput() {
		// Recalculates remainStunden and the weight before they are checked.
		updateTotals();

		boolean result = true;
		Iterator<LocationEntry> weightItems = AppState.recording.getAssignmentsByCode(session.currentBauvorhaben).iterator();
		while (weightItems.hasNext()) {
			LocationEntry weightItem = weightItems.next();
			// This fails only on the last service type, when any assignment has a negative weight.
			if (isLastServiceType() && weightItem.weight < 0) {
				AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASRestStunden);
				result = false;
			}
		}

		double minutesPerHour = 60;
		// This is the tolerance of one minute step in hours, for example 15 minutes give 0.25.
		double hoursPerDay = AppState.getSettings().getMinStep() / minutesPerHour;

		// On the last service type, the remainder must lie between minus and plus one step, so
		// with 0.25 a remainder of -0.30 or 0.30 fails and 0.20 passes.
		if (isLastServiceType() && (Math.min(remainStunden, 0) < -1 * hoursPerDay || Math.max(remainStunden, 0) > hoursPerDay)) {
			AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASRestStunden);
			return false;
		}

		double hoursPerJob = AppState.recording.getTotalHours(session.currentBauvorhaben);

		// The hours of this type may not exceed the project's total hours.
		if (result && ((currentBasType.weight > hoursPerJob))) {
			AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASmaxValue);
			return false;
		}
		if (result) {
			result = checkEmployeeRestHours();

			if (!result)
				AppUtils.showToast(getApplicationContext(), R.string.validating_LeistungerfassunBASRestStunden);

		}

		return result;
	}

	// prueft, dass kein Mitarbeiter mehr Stunden gebucht hat als ihm zur Verfuegung stehen
	private boolean checkEmployeeRestHours() {
		for (int i = 0; i < mitarbeiterView.getCount(); i++) {
			EmployeeRow mitarbeiterRow = (EmployeeRow) mitarbeiterView.getItemAtPosition(i);
			EmployeeEntry planItem = mitarbeiterRow.getItem().plan;
			if (planItem != null) {
				// Starts from the employee's total hours and subtracts only the segments whose
				// kind equals the current project; for example 8 total hours with segments of 5
				// and 4 gives -1, which fails the check.
				double remainder = planItem.totalHours;
				for (ShiftSegment billItem: planItem.observers2) {
					if (billItem.kind == session.currentBauvorhaben)
						remainder -= billItem.amount;
				}
				if (remainder < 0)
					return false;
			}
		}
		return true;
	}
}
