/*
 * Shows a read-only summary of one workshop order. loadData reads AUFTRAG_ID and ID from the
 * intent and looks the order up in AppState.recording's extras. It resolves the cost center from
 * the order, or from KOSTENSTELLE_ID when no order is found, using findCostCenterOrDefault when
 * the center is missing or inactive. onCreate then fills the header, date and order fields. The
 * ids are stored in savedConfiguration, which is saved and restored under "currentActivityData".
 */
package de.bravonor.werkstattauftrag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.model.BaseActivity;

import app.model2.CostCenter;
import app.model2.Werkstattauftrag;

import state.AppState;

public class Werkstattauftrag_Zusammenfassung extends BaseActivity {

	private static final String LOG_PREFIX = Werkstattauftrag_Zusammenfassung.class.getSimpleName() + ",";

	private ActivitySavedConfiguration savedConfiguration = null;
	private Context context = null;

	/**
	 * Back closes the screen with a slide-right transition.
	 */
	final View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;

			}

		};
	};

	private int auftragId = 0;
	private Werkstattauftrag auftrag = null;
	private CostCenter kostenstelle = null;

	/**
	 * If the intent has no extras, getExtras().getInt throws at once. The catch only logs it, so
	 * auftrag and kostenstelle stay null and onCreate leaves the order fields empty.
	 */
	private void loadData() {

		final Intent i = getIntent();
		Integer currentId = 0;
		try {
			currentId = i.getExtras().getInt("ID");

			if (i.getExtras() != null && i.getExtras().containsKey("AUFTRAG_ID")) {
				this.auftragId = i.getExtras().getInt("AUFTRAG_ID");
			}

			// When AUFTRAG_ID is absent, the lookup uses id 0.
			auftrag = (Werkstattauftrag) AppState.recording.getExtras().findById(auftragId);

			if (auftrag != null) {
				kostenstelle = AppState.getDatabase().getCostCenter(auftrag.costCenterId);
				// A cost center that is missing or inactive is replaced by the result of
				// findCostCenterOrDefault for the same id.
				if (kostenstelle == null || !kostenstelle.active) {
					kostenstelle = AppState.getDatabase().findCostCenterOrDefault(auftrag.costCenterId);
				}
			} else if (i.getExtras() != null && i.getExtras().containsKey("KOSTENSTELLE_ID")) {
				final int kostenstelleId = i.getExtras().getInt("KOSTENSTELLE_ID");
				kostenstelle = AppState.getDatabase().getCostCenter(kostenstelleId);
				if (kostenstelle == null || !kostenstelle.active) {
					kostenstelle = AppState.getDatabase().findCostCenterOrDefault(kostenstelleId);
				}
			}

			// The ids are recorded so onSaveInstanceState can keep them.
			savedConfiguration.currentIdPos = auftragId;
			savedConfiguration.currentId = currentId;

			final TextView label_ZusatzerfassungTag = (TextView) findViewById(R.id.label_ZusatzerfassungTag);
			final String dateTime = AppState.recording.formatRecordDate();
			label_ZusatzerfassungTag.setText(dateTime);

		} catch (Exception e) {
            Log.e("bau-mobil", LOG_PREFIX + e.getLocalizedMessage());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A saved configuration, when present, replaces the fresh one.
		this.savedConfiguration = new ActivitySavedConfiguration();

		if (savedInstanceState != null && savedInstanceState.containsKey("currentActivityData"))
			this.savedConfiguration = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");

		setContentView(R.layout.werkstattauftrag_zusammenfassung);
		context = this;
		final TableLayout tl = (TableLayout) findViewById(R.id.ZusammenfassungTable);

		final TextView btnBack = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		btnBack.setOnClickListener(backClickListener);

		// Must come after setContentView and after savedConfiguration is created, because it looks
		// up views and writes to that object.
		loadData();

		final TextView kostenstellenHeader = (TextView) findViewById(R.id.KostenstellenHeader);

		if (kostenstelle != null) {
			kostenstellenHeader.setText(kostenstelle.name);
		}

		// Any exception while filling the fields is ignored, and the remaining fields stay as in
		// the layout.
		try {

			final TextView label_ZusatzerfassungTag = (TextView) findViewById(R.id.label_ZusatzerfassungTag);
			final String dateTime = AppState.recording.formatRecordDate();

			label_ZusatzerfassungTag.setText(dateTime);

			final TextView MitarbeiterStundenEditValue = (TextView) findViewById(R.id.MitarbeiterStundenEditValue);
			final TextView AuftragsNrtxt = (TextView) findViewById(R.id.AuftragsNrtxt);
			final TextView ZaehlerEditValue = (TextView) findViewById(R.id.ZaehlerEditValue);

			final CheckBox checkBox_Schadensfall = (CheckBox) findViewById(R.id.checkBox_Schadensfall);
			final CheckBox checkBox_Garantiefall = (CheckBox) findViewById(R.id.checkBox_Garantiefall);

			final TextView LebenslaufTxtEditValue = (TextView) findViewById(R.id.LebenslaufTxtEditValue);
			final TextView Mengeneinheit = (TextView) findViewById(R.id.Mengeneinheit);

			final String[] dropdownItems = getResources().getStringArray(R.array.spinneritems_wekstattauftrag);

			if (auftrag != null) {

				MitarbeiterStundenEditValue.setText(String.valueOf(auftrag.hours));
				AuftragsNrtxt.setText(auftrag.orderNumber);
				ZaehlerEditValue.setText(String.valueOf(auftrag.meterValue));

				checkBox_Schadensfall.setChecked(auftrag.damage);
				checkBox_Garantiefall.setChecked(auftrag.warranty);
				// The unit label is offset by one into the array; for example, unitType 0 shows
				// dropdownItems[1].
				Mengeneinheit.setText(dropdownItems[auftrag.unitType + 1]);

				LebenslaufTxtEditValue.setText(auftrag.info);

			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreate reads back.
		outState.putParcelable("currentActivityData", this.savedConfiguration);
	}

}
