/*
 * Shows Zulagenerfassung entries as rows with unit, title, a two-decimal quantity and an optional
 * comment. The unit and title come from a Segment read from the database. Long clicks pass the row
 * position to every registered SelectionListener, while plain clicks are accepted and ignored.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.SelectionListener;
import app.model2.Segment;
import app.model2.Zulagenerfassung;
import state.AppState;
import de.bravonor.baumobil.R;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class SurchargeAdapter extends ArrayAdapter<Zulagenerfassung> implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = ArticleCursorAdapter.class.getSimpleName();
    private Context context = null;
    private int layoutResId = 0;
    /**
     * The last Segment loaded, reused while its startIndex equals the id of the row being bound.
     */
    private Segment cachedType = null;
    private List<SelectionListener> actionListeners = new LinkedList<>();
    public SurchargeAdapter(Context context, int resource, int textViewResourceId, List<Zulagenerfassung> list) {
        super(context, resource,textViewResourceId,list);
        this.context  = context;
        this.layoutResId = resource;
    }

    public void addActionListener(SelectionListener listener)
    {
        this.actionListeners.add(listener);
    }

    protected void dispatchAction(Integer pos,boolean qiconLong)
    {
         for(SelectionListener listener: actionListeners)
         {
             // The position is sent both as the index and as the payload.
             listener.onItemSelected(pos, qiconLong,pos);
         }
    }

    @Override
    public void remove(Zulagenerfassung object) {
        int id = object.id;
        super.remove(object);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        try{
            if(view==null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutResId, null);
                view.setClickable(true);
                view.setOnClickListener(this);
            }

            Zulagenerfassung surcharge = getItem(position);

            // Row position tag that onLongClick reads.
            view.setTag(position);

            // Loads a new Segment only when nothing is cached or the cached startIndex differs
            // from this row's id.
            if(cachedType==null || cachedType.startIndex != surcharge.id)
                cachedType =  AppState.getDatabase().getSegment(surcharge.id);

            // Two fixed decimals in the default locale with grouping, so 3 becomes 3.00 and 1234.5
            // becomes 1,234.50 with US symbols.
            NumberFormat number_format = NumberFormat.getInstance();
            number_format.setMinimumFractionDigits(2);
            number_format.setMaximumFractionDigits(2);

            TextView info_einheit = (TextView)view.findViewById(R.id.zulagen_list_Einheit);
            info_einheit.setText(cachedType.footer);

            TextView itemBezeichnung = (TextView)view.findViewById(R.id.zulagen_list_Bezeichnung);
            itemBezeichnung.setText(String.valueOf(cachedType.title));

            TextView menge = (TextView)view.findViewById(R.id.zulagen_list_Menge);
            menge.setText(number_format.format(surcharge.quantity));

            TextView comment = (TextView)view.findViewById(R.id.zulagen_list_Bemerkung);
            // The comment view is optional in the layout. Null or empty comments hide it with GONE
            // so it takes no space.
            if(comment!=null) {
                if(surcharge.comment!=null && !surcharge.comment.isEmpty()) {
                   comment.setText(surcharge.comment);
                   comment.setVisibility(View.VISIBLE);
                }
                else
                    comment.setVisibility(View.GONE);

            }
            view.setOnLongClickListener(this);
        }
        catch(Exception exc)
        {
            // Any binding error is logged, and the view is returned as far as it was filled.
            Log.e("bau-mobil",TAG+exc.toString());

        }
        return view;
    }

    /**
     * Clicks are taken here without action, because the row is made clickable with this listener.
     */
    @Override
    public void onClick(View v) {


    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when at least one listener exists, so without listeners the long press
        // stays unconsumed.
        boolean result = false;
        if(actionListeners.size()>0) {
            dispatchAction((Integer) v.getTag(),true);
            result =true;
        }
        return result;
    }
}
