/*
 * Shows photo records as thumbnails in a RecyclerView. Each card's expand button reports its photo
 * to the ResultCallback. The constructor writes resourceId into every record's sortIndex and
 * derives the thumbnail size from a stored setting. Binding scales each record's bitmap to that
 * fixed size.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model2.PhotoRecord;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private Context context;
    private ResultCallback clickListener;
    private List<PhotoRecord> photos;
    private int thumbWidth = 360;
    private int thumbHeight = 240;

    public PhotoAdapter(Context context, ResultCallback listener, List<PhotoRecord> dataArray, int resourceId) {
        this.context = context;
        this.clickListener = listener;
        this.photos = dataArray;
        if (this.photos != null) {
            for (PhotoRecord photoRecord : this.photos) {
                photoRecord.sortIndex = resourceId;
            }
        }

        // A positive stored size sets the height and a width about 4:3 of it. For example, 300
        // gives floor(300 × 1.333) = floor(399.9) = 399. Otherwise 360 × 240 stays.
        int thumbSize = AppUtils.loadThumbnailSize(context);
        if (thumbSize > 0) {
            this.thumbHeight = thumbSize;
            this.thumbWidth = (int) Math.floor(this.thumbHeight * 1.333);
        }

    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int i) {
        PhotoRecord f = photos.get(i);
        if (f == null) {
            return;
        }
        // A new scaled bitmap is made on every bind, without filtering, and aspect ratio is not
        // preserved.
        Bitmap scaled = Bitmap.createScaledBitmap(f.toBitmap(), thumbWidth, thumbHeight, false);
        holder.photoImage.setImageBitmap(scaled);
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The context is replaced by the parent's context, which is used for inflation.
        context = viewGroup.getContext();

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.foto_item_cardview, viewGroup, false);

        return new PhotoViewHolder(itemView);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView expandButton = null;
        public ImageView photoImage = null;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.photoImage = itemView.findViewById(R.id.FotoView);
            expandButton = itemView.findViewById(R.id.fotoexpand);
            expandButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the layout changes; the resulting
            // exception is caught and the click is dropped.
            try {
                if (clickListener != null) {
                    clickListener.onResult(photos.get(getAdapterPosition()));
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }
}
