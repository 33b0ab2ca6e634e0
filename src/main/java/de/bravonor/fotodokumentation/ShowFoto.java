/*
 * Shows one stored photo full-screen and lets the user draw on it, then writes the drawing back
 * over the photo file. onCreate picks a PhotoRecord from the ID and SERVERID intent extras, then
 * posts loadImageTask to the drawing view. That task decodes the file, downsampled on narrow
 * screens, rotates it by the record's status and displays it. The toggle turns drawing on; the
 * view reports its state through onResult, which shows or hides save and undo. Saving replaces the
 * JPEG, carries EXIF over from a temporary copy, updates the database record and finishes with
 * RESULT_OK.
 */
package de.bravonor.fotodokumentation;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.ResultCallback;
import app.model.SwipeActivity;
import app.model2.PhotoRecord;
import paint.PaintSettings;
import app.photos.ColorPickerDialog;
import app.photos.ImageUtils;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.fotodokumentation.Drawableview.DrawableView;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import state.AppState;

public class ShowFoto extends SwipeActivity implements ResultCallback {
    /**
     * Prefix joined to every log message written by this class so entries can be traced to it.
     */
    private static final String logTag = ShowFoto.class.getSimpleName() + ",";

    private ToggleButton editToggle;
    private ImageButton colorsButton;
    private ImageButton saveButton;
    private ImageButton undoButton;
    /**
     * Drawing surface that displays the photo, collects strokes and reports back through onResult
     * because this activity registers itself as its callback.
     */
    private DrawableView editView;

    /**
     * Set to 0 for landscape and 1 otherwise, in onCreate and onConfigurationChanged, and read by
     * loadImageTask.
     */
    private int orientationMode;


    private int mode = 0;
    private PointF startPoint = new PointF();
    private PointF lastPoint = new PointF();

    private float scale = 1f;
    private float translateX = 0f;
    private float translateY = 0f;
    private float[] matrixValues = null;

    /**
     * Brush settings shared with the color dialog; every change made there is copied into
     * editView.
     */
    private PaintSettings paintSettings = new PaintSettings();


    /**
     * Icons drawn in place of the toggle's text, one for each toggle state.
     */
    private ImageSpan visibleIcon = new ImageSpan(this, R.drawable.ic_visibility_white_32dp);
    private ImageSpan brushIcon = new ImageSpan(this, R.drawable.ic_brush_white_32dp);

    private PhotoRecord foto = null;
    private Bitmap bitmap = null;
    private Bitmap editedBitmap = null;
    /**
     * Kept in the saved state so that a recreated activity looks up the same database record.
     */
    private Integer serverId = 0;
    /**
     * Set by saveEditedFoto and read right after it by the save click, which leaves the screen
     * open when the save failed.
     */
    private boolean saveFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pos = 0;

        paintSettings.setColor(this.getResources().getColor(android.R.color.black));
        paintSettings.setAntiAlias(true);
        paintSettings.setStrokeWidth(10f);
        paintSettings.setMinZoom(1f);
        paintSettings.setMaxZoom(3f);
        paintSettings.setCanvasWidth(1080);
        paintSettings.setCanvasHeight(1920);
        // This call comes after the black color set above, so red is the brush color the view
        // starts with.
        paintSettings.setColor(Color.RED);

        setContentView(R.layout.fotodokumentation_foto);

        this.colorsButton = (ImageButton) this.findViewById(R.id.MENU_COLORSBUTTON);
        this.undoButton = (ImageButton) this.findViewById(R.id.MENU_UNDOBUTTON);
        ImageButton backButton = (ImageButton) this.findViewById(R.id.MENU_BACKBUTTON);
        backButton.setOnClickListener(menuClickListener);

