/*
 * Shows service items in two row formats. getView fills a standard row with the matching voucher's
 * title and position label plus the item quantity. buildSummaryView fills a summary row with
 * amount and description, then the voucher's gross amount and the item comment. The voucher is
 * looked up by articleId when it is positive, otherwise by catalogId and name. Numbers use the
 * default locale with at least two decimals.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.ServiceItem;
import app.model2.Voucher;
import state.AppState;

import java.text.NumberFormat;
import java.util.List;

public class LeistungSummaryAdapter extends ArrayAdapter<ServiceItem> 
{
	private Context context = null;
	private int itemLayoutResId = R.layout.leistungen_lv_zusammenfassung_item;

	public LeistungSummaryAdapter(Context context, List<ServiceItem> objects) 
	{
		// Resource id 0 is passed because both row builders inflate their own layouts.
		super(context, 0, objects);
		this.context = context;
	}

	public View buildSummaryView(
			int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.leistungen_lv_zusammenfassung_item2, null);
		}

		ServiceItem item = this.getItem(position);
		Voucher vit;
		if(item.articleId > 0)
			vit = AppState.getDatabase().findVoucher(item.articleId);
		else vit = AppState.getDatabase().findVoucher(item.catalogId, item.name);
		NumberFormat nFormat = NumberFormat.getInstance();
		nFormat.setMinimumFractionDigits(2);
		
		TextView tv = (TextView) convertView.findViewById(R.id.leistungLV_Menge);
		tv.setText(nFormat.format(item.amount) +" "+ item.getDescription());
		
		tv = (TextView) convertView.findViewById(R.id.leistungLV_VAMenge);
		// Without a matching voucher, the second text keeps whatever it showed before.
		if (vit != null)
			tv.setText(nFormat.format(vit.grossAmount) + " "+ item.getComment());
		
		return convertView;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Row content is filled only when a new view is inflated; a recycled convertView is
		// returned as it stands.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(itemLayoutResId, null);
			
			ServiceItem item = this.getItem(position);
			
			Voucher vit;
			if(item.articleId > 0)
				vit = AppState.getDatabase().findVoucher(item.articleId);
			else 
				vit = AppState.getDatabase().findVoucher(item.catalogId, item.name);
			
			NumberFormat nFormat = NumberFormat.getInstance();
			nFormat.setMinimumFractionDigits(2);
			
			TextView tvBezeichnung = (TextView) convertView.findViewById(R.id.leistungLV_Bezeichnung);
			TextView tvPosition = (TextView) convertView.findViewById(R.id.leistungLV_POS);
			// Without a voucher, the title and position texts stay as the layout defines them.
			if (vit != null)
			{
				tvBezeichnung.setText(vit.title);
				// Article-based items show the voucher number prefixed with "AV."; catalog items
				// show the voucher code.
				if(item.articleId > 0) tvPosition.setText("AV." + vit.number);
				else tvPosition.setText(String.valueOf(vit.code));
			}
			
			TextView tv = (TextView) convertView.findViewById(R.id.leistungLV_Stunden);
			tv.setText(nFormat.format(item.quantity));
		}
		return convertView;
	}
}
