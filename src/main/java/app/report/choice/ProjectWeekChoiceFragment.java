/*
 * Lets the user choose a Bauvorhaben, a week from roughly the last two months, and whether to use
 * server data, and forwards each choice to the host's ResultCallback. The week wheel reports a
 * DateItem2 when a scroll finishes, or when its item changes while no scroll is active, so one
 * fling yields one report. The Bauvorhaben is picked through BauvorhabenSearch with request code 2
 * and reported as a CostCenter. The checkbox, tagged USESERVER, is reported as a FlaggedValue.
 * Arguments may preselect the Bauvorhaben and the server-data flag and move the wheel to today's
 * entry.
 */
package app.report.choice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;

import app.adapter.DayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;
import kankan.wheel.widget.WheelView;

import app.model.FlaggedValue;
import app.model.DateItem2;
import app.model.ResultCallback;

import app.model2.CostCenter;

import state.AppState;

public class ProjectWeekChoiceFragment extends Fragment implements ResultCallback, CompoundButton.OnCheckedChangeListener
{
    private CheckBox useServerDataBox = null;
    private Spinner spinner = null;
    private DayWheelAdapter weekAdapter;
    private WheelView weekWheel = null;
    /**
     * True from the start of a scroll to its finish; weekChangeListener checks it so that item
     * changes during a scroll are not reported one by one.
     */
    private boolean wheelScrolling = false;
    private boolean suppressUpdates = false;

    private Button bauvorhabenButton = null;
    private static final String TAG = ProjectWeekChoiceFragment.class.getSimpleName();
    private Context context;

    ResultCallback listener;

    final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener()
    {
	public void onClick(View v)
	{
	    Intent i = new Intent(v.getContext(), BauvorhabenSearch.class);
	    i.putExtra("USED", true);
	    startActivityForResult(i, 2);
	}
    };

    /**
     * Starts two months back and steps 7 days before adding each entry, so the start date itself
     * is not listed. For example, if two months back is 61 days ago, the entries fall at -54, -47,
     * -40, -33, -26, -19, -12, -5 and +2 days. The last entry is the first step that is not before
     * now, so it can lie up to a week ahead.
     */
    private ArrayList<DateItem2> createWeekList()
    {
	ArrayList<DateItem2> list = new ArrayList<DateItem2>();
	Calendar cal = Calendar.getInstance();
	cal.add(Calendar.MONTH, -2); // get items from 2 months ago

	while (cal.getTime().before(new Date()))
	{
	    cal.add(Calendar.DAY_OF_YEAR, 7);
	    list.add(new DateItem2(cal.getTime()));
	}
	return list;
    }

    /**
     * Reads the position from the weekWheel field rather than from the wheel argument. Exceptions
     * from the adapter or the listener are logged and dropped.
     */
    private void notifyWeekSelected(WheelView wheel)
    {
	wheel.getId();
	if (suppressUpdates)
	{
	    return;
	}
	try
	{
	    if (listener != null)
	    {
		listener.onResult(weekAdapter.getDate(weekWheel.getCurrentItem()));
	    }
	} catch (Exception e)
	{
	    Log.e("bau-mobil", TAG + " getWheelValues:" + e.getMessage());
	}
    }

    WheelScrollListener weekScrollListener = new WheelScrollListener()
    {
	public void onScrollingFinished(WheelView wheel)
	{
	    wheelScrolling = false;
	    notifyWeekSelected(wheel);
	}

	public void onScrollingStarted(WheelView wheel)
	{
	    wheelScrolling = true;
	}
    };

    /**
     * Reports item changes made while no scroll is active; changes during a user scroll wait for
     * onScrollingFinished.
     */
    OnWheelChangedListener weekChangeListener = new OnWheelChangedListener()
    {
	public void onChanged(WheelView wheel, int oldValue, int newValue)
	{
	    if (!wheelScrolling && !suppressUpdates)
	    {
		notifyWeekSelected(wheel);
	    }
	}
    };

    /**
     * The box's tag becomes the key; for example, checking the USESERVER box sends ("USESERVER",
     * true). Exceptions from the listener are swallowed.
     */
    public void onCheckedChanged(CompoundButton checkBox, boolean newValue)
    {
	if (listener != null)
	{
	    try
	    {

		listener.onResult(new FlaggedValue((String) checkBox.getTag(), newValue));
	    } catch (Exception e)
	    {
		// errors from the listener are ignored
	    }
	}
    }

    @Override
    public void onResult(Object value)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	if (resultCode == Activity.RESULT_OK)
	{
	    if (requestCode == 2)
	    {
		// A bauvorhaben has been selected
		Integer bauvorhabenId = data.getExtras().getInt("ID");
		// The id is not written back into the arguments here, so a recreated view shows whatever
		// Bauvorhaben the BAUVORHABEN argument holds.
		CostCenter bauvorhaben = AppState.getDatabase().getCostCenter(bauvorhabenId);
		bauvorhabenButton.setText(bauvorhaben.name);
		if (listener != null)
		{
		    listener.onResult(bauvorhaben);
		}
	    }
	}
    }

    @Override
    public void onAttach(Activity activity)
    {
	try
	{
	    listener = (ResultCallback) activity;
	} catch (ClassCastException e)
	{
	    throw new ClassCastException(activity.toString() + " must implement OnValueChangedListener");
	}
	super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	View retView = inflater.inflate(R.layout.webreport_baustellen_wochenbericht_choice, container, false);
	context = inflater.getContext();
	bauvorhabenButton = (Button) retView.findViewById(R.id.Button_Bauvorhaben);
	bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);
	useServerDataBox = (CheckBox) retView.findViewById(R.id.checkUseServerData);
	useServerDataBox.setTag("USESERVER");
	useServerDataBox.setOnCheckedChangeListener(this);

	weekWheel = (WheelView) retView.findViewById(R.id.wheel_KW);
	weekWheel.addScrollingListener(weekScrollListener);
	weekWheel.addChangingListener(weekChangeListener);
	weekWheel.setCyclic(true);
	weekAdapter = new DayWheelAdapter(context, createWeekList());
	weekWheel.setViewAdapter(weekAdapter);
	weekWheel.setCyclic(false);
	// Reports the wheel's starting week before any argument handling, so the host receives a week
	// even when there are no arguments.
	notifyWeekSelected(weekWheel);

	if (getArguments() != null)
	{
	    // Ids of 0 or less, including an absent key, skip the lookup and leave the button text
	    // unchanged.
	    if (getArguments().getInt("BAUVORHABEN") > 0)
	    {
		CostCenter bauvorhaben = AppState.getDatabase().getCostCenter(getArguments().getInt(
			"BAUVORHABEN"));
		bauvorhabenButton.setText(bauvorhaben.name);
		if (listener != null)
		{
		    listener.onResult(bauvorhaben);
		}
	    }
	    // The listener is already attached, and setChecked notifies only when the state actually
	    // changes, so a USESERVER FlaggedValue is sent only if the flag differs from the box's
	    // current state.
	    useServerDataBox.setChecked(getArguments().getBoolean("SERVERDATA"));

	    Date curWeekDate = new Date();
	    // The target index comes from the adapter's indexOfDate for today. Because no scroll is
	    // active, weekChangeListener is what reports the new week.
	    weekWheel.setCurrentItem(weekAdapter.indexOfDate(curWeekDate));
	}
	return retView;
    }
}