        this.editToggle = (ToggleButton) this.findViewById(R.id.MENU_EDITBUTTON);
        // A single placeholder character is covered by an ImageSpan, so the toggle shows only the
        // icon.
        SpannableString textOn = new SpannableString("X");
        textOn.setSpan(this.visibleIcon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString textOff = new SpannableString("X");
        textOff.setSpan(this.brushIcon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.editToggle.setTextOff(textOff);
        this.editToggle.setTextOn(textOn);

        this.editToggle.setChecked(false);
        // The toggle stays hidden until the record check below shows that this photo may be
        // edited.
        this.editToggle.setVisibility(View.INVISIBLE);

        this.editView = (DrawableView)this.findViewById(R.id.EditView);
        // Must be set before any drawing, or the save and undo buttons would never be shown.
        this.editView.resultCallback = this;

        this.saveButton = (ImageButton) this.findViewById(R.id.MENU_SAVEBUTTON);
        this.saveButton.setVisibility(View.INVISIBLE);
        saveButton.setOnClickListener(menuClickListener);

        this.colorsButton.setOnClickListener(menuClickListener);
        this.undoButton.setOnClickListener(menuClickListener);

        editView.setColor(paintSettings.getColor());
        editView.setStrokeWidth(paintSettings.getStrokeWidth());

        this.undoButton.setVisibility(View.INVISIBLE);

        // ID always comes from the intent; only SERVERID is taken from the saved bundle after
        // recreation. A missing key yields 0.
        if (savedInstanceState == null){
            pos = getIntent().getExtras().getInt("ID");
            serverId = getIntent().getIntExtra("SERVERID",0);
        }
        else{
            pos = getIntent().getExtras().getInt("ID");
            serverId = savedInstanceState.getInt("SERVERID",0);
        }
        // With serverId 5, the record comes from getPhotoRecord(5). With serverId 0, an open
        // documentation and no SERVERID extra, it is items.get(pos). Any other case uses
        // getPhotoById(pos).
        if (serverId > 0)
            foto = AppState.getDatabase().getPhotoRecord(serverId);
        else if (AppState.currentDocumentation != null && !getIntent().hasExtra("SERVERID"))
            foto = AppState.currentDocumentation.items.get(pos);
        else
            foto = AppState.getDatabase().getPhotoById(pos);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.orientationMode = 0;
        else
            this.orientationMode = 1;
        // Loading requires a record whose plate, used as the image file path, is set and
        // non-empty.
        if ((foto != null) && (foto.plate != null)&&(!foto.plate.isEmpty())) {
            try {
                // Drawing is offered only when userId is zero or negative; otherwise the photo is
                // only viewed.
                if (foto.userId <= 0) {
                    this.editToggle.setVisibility(View.VISIBLE);
                    this.editToggle.setOnCheckedChangeListener(checkedChangeListener);
                    this.editToggle.setChecked(false);
                }

                // View.post queues the decode on the UI thread, so it runs after onCreate has
                // returned and the view is set up.
                this.editView.post(loadImageTask);

            } catch (Exception ex) {
                this.editToggle.setVisibility(View.INVISIBLE);
            }
        } else {
            // No usable record: an error toast is shown and the empty view stays on screen.
            AppUtils.showToast(this,R.string.error_NoFoto);
            this.editToggle.setVisibility(View.INVISIBLE);
        }
    }

    private Runnable loadImageTask = new Runnable() {
        @Override
        public void run() {
            BitmapFactory.Options opt;
            // Target size for the sample-size calculation, taken from the screen dimensions stored
            // in AppState.
            int newHeight = AppState.screenHeight;
            int newWith = AppState.screenWidth;

            try {
                if (foto != null) {

                    opt = new BitmapFactory.Options();

                    if (orientationMode == 1) {
                        newWith = AppState.screenWidth;
                        newHeight = AppState.screenHeight;
                    }

                    // On screens narrower than 1024 pixels, a bounds-only pass reads the image
                    // size into opt. The sample size then shrinks the real decode: width 720 takes
                    // this branch, width 1440 decodes at full resolution.
                    if (newWith < 1024) {
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(foto.plate, opt);
                        // Calculate inSampleSize
                        opt.inSampleSize = ImageUtils.calculateInSampleSize(opt, newWith, newHeight);
                    }
                    opt.inPurgeable = true;
                    // Must be reset, or the following decode would again return only bounds and no
                    // pixels.
                    opt.inJustDecodeBounds = false;

                    try {
                        bitmap = BitmapFactory.decodeFile(foto.plate, opt);
                    }
                    catch (Exception decodeEx){
                        // bitmap keeps its previous value if decoding fails
                    }
                    // A positive status is turned into rotation degrees. Any failure here,
                    // including a null decode result, is only logged and the unrotated bitmap is
                    // shown.
                    if (foto.status>0){
                        try {
                            int orientation = ImageUtils.getRotationDegrees(foto.status);
                            Bitmap fromImage = Bitmap.createBitmap(bitmap);
                            Bitmap rotatedBitmap = FotodokumentationErfassung.rotateBitmap(fromImage, orientation);
                            bitmap = rotatedBitmap;
                        } catch (Exception e) {
                            Log.i("bau-mobil"," Orientation not found :" + e.getMessage());
                        }

                    }
                    if (editView != null) {
                        editView.setImageBitmap(bitmap);
                    }
                }

            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "ShowFoto " + ex.getLocalizedMessage());
            }
        }
    };

