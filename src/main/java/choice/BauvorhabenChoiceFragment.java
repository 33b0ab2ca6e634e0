/*
 * Lets the host activity's user pick a construction site and switch an "ALL" check box, and
 * reports each choice to the host through the ResultCallback the host must implement. The site
 * button starts the search screen for a result. The returned id is looked up and sent on as a
 * Building, and the box's state is sent as a FlaggedValue tagged "ALL". Fragment arguments can
 * preset both values.
 */
package choice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;

import app.model.FlaggedValue;
import app.model.ResultCallback;

import app.model2.Building;

import state.AppState;

/**
 * Choice of a construction site (Bauvorhaben) for a report of a site (construction diary, weekly report):
 * the site is picked with BauvorhabenSearch and handed to the host as a Building (site and client),
 * the check box "ALL" as a FlaggedValue. The report's days come from the host's report parameters.
 */
public class BauvorhabenChoiceFragment extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Set in onCreateView; showBauvorhaben writes its text, so a site can only be shown once the
     * view exists.
     */
    protected Button bauvorhabenButton = null;

    protected ResultCallback listener;

    protected final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener()
    {
	public void onClick(View v)
	{
	    Intent i = new Intent(v.getContext(), BauvorhabenSearch.class);
	    i.putExtra("USED", true);
	    // Request code 2 is the one onActivityResult checks before reading the chosen id.
	    startActivityForResult(i, 2);
	}
    };

    protected void showBauvorhaben(int bauvorhabenId)
    {
	Building bauvorhaben = AppState.getDatabase().getBuilding(bauvorhabenId);
	// An id without a building, including the 0 default when "ID" is missing, changes neither the
	// button nor the host, provided the lookup returns null for it.
	if (bauvorhaben != null)
	{
	    bauvorhabenButton.setText(bauvorhaben.name);
	    if (listener != null)
	    {
		listener.onResult(bauvorhaben);
	    }
	}
    }

    public void onCheckedChanged(CompoundButton checkBox, boolean newValue)
    {
	if (listener != null)
	{
	    // The tag is "ALL" from onCreateView, so the host receives that name with the box's new
	    // state.
	    listener.onResult(new FlaggedValue((String) checkBox.getTag(), newValue));
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	// Cancelled searches and results for other request codes are ignored.
	if (resultCode == Activity.RESULT_OK && requestCode == 2 && data != null)
	{
	    // A bauvorhaben has been selected
	    showBauvorhaben(data.getIntExtra("ID", 0));
	}
    }

    @Override
    public void onAttach(Activity activity)
    {
	try
	{
	    // Rethrown with the activity's name, so a host without the interface fails at attach time
	    // rather than on the first result.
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
	View retView = inflater.inflate(R.layout.webreport_bautagebuch_choice, container, false);
	bauvorhabenButton = (Button) retView.findViewById(R.id.Button_Bauvorhaben);
	bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);

	CheckBox allBox = (CheckBox) retView.findViewById(R.id.checkAlle);
	allBox.setTag("ALL");
	if (getArguments() != null)
	{
	    // Checked before the listener is attached below, so restoring the preset does not report a
	    // change to the host.
	    allBox.setChecked(getArguments().getBoolean("ALL"));
	    // Only a positive id is shown; showBauvorhaben also hands the preset building to the host.
	    if (getArguments().getInt("BAUVORHABEN") > 0)
	    {
		showBauvorhaben(getArguments().getInt("BAUVORHABEN"));
	    }
	}
	allBox.setOnCheckedChangeListener(this);
	return retView;
    }
}
