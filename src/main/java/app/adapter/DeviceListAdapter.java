/*
 * Binds ProjectPosition items to list rows, showing each item's detail display name in parentheses
 * and its name. A settings flag read once in the constructor picks one of two row layouts and
 * decides which text view carries a status icon chosen by the detail's locked flag. Item ids come
 * from the detail's id rather than from the position.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.GeContent;
import app.model2.ProjectPosition;
import state.AppState;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<ProjectPosition> {
    private Context context = null;
    private ColorStateList textColor = null;
    private int layoutId;
    private boolean numberFirst = false;

    public DeviceListAdapter(Context ctx, List<ProjectPosition> itemList) {
        super(ctx, 0, itemList);
        context = ctx;

        // The setting is read only here, so a changed sort setting takes effect only in a newly
        // created adapter.
        numberFirst = AppState.getSettings().isSortGeraetByNumber();

        if (numberFirst)
            layoutId = R.layout.geraete_item;
        else
            layoutId = R.layout.geraete_bezeichnungfirst_item;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position)
    {
        // Item ids are the detail ids, so they stay with the data when positions shift.
        final ProjectPosition pPos = (ProjectPosition)getItem(position);
        return pPos.getDetail().getId();
    }

    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) // Otherwise we have a recycled view
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(layoutId, null);
        }

        final ProjectPosition pPos = (ProjectPosition)getItem(position);
        final GeContent ge = pPos.getDetail();

        TextView gerNrTxt = (TextView) v.findViewById(R.id.geraet_list_Nummer);
        gerNrTxt.setText("(" + ge.getDisplayName() + ")");

        TextView gerBezTxt = (TextView) v.findViewById(R.id.geraet_list_Bezeichnung);
        gerBezTxt.setText(ge.name);

        if (textColor != null)
        {
            gerBezTxt.setTextColor(textColor);
            gerNrTxt.setTextColor(textColor);
        }

        TextView topTxt;

        // The status icon goes on the number text when numberFirst is set and on the name text
        // otherwise. Both icon branches set the left drawable, so a recycled row's icon is always
        // overwritten.
        if (numberFirst)
            topTxt = gerNrTxt;
        else
            topTxt = gerBezTxt;

        if (ge.locked)
            topTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lg_icon, 0, 0, 0);
        else
            topTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.at_icon, 0, 0, 0);

        topTxt.setCompoundDrawablePadding(6);

        // The tag holds the position as an Integer, not the item itself.
        v.setTag(position);

        return v;
    }
}
