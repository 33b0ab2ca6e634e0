/*
 * Lets the user pick a calendar date on three scrollable wheels (day, month, year) and reports
 * each finished choice to a ResultCallback host. onAttach chooses that host, either the activity
 * or the parent fragment, and fetches the starting date from it, for some hosts keyed by this
 * fragment's tag. onCreateView then builds the wheels around that date and positions them through
 * setDate. When a wheel stops scrolling, onWheelChanged reads all three wheels, rebuilds
 * selectedDate at midnight through updateDate and, after a month or year change, resizes the day
 * wheel to the month's length. setDate does nothing until onCreateView has set firstYear, so it
 * only takes effect once the view exists.
 */
package de.bravonor.customclass;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model.ResultCallback;

import de.bravonor.baumobil.R;
import de.bravonor.fotodokumentation.FotoBrowserMakeChoice;
import de.bravonor.geraetemenue.geraetedetails.Menu_GeraetScannen;
import de.bravonor.planung.AbwesendheitChoice;
import de.bravonor.report.WebReports;
import de.bravonor.stundenerfassung.ErfassungLeistungsGeraet;
import de.bravonor.stundenerfassung.ErfassungTagesGeraet;

import state.AppState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

public class WheelDateChoiceFragment extends Fragment {

    private static final String LOG_TAG = WheelDateChoiceFragment.class.getSimpleName();

    /**
     * Last chosen date, which the host reads in its onResult callback through getSelectedDate; it
     * stays null until onAttach, setDate or a wheel change sets it.
     */
    public Date selectedDate = null;
    private static SavedState savedState = null;

    private WheelView dayWheel = null;
    private WheelView monthWheel = null;
    private WheelView yearWheel = null;

    /**
     * True while any wheel is being dragged or flung; set and cleared by wheelScrollListener.
     */
    private boolean scrolling = false;
    private boolean updatingWheels = false;

    private NumericWheelAdapter dayAdapter = null;
    /**
     * Adapter currently on the day wheel, replaced whenever the month length changes; dayAdapter
     * holds the year range and sits on the year wheel.
     */
    private NumericWheelAdapter dayAdapterCopy = null;

    /**
     * First year on the year wheel; 0 means onCreateView has not run yet, which setDate checks
     * before touching the wheels.
     */
    private int firstYear = 0;

    /**
     * Captured in onCreateView and used to build new day adapters later.
     */
    private Context context = null;
    private String title;

    private int yearCount = 2;
    String[] monthNames = new String[12];

    ResultCallback listener;

