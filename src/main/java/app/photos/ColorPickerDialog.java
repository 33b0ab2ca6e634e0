/*
 * Shows a dialog for picking a stroke color from a grid of eight fixed swatches and a stroke width
 * from a seek bar, writing both straight into the PaintSettings object given to newInstance. The
 * dialog must be built through newInstance so that settings, context and the OK listener are set;
 * if the system recreates it without them, onCreateView dismisses it. Each color pick updates
 * settings, tells the optional callback, and redraws the round preview. The OK button carries the
 * settings as its view tag for its listener, while Cancel only dismisses and leaves any edits
 * already made in settings.
 */
package app.photos;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.bravonor.baumobil.R;

import java.util.ArrayList;

import app.model.ResultCallback;

import paint.PaintSettings;

public class ColorPickerDialog extends DialogFragment implements ResultCallback, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = ColorPickerDialog.class.getSimpleName();
    private ArrayList<Integer> colors;
    private View previewView;

    /**
     * Optional listener told of each picked color as an Integer; it is package-visible and may
     * stay null, in which case a pick only updates settings and the preview.
     */
    ResultCallback callback;

    PaintSettings settings = null;
    private Context context = null;
    private View.OnClickListener okListener = null;

    @Override
    public void onResult(Object obj) {
    }

    /**
     * Makes the preview visible and sets its background to a two-layer drawable: a 5 by 5 white
     * oval and a 20 by 20 oval in the given color.
     */
    private void setPreviewColor(int color) {
        previewView.setVisibility(View.VISIBLE);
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
        // -1 is ARGB 0xFFFFFFFF, opaque white.
        innerDrawable.getPaint().setColor(-1);
        innerDrawable.setPadding(10, 10, 10, 10);
        // LayerDrawable draws layers in array order, so the colored oval is painted over the white
        // one.
        arrayShapeDrawable = new Drawable[]{innerDrawable, shapeDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(arrayShapeDrawable);
        previewView.setBackgroundDrawable(layerDrawable);
    }

    /**
     * The three values are kept only in instance fields, not in the empty arguments bundle, so
     * they do not survive the system recreating the fragment.
     */
    public static ColorPickerDialog newInstance(Context context, PaintSettings settings, View.OnClickListener onClickListener) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.setArguments(new Bundle());
        colorPickerDialog.context = context;
        colorPickerDialog.okListener = onClickListener;
        colorPickerDialog.settings = settings;
        return colorPickerDialog;
    }
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Runs after onCreateView, so the dialog window exists here and gets its animation style
        // and a fixed pixel size from the dimension resources.
        requireDialog().getWindow().getAttributes().windowAnimations = R.style.Baumobil_DialogAnimation;
        int width = getResources().getDimensionPixelSize(R.dimen.fotosettings_width);
        int height = getResources().getDimensionPixelSize(R.dimen.fotosettings_height);
        requireDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (settings == null) { // re-created by the system without the photo's paint settings
            dismiss();
            return null;
        }
        // List order fixes the grid positions; with four columns the eight colors fill two rows of
        // four.
        colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.black_color_picker));
        colors.add(getResources().getColor(R.color.blue_color_picker));
        colors.add(getResources().getColor(R.color.green_color_picker));
        colors.add(getResources().getColor(R.color.orange_color_picker));
        colors.add(getResources().getColor(R.color.red_color_picker));
        colors.add(getResources().getColor(R.color.violet_color_picker));
        colors.add(getResources().getColor(R.color.white_color_picker));
        colors.add(getResources().getColor(R.color.yellow_color_picker));
        View inflate = layoutInflater.inflate(R.layout.colorsettingschoice_dialog, viewGroup, false);
        // Uses the inflater's context so the grid and adapter are built with the dialog's own
        // context.
        context = layoutInflater.getContext();
        RecyclerView recyclerView = inflate.findViewById(R.id.drawing_view_color_picker_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setHasFixedSize(true);
        ColorPickerAdapter adapter = new ColorPickerAdapter(context, colors, settings.getColor());
        adapter.setOnColorSelectedListener(new ColorPickerAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int i) {
                // Copied to a local before the null check, so the check and the call use the same
                // reference.
                ResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onResult(Integer.valueOf(i));
                }
                settings.setColor(i);
                setPreviewColor(settings.getColor());
            }
        });
        previewView = inflate.findViewById(R.id.color_picker_view);
        setPreviewColor(settings.getColor());
        SeekBar seekBar = inflate.findViewById(R.id.seekBar);
        // The two-argument setProgress exists only from API 24; on older devices the bar keeps its
        // layout value instead of the current width. The cast drops any fraction, so 7.8 shows as
        // 7.
        if (Build.VERSION.SDK_INT >= 24) {
            seekBar.setProgress((int) settings.getStrokeWidth(), false);
        }
        // Registered after the initial setProgress, so setting the start position does not write a
        // truncated width back into settings.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                // Each progress change, including every step of a drag, is written straight into
                // settings.
                settings.setStrokeWidth(i);
            }
        });
        recyclerView.setAdapter(adapter);
        Button button = inflate.findViewById(R.id.Button_OK);
        button.setOnClickListener(okListener);
        // The OK listener can read the edited settings from the clicked view's tag.
        button.setTag(settings);
        inflate.findViewById(R.id.Button_Abbruch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return inflate;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
    }
}
