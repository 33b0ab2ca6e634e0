/*
 * Shows a list of color ints as round swatches in a RecyclerView and reports the color of a tapped
 * swatch to an optional listener. Each holder installs its click handler once, at creation, and
 * looks up the color from its current adapter position only when clicked, so binding only has to
 * redraw the swatch. The list passed in is held by reference and indexed directly for both
 * position and item count.
 */
package app.photos;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.bravonor.baumobil.R;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {
    private OnColorSelectedListener listener;
    private Context context;

    public interface OnColorSelectedListener {
        void onColorSelected(int i);
    }

    private Integer selectedColor;
    private List<Integer> colors;
    private LayoutInflater inflater;

    class ViewHolder extends RecyclerView.ViewHolder {
        View swatch;

        public ViewHolder(View view) {
            super(view);
            swatch = view.findViewById(R.id.color_picker_view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Without a listener, taps are ignored.
                    if (listener != null) {
                        OnColorSelectedListener selectedListener = listener;
                        List<Integer> colorList = colors;

                        // The position is read at click time, so a recycled holder reports the
                        // color it currently shows, not the one it was created for.
                        int position = ViewHolder.this.getAdapterPosition();
                        Integer colorInt = colorList.get(position);

                        selectedListener.onColorSelected(colorInt);
                    }
                }
            });
        }
    }

    public ColorPickerAdapter(Context context, List<Integer> colorList, Integer defaultColor) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        colors = colorList;
        selectedColor = defaultColor;
    }

    /**
     * Builds two layers: first a white oval (-1 is opaque white), then an oval in the given color.
     * LayerDrawable draws them in array order and, with its default nested padding, insets the
     * second layer by the first layer's 10-pixel padding, so the color sits inside a white rim.
     * The bounds set here are replaced by the view's bounds once the background is laid out.
     */
    private void styleSwatch(View view, int color) {
        view.setVisibility(View.VISIBLE);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setIntrinsicHeight(20);
        shapeDrawable.setIntrinsicWidth(20);
        shapeDrawable.setBounds(new Rect(0, 0, 20, 20));
        shapeDrawable.getPaint().setColor(color);

        Drawable[] arrayShapeDrawable;
        ShapeDrawable innerDrawable = new ShapeDrawable(new OvalShape());
        innerDrawable.setIntrinsicHeight(5);
        innerDrawable.setIntrinsicWidth(5);
        innerDrawable.setBounds(new Rect(0, 0, 5
                , 5));
        innerDrawable.getPaint().setColor(-1);
        innerDrawable.setPadding(10, 10, 10, 10);
        arrayShapeDrawable = new Drawable[]{innerDrawable, shapeDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(arrayShapeDrawable);
        view.setBackgroundDrawable(layerDrawable);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        styleSwatch(holder.swatch, colors.get(position));
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = inflater.inflate(R.layout.color_picker_item_list, parent, false);
        return new ViewHolder(view);
    }
    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }
}
