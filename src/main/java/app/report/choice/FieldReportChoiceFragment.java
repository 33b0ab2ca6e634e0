/*
 * Inflates a fixed choice layout for a report and requires the hosting activity to implement
 * ResultCallback, but keeps no selection state and never calls that callback. Attaching to an
 * activity that is not a ResultCallback fails at once with a ClassCastException, and onResult
 * ignores any value it receives.
 */
package app.report.choice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.R;

import app.model.ResultCallback;

public class FieldReportChoiceFragment extends Fragment implements ResultCallback
{
    private static final String TAG = FieldReportChoiceFragment.class.getSimpleName();
    private Context context;

    ResultCallback listener;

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
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity)
    {
	// The cast runs before super.onAttach, so an unsuitable host is rejected before the fragment
	// finishes attaching. The rethrown exception names the activity through its toString.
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
	View view = inflater.inflate(R.layout.report_bauerfassungsbericht_choice, container, false);
	context = inflater.getContext();

	return view;
    }

    @Override
    public void onDestroy()
    {
	super.onDestroy();
    }
}
