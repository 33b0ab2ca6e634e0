/*
 * Binds photo records to cells, each showing the photo scaled to the current image size, which is
 * 160 by 120 unless changed. A tap is forwarded to the long-click listener, so tap and long press
 * behave alike, and each cell's id is set to its position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.bravonor.baumobil.R;

import app.model2.PhotoRecord;

import java.util.List;

public class PhotoAdapter2 extends ArrayAdapter<PhotoRecord>  implements View.OnClickListener  {
    private static final String TAG = PhotoAdapter2.class.getSimpleName();
	
	private Context context = null;
	private int imageWidth = 160;
	private int imageHeight = 120;
	
	private View.OnLongClickListener longClickListener = null;
	
	public PhotoAdapter2(Context context, int resourceId, List<PhotoRecord> items, 
			View.OnLongClickListener longClickListener) {
		
		super(context,resourceId, items);
		this.context = context;
		this.longClickListener = longClickListener;
	}
	
	/**
	 * Affects only cells bound after the call; cells already shown keep their size until they are
	 * bound again.
	 */
	public void setImageSize(int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is always foto_item; the resource id given to the constructor is only
                // passed to the base class.
                convertView = inflater.inflate(R.layout.foto_item, null);

                convertView.setOnClickListener(this);
                convertView.setLongClickable(true);
                convertView.setOnLongClickListener(longClickListener);

            }

            ImageView img = (ImageView) convertView.findViewById(R.id.FotoView);

            PhotoRecord photo = getItem(position);
            Bitmap b = photo.toScaledBitmap(imageWidth, imageHeight);
            img.setImageBitmap(b);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setMaxHeight(imageHeight);
            img.setMaxWidth(imageWidth);
            convertView.setId(position);
        }  catch( Exception e) {
            Log.e( "bau-mobil", TAG + "getView:" + e.getMessage(), e);
        }

		return convertView;
	}

	@Override
	public void onClick(View v) {
		
		if (longClickListener != null) {
			longClickListener.onLongClick(v);
		}
	}
}
