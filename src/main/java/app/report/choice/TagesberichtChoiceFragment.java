/*
 * Inflates the Tagesbericht choice layout and tags its root view. It wires no inputs and has no
 * callback to the host, and its lifecycle overrides only call their super methods.
 */
package app.report.choice;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.R;

public class TagesberichtChoiceFragment extends Fragment
{
    @Override
    public void onDestroyView()
    {
	super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
	super.onConfigurationChanged(config);
    }

    @Override
    public void onAttach(Activity activity)
    {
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
	View retView = inflater.inflate(R.layout.webreport_tagesbericht_choice, container, false);

	// Tags the inflated root view with TAGESBERICHT, which any code holding the view can read back
	// through getTag.
	retView.setTag("TAGESBERICHT");
	return retView;

    }
}
