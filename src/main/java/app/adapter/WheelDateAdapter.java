/*
 * Feeds a wheel widget from a fixed list of DateItems. Each item view is inflated fresh and shows
 * the item's name and value, with the icon hidden. Each view carries its position as a tag and
 * reports clicks to the registered SelectionListeners along with the DateItem at that position.
 * indexOfDate maps a key back to a position.
 */
package app.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.model.DateItem;
import app.model.SelectionListener;
import kankan.wheel.widget.adapters.WheelBaseAdapter;

public class WheelDateAdapter extends WheelBaseAdapter implements View.OnClickListener
{
    @SuppressWarnings("unused")
    private int pageSize = 60;
    private Context context = null;
    private ArrayList<DateItem> dates = null;
    private List<SelectionListener> clickListeners = new LinkedList<>();
    private boolean enabled = false;

    public WheelDateAdapter(Context context, ArrayList<DateItem> dates)
    {
        this.dates = dates;
        DateFormat.getDateFormat(context);
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return dates.size();
    }

    @Override
    public View getView(int position, View layout, ViewGroup parent)
    {
        // Views are not recycled: each call inflates a new item view, whatever layout is passed
        // in.
        layout = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.wheeldate_item, parent, false);

        layout.setLongClickable(true);

        DateItem item = dates.get(position);

        TextView label = ((TextView) layout.findViewById(R.id.DateValueName));
        label.setText(item.getName());

        label = ((TextView) layout.findViewById(R.id.DateValue));
        label.setText(String.valueOf(item.getValue()));

        ((ImageView) layout.findViewById(R.id.DateIcon)).setVisibility(View.GONE);

        // The position tag is what onClick reads to find the clicked item.
        layout.setTag(position);
        layout.setOnClickListener(this);

        return layout;
    }

    public int indexOfDate(String key)
    {
        // This is a linear search by key. When no key matches it returns 0, so a miss looks the
        // same as a match on the first item.
        for (int ixAt = 0; ixAt < dates.size(); ixAt++)
            if (dates.get(ixAt).getKey().equals(key))
                return ixAt;

        return 0;
    }

    public DateItem getDate(int position)
    {
        return dates.get(position);
    }

    protected void notifyDateClicked(Integer position, boolean isDrag)
    {
        // position must lie within the list, since ArrayList.get throws for any index outside it.
        DateItem item = (DateItem)dates.get(position);

        for (SelectionListener listener : this.clickListeners)
        {
            listener.onItemSelected(position, isDrag, item);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are always reported with isDrag true, using the position that getView stored in
        // the tag.
        notifyDateClicked((Integer)view.getTag(), true);
    }
}