    /**
     * Starts from epoch 0 so no fields of the current time carry over, then clears the time
     * fields; month is 0-based as in Calendar. Calendar is lenient here, so a day past the month's
     * end rolls over, e.g. day 31 with February 2023 gives 3 March. Every call notifies the
     * listener.
     */
    private void updateDate(Integer day, Integer month, Integer year) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(0);
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        // hour is reset
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.MILLISECOND, 0);

        selectedDate = date.getTime();

        if (listener != null) listener.onResult(this);
    }

    /**
     * Returns the short month name in the default locale for a 0-based month. Day is set to 1
     * before the month so that on the 31st, setting a 30-day month does not overflow into the
     * following month.
     */
    public static String getMonthName(int month) {
        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.MONTH, month);
        String month_title = new SimpleDateFormat("MMM").format(ca.getTime());
        return month_title;
    }


    /**
     * Updates the date only when a wheel comes to rest, so positions passed during a fling are not
     * reported.
     */
    WheelScrollListener wheelScrollListener = new WheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

            scrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {

            scrolling = false;
            onWheelChanged(wheel);
        }
    };

    private void onWheelChanged(WheelView wheel) {
        int id = wheel.getId();
        if (updatingWheels)
            return;
        try {
            // The year is the text of the year wheel's adapter at its current index; the day index
            // is 0-based, hence the +1.
            updateDate(dayWheel.getCurrentItem() + 1, monthWheel.getCurrentItem(), Integer.parseInt(dayAdapter.getItemText(yearWheel.getCurrentItem()).toString()));

            // Only month or year can change the month's length, so the day wheel is rebuilt only
            // for them.
            if (id == R.id.wheel_Month || id == R.id.wheel_Year) {
                // update size of day wheel
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);
                int Year = cal.get(Calendar.YEAR);
                int Month = cal.get(Calendar.MONTH);
                int Day = dayWheel.getCurrentItem() + 1;

                // Uses the year from selectedDate and the 0-based month index of the month wheel.
                MonthDisplayHelper totalDays = new MonthDisplayHelper(Year, monthWheel.getCurrentItem());
                dayAdapterCopy = new NumericWheelAdapter(context, 1, totalDays.getNumberOfDaysInMonth());
                dayWheel.setViewAdapter(dayAdapterCopy);

                // Clamps a day the new month lacks, e.g. day 31 after switching to February 2023:
                // the first updateDate gave 3 March, the wheel moves to index 27 and updateDate is
                // repeated with 28 February, so the listener hears twice.
                if (Day > totalDays.getNumberOfDaysInMonth()) {
                    dayWheel.setCurrentItem(totalDays.getNumberOfDaysInMonth() - 1);
                    updateDate(totalDays.getNumberOfDaysInMonth(), monthWheel.getCurrentItem(), Year);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a year text that is not a number, is only logged and the wheels
            // stay where they are.
            Log.e("bau-mobil", LOG_TAG + " getWheelValues:" + e.getMessage());
        }
    }

    OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!scrolling) {
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // No callbacks reach the host once the fragment is detached.
        listener = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as epoch millis under SAVEDDATE, which onCreateView reads back to reposition the
        // wheels after recreation.
        outState.putLong("SAVEDDATE", selectedDate.getTime());

        super.onSaveInstanceState(outState);
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Tells the host once the view exists, so it can read the initial selectedDate already
        // placed by setDate.
        if (listener != null) listener.onResult(this);
        super.onViewCreated(v, savedInstanceState);

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        int Year = 0;
        int Month = 0;
        int Day = 0;

        if (firstYear == 0) return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Year = cal.get(Calendar.YEAR);
        Month = cal.get(Calendar.MONTH);
        Day = cal.get(Calendar.DAY_OF_MONTH);

        int tCount = 0;
        // Counts how many years the date lies after firstYear, capped at 25; a date before
        // firstYear leaves index 0. Example: firstYear 2019 and a 2022 date give index 3.
        while (firstYear + tCount < Year && tCount < 25 /* Max 25 Jahre!*/) {
            tCount++;
        }
        yearWheel.setCurrentItem(tCount);
        monthWheel.setCurrentItem(Month);
        // The day wheel is sized for the target month before the day is selected, so day 29 of
        // February 2024 finds 29 entries.
        MonthDisplayHelper d = new MonthDisplayHelper(Year, Month);
        dayAdapterCopy = new NumericWheelAdapter(context, 1, d.getNumberOfDaysInMonth());
        dayWheel.setViewAdapter(dayAdapterCopy);
        dayWheel.setCurrentItem(Day - 1);

        selectedDate = cal.getTime(); // Die HOUR wird dabei nicht geloescht

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The activity is the listener when it implements ResultCallback and no ResultCallback
        // parent fragment exists, or when it is a WebReports; otherwise a parent fragment
        // implementing ResultCallback is required and an exception is thrown without one.
        if ((activity instanceof ResultCallback && (getParentFragment() == null || !(getParentFragment() instanceof ResultCallback)))
                || activity instanceof WebReports) {
            listener = (ResultCallback) activity;
        } else {
            if (getParentFragment() == null || !(getParentFragment() instanceof ResultCallback)) {
                throw new RuntimeException(activity.toString()
                        + " must implement OnValueChangedListener");
            }
            listener = (ResultCallback) getParentFragment();
            // das sind die wheels in einem Fragment
            if (getParentFragment() != null && getParentFragment() instanceof DateProvider) {
                selectedDate = ((DateProvider) getParentFragment()).getDate();
                return;
            }
        }
        try {
            // Some hosts key the start date by this fragment's tag, so one activity can hold
            // several pickers; unlisted hosts leave selectedDate unchanged.
            if (activity instanceof WebReports) {
                selectedDate = ((WebReports) activity).getChoiceDate(getTag());
            } else if (activity instanceof FotoBrowserMakeChoice) {
                selectedDate = ((FotoBrowserMakeChoice) activity).getDateByKey(getTag());
            } else if (activity instanceof AbwesendheitChoice) {
                selectedDate = ((AbwesendheitChoice) activity).getDate(getTag());

            } else if (activity instanceof ErfassungLeistungsGeraet) {
                selectedDate = ((ErfassungLeistungsGeraet) activity).getSavedDate();

            } else if (activity instanceof ErfassungTagesGeraet) {
                selectedDate = ((ErfassungTagesGeraet) activity).getStartDate();

            } else if (activity instanceof Menu_GeraetScannen) {
                selectedDate = AppState.currentDevice.startDate;


            } else {
                boolean deb = activity instanceof Menu_GeraetScannen;
            }
        } catch (ClassCastException e) {
            // A failed cast is rethrown with the host's description.
            throw new ClassCastException(activity.toString()
                    + " must implement OnValueChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wheel_date_choicer, container, false);

        dayWheel = (WheelView) v.findViewById(R.id.wheel_Day);
        dayWheel.addScrollingListener(wheelScrollListener);
        dayWheel.addChangingListener(wheelChangeListener);
        // All three wheels wrap around, so scrolling past December lands on January.
        dayWheel.setCyclic(true);

        monthWheel = (WheelView) v.findViewById(R.id.wheel_Month);
        monthWheel.addScrollingListener(wheelScrollListener);
        monthWheel.addChangingListener(wheelChangeListener);
        monthWheel.setCyclic(true);


        yearWheel = (WheelView) v.findViewById(R.id.wheel_Year);
        yearWheel.addScrollingListener(wheelScrollListener);
        yearWheel.addChangingListener(wheelChangeListener);
        yearWheel.setCyclic(true);

        context = inflater.getContext();
        // Centres the year range on the incoming date, or on today when none is known.
        Calendar cal = Calendar.getInstance();
        if (selectedDate != null) cal.setTime(selectedDate);
        int curYear = cal.get(Calendar.YEAR);
        // Rolling down 5 and up 10 gives an 11-year range, e.g. 2024 yields 2019 to 2029.
        cal.roll(Calendar.YEAR, -5);
        firstYear = cal.get(Calendar.YEAR);
        cal.roll(Calendar.YEAR, 10);

        dayAdapter = new NumericWheelAdapter(inflater.getContext(), firstYear, cal.get(Calendar.YEAR));
        yearWheel.setViewAdapter(dayAdapter);

        // Month names follow the device locale through getMonthName.
        for (int i = 0; i < 12; i++) {
            monthNames[i] = getMonthName(i);
        }

        final ArrayWheelAdapter monthAdapter = new ArrayWheelAdapter<>(inflater.getContext(), monthNames);
        monthWheel.setViewAdapter(monthAdapter);

        // A saved date takes precedence over the one fetched in onAttach.
        if (savedInstanceState != null) {
            long restoredate = savedInstanceState.getLong("SAVEDDATE");
            setDate(new Date(restoredate));
        } else {
            if (selectedDate != null) {
                setDate(selectedDate);
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
