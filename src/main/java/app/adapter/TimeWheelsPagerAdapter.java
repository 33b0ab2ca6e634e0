/*
 * Pages through a list of break periods, one fragment per entry, each with wheels for the begin
 * and end hours and minutes. The adapter reads pause limits and allowed pause values from the
 * database when constructed. Each page edits the BreakPeriod at its position in the shared list.
 * In onResume the wheels are positioned while changes are ignored, and only then are listeners
 * attached. Later wheel changes outside a scroll, and the end of each scroll, go through
 * onWheelChanged to setTime. setTime updates the period, reports it to the ResultCallback and
 * refreshes the header, which turns the duration red when it is out of range or not an allowed
 * value.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.model.ResultCallback;
import app.model.TimeOfDay;
import app.model.ValueList;
import app.model2.BreakPeriod;
import state.AppState;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;
import de.bravonor.baumobil.R;
import kankan.wheel.widget.WheelView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TimeWheelsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

	private Context context;
	private ResultCallback listener = null;
	private ValueList<BreakPeriod> entries;
	private TimeOfDay startOptions = null;
	private TimeOfDay endOptions = null;
	/**
	 * Both defaults are replaced by database values in the constructor.
	 */
	private double maxPause = 1d;
	private double minPause = 0;
	/**
	 * Static, so it is shared by all instances: each construction replaces it, and every
	 * fragment's header check reads the latest list.
	 */
	private static ArrayList<Double> pauseValues = null;

	public TimeWheelsPagerAdapter(FragmentManager fgm, Context context, ValueList<BreakPeriod> entries, ResultCallback listener, TimeOfDay startOptions, TimeOfDay endOptions) {
		super(fgm);
		this.context = context;
		this.listener = listener;
		this.entries = entries;
		this.startOptions = startOptions;
		this.endOptions = endOptions;
		maxPause = AppState.getDatabase().getMaxPause();
		minPause = AppState.getDatabase().getMinPause();
		pauseValues =AppState.getDatabase().getPauseValues();
	}

	@Override
	public int getCount() {

		// One page per break period.
		return entries.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position) {
		// All pages share the same entries list and listener, so an edit on any page changes the
		// caller's entries in place.
		return TimeWheelsFragment.newInstance(position, listener, context, entries, startOptions, endOptions, maxPause, minPause);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged, so
		// all pages are rebuilt.
		return POSITION_NONE;
	}


	public static class TimeWheelsFragment extends Fragment {

		/**
		 * Index into entries for this page; it is restored from saved state or arguments in
		 * onCreate.
		 */
		int position;
		/**
		 * True between scroll start and finish; change events during a drag are skipped, and one
		 * update runs when the scroll finishes.
		 */
		protected boolean mScrolling;
		private Context context;
		private ResultCallback listener = null;
		/**
		 * Starts true so the programmatic wheel positioning in onResume does not write back into
		 * the entry.
		 */
		private boolean ignoreChanges = true;
		private double maxPause = 1d;
		private double minPause = 0;
		private TimeWheelAdapter minuteAdapter = null;
		private TimeCursorAdapter pauseAdapter = null;
		private NumberRangeAdapter hourAdapter = null;
		private ValueList<BreakPeriod> entries = null;
		private TextView headerView = null;

		/**
		 * Only the position goes into the arguments bundle; listener, context, limits and adapters
		 * are plain fields. setRetainInstance keeps that instance, and so those fields, across
		 * activity recreation.
		 */
		static TimeWheelsFragment newInstance(int num, ResultCallback listener, Context context,
			ValueList<BreakPeriod> entries, TimeOfDay startOptions, TimeOfDay endOptions, double maxPause, double minPause) {
			TimeWheelsFragment pane = new TimeWheelsFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			pane.position = num;

			pane.setArguments(args);
			pane.listener = listener;
			pane.context = context;
			pane.maxPause = maxPause;
			pane.minPause = minPause;
			pane.entries = entries;

			// The hour wheels span the start option's hour to the end option's hour; minutes step
			// by the configured minute step.
			pane.hourAdapter = new NumberRangeAdapter(context, startOptions.getHour(), endOptions.getHour());

			pane.minuteAdapter = new TimeWheelAdapter(context, AppState.getSettings().getMinStep());
			pane.setRetainInstance(true);

			return pane;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only the position is saved; everything else relies on the retained instance.
			outState.putInt("num", position);
		}

		// Main control for event changes between the wheels

		OnWheelChangedListener changeListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				// During a drag the change is skipped; onScrollingFinished performs the single
				// update.
				if (!mScrolling) {
					onWheelChanged(wheel);
				}
			}
		};

		WheelScrollListener scrollListener = new WheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				mScrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				mScrolling = false;
				// refresh
				onWheelChanged(wheel);
			}
		};


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Saved state takes precedence over the arguments; position 1 is the fallback when
			// neither exists.
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("num");
			} else {
				Bundle args = getArguments();
				position = args != null ? args.getInt("num") : 1;
			}
			Log.i("bau-mobil", "ThimewheelsAdapter oncreate:" + String.valueOf(position));
		}

		private WheelView fromHourWheel = null;
		WheelView fromMinutesWheel = null;
		WheelView toHourWheel = null;
		WheelView toMinutesWheel = null;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// context is set only by newInstance; a fragment built any other way shows no view.
			if (context == null)
				return null;
			View view = inflater.inflate(R.layout.erfassung_wheels_item, container, false);
			headerView = (TextView) view.findViewById(R.id.textViewStundenHeader);
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("num");
			} else {
				Log.i("bau-mobil", "savedInstanceState is null.");
			}

			fromHourWheel = (WheelView) view.findViewById(R.id.wheel_from_hour);
			// Cyclic wheels wrap around from the last item to the first.
			fromHourWheel.setCyclic(true);

			fromMinutesWheel = (WheelView) view.findViewById(R.id.wheel_from_minutes);
			fromMinutesWheel.setCyclic(true);

			toHourWheel = (WheelView) view.findViewById(R.id.wheel_to_hour);
			toHourWheel.setCyclic(true);
			toMinutesWheel = (WheelView) view.findViewById(R.id.wheel_to_minutes);
			toMinutesWheel.setCyclic(true);

			// Both hour wheels share one adapter and both minute wheels share another, so
			// index-value conversion is the same for begin and end.
			fromHourWheel.setViewAdapter(hourAdapter);
			toHourWheel.setViewAdapter(hourAdapter);
			fromMinutesWheel.setViewAdapter(minuteAdapter);
			toMinutesWheel.setViewAdapter(minuteAdapter);

			return view;
		}


		@Override
		public void onResume() {
			// The wheels are positioned while ignoreChanges is true, and the listeners are added
			// afterwards, so the initial positions never reach setTime.
			if (entries != null) {

				BreakPeriod breakTime = entries.get(position);

				ignoreChanges = true;
				fromHourWheel.setCurrentItem(hourAdapter.toIndex(breakTime.begin.getHour()));
				fromMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(breakTime.begin.getMinute()));
				toHourWheel.setCurrentItem(hourAdapter.toIndex(breakTime.end.getHour()));
				toMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(breakTime.end.getMinute()));
				fromHourWheel.setCurrentItem(hourAdapter.toIndex(breakTime.begin.getHour()));
				fromMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(breakTime.begin.getMinute()));
				toHourWheel.setCurrentItem(hourAdapter.toIndex(breakTime.end.getHour()));
				toMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(breakTime.end.getMinute()));
				fromHourWheel.addScrollingListener(scrollListener);
				fromHourWheel.addChangingListener(changeListener);

				toHourWheel.addScrollingListener(scrollListener);
				toHourWheel.addChangingListener(changeListener);
				toMinutesWheel.addScrollingListener(scrollListener);
				toMinutesWheel.addChangingListener(changeListener);
				fromMinutesWheel.addScrollingListener(scrollListener);
				fromMinutesWheel.addChangingListener(changeListener);

				updateHeader(breakTime);
			}
			// Cleared even when entries is null, from here on wheel changes are applied.
			ignoreChanges = false;
			super.onResume();
		}

		/**
		 * A null argument means that part stays unchanged; a non-null value that differs is
		 * written into the shared BreakPeriod and marks it active. For example, with begin 8:30,
		 * moving the begin-hour wheel to 9 calls setTime(9, null, null, null, null) and begin
		 * becomes 9:30.
		 */
		private void setTime(Integer fromHour, Integer fromMinute, Integer toHour, Integer toMinute, Double pause) {
			BreakPeriod breakTime = entries.get(position);
			Log.i("bau-mobil", "SetTime for:" + breakTime.groupId + " " + position + " org:" + breakTime.begin.toString() + "-" + breakTime.end.toString());

			// Duration before the edits, compared at the end to decide whether the header needs
			// refreshing.
			final double currentPause = breakTime.getRoundedDuration();
			if (fromHour != null && breakTime.begin.getHour() != fromHour) {
				breakTime.begin.setHour(fromHour);
				breakTime.setActive(true);
			}
			if (fromMinute != null && breakTime.begin.getMinute() != fromMinute) {
				breakTime.begin.setMinute(fromMinute);
				breakTime.setActive(true);
			}
			if (toHour != null && breakTime.end.getHour() != toHour) {
				breakTime.end.setHour(toHour);
				breakTime.setActive(true);
			}
			if (toMinute != null && breakTime.end.getMinute() != toMinute) {
				breakTime.end.setMinute(toMinute);
				breakTime.setActive(true);
			}
			// A pause value rebuilds the end as begin plus that many decimal hours; for example,
			// begin 12.0 plus 0.5 gives 12:30. This happens only when a pauseAdapter exists.
			if (pause != null && breakTime.getRoundedDuration() != pause && pauseAdapter != null) {
				breakTime.end = new TimeOfDay(breakTime.begin.getDecimalHours() + pause);
				breakTime.setActive(true);
			}

			Log.i("bau-mobil", "SetTime for:" + position + " after:" + breakTime.begin.toString() + "-" + breakTime.end.toString());
			// The listener hears about every call, even when nothing changed.
			if (listener != null)
				listener.onResult(breakTime);
			// The header is refreshed only when the rounded duration actually changed and no
			// scroll is in progress.
			if (breakTime.getRoundedDuration() != currentPause && !mScrolling) {
				breakTime.setActive(true);
				updateHeader(breakTime);
			}
		}

		private void updateHeader(BreakPeriod breakTime) {
			NumberFormat format = NumberFormat.getInstance();
			format.setMinimumFractionDigits(2);
			// Formatted separately so its length can bound the red span below.
			String value = format.format(breakTime.getRoundedDuration());

			// The header reads label, page number counted from 1, "/", the duration and "Std.";
			// for example, position 0 with 0.5 hours shows "1 / 0.50 Std." after the label, with
			// English locale symbols.
			headerView.setText(
				context.getString(R.string.label_Pause) + " " + String.valueOf(position + 1) + " / " + format.format(breakTime.getRoundedDuration()) + " Std.",
				TextView.BufferType.SPANNABLE);

			boolean isKnownValue = false;
			if (pauseValues != null) {
				// Allowed values are matched by exact Double equality; a null list leaves
				// isKnownValue false, so the header turns red.
				for (Double pause : pauseValues) {
					if (pause.equals(breakTime.getRoundedDuration())) {
						isKnownValue = true;
						break;
					}
				}

			}
			// The duration is flagged when it is above maxPause, below minPause or not one of the
			// allowed values.
			if (breakTime.getRoundedDuration() > maxPause || breakTime.getRoundedDuration() < minPause || !isKnownValue) {
				String text = headerView.getText().toString();
				Spannable spanText = (Spannable) headerView.getText();

				// The span starts two characters after the first "/" to skip "/ " and covers the
				// formatted duration. In "X 1 / 0.50 Std.", "/" is at index 4, so indices 6 to 10
				// cover "0.50".
				spanText.setSpan(new ForegroundColorSpan(Color.RED), text.indexOf("/") + 2, text.indexOf("/") + 2 + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		private void onWheelChanged(WheelView wheel) {
			// The wheel's view id tells which part of the time was changed.
			int id = wheel.getId();
			if (ignoreChanges)
				return;

			switch (id) {
				// Each case converts the wheel index back to a value and passes it in the matching
				// slot of setTime, leaving the other slots null.
				case R.id.wheel_from_hour:
					setTime(hourAdapter.toValue(wheel.getCurrentItem()), null, null, null, null);
					break;
				case R.id.wheel_from_minutes:

					setTime(null, minuteAdapter.indexToValue(wheel.getCurrentItem()), null, null, null);
					break;
				case R.id.wheel_pause:
					setTime(null, null, null, null, pauseAdapter.getHours(wheel.getCurrentItem()));
					break;
				case R.id.wheel_to_hour:
					setTime(null, null, hourAdapter.toValue(wheel.getCurrentItem()), null, null);
					break;
				case R.id.wheel_to_minutes:
					setTime(null, null, null, minuteAdapter.indexToValue(wheel.getCurrentItem()), null);
					break;
				// Changes from wheels with any other id are ignored.
				default:
					break;
			}
		}
	}


}
