/*
 * Works directly on the entry in AppState.currentNachunternehmer. Worker rows, checkboxes and the
 * notes field write their changes into it, and the total hours are recomputed from the rows. If
 * that entry is null when the screen is created, the screen goes straight to screen 800. Row
 * values reach the entry only when a row loses focus. For that reason, commitInput clears the
 * focus before adding a row, saving or leaving. onSelect maps id 1 to leaving and id 2 to saving.
 */
package de.bravonor.nachunternehmererfassung;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.EmployeeHoursAdapter2;
import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;
import app.model2.ContractorWorker;
import app.model2.NachunternehmerErfassung;

import state.AppState;

/**
 * Step 2 of the subcontractor entry (screen 802, after NachunternehmerErfassung1): the company's workers
 * (number of workers and hours each), the notes and the site flags. Saving writes the entry
 * ({@link NachunternehmerErfassung#save()}) and returns to the week list (800).
 */
public class NachunternehmerErfassung2 extends SwipeResultActivity {

	/**
	 * Always two decimals, with grouping and separators from the default locale. Example: 1234.5
	 * becomes "1,234.50" in an English locale.
	 */
	private final DecimalFormat hoursFormat = new DecimalFormat("#,##0.00");

	private ListView workerList = null;
	private EmployeeHoursAdapter2 workerAdapter = null;
	private TextView totalText = null;