    /**
     * Switches the view between viewing and drawing. Turning drawing off also hides undo, and the
     * color button is shown only while drawing is on.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (editView != null) {
                editView.setDrawingEnabled(checked);
            }
            if (checked){
                editToggle.setText(editToggle.getTextOff());
                colorsButton.setVisibility(View.VISIBLE);
            }
            else{
                editToggle.setText(editToggle.getTextOn());
                colorsButton.setVisibility(View.INVISIBLE);
                undoButton.setVisibility(View.INVISIBLE);
            }

        }
    };

    /**
     * One listener serves all four menu buttons, dispatching on the view id. Each click vibrates
     * first.
     */
    final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bitmap editedBitmap;
            int id = view.getId();
            AppUtils.vibrate2(view.getContext());

            switch (id) {
                case R.id.MENU_SAVEBUTTON:
                        // The flag is cleared before each attempt; the activity closes with a
                        // result only when saveEditedFoto did not set it.
                        saveFailed = false;
                        editedBitmap = editView.getEditedBitmap();
                        saveEditedFoto(editedBitmap);
                        if (!saveFailed)
                            closeActivity(true);
                    break;
                case R.id.MENU_UNDOBUTTON:
                    editView.undo();
                    break;
                case R.id.MENU_COLORSBUTTON:
                    showColorDialog();
                    break;
                case R.id.MENU_BACKBUTTON:
                    closeActivity(false);
                    break;
            }
        }
    };

    /**
     * Opens the color picker with the current settings and the positive listener; the tag given
     * here is how positive finds the dialog again to dismiss it.
     */
    private void showColorDialog(){
        try {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            DialogFragment dialog = ColorPickerDialog.newInstance(this,paintSettings, positive);
            dialog.show(ft, "colorsettingsdialog");
        }
        catch(Exception ex){
            // the color dialog is optional; failures are ignored
        }

    }
    /**
     * Applies the PaintSettings carried in the clicked view's tag to both the shared settings and
     * the drawing view. The finally block dismisses the dialog even when no settings were found or
     * applying them failed.
     */
    View.OnClickListener positive = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PaintSettings sel;
            FragmentTransaction ft;

            try {

                if ((view.getTag() != null) && (view.getTag() instanceof PaintSettings)) {
                    sel = (PaintSettings)view.getTag();
                    paintSettings.setColor(sel.getColor());
                    paintSettings.setStrokeWidth(sel.getStrokeWidth());
                    editView.setColor(paintSettings.getColor());
                    editView.setStrokeWidth(paintSettings.getStrokeWidth());
                }
            } catch (Exception ex1) {
                Log.e("bau-mobil", logTag + " FotoColorChoceFragment " + ex1.getLocalizedMessage());
            } finally {
                try {

                    ft = getSupportFragmentManager().beginTransaction();
                    // Looks up the dialog by the tag used in showColorDialog; nothing is dismissed
                    // when it is not found.
                    DialogFragment prev = (ColorPickerDialog) getSupportFragmentManager().findFragmentByTag("colorsettingsdialog");
                    if (prev != null) {
                        prev.dismiss();
                        ft.remove(prev);
                    }
                }
                catch (Exception e) {
                    Log.e("bau-mobil", logTag + "remove Dialog FototBereichMultipleChoiceFragment " + e.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * Replaces the photo file with the edited bitmap and updates the record. Open or copy errors
     * set saveFailed and return before the record is written. After the file has been opened, the
     * finally block always stores the new size and thumbnail.
     */
    private void saveEditedFoto(Bitmap editedBitmap) {
        FileOutputStream oFile = null;
        Bitmap scaledBitmap = null;
        if ((editedBitmap != null) && (foto != null)) {
            // The edited width and height are stored in pageNumber and orderIndex, and status 1 is
            // also passed to copyExif below.
            foto.pageNumber = editedBitmap.getWidth();
            foto.orderIndex = editedBitmap.getHeight();
            foto.status = 1;

            String tmpFileName = null;
            try {
                // The copy must be made first, because opening a FileOutputStream on the same path
                // truncates the original, and its EXIF data is read from the copy later.
                tmpFileName = ImageUtils.copyFile(foto.plate);
                oFile = new FileOutputStream(foto.plate);
                // Wraps the stream so that the Sentry SDK's file instrumentation records this
                // write.
                oFile = SentryFileOutputStream.Factory.create(oFile, foto.plate);

                // Scaled to the record's width and height, with filtering; this smaller copy
                // becomes the record's bitmap in the finally block.
                scaledBitmap = Bitmap.createScaledBitmap(editedBitmap, foto.width, foto.height, true);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                saveFailed = true;
                return;
            } catch (IOException e) {
                Log.e("bau-mobil", logTag + "SaveEditedFoto");
                saveFailed = true;
                return;

            }

            // The full-size edited bitmap, not the scaled copy, is written as JPEG at the shared
            // quality setting.
            editedBitmap.compress(Bitmap.CompressFormat.JPEG, FotodokumentationErfassung.compressQuality, oFile);
            try {
                try {
                    oFile.flush();
                    oFile.close();

                    // EXIF is copied from the temporary original into the new file, and the copy
                    // is then deleted; a failure here is only logged.
                    File oldFile = new File(tmpFileName);
                    ImageUtils.copyExif(oldFile, foto.plate, foto.status);
                    File fileToDelete = new File(tmpFileName);
                    fileToDelete.delete();
                }
                catch(Exception exCopy){
                    Log.e("bau-mobil", logTag + "could not copy EXIF :" + exCopy.getMessage());
                }
            } finally {
                // Runs even when the EXIF copy fails, so the record gets the new file length in
                // bytes, the thumbnail and the database update.
                foto.rows = (int) new File(foto.plate).length();
                if (scaledBitmap != null) {
                    foto.setBitmap(scaledBitmap);
                }
                AppState.getDatabase().updatePhoto(foto);
            }
        }
    }

    /**
     * With result true, the launching intent is returned with RESULT_OK; otherwise the default
     * canceled result stands. The slide animation is applied after finish.
     */
    private void closeActivity(Boolean result){

        if (result)
            setResult(Activity.RESULT_OK,getIntent());
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    protected void finalize() throws Throwable {
        bitmap.recycle();
        super.finalize();
    }

    /**
     * The drawing view reports an Integer. A positive value shows save and undo; zero or less
     * hides both. Other value types are ignored.
     */
    @Override
    public void onResult(Object value) {
        if (value instanceof Integer){
            if ((Integer)value>0) {
                saveButton.setVisibility(View.VISIBLE);
                undoButton.setVisibility(View.VISIBLE);
            }
            else {
                saveButton.setVisibility(View.INVISIBLE);
                undoButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only SERVERID needs saving, since ID is read from the intent again on recreation.
        savedInstanceState.putInt("SERVERID",serverId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
    // The back key goes through closeActivity without calling super, so it leaves with no result
    // and the same slide animation.
    closeActivity(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.orientationMode = 0;
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            this.orientationMode = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
