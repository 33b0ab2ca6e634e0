/*
 * Shows images from the device media store as thumbnail rows, each with a check box, and keeps the
 * chosen images as content Uris in a list shared with the caller. For each row, getView moves the
 * cursor to it, builds the image's Uri from its _id, loads a small thumbnail and rotates it by the
 * stored orientation. Check box changes add or remove that Uri in selectedUris. Each bind sets the
 * check state from that list, so the selection survives scrolling and view reuse.
 */
package app.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import de.bravonor.baumobil.R;
import de.bravonor.fotodokumentation.FotodokumentationErfassung;

import java.util.ArrayList;

public class PhotoSelectionAdapter extends SimpleCursorAdapter implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private static final String TAG = PhotoSelectionAdapter.class.getSimpleName();
    private Context context = null;
    private int layoutResId = 0;
    private View.OnClickListener clickListener = null;
    private BitmapFactory.Options decodeOptions = null;
    /**
     * Shared with the caller and returned as is by getSelectedUris. onCheckedChanged uses it
     * without a null check, and any exception there is only logged.
     */
    private ArrayList<Uri> selectedUris;
    public PhotoSelectionAdapter(Context context, int resource, Cursor cursor, String[] from, int[] to, ArrayList<Uri> selectedUris) {
        super(context, resource, cursor, from, to);
        this.context = context;
        this.layoutResId = resource;
        this.decodeOptions = new BitmapFactory.Options();
        this.selectedUris = selectedUris;
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
    }

    public ArrayList<Uri> getSelectedUris() {
        return selectedUris;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The cursor is positioned here because getView is overridden instead of bindView.
        getCursor().moveToPosition(position);
        ViewHolder holder = null;
        Cursor cursor = getCursor();
        int colId = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        // colId now holds the row's _id, which identifies the image for the content Uri and the
        // thumbnail queries below.
        colId = cursor.getInt(cursor.getColumnIndex("_id"));

        Uri fileUri =  ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,colId);
        Log.i("bau-mobil"," Foto:"+fileUri);
        Bitmap bitmap = null;
        if(view==null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
            view.setOnClickListener(this);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.thumbImage);
           holder.checkBox = (CheckBox) view.findViewById(R.id.itemCheckBox);
           holder.checkBox.setId(colId);
           holder.thumbnail.setId(colId);
            holder.checkBox.setOnCheckedChangeListener(this);
            view.setTag(holder);

        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // The tag is set before setChecked because setChecked fires onCheckedChanged, which reads
        // the tag. In the other order, a recycled box would add or remove the previous row's Uri.
        holder.checkBox.setTag(fileUri);
        // Checked state follows the shared list. The contains check in onCheckedChanged keeps this
        // from adding duplicates.
        holder.checkBox.setChecked(selectedUris != null ? selectedUris.contains(fileUri) : false);

        // Prefers the mini thumbnail file already on disk. When none is found or decoding fails,
        // getThumbnail below asks the media store for one.
        Cursor miniCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), colId,
                MediaStore.Images.Thumbnails.MINI_KIND, null);

        if(miniCursor!=null && miniCursor.getCount()>0) {
            miniCursor.moveToFirst();
            int thumbDataId = miniCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            if(thumbDataId>=0)
            {
                String path = miniCursor.getString(thumbDataId);
                bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            }
        }
        if (miniCursor != null)
            miniCursor.close();

        if (bitmap == null)
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), colId, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);
        try {
            short valueToRotate = 0;
            // The orientation is read only when that column index is above zero, and rotation
            // happens only for a positive angle, applied to a copy of the bitmap. Any failure here
            // is logged and the unrotated bitmap is shown.
            if(orientationIndex>0)
                valueToRotate = cursor.getShort(orientationIndex);

            if(valueToRotate>0)
             bitmap = FotodokumentationErfassung.rotateBitmap(
                    Bitmap.createBitmap(bitmap), valueToRotate);
        }catch (Exception exc)
        {
            Log.i("bau-mobil"," Orientation not found :"+exc.getMessage());
        }

        holder.thumbnail.setImageBitmap(bitmap);

        return view;
    }

    /**
     * Adds the tagged Uri when the box is checked, unless it is already present, and removes it
     * when the box is unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        try {

            CheckBox cb = (CheckBox) buttonView;
            int id = cb.getId();
            if (isChecked) {
                if (!selectedUris.contains(cb.getTag()))
                    selectedUris.add((Uri) cb.getTag());
            } else {
                selectedUris.remove((Uri) cb.getTag());
            }
        }catch(Exception exc)
        {
            Log.e("bau-mobil",TAG+exc.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = null;
        try {

            if (v instanceof CheckBox) {
                checkBox = (CheckBox) v;
            } else {
                ViewHolder holder = (ViewHolder) v.getTag();
                checkBox = holder.checkBox;
            }
        }catch(Exception exc)
        {
            Log.e("bau-mobil",TAG+exc.getMessage());
        }
    }

    class ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
    }
}
