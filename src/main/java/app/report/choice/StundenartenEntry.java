/*
 * Builds the site calendar report's choice screen from a layout: five option check boxes, a list
 * of hour kinds loaded from the database, a month wheel and the site button of the parent choice
 * fragment. Starting values come from the arguments (YEARMONTH, BAUVORHABEN, STUNDENARTEN and one
 * boolean per check box). Month and hour-kind changes go to the inherited listener, and the check
 * boxes go to the fragment's own change handler. getStundenarten reads the list while it exists
 * and otherwise falls back to the STUNDENARTEN argument.
 */
package app.report.choice;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;


import de.bravonor.baumobil.R;

import app.adapter.WheelDateAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelScrollListener;
import kankan.wheel.widget.WheelView;



import state.AppState;

/**
 * Choice of the site calendar report (Baustellenkalendarium): the month, the construction site, what the report
 * shows (allowances, additional info, devices, vehicles, employee times) and the kinds of hours (Stundenarten) it
 * is limited to. The host gets the month as DateItem, the site as Building, each check box as FlaggedValue and
 * this fragment itself when the kinds of hours change; {@link #getStundenarten()} gives them as a list.
 */
public class StundenartenEntry extends choice.BauvorhabenChoiceFragment
{
    private static final String TAG = StundenartenEntry.class.getSimpleName();

    private WheelDateAdapter monthAdapter;
    private ListView stundenartenList = null;
    private final ArrayList<String> stundenartKeys = new ArrayList<String>();

    /**
     * Reports the month only when scrolling stops, not for each item the wheel passes.
     */
    WheelScrollListener monthScrollListener = new WheelScrollListener()
    {
	public void onScrollingFinished(WheelView wheel)
	{
	    notifyMonthSelected(wheel);
	}

	public void onScrollingStarted(WheelView wheel)
	{
	}
    };

    /**
     * @return the ids of the chosen kinds of hours, separated by commas; "" when none is chosen (all kinds)
     */
    public String getStundenarten()
    {
	StringBuilder keys = new StringBuilder();
	if (stundenartenList != null)
	{
	    // Positions in stundenartKeys and in the list match because both are filled from the same
	    // cursor rows in the same order.
	    for (int i = 0; i < stundenartKeys.size(); i++)
	    {
		if (stundenartenList.isItemChecked(i))
		{
		    if (keys.length() > 0)
			keys.append(',');
		    keys.append(stundenartKeys.get(i));
		}
	    }
	} else if (getArguments() != null && getArguments().getString("STUNDENARTEN") != null)
	{
	    // Before the list exists, the saved argument is returned unchanged.
	    return getArguments().getString("STUNDENARTEN");
	}
	return keys.toString();
    }

    private void notifyMonthSelected(WheelView wheel)
    {
	// Nothing is reported without a listener or without any month.
	if (listener != null && monthAdapter != null && monthAdapter.getCount() > 0)
	{
	    listener.onResult(monthAdapter.getDate(wheel.getCurrentItem()));
	}
    }

    private void bindCheckBox(View view, int id, String key)
    {
	CheckBox box = (CheckBox) view.findViewById(id);
	box.setTag(key);
	// A box starts checked unless the arguments hold false for its key, and the same key is set as
	// the box's tag.
	box.setChecked(getArguments() == null || getArguments().getBoolean(key, true));
	box.setOnCheckedChangeListener(this);
    }

    private void loadStundenarten()
    {
	ArrayList<String> names = new ArrayList<String>();
	// Clearing the keys first keeps them aligned with the new adapter when the view is created
	// again.
	stundenartKeys.clear();
	Cursor c = AppState.getDatabase().getStundenarten();
	try
	{
	    while (c.moveToNext())
	    {
		stundenartKeys.add(c.getString(0));
		names.add(c.getString(1));
	    }
	} finally
	{
	    c.close();
	}
	stundenartenList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	stundenartenList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));

	// With no saved choice nothing is checked, which getStundenarten then returns as an empty
	// string.
	if (getArguments() != null && getArguments().getString("STUNDENARTEN", "").length() > 0)
	{
	    // For example "B,N" checks only the rows with those keys; the split keeps each key
	    // exactly, so spaces after commas would not match.
	    List<String> chosen = Arrays.asList(getArguments().getString("STUNDENARTEN").split(","));
	    for (int i = 0; i < stundenartKeys.size(); i++)
	    {
		stundenartenList.setItemChecked(i, chosen.contains(stundenartKeys.get(i)));
	    }
	}
	stundenartenList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    {
		if (listener != null)
		{
		    // The fragment itself is passed so the host reads the new choice through
		    // getStundenarten.
		    listener.onResult(StundenartenEntry.this);
		}
	    }
	});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	View retView = inflater.inflate(R.layout.webreport_baustellenkalendarium_choice, container, false);
	bauvorhabenButton = (Button) retView.findViewById(R.id.Button_Bauvorhaben);
	bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);

	bindCheckBox(retView, R.id.checkZulagen, "ZULAGEN");
	bindCheckBox(retView, R.id.checkZusatzinfo, "ZUSATZINFO");
	bindCheckBox(retView, R.id.checkGeraete, "GERAETE");
	bindCheckBox(retView, R.id.checkFahrzeuge, "FAHRZEUGE");
	bindCheckBox(retView, R.id.checkMitarbeiterzeiten, "MITARBEITERZEITEN");

	stundenartenList = (ListView) retView.findViewById(R.id.stundenartenList);
	WheelView monthWheel = (WheelView) retView.findViewById(R.id.wheel_MonthYear);
	// Any failure while loading hour kinds, months or the site is only logged, and the view is
	// returned partly filled.
	try
	{
	    loadStundenarten();

	    monthAdapter = new WheelDateAdapter(inflater.getContext(), AppState.getDatabase().getMonths());
	    monthWheel.setViewAdapter(monthAdapter);
	    monthWheel.setCyclic(false);
	    monthWheel.addScrollingListener(monthScrollListener);
	    String yearMonth = getArguments() != null ? getArguments().getString("YEARMONTH", "") : "";
	    // Without YEARMONTH the last month is chosen; with 12 months that is index 11.
	    monthWheel.setCurrentItem(yearMonth.length() > 0 ? monthAdapter.indexOfDate(yearMonth) : monthAdapter.getCount() - 1);
	    // The start month is reported right away so the host has it before any scroll.
	    notifyMonthSelected(monthWheel);

	    // getInt returns 0 for a missing key, so then no site is shown.
	    if (getArguments() != null && getArguments().getInt("BAUVORHABEN") > 0)
	    {
		showBauvorhaben(getArguments().getInt("BAUVORHABEN"));
	    }
	} catch (Exception e)
	{
	    Log.e("bau-mobil", TAG + " onCreateView:" + e.getMessage());
	}
	return retView;
    }
}
