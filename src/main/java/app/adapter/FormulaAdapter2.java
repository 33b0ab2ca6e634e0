/*
 * Binds picture records to rows that show a thumbnail scaled to 80 by 80, plus the title,
 * description and code. Each row carries its position as id and its record as tag. A plain tap is
 * forwarded to the same listener as a long press, so both gestures act the same.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.Picture;

import java.util.List;

public class FormulaAdapter2 extends ArrayAdapter<Picture>  implements View.OnClickListener {

	private Context context = null;
	
	private int imageWidth = 80;
	private int imageHeight = 80;

	private int layoutId = 0;
	private View.OnLongClickListener longClickListener = null;
	
	public FormulaAdapter2(Context context, int layoutResourceId, List<Picture> items, 
			View.OnLongClickListener longClickListener) {
		
		super(context, layoutResourceId, items);
		this.context = context;
		this.longClickListener = longClickListener;
		this.layoutId = layoutResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Click and long-click handlers are attached when a row is first inflated, and the click
		// handler is set again on every bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);

			convertView.setOnClickListener(this);
			convertView.setLongClickable(true);
			convertView.setOnLongClickListener(longClickListener);

		}

		ImageView img = (ImageView) convertView.findViewById(R.id.FormelPicView);
		Picture picture = getItem(position);
		img.setImageBitmap(picture.scaledBitmap(imageWidth, imageHeight));

		TextView text = (TextView) convertView.findViewById(R.id.Formel_Nummer);
		text.setText(picture.title);

		text = (TextView) convertView.findViewById(R.id.Formel_Bezeichnung);
		text.setText(picture.description);

		text = (TextView) convertView.findViewById(R.id.Formel_Formel);
		text.setText(picture.code);
		
		convertView.setId(position);
		convertView.setTag(picture);
		convertView.setOnClickListener(this);
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		
		// Without a long-click listener a tap does nothing; the listener's return value is
		// ignored.
		if (longClickListener != null) {
			longClickListener.onLongClick(v);
		}
	}
}