	final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AppUtils.vibrate2(v.getContext());
			switch (v.getId()) {
			case R.id.MENU_BACK_BUTTON:
				closeScreen();
				break;
			case R.id.MENU_PLUS_BUTTON:
				addWorkerRow();
				break;
			case R.id.MENU_SAVE_BUTTON:
				save();
				break;
			default:
				break;
			}
		}
	};

	final CompoundButton.OnCheckedChangeListener flagListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Reads the entry from AppState at each change, so the flags go into whatever entry is
			// current.
			NachunternehmerErfassung erfassung = AppState.currentNachunternehmer;
			switch (button.getId()) {
			case R.id.BaufortschrittOKchk:
				erfassung.progressOk = checked;
				break;
			case R.id.Versterkungchk:
				erfassung.reinforcement = checked;
				break;
			case R.id.Schlechtwetterchk:
				erfassung.badWeather = checked;
				break;
			case R.id.Bauunterberechungchk:
				erfassung.interruption = checked;
				break;
			default:
				break;
			}
		}
	};

	/** Adds a row of one worker without hours. */
	private void addWorkerRow() {
		// The focused row's value is stored before the list is redrawn.
		commitInput();
		// The new row counts one worker and no hours.
		AppState.currentNachunternehmer.workers.add(new ContractorWorker(AppState.currentNachunternehmer, -1, -1, 1, 0.0, 0.0));
		workerAdapter.notifyDataSetChanged();
		showTotal();
	}

	/** Takes the value being typed into a worker row (the rows store their values when they lose the focus). */
	private void commitInput() {
		// Clearing the focus makes the focused row store its value. When nothing is focused,
		// nothing happens.
		View focused = getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
	}

	/** The hours of all rows (workers times hours). */
	private double sumHours() {
		double total = 0.0;
		for (ContractorWorker worker : AppState.currentNachunternehmer.workers) {
			total += worker.getTotalHours();
		}
		return total;
	}

	private void showTotal() {
		totalText.setText(hoursFormat.format(sumHours()));
	}

	private void save() {
		commitInput();
		NachunternehmerErfassung erfassung = AppState.currentNachunternehmer;
		// The total is computed from the rows, stored in the entry and shown again before the
		// check.
		erfassung.totalHours = sumHours();
		showTotal();
		// Example: a single row with 0 hours gives a total of 0.0, which shows the toast and saves
		// nothing.
		if (erfassung.totalHours <= 0.0) {
			AppUtils.showToast(this, R.string.validating_NachunternehmerStunden);
			return;
		}
		if (erfassung.save()) {
			AppUtils.showToastWithGravity(getAppContext(), R.string.DataSaveSucces, R.drawable.toastbackground_positivemessage, 2);
			// CLEAR_TOP returns to screen 800 and closes the screens above it, if that screen is
			// already in the task.
			Intent intent = AppUtils.buildScreenIntent(getAppContext(), 800, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.grow_fade_in_center, R.anim.fade_out);
		} else {
			// On failure the screen stays open with the input kept.
			AppUtils.showToastWithGravity(getAppContext(), R.string.NoDataSaved, R.drawable.toastbackground, 2);
		}
	}

	/** Back to step 1; the entered values stay in the entry. */
	private void closeScreen() {
		commitInput();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onSelect(int selectedId) {
		// Id 1 acts like the back button and id 2 like save. Other ids are ignored.
		if (selectedId == 1) {
			closeScreen();
		} else if (selectedId == 2) {
			save();
		}
	}

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());
		closeScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NachunternehmerErfassung erfassung = AppState.currentNachunternehmer;
		if (erfassung == null) {
			// the entry of step 1 is gone (process restarted): start again from the week list
			startActivity(AppUtils.buildScreenIntent(getAppContext(), 800, 0).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// Returns before setContentView, so nothing below runs without an entry.
			finish();
			return;
		}
		setContentView(R.layout.nachunternehmer_erfassung2);

		((TextView) findViewById(R.id.DatumTxt)).setText(erfassung.getDatumText());
		TextView firmaTxt = (TextView) findViewById(R.id.FirmaTxt);
		// A known contractor is shown through its database entry, otherwise by the stored
		// contractorName.
		if (erfassung.contractorId > 0 && AppState.getDatabase().getAuftraggeber(erfassung.contractorId) != null) {
			firmaTxt.setText(AppState.getDatabase().getAuftraggeber(erfassung.contractorId).toString());
		} else {
			firmaTxt.setText(erfassung.contractorName);
		}

		// Ensures at least one row to type into.
		if (erfassung.workers.isEmpty()) {
			erfassung.workers.add(new ContractorWorker(erfassung, -1, -1, 1, 0.0, 0.0));
		}
		totalText = (TextView) findViewById(R.id.Gesamtstundentxt);
		workerList = (ListView) findViewById(R.id.MitarbeiterListView);
		workerList.setItemsCanFocus(true);
		workerAdapter = new EmployeeHoursAdapter2(this, R.layout.nachunternehmer_mitarbeiter_item, erfassung.workers, null);
		workerList.setAdapter(workerAdapter);
		showTotal();

		CheckBox flag = (CheckBox) findViewById(R.id.BaufortschrittOKchk);
		// Each checkbox gets its value before its listener, so restoring the values does not call
		// the listener.
		flag.setChecked(erfassung.progressOk);
		flag.setOnCheckedChangeListener(flagListener);
		flag = (CheckBox) findViewById(R.id.Versterkungchk);
		flag.setChecked(erfassung.reinforcement);
		flag.setOnCheckedChangeListener(flagListener);
		flag = (CheckBox) findViewById(R.id.Schlechtwetterchk);
		flag.setChecked(erfassung.badWeather);
		flag.setOnCheckedChangeListener(flagListener);
		flag = (CheckBox) findViewById(R.id.Bauunterberechungchk);
		flag.setChecked(erfassung.interruption);
		flag.setOnCheckedChangeListener(flagListener);

		EditText notesText = (EditText) findViewById(R.id.Notitzentxt);
		notesText.setText(erfassung.notes);
		notesText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Written on every keystroke, so the notes are kept even when leaving without
				// saving.
				AppState.currentNachunternehmer.notes = s.toString();
			}
		});

		((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.MENU_PLUS_BUTTON)).setOnClickListener(buttonClickListener);
		((TextView) findViewById(R.id.MENU_SAVE_BUTTON)).setOnClickListener(buttonClickListener);
	}
}
