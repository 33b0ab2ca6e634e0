/*
 * Starts a registration for the current day. The user picks a construction site through the search
 * screen. NEXT builds a Registration for that day, that site and the employee from the settings,
 * stores it in AppState.currentRegistration and opens MitarbeiterAnmeldung. The site id is kept in
 * bauId, which comes from the saved state or the "BAUID" extra and is saved again when the
 * activity is recreated.
 */
package de.bravonor.anmeldung;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;

import java.util.Date;

import app.model.SwipeActivity;

import app.model2.Building;
import app.model2.Registration;

import state.AppState;

/**
 * Start of a registration (Anmeldung), screen 880: the registration is for today; the construction site is
 * chosen with BauvorhabenSearch (or comes as extra "BAUID" when the employee screen went back without saving).
 * NEXT creates {@link AppState#currentRegistration} and opens MitarbeiterAnmeldung for its employees.
 */
public class AnmeldungVoreinstellungen extends SwipeActivity
{
    /**
     * 0 means no site is chosen; openEmployees refuses any value of 0 or less.
     */
    private int bauId = 0;
    /**
     * Taken when the activity is created and used as the shown day, the registration date and its
     * selection key.
     */
    private final Date registrationDate = new Date();

    final View.OnClickListener onButtonClickListener = new View.OnClickListener()
    {
	@Override
	public void onClick(View view)
	{
	    // Vibration feedback is given for every button before it is dispatched.
	    AppUtils.vibrate2(view.getContext());
	    switch (view.getId())
	    {
		case R.id.MENU_CANCEL_BUTTON:
		    finish();
		    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		    break;
		case R.id.MENU_NEXT_BUTTON:
		    openEmployees();
		    break;
		case R.id.Button_Bauvorhaben:
		    // Request code 2 is matched in onActivityResult.
		    startActivityForResult(new Intent(view.getContext(), BauvorhabenSearch.class), 2);
		    break;
	    }
	}
    };

    private void showBauvorhaben()
    {
	// Non-positive ids skip the lookup and fall into the reset branch.
	Building bauvorhaben = bauId > 0 ? AppState.getDatabase().getBuilding(bauId) : null;
	if (bauvorhaben != null)
	{
	    ((Button) findViewById(R.id.Button_Bauvorhaben)).setText(bauvorhaben.name);
	    ((TextView) findViewById(R.id.txtKostenstelle)).setText(bauvorhaben.getDisplayName());
	} else
	{
	    // Resetting keeps an id without a building from passing the check in openEmployees.
	    bauId = 0;
	    ((Button) findViewById(R.id.Button_Bauvorhaben)).setText(R.string.choice_Bauvorhaben_txt);
	    ((TextView) findViewById(R.id.txtKostenstelle)).setText("");
	}
    }

    private void openEmployees()
    {
	if (bauId <= 0)
	{
	    // The toast reuses the site button's prompt text as the hint.
	    AppUtils.showToast(this, R.string.choice_Bauvorhaben_txt);
	    return;
	}
	Registration registration = new Registration();
	registration.date = registrationDate;
	registration.costCenterId = bauId;
	registration.employeeId = AppState.getSettings().getEmployeeId();
	// The day as ISO text, e.g. "2024-03-12".
	registration.selectionKey = AppUtils.formatIsoDate(registrationDate);
	registration.selectionMode = 0;
	// The shared registration is set before the employee screen starts.
	AppState.currentRegistration = registration;

	Intent intent = new Intent(this, MitarbeiterAnmeldung.class);
	intent.putExtra("ID", registration.id);
	startActivity(intent);
	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.anmeldung_voreinstellungen);
	// Saved state wins over the launch extra, so a site picked before recreation survives.
	if (savedInstanceState != null)
	{
	    bauId = savedInstanceState.getInt("BAUID", 0);
	} else if (getIntent().getExtras() != null)
	{
	    bauId = getIntent().getExtras().getInt("BAUID", 0);
	}

	findViewById(R.id.MENU_CANCEL_BUTTON).setOnClickListener(onButtonClickListener);
	findViewById(R.id.MENU_NEXT_BUTTON).setOnClickListener(onButtonClickListener);
	findViewById(R.id.Button_Bauvorhaben).setOnClickListener(onButtonClickListener);
	((TextView) findViewById(R.id.label_ZusatzerfassungTag)).setText(AppUtils.formatMediumDate(registrationDate));
	// Checks the restored id and fills the button and cost-centre label, or clears them.
	showBauvorhaben();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == 2 && resultCode == RESULT_OK && data != null)
	{
	    // A missing "ID" gives 0, which showBauvorhaben treats as no site.
	    bauId = data.getIntExtra("ID", 0);
	    showBauvorhaben();
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	// Uses the same key as the launch extra, so onCreate reads both sources the same way.
	outState.putInt("BAUID", bauId);
    }
}
