package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.CostCenter;
import app.model2.WeightedItem;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for CostCenters.
 */
public class CostCenterAdapter2 extends ArrayAdapter<WeightedItem> implements OnClickListener {

	/**
	 * Layout inflated for every row; the base class gets 0 instead, because getView below never
	 * uses the base class's layout.
	 */
	private int layoutRes;
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	private Context context = null;
	private ColorStateList textColor = null;
	private OnClickListener clickListener = null;

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Simple constructor to build the reference.
	 * 
	 * @param context Caller's activities context
	 * @param list List of CostCenter objects.
	 * @param resId Layout resource id.
	 * @param listener OnClickListener to perform when item was selected.
	 */
	public CostCenterAdapter2(Context context, List<WeightedItem> list, int resId, OnClickListener listener) {
		// Resource 0 is never inflated, since getView is overridden and inflates layoutRes itself.
		super(context, 0, list);
		this.context = context;
		this.layoutRes = resId;
		this.clickListener = listener;
	}
	
	/**
	 * Provides the identifier of the a costcenter.
	 */
	@Override
	public long getItemId(int position) {
		// Row ids come from the item, not the position, so an id stays with its cost center when
		// the list order changes.
		return getItem(position).getId();
	}

	/**
	 * Provides a view of an costcenter.
	 * 
	 * @param position Position in the List.
	 * @param convertView View to use for caching.
	 * @param parent View
	 * @return Replacement of the cached view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		
		CostCenter costCenter = getItem(position);
		// The click handler is set only when a row is first inflated; recycled rows keep it, so
		// every row routes through onClick.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = inflater.inflate(this.layoutRes, null);
            item.setOnClickListener(this);
		}
		
		TextView textNumber = (TextView)item.findViewById(R.id.kostenstelle_id);
		// The display name is shown in parentheses, e.g. "4711" becomes "(4711)".
		textNumber.setText("("+costCenter.getDisplayName()+")");
			
		TextView text = (TextView)item.findViewById(R.id.kostenstelle_text);
		text.setText(costCenter.name);
		
		// Wenn ein ColorState exsistiert so wird die entsprechende Color gesetzt
		if (textColor != null) {
			text.setTextColor(textColor);
			textNumber.setTextColor(textColor);
		}
				
		// The tag carries the row's cost center, so the forwarded click handler can read it from
		// the clicked view.
		item.setTag(costCenter);
		
		return item;
	 }

	@Override
	public void onClick(View view) {
		// With no listener, clicks are ignored.
		if (clickListener != null) 
			clickListener.onClick(view);

	}

}
