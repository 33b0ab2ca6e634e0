/*
 * Shows a frameless dialog with the details of one building and planning entry, read from
 * AppState's database for the costCenterId and planningId held in the fragment. newInstance sets
 * both ids and the context, onSaveInstanceState stores the ids and onCreate restores them, so
 * onCreateView queries with them. onCreateView fills the text views and tags the action buttons
 * with the Building, Employee or AuftraggeberEntry they act on. The shared clickListener turns
 * that tag into a dial, e-mail chooser or navigation intent.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.AuftraggeberEntry;
import app.model2.Building;
import app.model2.Employee;
import app.model2.PlanningRemark;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * Display project information.
 */
public class InfoFragment
  extends androidx.fragment.app.DialogFragment
{
  private static final String LOG_TAG = InfoFragment.class.getSimpleName() + ",";

  /**
   * Key for getBuilding and, with planningId, for getPlanningRemark; it is 0 until newInstance or
   * a saved state sets it.
   */
  int costCenterId = 0;
  int planningId = 0;

  public Context context = null;

  // ---- Listener for form.
  final View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
      {
        final int viewId = v.getId();
        // Haptic feedback comes before any intent is built, so it happens even when the click ends
        // up doing nothing.
        AppUtils.vibrate2(v.getContext());
        Intent intent = null;
        try
          {
            // Each case reads the object that onCreateView stored in the button's tag; a case that
            // cannot build an intent leaves intent null, and nothing starts.
            switch (viewId)
              {
                case R.id.CallBauleiterButton:
                  if (v.getTag() != null)
                    {
                      if (v.getTag() instanceof Employee)
                        {
                          final Employee bauleiter = (Employee)v.getTag();
                          if (bauleiter != null)
                            {
                              // Characters outside the class, such as spaces, dashes and brackets,
                              // are removed before the number goes into the tel: URI; ACTION_DIAL
                              // only opens the dialer with it.
                              intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+bauleiter.phone.replaceAll("[^0-9|\\+]","")));
                            }
                        }
                    }
                  break;
                case R.id.EmailButton:
                  // The tag is null when no Building was found, because onCreateView sets this
                  // listener before the lookup; then no intent is built.
                  final Building baustelle = (Building)v.getTag();
                  if (baustelle != null)
                    {
                      intent = new Intent(Intent.ACTION_SENDTO);
                      // An empty mailto address leaves the recipient to the user; the subject and
                      // body carry the building name and address.
                      intent.setData(Uri.fromParts("mailto", "", null));
                      intent.putExtra(Intent.EXTRA_SUBJECT, "Baustellen Info:"+baustelle.name);
                      intent.putExtra(Intent.EXTRA_TEXT, baustelle.name+"\n"+baustelle.street + "\n" + baustelle.code + " " + baustelle.city);
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      // The chooser replaces the intent, so the flag set below is applied to the
                      // chooser itself.
                      intent = Intent.createChooser(intent, "E-Mail versenden...");
                    }
                  break;
                case R.id.callAuftraggeberButton:
                  if (v.getTag() != null)
                    {
                      if (v.getTag() instanceof AuftraggeberEntry)
                        {
                          final AuftraggeberEntry auftraggeber = (AuftraggeberEntry)v.getTag();
                          // Here only digits, "|" and "/" survive, so "+" and spaces are removed.
                          intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+auftraggeber.phone.replaceAll("[^0-9|\\/]","")));
                        }
                    }
                  break;
                case R.id.navigateToBaustelleButton:
                  final Building baustelleNavigateTo = (Building)v.getTag();
                  // Street and city joined by a comma form the navigation query; onCreateView
                  // attaches this listener only when both are longer than one character.
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + baustelleNavigateTo.street + "," + baustelleNavigateTo.city));
                  break;
              }
            if (intent != null)
              {
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from the view's context, which
                // need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
              }
          }
        catch (Exception e)
          {
            // Any failure, such as a tag of another type or no app able to handle the intent, is
            // only logged.
            Log.e("bau-mobil",LOG_TAG+e);
          }
      }
  };
 
    /**
     * The ids go both into the arguments bundle and straight into the fields; onCreate takes them
     * back from the saved state, not from the arguments.
     */
    public static InfoFragment newInstance(int costCenterId, Context context,int planningId)
      {
        InfoFragment f = new InfoFragment();
        Bundle args = new Bundle();
        try
          {
            args.putInt("num", 1);
            args.putInt("ID", costCenterId);
            args.putInt("PLANUNGID", planningId);
            f.costCenterId = costCenterId;
            f.setArguments(args);
            f.context = context;
            f.planningId = planningId;
          }
        catch (Exception e)
          {
            Log.e("bau-mobil",LOG_TAG+e);
          }
        return f;
      }
  @Override
  public void onSaveInstanceState(final Bundle outState)
    {
      try
        {
          // onCreate reads these two keys back when the fragment is recreated.
          outState.putInt("PLANUNGID",this.planningId);
          outState.putInt("KOSTENSTELLE_ID",this.costCenterId);
        }
      catch (Exception e)
        {
          Log.e("bau-mobil",LOG_TAG+e);
        }
      super.onSaveInstanceState(outState);
    }
  /**
   * Object initializer.
   */
    @Override
    public void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        try
          {
            getArguments().getInt("ID");
            // Only a recreated fragment has saved state; a new one keeps the ids that newInstance
            // set.
            if (savedInstanceState != null)
              {
                this.costCenterId = savedInstanceState.getInt("KOSTENSTELLE_ID");
                this.planningId = savedInstanceState.getInt("PLANUNGID");
              }
            // setStyle has to run before the dialog is created, and onCreate comes before that;
            // STYLE_NO_FRAME drops the default dialog frame.
            setStyle(STYLE_NO_FRAME, 0);
          }
        catch (Exception e)
          {
            Log.e("bau-mobil",LOG_TAG+e);
          }
      }
    /**
     * Builds the information view.
     */
    @Override
    public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState
      )
      {
        // ---- fetch the view from XML
        final View view = inflater.inflate(R.layout.bauvorhaben_infos, container, false);
        try
          {
        // Fetched first so the info text further down can combine it with the building label; it
        // may be null.
        final PlanningRemark planningRemark = AppState.getDatabase().getPlanningRemark(this.planningId, this.costCenterId);
        // back button
        ImageView backButton = view.findViewById(R.id.MENU_BACK_BUTTON);
        backButton.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
              {
                dismiss();
              }
          });
        final TextView txtBaustelle = view.findViewById(R.id.TextBauvorhaben);
        final TextView txtStrasse = view.findViewById(R.id.textStrasse);
        final TextView txtAuftraggeberStrasse = view.findViewById(R.id.textAuftraggeberStrasse);
        final TextView txtPlzOrt = view.findViewById(R.id.textPlzOrt);
        final TextView txtAuftraggeberPlzOrt = view.findViewById(R.id.textAuftraggeberPlzOrt);
        final TextView txtAuftraggeber = view.findViewById(R.id.textAuftraggeber);
        final TextView txtBauleiter = view.findViewById(R.id.textBauleiter);
        final TextView txtPlanungInfo = view.findViewById(R.id.textPlanungsInfo);
        if (planningRemark != null && txtPlanungInfo != null)
          {
            txtPlanungInfo.setText(planningRemark.text);
          }
        final ImageButton callBauleiterButton = view.findViewById(R.id.CallBauleiterButton);
        final ImageButton emailButton = view.findViewById(R.id.EmailButton);
        final ImageButton callAuftraggeberButton = view.findViewById(R.id.callAuftraggeberButton);
        final ImageButton navigateToBaustelleButton = view.findViewById(R.id.navigateToBaustelleButton);
        // Action buttons start hidden and are shown only once the data they need is present; the
        // e-mail button stays visible and gets its listener even when no building is found.
        callBauleiterButton.setVisibility(View.INVISIBLE);
        callAuftraggeberButton.setVisibility(View.INVISIBLE);
        navigateToBaustelleButton.setVisibility(View.INVISIBLE);
        emailButton.setOnClickListener(clickListener);
            final Building baustelle = AppState.getDatabase().getBuilding(this.costCenterId);
          if (baustelle != null)
            {
              txtBaustelle.setText(baustelle.name);
              emailButton.setTag(baustelle);
              // The info text is the remark alone (set above), the building label alone when there
              // is no remark, or both joined by CRLF; with neither, the view keeps its layout
              // text.
              if (txtPlanungInfo != null && planningRemark == null && baustelle.label != null)
                {
                  txtPlanungInfo.setText(baustelle.label);
                }
              else if (txtPlanungInfo != null && planningRemark != null && baustelle.label != null)
                {
                  txtPlanungInfo.setText(planningRemark.text+"\r\n"+baustelle.label);
                }
              txtStrasse.setText(baustelle.street);
              // A zone longer than four characters is appended in parentheses, e.g. code "10115",
              // city "Town" and zone "North" give "10115 Town(North)"; otherwise code and city are
              // shown only when both are set.
              if (baustelle.zone !=null && baustelle.zone.length() > 4)
                txtPlzOrt.setText(baustelle.code+" "+baustelle.city+"("+baustelle.zone+")");
              else if (baustelle.city != null && baustelle.code != null)
                txtPlzOrt.setText(baustelle.code+" "+baustelle.city);
              // ---- navigation information.
              if (  baustelle.street != null && baustelle.city != null && baustelle.street.length() > 1 && baustelle.city.length() > 1)
                {
                navigateToBaustelleButton.setTag(baustelle);
                navigateToBaustelleButton.setVisibility(View.VISIBLE);
                navigateToBaustelleButton.setOnClickListener(clickListener);
                }
              // The Employee is found through the building's bauleiterId; an inactive one is
              // neither named nor offered for a call.
              final Employee bauleiter = AppState.getDatabase().getEmployee(baustelle.bauleiterId);
              if (bauleiter != null && bauleiter.active)
                {
                txtBauleiter.setText(bauleiter.getFullName());
                if (bauleiter.phone != null && bauleiter.phone.length() > 4)
                  {
                    callBauleiterButton.setTag(bauleiter);
                    callBauleiterButton.setVisibility(View.VISIBLE);
                    callBauleiterButton.setOnClickListener(clickListener);
                  }
                }
              // The AuftraggeberEntry is found through the building's auftraggeberId; its name,
              // call button and address are filled only when the lookup returns an entry.
              final AuftraggeberEntry auftraggeber = AppState.getDatabase().getAuftraggeber(baustelle.auftraggeberId);
              if (auftraggeber != null)
                {
                  if (auftraggeber.supplement.length()>4)
                    txtAuftraggeber.setText(auftraggeber.name+" "+auftraggeber.supplement);
                  else
                    txtAuftraggeber.setText(auftraggeber.name);
                  if (auftraggeber.phone != null && auftraggeber.phone.length() > 4)
                    {
                    callAuftraggeberButton.setTag(auftraggeber);
                    callAuftraggeberButton.setVisibility(View.VISIBLE);
                    callAuftraggeberButton.setOnClickListener(clickListener);
                    }
                  txtAuftraggeberStrasse.setText(auftraggeber.street);
                  if (auftraggeber.district !=null && auftraggeber.district.length() > 4)
                    txtAuftraggeberPlzOrt.setText(auftraggeber.postalCode+" "+auftraggeber.city+"("+auftraggeber.district+")");
                  else
                    txtAuftraggeberPlzOrt.setText(auftraggeber.postalCode +" "+auftraggeber.city);
                }
            }
          }
        catch (Exception e)
          {
            // Any exception stops filling the view but is only logged, so the dialog still opens
            // with whatever was set before it.
            Log.e("bau-mobil",LOG_TAG+e);
          }
        return view;
      }
}
