/*
 * Builds the employee time summary off the UI thread: onCreate starts TimesLoadTask, whose
 * onPreExecute shows a progress dialog, clears the table and creates an empty view list.
 * doInBackground fills that list in display order, starting with a summary header and one row per
 * sorted employee entry. It then adds sections: orders when auto-validating, otherwise cost
 * centers whose rows are further grouped by work type. onPostExecute adds the collected views to
 * the table and dismisses the dialog. The table and the view list are shared across these phases,
 * which relies on AsyncTask running them pre, background, post.
 */
package de.bravonor.stundenerfassung;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import de.bravonor.baumobil.R;

import app.adapter.EmployeeAdapter;
import app.adapter.EmployeeTimeAdapter;
import app.adapter.GroupedListAdapter;
import app.adapter.SectionedAdapter;
import app.adapter.SectionedAdapter2;

import java.util.ArrayList;

import state.AppState;

import app.model.CostCenter;
import app.model.ProgressDialog2;
import app.model.SwipeResultActivity;

import app.model2.Activity2;
import app.model2.HourRecording;
import app.model2.WorkType;

public class ErfassungZusam_MitarbeiterTab extends SwipeResultActivity {

	private static final String logTag = ErfassungZusam_MitarbeiterTab.class
			.getSimpleName() + ",";

	/**
	 * Inflates with no parent, so the layout's root parameters apply only once the view is added
	 * to the table.
	 */
	private View inflateLayout(int res) {
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(res, null);
		return v;
	}

	/**
	 * In order-flag mode the divider has no image and only occupies its row as an empty view.
	 */
	private ImageView createTabDivider() {
		ImageView divider = new ImageView(this);
		if (!AppState.recording.isOrderFlag())
			divider.setImageResource(R.drawable.tabhostdivider);
		divider.setScaleType(ImageView.ScaleType.FIT_XY);
		return divider;
	}

