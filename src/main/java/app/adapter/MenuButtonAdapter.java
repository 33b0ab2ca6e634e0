package app.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.MenuItem3;
import app.model.MenuItemList;
import de.bravonor.baumobil.R;

/**
 * The buttons of a menu grid (main menu, device menus): one button per menu item with its icon,
 * title and detail text, and a badge (R.id.btn_counter) when the item has a count to show.
 * Button and badge are tagged with their {@link MenuItem3} and report clicks to the given listener.
 */
public class MenuButtonAdapter extends ArrayAdapter<MenuItem3> {

	private Context context = null;
	private int layoutRes = 0;
	private View.OnClickListener clickListener = null;

	public MenuButtonAdapter(Context context, int layoutRes, MenuItemList items, View.OnClickListener clickListener) {
		super(context, layoutRes, items);
		this.context = context;
		this.layoutRes = layoutRes;
		this.clickListener = clickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row view is reused. Only a missing one is inflated, and it is not attached to
		// the parent.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutRes, parent, false);
		}
		MenuItem3 item = getItem(position);

		TextView button = (TextView) view.findViewById(R.id.main_button);
		SpannableStringBuilder text = new SpannableStringBuilder(context.getString(item.getTitleRes()));
		if (item.getDetailRes() != 0) {
			// The detail starts at the line break after the title. The 0.75 span covers the break
			// and the detail, so the title keeps its full size.
			int start = text.length();
			text.append('\n').append(context.getString(item.getDetailRes()));
			text.setSpan(new RelativeSizeSpan(0.75f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		button.setText(text);
		// The icon goes on top, above the text.
		button.setCompoundDrawablesWithIntrinsicBounds(0, item.getIconRes(), 0, 0);
		button.setAlpha(item.getEnabled() ? 1f : 0.5f);   // a disabled item still takes taps: the screens answer them
		button.setTag(item);
		button.setOnClickListener(clickListener);

		TextView counter = (TextView) view.findViewById(R.id.btn_counter);
		// A layout without a badge view is allowed; it just shows no count.
		if (counter != null) {
			// Only a count above zero shows the badge. Zero or a negative count hides it.
			if (item.getBadge() > 0) {
				counter.setText(String.valueOf(item.getBadge()));
				counter.setVisibility(View.VISIBLE);
			} else {
				counter.setVisibility(View.GONE);
			}
			counter.setTag(item);
			counter.setOnClickListener(clickListener);
		}
		return view;
	}
}
