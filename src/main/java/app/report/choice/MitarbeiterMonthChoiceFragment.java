/*
 * Lets the user choose a month on a wheel and then an employee from a spinner filled for that
 * month, and reports both to the host's ResultCallback. The month list comes from the database.
 * Each time month scrolling stops, notifyMonthSelected stores the chosen DateItem, rebuilds the
 * employee spinner for that year and month, and reports the DateItem. Spinner selections are
 * reported as Employee objects. A PERSONALNR argument above zero makes each rebuild preselect that
 * employee.
 */
package app.report.choice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.WheelDateAdapter;
import app.adapter.EmployeeSpinnerAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;
import kankan.wheel.widget.WheelView;

import app.model.DateItem;
import app.model.ResultCallback;

import app.model2.Employee;

import state.AppState;

public class MitarbeiterMonthChoiceFragment extends Fragment implements ResultCallback
{
    private static final String TAG = MitarbeiterMonthChoiceFragment.class.getSimpleName();

    private Spinner mitarbeiterSpinner = null;
    private EmployeeSpinnerAdapter mitarbeiterAdapter;
    private WheelDateAdapter monthAdapter;
    private WheelView monthWheel = null;
    private boolean monthScrolling = false;
    /**
     * When true, notifyMonthSelected returns without reading the wheel, rebuilding the spinner or
     * reporting anything.
     */
    private boolean suppressUpdates = false;
    private Context context;
    /**
     * The month last taken from the wheel; populateMitarbeiterSpinner reads its year and month, so
     * it must be set before the spinner is rebuilt.
     */
    private DateItem selection = null;

    private Bundle savedState = null;

    ResultCallback listener;

    /**
     * The selection is stored before the spinner is rebuilt because populateMitarbeiterSpinner
     * depends on it. Any exception, from the adapter, the database or the listener, is logged and
     * swallowed, so a failure leaves the previous spinner contents in place.
     */
    private void notifyMonthSelected(WheelView wheel)
    {
	wheel.getId();
	if (suppressUpdates)
	{
	    return;
	}
	try
	{
	    selection = monthAdapter.getDate(wheel.getCurrentItem());
	    if (getArguments() != null && getArguments().getInt("PERSONALNR") > 0)
	    {
		populateMitarbeiterSpinner(getArguments().getInt("PERSONALNR"));
	    }
	    else
	    {
		populateMitarbeiterSpinner(0);
	    }
	    if (listener != null)
	    {
		listener.onResult(selection);
	    }
	} catch (Exception e)
	{
	    Log.e("bau-mobil", TAG + " getWheelValues:" + e.getMessage());
	}
    }

    /**
     * Picks the item layouts from the sort setting, loads the employees for the selected month and
     * preselects the one whose id equals oldPersonalnr. For example, with employee ids 7, 12 and
     * 30 and oldPersonalnr 12, the loop stops at index 1. An id that is not in the list, or 0,
     * keeps index 0. An empty list disables the spinner and selects nothing.
     */
    private void populateMitarbeiterSpinner(int oldPersonalnr)
    {
	int spinner_item_layout, dropdown_item_layout;

	// Initialize the Personal spinner
	if (AppState.getSettings().isSortMitarbeiterByNumber())
	{
	    spinner_item_layout = R.layout.mitarbeiter_spinner_item;
	    dropdown_item_layout = R.layout.mitarbeiter_dropdown_item;
	}
	else
	{
	    spinner_item_layout = R.layout.mitarbeiter_spinner_namefirst_item;
	    dropdown_item_layout = R.layout.mitarbeiter_namefirst_dropdown_item;
	}
	ArrayList<Employee> mitarbeiter = AppState.getDatabase().getEmployees(selection.getYear(), selection.getMonth());
	mitarbeiterAdapter = new EmployeeSpinnerAdapter(context, spinner_item_layout, mitarbeiter);

	int selectedIndex = 0;
	if (oldPersonalnr > 0)
	{
	    // Restore previous selection
	    for (int index = 0; index < mitarbeiter.size(); index++)
	    {
		if (mitarbeiter.get(index).id == oldPersonalnr)
		{
		    selectedIndex = index;
		    break;
		}
	    }
	}
	mitarbeiterAdapter.setDropDownViewResource(dropdown_item_layout);
	mitarbeiterSpinner.setAdapter(mitarbeiterAdapter);
	mitarbeiterAdapter.setTextColor(AppUtils.getColorStateList(context, R.color.dialog_textcolors));
	if (mitarbeiterAdapter.getCount() > 0)
	{
	    mitarbeiterSpinner.setSelection(selectedIndex);
	    mitarbeiterSpinner.setEnabled(true);
	}
	else
	{
	    mitarbeiterSpinner.setEnabled(false);
	}
    }

    /**
     * A month is applied only when a scroll ends, so the positions the wheel passes during a fling
     * cause no employee reload.
     */
    WheelScrollListener monthScrollListener = new WheelScrollListener()
    {
	public void onScrollingFinished(WheelView wheel)
	{
	    monthScrolling = false;
	    notifyMonthSelected(wheel);
	}

	public void onScrollingStarted(WheelView wheel)
	{
	    monthScrolling = true;
	}
    };

    OnWheelChangedListener monthChangeListener = new OnWheelChangedListener()
    {
	public void onChanged(WheelView wheel, int oldValue, int newValue)
	{
	    // the selection is applied when scrolling finishes
	}
    };

    @Override
    public void onResult(Object value)
    {

    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
	super.onConfigurationChanged(config);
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
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	View retView = inflater.inflate(R.layout.webreport_mitarbeiterkaledarium_choice, container, false);
	context = inflater.getContext();

	// Initialize the Personalnr spinner
	mitarbeiterSpinner = (Spinner) retView.findViewById(R.id.mitarbeiter_select_spinner);
	// Each chosen Employee goes to the host. The cast relies on the spinner's adapter, which
	// populateMitarbeiterSpinner builds from Employee items.
	mitarbeiterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	{
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    {
		Employee m = (Employee) parent.getItemAtPosition(position);
		if (listener != null)
		{
		    listener.onResult(m);
		}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent)
	    {

	    }
	});

	monthWheel = (WheelView) retView.findViewById(R.id.wheel_MonthYear);
	monthWheel.addScrollingListener(monthScrollListener);
	monthWheel.setCyclic(false);
	monthWheel.addChangingListener(monthChangeListener);
	monthWheel.setCyclic(false);

	try
	{
	    monthAdapter = new WheelDateAdapter(context, AppState.getDatabase().getMonths());
	    monthWheel.setViewAdapter(monthAdapter);
	    if (monthAdapter.getCount() > 0)
	    {
		// Starts on the last month in the adapter's list; with no months, the wheel keeps its
		// default item.
		monthWheel.setCurrentItem(monthAdapter.getCount() - 1);
	    }
	    // Called directly so that the spinner is filled and the initial month reported without
	    // waiting for the user to scroll.
	    notifyMonthSelected(monthWheel);
	} catch (Exception e)
	{
	    Log.e("bau-mobil", TAG + " onCreateView:" + e.getMessage());
	}
	return retView;
    }
}