	private ImageView createListDivider() {
		ImageView divider = new ImageView(this);
		divider.setImageResource(R.drawable.listdivider);
		divider.setScaleType(ImageView.ScaleType.FIT_XY);
		return divider;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stundenerfassung_zus_detailtab);
		boolean currentOnly = (getIntent().getBooleanExtra("CURRENT_ONLY",
				false));
		TimesLoadTask task = new TimesLoadTask(this, currentOnly);
		task.execute();
	}

	@Override
	public void onSelect(int position) {

	}

	/**
	 * The constructor stores its inputs; every other field is set up in onPreExecute.
	 */
	class TimesLoadTask extends AsyncTask<Integer, Integer, Integer> {

		private TableLayout table = null;

		private Activity activity = null;
		private boolean currentOnly = false;

		/**
		 * Filled by doInBackground and added to the table in onPostExecute, in the same order.
		 */
		private ArrayList<View> views = null;

		@Override
		protected void onPostExecute(Integer result) {
			// Views are added only when a dialog exists; onLoadFinished runs before the adding and
			// dismiss after it.
			if (this.progressDialog != null) {
				try {
					progressDialog.onLoadFinished();
					for (int i = 0; i < views.size(); i++) {
						table.addView(views.get(i));
					}
					progressDialog.dismiss();
					Log.i("bau-mobil", " Mitarbeiterzeiten wait done");
				} catch (Exception ex) {
				}

			}
			super.onPostExecute(result);
		}

		private ProgressDialog2 progressDialog = null;

		public TimesLoadTask(Activity activity, boolean currentOnly) {
			this.activity = activity;

			this.currentOnly = currentOnly;

		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = new ProgressDialog2(activity);
				progressDialog.show();

				// The table and the fresh view list are prepared on the UI thread, before
				// doInBackground appends to them.
				table = (TableLayout) activity
						.findViewById(R.id.ZusammenfassungTable);
				table.removeAllViews();
				views = new ArrayList<View>();
			} catch (Exception ex) {
				progressDialog.dismiss();
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			Log.i("bau-mobil", " Mitarbeiterzeiten");
			// Default section layout, replaced by the planning layout on the cost-center path when
			// the order flag is set.
			int group = R.layout.erfasste_kostenstellenzeiten_group;

			try {

				Log.i("bau-mobil", " Mitarbeiterzeiten item 0");

				int row = AppState.getSettings().isSortMitarbeiterByNumber() ? R.layout.stundeninfo_mitarbeiter_row
						: R.layout.stundeninfo_mitarbeiter_namefirst_row;
				if (AppState.recording.isOrderFlag()) {
					views.add(inflateLayout(R.layout.planung_mitarbeiter_summe_header));
				} else {
					views.add(inflateLayout(R.layout.erfasste_mitarbeiter_summe_header));
				}
				// Entries are sorted before the adapter reads them, so employee rows appear in
				// sorted order.
				AppState.recording.sortEntries();
				EmployeeAdapter a1 = new EmployeeAdapter(
						activity.getApplicationContext(),
						AppState.recording.getEntries(), row);

				// Each employee row is followed by a list divider.
				for (int i = 0; i < a1.getCount(); i++) {
					views.add(a1.getView(i, null, table));
					views.add(createListDivider());
				}

				if (AppState.recording.isAutoValidate()) {
					ArrayList<Activity2> sections = new ArrayList<Activity2>();
					// Unlike the device tab, orders with id <= 0 are added here without any check
					// for employees.
					if (currentOnly) {
						sections.add(AppState.recording.getCurrentOrder());
						for (Activity2 order : AppState.recording.getOrders()) {
							if (order.id <= 0 && !sections.contains(order))
								sections.add(order);
						}
					} else
						sections = AppState.recording.getOrders();

					SectionedAdapter adapter = new SectionedAdapter(activity,
							R.layout.erfasste_auftragzeiten_group, sections);
					// Every order becomes a section, including one with no positions.
					for (Activity2 section : sections)
						adapter.addSection(section,
								new EmployeeTimeAdapter(activity
										.getApplicationContext(),
										AppState.recording
												.getPositionsForOrder(section)));
					// Type 0 is a section header, which is followed by the employee column header;
					// other types are rows followed by a divider.
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItemViewType(i) == 0) {
							if (i > 0)
								views.add(createTabDivider());
							views.add(adapter.getView(i, null, table));
							views.add(adapter
									.inflateLayout(R.layout.erfassungzeiten_mitarbeiter_header));

						} else {
							views.add(adapter.getView(i, null, table));
							views.add(createListDivider());
						}
					}
				} else {
					if (AppState.recording.isOrderFlag()) {
						group = R.layout.planung_kostenstellenzeiten_group;
					}

					ArrayList<CostCenter> sections = AppState.recording
							.getTargetsByFilter(HourRecording.ResourceFilter.Mitarbeiter,
									null);

					SectionedAdapter2 adapter = new SectionedAdapter2(
							activity.getApplicationContext(), group, sections);
					for (CostCenter section : sections) {
						// Work types for the cost center's project id become the inner sections of
						// a grouped adapter.
						ArrayList<WorkType> headers = AppState.recording
								.getHeadersForProject(section.getId());
						GroupedListAdapter adapter2 = new GroupedListAdapter(
								activity.getApplicationContext(),
								R.layout.erfasste_stundenartzeiten_group,
								section, headers);
						// The work type is set on the section just before
						// getPositionsForCostCenter is called, so each call runs with that type
						// set; after the loop the section keeps the last type.
						for (WorkType s2 : headers) {
							section.setWorkType(s2);
							adapter2.addSection(
									s2,
									new EmployeeTimeAdapter(activity
											.getApplicationContext(),
											AppState.recording
													.getPositionsForCostCenter(section)));
						}
						// The grouped work-type adapter is nested as the cost center's section
						// content.
						adapter.addSection(section, adapter2);
					}
					Log.i("bau-mobil", " Mitarbeiterzeiten kostenstellen");
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItemViewType(i) == 0) {
							if (i > 0)
								views.add(createTabDivider());
							views.add(adapter.getView(i, null, table));
							views.add(adapter
									.inflateLayout(R.layout.erfassungzeiten_mitarbeiter_header));

						} else {
							views.add(adapter.getView(i, null, table));
							views.add(createListDivider());
						}
					}
				}

				// A closing divider ends the list.
				views.add(createTabDivider());
				Log.i("bau-mobil", " Mitarbeiterzeiten kostenstellen done");
			} catch (Exception ex) {
				// An exception is only logged; the views built so far are still added in
				// onPostExecute.
				Log.e("bau-mobil", logTag + ("doInBackground:" + ex.toString()));
			}

			// onPostExecute does not use the result, so returning null has no effect.
			return null;
		}
	}
}
