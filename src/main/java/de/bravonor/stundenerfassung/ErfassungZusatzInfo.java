/*
 * Runs the additional-info step of an hour recording: a TabHost with info and weather tabs, plus a
 * quantity tab when the settings enable it, beneath a wheel of Bauvorhaben entries. Scrolling or
 * changing the wheel stores the chosen id in savedConfig, and loadSelectedProject then finds or
 * creates the matching PlanningRemark in the recording's vehicle assignments and passes the id to
 * every registered SwipeListener. savedConfig also remembers the current tab tag and is parcelled
 * across activity recreation. Next opens screen 121, while back opens a device screen or closes
 * this step when there are no ids to go back to.
 */
package de.bravonor.stundenerfassung;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import app.model.SwipeListener;
import app.model.SwipeTabActivity;
import app.model.ValueList;

import app.model2.Activity2;
import app.model2.HourRecording;
import app.model2.PlanningRemark;

import state.AppState;

public class ErfassungZusatzInfo extends SwipeTabActivity
		{
	private static final String LOG_TAG = ErfassungZusatzInfo.class
			.getSimpleName()
			+ ",";

	private WheelAdapter wheelAdapter = null;

	/**
	 * The PlanningRemark for the wheel's current choice; readers get it through
	 * getSelectedProject.
	 */
	private PlanningRemark selectedProject = null;
	private LinearLayout bauvorhabenLayout = null;
	private LinearLayout menuLayout = null;
	private List<SwipeListener> listeners = new LinkedList<SwipeListener>();
	/**
	 * Holds the current Bauvorhaben id and, in text, the tag of the selected tab; saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	private ActivitySavedConfiguration savedConfig;
	TabHost tabHost;
	/**
	 * While true, wheel changes are ignored, so a fling loads the project once when scrolling ends
	 * rather than once for every item passed.
	 */
	protected boolean scrolling;

	WheelScrollListener scrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			selectProjectFromWheel(wheel);
			scrolling = false;
		}
	};

	OnWheelChangedListener changeListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!scrolling) {
				selectProjectFromWheel(wheel);
			}
		}

	};
	
	/**
	 * Only the back button registers this listener. A long click there returns true and goes
	 * straight to the first entry instead of the last, while the next case returns false, leaving
	 * the event unconsumed.
	 */
	final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(final View v) {
			boolean beenDone = false;
			AppUtils.vibrate2(v.getContext());
			int id = v.getId();

			switch (id) {
			case R.id.MENU_NEXT_BUTTON: 
				showNextScreen();
				break;
			case R.id.MENU_BACK_BUTTON: 
				showPreviousScreen(true);
				beenDone = true;
				break;	
			}
			return beenDone;
		}
	};

	/**
	 * Reuses an existing entry for the id or adds a new one, so repeated picks of the same id
	 * never add duplicates; listeners are told about the id in both cases.
	 */
	private void loadSelectedProject() {


		if (AppState.recording.getVehicleAssignments().containsId(
				savedConfig.currentBauvorhaben)) {
			setSelectedProject((PlanningRemark) AppState.recording.getVehicleAssignments()
					.findById(savedConfig.currentBauvorhaben));
		} else {	
			PlanningRemark entry = new PlanningRemark(savedConfig.currentBauvorhaben);
			AppState.recording.getVehicleAssignments().add(entry);
			setSelectedProject(entry);
		}
		notifyListeners(savedConfig.currentBauvorhaben);
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;

			case R.id.MENU_NEXT_BUTTON:
				showNextScreen();
				break;
			case R.id.MENU_BACK_BUTTON:
				showPreviousScreen(false);
				break;
			}
		}
	};



	private static View createTabIndicator(Context context, String label,
			Drawable image) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.settings_tabs_background, null);
		TextView text = (TextView) layout.findViewById(R.id.tabsText);
		ImageView icon = (ImageView) layout.findViewById(R.id.tabsImage);
		icon.setImageDrawable(image);
		text.setText(label);
		text.setGravity(Gravity.CENTER_HORIZONTAL);

		return layout;
	}

	/**
	 * Reads the id of the wheel's current item into savedConfig before loading it; any failure is
	 * only logged, and the previous selection stays in place.
	 */
	private void selectProjectFromWheel(WheelView wheel) {
		try {
			savedConfig.currentBauvorhaben = wheelAdapter.getItemId(wheel
					.getCurrentItem());
			loadSelectedProject();
		} catch (Exception e) {
			Log.e("bau-mobil" , LOG_TAG + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Records the tag of each newly shown tab so onCreate can reselect it after recreation.
	 */
	final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			savedConfig.text = tabId;
		}
		
	};

	/**
	 * A failing tab is logged, with its label when one is given, and the tabs after it are still
	 * added.
	 */
	private void addTab(String identifier, Intent intent, String label,
			Drawable icon) {
		try {
			View layout = createTabIndicator(tabHost.getContext(), label, icon);
			TabHost.TabSpec spec = tabHost.newTabSpec(identifier)
					.setIndicator(layout).setContent(intent);
			tabHost.addTab(spec);

		} catch (Exception e) {
			if (label != null) {
				Log.e("bau-mobil" , LOG_TAG + " setupTab:" + label + ","
						+ e.getMessage());
			} else {
				Log.e("bau-mobil" , LOG_TAG + " setupTab:" + e.getMessage());
			}
		}

	}

	public void showNextScreen() {
		try {
			Intent intent = AppUtils.buildScreenIntent(getApplicationContext(),  121, 0);
			// With auto-validate the next screen gets the current order id and CURRENT_ONLY, which
			// in this branch is always true.
			if (AppState.recording.isAutoValidate()) {
				intent.putExtra("AUFTRAGID", AppState.recording.getCurrentOrderId());
				intent.putExtra("CURRENT_ONLY", AppState.recording.isAutoValidate());
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		} catch (Exception e) {
			Log.e("bau-mobil",LOG_TAG + "ShowNextErfassungScreen:"
					+ e.getMessage(), e);
		}

	}

	/**
	 * With auto-validate the ids are the employee ids of the current order; otherwise they are the
	 * device ids. For [4, 7, 9], a normal back opens position 2 with id 9, while fast opens
	 * position 0 with id 4; an empty list just finishes this activity.
	 */
	public void showPreviousScreen(boolean fast) {
		try {
		
			ArrayList<Integer> deviceIds; 
			if (AppState.recording.isAutoValidate()) {
				deviceIds =  AppState.recording.getEmployeeIdsForOrder(AppState.recording.getCurrentOrder());
			} else {
				deviceIds = AppState.recording.getDevices().collectIds();
			}
			
			if (deviceIds.size() > 0) {
				int mode = 0;
				if (!fast) {
					mode = deviceIds.size() - 1;
				}
				Intent intent = AppUtils.buildDeviceIntent(getApplicationContext(), mode, deviceIds.get(mode));
				startActivity(intent);
			} else {
				finish();
			}
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		} catch (Exception e) {
			Log.e("bau-mobil",LOG_TAG + "," + e.getMessage());
		}
	}

	/**
	 * Ignores a listener that is already registered, so each one is refreshed only once per
	 * selection.
	 */
	public void addListener(SwipeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public PlanningRemark getSelectedProject() {
		return selectedProject;
	}
	
	/**
	 * Swipe section 1 goes back and section 2 goes forward; any other value is ignored.
	 */
	@Override
	public void onSelect(int section) {
		switch (section) {
		case 1: {
			showPreviousScreen(false);
			break;
		}
		case 2: {
			showNextScreen();
			break;
		}
		}
	}
	
	protected void notifyListeners(Object value) {
		for (SwipeListener l : listeners) {
			l.refresh(value);
		}
	}

	public void setSelectedProject(PlanningRemark selectedProject) {
		this.selectedProject = selectedProject;
	}

	@Override
	public void onBackPressed() {
		showPreviousScreen(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("bau-mobil", LOG_TAG + " onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
		
			
			setContentView(R.layout.stundenerfassung_zusatzinfo);
			tabHost = getTabHost();
			tabHost.setOnTabChangedListener(tabChangeListener);
			Context instance = getApplicationContext();
			Resources r = getResources();
			savedConfig = new ActivitySavedConfiguration();
			// Restores the saved configuration only when the bundle holds the key written in
			// onSaveInstanceState; otherwise the fresh instance stays.
			if (savedInstanceState != null) {
				// things are already stored in onSaveIntanceState
				if (savedInstanceState.containsKey("currentActivityData")) {
					savedConfig = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
				}
			}
			
			addTab("tab_info", new Intent().setClass(this,
					ErfassungZusatz_InfoTab.class),
					r.getString(R.string.tab_Info),
					r.getDrawable(R.drawable.info));

			addTab("tab_wetter", new Intent().setClass(this,
					ErfassungZusatz_WetterTab.class),
					r.getString(R.string.tab_Wetter),
					r.getDrawable(R.drawable.wetter));
			
			if (AppState.getSettings()
					.isAufbereitungsMenge()) {
				addTab("tab_abbruchmenge", new Intent().setClass(this,
						ErfassungZusatz_AufbMengeTab.class), r
						.getString(R.string.tab_Abbruchmenge), r
						.getDrawable(R.drawable.abbruchmengen));
			}
			// On a fresh start text is null and the first tab is shown; after recreation the tab
			// selected earlier is reselected by its tag.
			String tabText = savedConfig.text;
			if (tabText != null) {
				tabHost.setCurrentTabByTag(tabText);
			} else {
				tabHost.setCurrentTab(0);
			}
			
			// The sort setting chooses the row layout: number-first when sorting by number,
			// designation-first otherwise.
			int bLayout = R.layout.bauvorhaben_item;
			if(AppState.getSettings().isSortByNumber()) {
				bLayout = R.layout.bauvorhaben_item;				
			} else {
				bLayout = R.layout.bauvorhaben_bezeichnungfirst_item;
			}				

			TextView prevButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
			prevButton.setOnClickListener(clickListener);
			prevButton.setOnLongClickListener(longClickListener);
			((TextView) findViewById(R.id.MENU_CANCEL_BUTTON))
					.setOnClickListener(clickListener);
			((TextView) findViewById(R.id.MENU_NEXT_BUTTON))
					.setOnClickListener(clickListener);

			WheelView wheel = (WheelView) findViewById(R.id.wheel_Bauvorhaben);
			
			ArrayList<Integer> bauvorhaben = new ArrayList<Integer>();
			
			// With auto-validate the wheel lists the targets that match ALL_withstundenArt across
			// the orders with employees; otherwise it lists getEmployeeIdsInUse. Either way, only
			// these ids are loaded into the cursor.
			if(AppState.recording.isAutoValidate()) {
				ValueList<Activity2> orders = new ValueList<>(this);
				orders.addAll(AppState.recording.getOrdersWithEmployees(true));
				bauvorhaben =  AppState.recording.getTargetsByFilter(HourRecording.ResourceFilter.ALL_withstundenArt, orders).collectIds();
				
			} else {
				bauvorhaben = AppState.recording.getEmployeeIdsInUse();	
				
			}
			
			wheelAdapter = new WheelAdapter(instance, AppState.getDatabase()
					.getBauvorhabenCursor(bauvorhaben), bLayout);

			wheel.setViewAdapter(wheelAdapter);
			wheel.addScrollingListener(scrollListener);
			wheel.addChangingListener(changeListener);

			// Always starts on the first item and takes its id, so a Bauvorhaben id restored from
			// saved state is overwritten here, and only the tab tag carries over.
			wheel.setCurrentItem(0);
			savedConfig.currentBauvorhaben = wheelAdapter.getItemId(wheel.getCurrentItem());	
			
			bauvorhabenLayout = (LinearLayout) findViewById(R.id.linearLayoutBauvorhaben);
			menuLayout = (LinearLayout) findViewById(R.id.linearLayoutMenue);
			// Runs after the wheel is set up, so an entry for the first item exists and listeners
			// are notified before any scroll.
			loadSelectedProject();
			
		} catch (Exception e) {
			Log.e("bau-mobil" , LOG_TAG + e.getMessage());
			Log.d("bau-mobil" , LOG_TAG + e.getStackTrace().toString());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Parcels savedConfig under the same key that onCreate checks for on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentActivityData", savedConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}





}
