/*
 * Captures one photo documentation record. The user sets a cost center through search screens, an
 * area from a database list, a date on a wheel dialog and a note, then adds photos from the
 * camera, an in-app gallery or the system picker. Every edit goes into the shared
 * AppState.currentDocumentation, whose items list backs the grid adapter, so the record outlives
 * activity recreation while its pageIndex matches the saved id. Child screens are started with
 * request codes that onActivityResult routes back, and addPhotoFile turns each returned URI into a
 * stored JPEG with EXIF data and a thumbnail. Submit finishes the screen and clears the shared
 * record only on success; a confirmed cancel clears it and finishes.
 */
package de.bravonor.fotodokumentation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.adapter.MenuItemAdapter;
import app.adapter.PhotoAdapter2;
import app.adapter.ThemedCursorAdapter;
import app.adapter.WheelDateAdapter2;
import app.model.ActivityHelper;
import app.model.LayoutHelper;
import app.model.MenuItem2;
import app.model.ResultCallback;
import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;
import app.model2.CostCenter;
import app.model2.PhotoDocumentation;
import app.model2.PhotoRecord;
import app.photos.ImageUtils;
import app.sync.PhotoDownloadTask;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;
import de.bravonor.search.TextbausteineSearch;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kankan.wheel.widget.WheelView;

import state.AppState;

/**
 * Extends SwipeResultActivity, whose onSelect hook is overridden below. Results of every screen
 * started here come back through onActivityResult, keyed by the request code passed to
 * startActivityForResult.
 */
public class FotodokumentationErfassung extends SwipeResultActivity implements DialogInterface.OnClickListener {

  /**
   * Simple class name plus a comma, put in front of most log messages so they can be filtered by
   * screen.
   */
  private static final String LOG_PREFIX = FotodokumentationErfassung.class.getSimpleName() + ",";
  private Button keyboardOffButton = null;

  /**
   * True while the date wheel is moving; set and cleared by wheelScrollListener and read by
   * wheelChangedListener.
   */
  private boolean wheelScrolling = false;
  /**
   * Created only in onCreateDialog(0); onPrepareDialog and applyDate use it, so the date dialog
   * must have been built before either runs.
   */
  private WheelView dateWheel = null;
  /**
   * Created together with dateWheel in onCreateDialog(0); maps wheel positions to date entries and
   * back through findPosition.
   */
  private WheelDateAdapter2 dateAdapter = null;
  private EditText textEditor = null;
  private Button areaButton = null;

  /**
   * Wraps AppState.currentDocumentation.items directly, so every add or remove on that list must
   * be followed by notifyDataSetChanged to show up in the grid.
   */
  private PhotoAdapter2 photoAdapter = null;
  private GridView photoGrid = null;
  /**
   * Set by longClickListener before dialog 9 opens; the photo menu, viewPhoto, editPhoto and the
   * delete confirmation all act on this record.
   */
  private PhotoRecord selectedPhoto = null;
  /**
   * Upper bound in pixels for either side of a stored photo; the static default is replaced in
   * onCreate from the settings before any photo is added.
   */
  private static int maxImageSize = 1920;
  /**
   * JPEG quality (0 to 100) for re-encoded photos, loaded from the settings in onCreate. A value
   * below 100 also makes addPhotoFile re-encode any source larger than 50000 bytes.
   */
  public static int compressQuality = 88;

  private ThemedCursorAdapter areaAdapter = null;
  private ActivitySavedConfiguration savedConfig = null;
  private ActivityHelper activityHelper = null;

  /**
   * Camera output file. Being static, it keeps its value across activity instances in the same
   * process, and onActivityResult builds the photo URI from it or deletes it when the capture is
   * cancelled.
   */
  private static File tempFile = null;
  private Context context;
  private AlertDialog alertDialog = null;
  private String photoUriString;
  /**
   * Holds the "ID" extra; written to the saved state as "CurrentConfig" and read back from there
   * in onCreate.
   */
  private Bundle savedBundle = null;
  /**
   * Shared by the cost center search menu and the photo menu; whichever dialog was built last owns
   * it, and its click listener reads items from it by position.
   */
  private MenuItemAdapter menuAdapter = null;

  @Override
  public void onAttachedToWindow() {
    // Storage permissions are requested every time the window attaches, before the user can pick
    // or capture photos.
    super.onAttachedToWindow();
    AppUtils.requestStoragePermissions(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any exception in this block stops setup at that step and is only logged, leaving the
    // remaining views unwired.
    try {
      savedBundle = new Bundle();
      // On a first start the id comes from the intent extras with 0 as default, so the intent must
      // carry an extras bundle.
      if (savedInstanceState == null) {
        savedBundle.putInt("ID", getIntent().getExtras().getInt("ID", 0));
      }
      else {
        //wiederhergestellte Activity
        if (savedInstanceState.containsKey("CurrentConfig")) {
          savedBundle = savedInstanceState.getBundle("CurrentConfig");
        }
        if (savedInstanceState.containsKey("currentActivityData")) {
          savedConfig = savedInstanceState.getParcelable("currentActivityData");
        }
      }
      // Without restored data the configuration starts from the intent id, the same value the
      // first-start branch put into savedBundle.
      if (savedConfig == null) {
        savedConfig = new ActivitySavedConfiguration();
        savedConfig.currentId = getIntent().getExtras().getInt("ID", 0);
      }


      context = this;
      setContentView(R.layout.fotodokumentation_erfassung);
      // Read here so addPhotoFile scales and compresses with the current settings.
      maxImageSize = AppState.getSettings().getMaxPhotoSize();
      compressQuality = AppState.getSettings().getCompression();

      areaButton = (Button) findViewById(R.id.btn_Bereich);
      areaButton.setFocusable(true);
      areaButton.setFocusableInTouchMode(true);
      // Supplies the default cost center and area ids for a new record and stores the user's
      // choices back when they change.
      activityHelper = new ActivityHelper(AppState.getSettings().getEmployeeId(), 4);
      activityHelper = new ActivityHelper(AppState.getSettings().getEmployeeId(), 4);

      areaButton.setOnClickListener(v -> showAreaDialog(v));

      ((Button) findViewById(R.id.btn_Kostenstelle)).setOnClickListener(costCenterClickListener);

      textEditor = (EditText) findViewById(R.id.TaetigkeitenTxtEditValue);
      textEditor.setOnFocusChangeListener(focusListener);
      // Widths of 860 and up get six editor lines, 800 to 859 get three, and narrower screens keep
      // the layout's value; for example 820 gives three lines.
      if (AppState.screenWidth >= 800) {
        if (AppState.screenWidth >= 860) {
          textEditor.setMinLines(6);
        }
        else {
          textEditor.setMinLines(3);
        }
      }
      // Copies every edit straight into the shared record's note, so the text survives without an
      // explicit save; a null Editable stores an empty string and failures are swallowed.
      textEditor.addTextChangedListener(new SimpleTextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
          try {
            if (s != null) {
              AppState.currentDocumentation.note = s.toString();
            }
            else {
              AppState.currentDocumentation.note = "";
            }
          }
          catch (Exception ex) {

          }
        }
      });

      // Hidden until the note editor gains focus; focusListener shows and hides it.
      keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
      keyboardOffButton.setVisibility(View.INVISIBLE);
      keyboardOffButton.setOnClickListener(clickListener);

      ((Button) findViewById(R.id.btn_Taetigkeiten)).setOnClickListener(clickListener);
      ((TextView) findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(clickListener);
      ((TextView) findViewById(R.id.MENU_CAMERA_BUTTON)).setOnClickListener(clickListener);
      ((TextView) findViewById(R.id.MENU_GALLERY_BUTTON)).setOnClickListener(clickListener);
      ((TextView) findViewById(R.id.MENU_NEXT_BUTTON)).setOnClickListener(clickListener);
      ((TextView) findViewById(R.id.label_TagAuswahl)).setOnClickListener(clickListener);

      photoGrid = (GridView) findViewById(R.id.FotoGallery);
      photoGrid.setNumColumns(3);
      // Three columns in portrait and five in landscape, matching onConfigurationChanged;
      // updateGridColumns sets the count again from the display size.
      if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
        photoGrid.setNumColumns(5);
      } else {
        photoGrid.setNumColumns(3);
      }
      // Returns false so the grid-level long press is not consumed; per-photo long presses come
      // from longClickListener, which is handed to the adapter.
      photoGrid.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
          return false;
        }
      });
      // Must run before the adapter is built, because it may replace AppState.currentDocumentation
      // and the adapter binds to that record's items list.
      initPhotoDocument();
      photoAdapter = new PhotoAdapter2(this, 0, AppState.currentDocumentation.items, longClickListener);
      updateGridColumns();
      photoGrid.setAdapter(photoAdapter);
      updateGridVisibility();
      // Starting focus on the area button keeps the note editor unfocused, so the keyboard-off
      // button stays hidden.
      areaButton.requestFocus();
      registerForContextMenu(photoGrid);
    }
    catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + "Fotodokumentation OnCreate");
    }
  }

  /**
   * Checks the cost center id (checkedCount) first and the area id (errorCount) second, showing a
   * toast for the first one that is not above zero; any exception also yields false. Camera,
   * gallery and submit are gated by it.
   */
  private boolean checkRequiredFields() {
    boolean result = true;
    try {
      PhotoDocumentation header = AppState.currentDocumentation;
      if (header.checkedCount<=0) {
        AppUtils.showToast(context, R.string.label_Baustelle_waehlen);
        return false;
      }
      if (header.errorCount<=0) {
        AppUtils.showToast(context, R.string.choice_Bereich_txt);
        return false;
      }
      return result;
    }
    catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + ex.toString());
      return false;
    }
  }

  /**
   * INVISIBLE rather than GONE keeps the grid's space in the layout while the record has no
   * photos.
   */
  private void updateGridVisibility() {
    if (photoAdapter.getCount() > 0) {
      photoGrid.setVisibility(View.VISIBLE);
    }
    else {
      photoGrid.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Reuses the shared record when its pageIndex equals the saved id, so photos added before a
   * recreation stay. Otherwise a new PhotoDocumentation is built for that id and missing cost
   * center or area ids are filled from the ActivityHelper defaults. Example: saved id 0 and a
   * shared record with pageIndex 0 keep that record; a null shared record always gets a new one.
   */
  private void initPhotoDocument() {
    Log.d("bau-mobil", LOG_PREFIX + " New FotoID:" + String.valueOf(savedConfig.currentId));
    if (AppState.currentDocumentation == null || savedConfig.currentId!=AppState.currentDocumentation.pageIndex) {
      AppState.currentDocumentation = new PhotoDocumentation(savedConfig.currentId);
      if (AppState.currentDocumentation.checkedCount<=0 && activityHelper.getCostCenter() != null && activityHelper.getCostCenter().getId() > 0) {
        AppState.currentDocumentation.checkedCount = activityHelper.getCostCenter().getId();
      }
      if (AppState.currentDocumentation.errorCount<=0 && activityHelper.getAreaId() > 0) {
        AppState.currentDocumentation.errorCount = activityHelper.getAreaId();
      }
    }
    // The saved id follows the record actually in use, so the next recreation finds it again.
    savedConfig.currentId = AppState.currentDocumentation.pageIndex;
    showErfassung(AppState.currentDocumentation);
  }

  /**
   * Date.getYear returns the year minus 1900, so the test passes only for years after 2000; a
   * later year such as one giving 124 then also needs a cost center id above zero. A missing cost
   * center shows a toast and returns false, an earlier year returns false silently.
   */
  private boolean isValidErfassung() {
    boolean result = true;
    try {
      if (AppState.currentDocumentation.date.getYear() > 100) {
        if (AppState.currentDocumentation.checkedCount > 0) {
          return result;
        }
        AppUtils.showToast(context, R.string.label_Kostenstelle_waehlen);
      }
      result = false;
    }
    catch (Exception ex) {
      Log.d("bau-mobil", LOG_PREFIX + "checkErfassung:" + ex.toString());
    }
    return result;
  }


  /**
   * Captures a photo into a new temp file and returns through request code 1142541. Nothing is
   * started when no camera app resolves the intent or when tempFile is null.
   */
  private void takePicture() {
    try {
      WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display=wm.getDefaultDisplay();
      Log.d("bau-mobil", LOG_PREFIX + " ScreenOrientation:" + String.valueOf(display.getOrientation()));
      // Only builds whose screen orientation resource is not portrait lock the rotation;
      // onActivityResult releases it again with the same test.
      int orientType = getResources().getInteger(R.integer.screenorientation);
      if (orientType!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        //wenn kein Hochformat
        lockScreenRotation(display.getOrientation());
      }
      try {
        tempFile = createImageFile();
        // The file path is also kept in the parcelled configuration.
        savedConfig.text = tempFile.getAbsolutePath();
      }
      catch (IOException ex) {
        Log.i("bau-mobil", LOG_PREFIX + "IOException:" + ex.getMessage());
      }
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
        if (tempFile != null) {
          Uri imageUri;
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", tempFile);
          }
          else {
            imageUri = Uri.fromFile(tempFile);
          }

          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
          // Lets the camera app open the content URI it has to write the picture to.
          takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivityForResult(takePictureIntent, 1142541);
        }
      }
    }
    catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + " TakePicture :" + ex.getLocalizedMessage());
    }
  }

  /**
   * Names the file "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_", with a random suffix and
   * ".jpg" added by File.createTempFile, inside the app's external cache directory.
   */
  private File createImageFile() throws IOException {
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir1= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    if (!storageDir1.exists()) {
      storageDir1.createNewFile();
    }
    File storageDir = this.getExternalCacheDir();
    if (!storageDir.exists())
      storageDir.createNewFile();

    File image = File.createTempFile(imageFileName, ".jpg", storageDir);
    photoUriString = "file:" + image.getAbsolutePath();
    return image;
  }



  SimpleTextWatcher textWatcher = new SimpleTextWatcher() {

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  /**
   * Takes the start date of the entry under the wheel's current item into the shared record; even
   * when that fails the screen is redrawn from the record.
   */
  private void applyDate(WheelView wheel) {
    try {

      Date test = dateAdapter.getEntry(wheel.getCurrentItem()).getStartDate();
      AppState.currentDocumentation.date = test;
    }
    catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + ex.getLocalizedMessage());
    }
    showErfassung(AppState.currentDocumentation);

  }

  /**
   * Opens the cost center search only when the record has a date and a revision of zero or below;
   * records with a higher revision ignore the click.
   */
  final View.OnClickListener costCenterClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      PhotoDocumentation currentRec = AppState.currentDocumentation;
      if (currentRec.date != null && currentRec.revision <= 0) {
        showSearchMenu();
      }
    }
  };

  /**
   * Keeps wheelScrolling in step with the wheel's scroll start and end.
   */
  WheelScrollListener wheelScrollListener = new WheelScrollListener() {
    @Override
    public void onScrollingStarted(WheelView wheel) {
      wheelScrolling = true;
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
      wheelScrolling = false;
    }
  };

  OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
      if (!wheelScrolling) {
      }
    }

  };

  /**
   * Shows the areas from the database as a single-choice list, again only for records with a
   * revision of zero or below. The pick becomes the record's area id, is remembered in savedConfig
   * and stored as the default through activityHelper, then the dialog closes and the screen is
   * redrawn.
   */
  private void showAreaDialog(View view) {
    try {
      PhotoDocumentation currentRec = AppState.currentDocumentation;
      if (currentRec != null) {
        if (currentRec.revision <= 0) {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          initAreaAdapter();
          // Position 0 is always pre-checked, whatever area the record already has.
          builder.setSingleChoiceItems(areaAdapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // A cursor adapter's getItem returns the cursor moved to that row, so column 0 of
              // the chosen row is read as the area id.
              Cursor item = (Cursor) areaAdapter.getItem(which);
              AppState.currentDocumentation.errorCount = item.getInt(0);
              savedConfig.currentIdPos = AppState.currentDocumentation.errorCount;
              activityHelper.setAreaId(AppState.currentDocumentation.errorCount);
              activityHelper.save();
              // alertDialog is assigned by builder.create before show, so it is set by the time an
              // item can be tapped.
              alertDialog.dismiss();
              showErfassung(AppState.currentDocumentation);
            }

          });

          builder.setCancelable(true);
          // The custom header closes the dialog when tapped.
          View headerView = getLayoutInflater().inflate(R.layout.custom_dialog_header, null);
          headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              alertDialog.dismiss();
            }
          });
          TextView titleView = (TextView) headerView.findViewById(R.id.custom_menu_item_caption);
          titleView.setText(R.string.choice_Bereich_txt);
          builder.setCustomTitle(headerView);
          builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              Log.i("bau-mobil", LOG_PREFIX);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
          });

          alertDialog = builder.create();
          alertDialog.setCanceledOnTouchOutside(true);
          // Context.getDrawable(int) exists from API 21 on, so older devices keep the default
          // divider.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialog.getListView().setDivider(context.getDrawable(R.drawable.listdivider));
          }
          alertDialog.show();
        }
      }
    }
    catch (Exception ex) {

    }
  }

  /**
   * Maps the current display rotation to a requested orientation: ROTATION_90 and ROTATION_180
   * request portrait, every other value, for example ROTATION_270, leaves it unspecified.
   */
  private void lockScreenRotation(int screenOrientation) {
    Log.d("bau-mobil", LOG_PREFIX + " lockScreenRotation:" + String.valueOf(screenOrientation));
    switch (screenOrientation) {
      case Surface.ROTATION_90:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case Surface.ROTATION_180:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      default:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  /**
   * Dispatches the screen's buttons by view id; every tap first triggers a short vibration.
   */
  final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int id = v.getId();
      AppUtils.vibrate2(v.getContext());
      switch (id) {
        case R.id.label_TagAuswahl:
          // The first showDialog(0) builds the dialog in onCreateDialog; each showing then passes
          // through onPrepareDialog.
          showDialog(0);
          break;
        case R.id.MENU_CAMERA_BUTTON:
          if (checkRequiredFields()) {
            takePicture();
          }
          break;
        case R.id.MENU_GALLERY_BUTTON:
          if (checkRequiredFields()) {
            pickPicture();
          }
          break;
        case R.id.MENU_CANCEL_BUTTON:
          cancelErfassung();
          break;
        case R.id.MENU_NEXT_BUTTON:
          if (checkRequiredFields()) {
            // The screen finishes whatever submit returns; only a successful submit clears the
            // shared record.
            boolean result = AppState.currentDocumentation.submit(0);
            if (result) AppState.currentDocumentation = null;
            finishWithResult(result);
          }
          break;
        case R.id.btn_Taetigkeiten:
          openTextModules();
          break;
        // Hides the soft keyboard and moves focus to the area button, which also hides this button
        // through focusListener.
        case R.id.btn_keyboardOff:
          {
          //Tastatur ausschalten
          InputMethodManager imm = (InputMethodManager) FotodokumentationErfassung.this.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
          textEditor.clearFocus();
          keyboardOffButton.setVisibility(View.INVISIBLE);
          areaButton.requestFocus();
        }
        break;

      default:
          break;
      }
    }
  };

  /**
   * Opens the text module search with request code 3; the chosen text comes back as the "TXT"
   * extra.
   */
  private void openTextModules() {
    Intent goIntent = new Intent(context, TextbausteineSearch.class);
    goIntent.putExtra("BAU", true);
    startActivityForResult(goIntent, 3);
  }

  /** pick photo from Gallery  */
  private void pickPicture() {
    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && 
        (AppState.getSettings().getFotoPicker() != null || !hasGalleryImages())) {
        Intent PhotoPickIntent = new Intent(Intent.ACTION_PICK);
        PhotoPickIntent.setType("image/*");
        PhotoPickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true );
        //anpassen an getGalleryPackage
        if (AppState.getSettings().getFotoPicker() != null && (AppState.getSettings().getFotoPicker().equals("com.android.gallery") ||
          AppState.getSettings().getFotoPicker().equals("com.sec.android.gallery3d") ||
          AppState.getSettings().getFotoPicker().contains("gallery") || 
          AppState.getSettings().getFotoPicker().equals("com.google.android.apps.photos"))) {
          List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(PhotoPickIntent, 0);
          for (int i = 0; i < resInfoList.size(); i++) {
            if (resInfoList.get(i) != null) {
              String packageName = resInfoList.get(i).activityInfo.packageName;
              if (AppState.getSettings().getFotoPicker().equals(packageName)) {
                PhotoPickIntent.setComponent(new ComponentName(packageName, resInfoList.get(i).activityInfo.name));
                break;
              }
            }
          }
        }
        startActivityForResult(PhotoPickIntent, 5);
      } else {
      Intent goIntent = new Intent(context, FotodokumentationGallery.class);

      startActivityForResult(goIntent, 7654398);
      }
    } catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + " pickPicture :" + ex.getLocalizedMessage());
    }

  }

  /**
   * Reports whether MediaStore holds at least one image by fetching at most one row, newest first.
   * A failed query, such as one returning a null cursor, ends in the catch and yields false.
   */
  private boolean hasGalleryImages() {
    final String[] columns = {
        MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
    boolean result = false;
    try {
      Cursor imagecursor = null;
      // From Android R on the row limit goes into the URI as a "limit=0,1" query parameter instead
      // of being appended to the sort order.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        String[] PROJECTION_11_AND_ABOVE = new String[]{
          MediaStore.Images.Media._ID,
          MediaStore.Images.Media._ID,
          MediaStore.Images.Media.DATA,
          MediaStore.Images.Media.ORIENTATION,
          MediaStore.Images.Media.IS_FAVORITE
        };
        Uri imagesUriWithArgs = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL).buildUpon().encodedQuery("limit=0,1").build();

        imagecursor = this.getApplication().getContentResolver().query(imagesUriWithArgs, PROJECTION_11_AND_ABOVE, null, null,
            MediaStore.Images.Media.DATE_TAKEN + " DESC");
      } else {
        imagecursor = this.getApplication().getContentResolver()
          .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 1");

      }
      result = imagecursor.getCount() > 0 ? true : false;
    } catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
    }
    return result;
  }

  /**
   * Rotates around the bitmap's centre into a new bitmap and recycles the input when a different
   * object comes back, so callers must use only the returned bitmap. Zero degrees or a null bitmap
   * returns the input unchanged, and OutOfMemoryError is passed on.
   */
  public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
    if (degrees != 0 && bitmap != null) {
      Matrix m = new Matrix();
      m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
      try {
        Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (bitmap != b2) {
          bitmap.recycle();
          bitmap = b2;


        }
      }
      catch (OutOfMemoryError ex) {
        throw ex;
      }
    }

    return bitmap;

  }


  /**
   * Maps menu actions 10, 11 and 12 to the three search screens and uses the action itself as the
   * request code, so onActivityResult cases 10 to 12 receive the chosen id; other actions start
   * nothing.
   */
  final DialogInterface.OnClickListener searchDialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      MenuItem2 selectedItem = (MenuItem2) menuAdapter.getItem(which);
      dialog.dismiss();
      Intent goIntent = null;
      switch (selectedItem.action) {
        case 10:
          goIntent = new Intent(context, BauvorhabenSearch.class);
          break;

        case 11:
          goIntent = new Intent(context, FahrzeugeSearch.class);
          break;
        case 12:
          goIntent = new Intent(context, Editselected_Geraete.class);

          ArrayList<Integer> geraetIDs = null;
          // The equipment search gets the "SELECTEDGERAET" extra with a null list.
          goIntent.putIntegerArrayListExtra("SELECTEDGERAET", geraetIDs);
          break;

        default:
          break;
      }

      if (goIntent != null) {
        startActivityForResult(goIntent, selectedItem.action);
      }
    }
  };

  // imageSource: 1 = Kamera, 2 = eigene Galerie, 3 = Bildauswahl
  private void addPhotoFile(Uri imageUri, int imageSource) {
    PhotoRecord newRecord = new PhotoRecord();
    ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    int memoryClass = actManager.getMemoryClass();
    System.gc();
    Log.d("bau-mobil", LOG_PREFIX + " AddFotoFile :" + String.valueOf(Runtime.getRuntime().maxMemory()) + " / memoryClass:" + Integer.toString(memoryClass));
    try {
      System.gc();
      InputStream in;
      in = context.getContentResolver().openInputStream(imageUri);
      // The descriptor only supplies the source size in bytes, which decides below whether a small
      // photo may be copied unchanged.
      AssetFileDescriptor afd = getApplicationContext().getContentResolver().openAssetFileDescriptor(imageUri, "r");
      long source_Length = afd.getLength();

      Bitmap thumb = null;
      ExifInterface oldexif = new ExifInterface(in);
      int oldOrientation = 0;
      try {
        // An embedded EXIF thumbnail is used as is, together with its own orientation tag, which
        // saves decoding the full image.
        if (oldexif.hasThumbnail()) {
          byte[] imageData = oldexif.getThumbnail();
          if (imageData != null && imageData.length > 0) {
            thumb = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Log.i("bau-mobil", " Size:" + String.valueOf(thumb.getWidth())+";" + String.valueOf(thumb.getHeight()));
          }
          //Thumbnail Orientierung
          oldOrientation = oldexif.getAttributeInt("ThumbnailOrientation", ExifInterface.ORIENTATION_UNDEFINED);
        }
        // The main EXIF orientation is kept in status; width and height go into pageNumber and
        // orderIndex. Without GPS data the coordinates stay 0 from the freshly made array.
        newRecord.status = oldexif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED);
        final float[] data = new float[2];
        oldexif.getLatLong(data);
        newRecord.latitude = data[0];
        newRecord.longitude = data[1];
        newRecord.pageNumber =oldexif.getAttributeInt("ImageWidth", 0);
        newRecord.orderIndex = oldexif.getAttributeInt("ImageLength", 0);
        newRecord.startDate = parseExifDate(oldexif.getAttribute(ExifInterface.TAG_DATETIME));

      } catch(Exception ex) {
        Log.e("bau-mobil", LOG_PREFIX + ", Error on reading Exif :" + ex.getMessage());
      }

      newRecord.level = imageSource;
      ParcelFileDescriptor parcelFd = getApplicationContext().getContentResolver().
        openFileDescriptor(imageUri, "r");
      BitmapFactory.Options bo = new BitmapFactory.Options();
      // A bounds-only decode returns no pixels but fills outWidth and outHeight, which replace the
      // EXIF dimensions when they are above zero.
      bo.inJustDecodeBounds = true;
      Bitmap originalBM = BitmapFactory.decodeFileDescriptor(parcelFd.getFileDescriptor(), null, bo);
      if (bo.outWidth>0) {
        newRecord.pageNumber = bo.outWidth;
        newRecord.orderIndex = bo.outHeight;
      }
      else {
        if (originalBM!=null) {
          if (newRecord.pageNumber==0) {
            newRecord.pageNumber = originalBM.getWidth();
            newRecord.orderIndex = originalBM.getHeight();
          }
        }
      }
      Log.i("bau-mobil", LOG_PREFIX + " get Foto Infos");
      bo.inJustDecodeBounds = false;
      bo.inPurgeable = true;
      // Each side is divided by maxImageSize and rounded, and the larger factor wins. Example:
      // 4000x3000 with 1920 gives round(1.5625)=2 and round(2.083)=2, so sampleSize 2;
      // BitmapFactory applies inSampleSize as a power of two, rounding down.
      int sampleSize = 1;
      if (bo.outHeight > maxImageSize || bo.outWidth > maxImageSize) {
        int sampleXSize = Math.round((float) bo.outHeight / (float) maxImageSize);
        int sampleYSize = Math.round((float) bo.outWidth / (float) maxImageSize);
        if (sampleXSize < sampleYSize) {
          sampleSize = (sampleYSize);
        }
        else {
          sampleSize = sampleXSize;
        }
      }
      try {
        String photoFileName = UUID.randomUUID().toString();
        // Re-encoding happens when the image must shrink or when quality is below 100 and the
        // source exceeds 50000 bytes. Example: a 40000-byte photo at quality 88 that needs no
        // scaling is copied byte for byte.
        if (sampleSize > 1 || (compressQuality < 100 && source_Length > 50000)) {
          Log.d("bau-mobil", LOG_PREFIX + " have Scale Picture Foto Size:" + String.valueOf(source_Length) + " compress:" + String.valueOf(compressQuality));
          bo.inSampleSize = sampleSize;
          try {
            originalBM = BitmapFactory.decodeFileDescriptor(parcelFd.getFileDescriptor(), null, bo);
            if (originalBM!=null) {
              newRecord.pageNumber = originalBM.getWidth();
              newRecord.orderIndex = originalBM.getHeight();
              newRecord.plate = AppUtils.getPhotoStorageDir() + "/f" + photoFileName + ".jpg";
              // Writes the decoded bitmap as JPEG at compressQuality to "f" plus a random UUID
              // plus ".jpg" in the photo storage directory.
              FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(newRecord.plate),newRecord.plate);
              originalBM.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
              try {
                out.flush();
                out.close();
                // The original EXIF data is copied onto the new file with the saved orientation
                // and the new pixel size, so the stored JPEG keeps its rotation tag.
                ImageUtils.copyExifWithOrientation(oldexif, newRecord.plate, newRecord.status,newRecord.pageNumber,newRecord.orderIndex);
              } catch (Exception ex) {
                Log.e("bau-mobil", LOG_PREFIX + "could not copy EXIF :" + ex.getMessage());
              } finally {
                // rows holds the stored file's size in bytes and is set again after the thumbnail
                // is made.
                newRecord.rows = (int)(new File(newRecord.plate)).length();
              }
            }
            else {
              // When decoding fails, a camera photo still gets a target path, although no file is
              // written there.
              if (newRecord.level==1) {
                newRecord.plate = AppUtils.getPhotoStorageDir() + "/f" + photoFileName + ".jpg";
              }
            }
            Log.d("bau-mobil", LOG_PREFIX + " have Scale Done");
          } catch(Exception ex) {
            Log.e("bau-mobil", LOG_PREFIX + "Scale Exeption :" + ex.getMessage());
            Log.d("bau-mobil", LOG_PREFIX + "Scale Exeption :" + ex.getStackTrace().toString());
          }
          AppUtils.freeMemory();
        }
        else {
          // The original bytes are streamed unchanged into the storage directory; originalBM stays
          // null on this path.
          newRecord.plate = AppUtils.getPhotoStorageDir() + "/f" + photoFileName + ".jpg";
          Log.d("bau-mobil", LOG_PREFIX + " just copy  Picture");
          copyStream(context.getContentResolver().openInputStream(imageUri), newRecord.plate);
        }
      } catch(Exception ex) {
        Log.e("bau-mobil", LOG_PREFIX + " Camerafile Null:" + ex.getMessage());
      }
      // Without an EXIF thumbnail the full image is decoded when needed and squeezed to 160x120;
      // the main orientation then decides the thumbnail's rotation.
      if (thumb==null) {
        Log.i("bau-mobil", LOG_PREFIX + "Scale Tumbnail");
        if(originalBM == null) {
          try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            originalBM = BitmapFactory.decodeFileDescriptor(parcelFd.getFileDescriptor(), null, bitmapOptions);
          }
          catch(Exception ex) {
            Log.e("bau-mobil", LOG_PREFIX + "Read Bitmap for Tumbnail:" + ex.getMessage());
          }
        }
        thumb = Bitmap.createScaledBitmap(originalBM, 160, 120, true);
        oldOrientation = newRecord.status;
      }
      // EXIF orientation 1 is the normal position, so only values above 1 lead to a rotation, with
      // degrees derived from the main orientation tag.
      if (oldOrientation > 1) {
        int degrees = ImageUtils.getRotationDegrees(newRecord.status);
        if (degrees != 0) {
          Bitmap scaled = Bitmap.createBitmap(thumb);
          thumb = rotateBitmap(scaled, degrees);
        }
      }

      // The thumbnail is handed to the record before both bitmaps are recycled, since a recycled
      // bitmap can no longer be read.
      newRecord.setBitmap(thumb);
      Log.i("bau-mobil",LOG_PREFIX + "Have to recycle");
      if (originalBM!=null) {
        originalBM.recycle();
      }
      Log.i("bau-mobil",LOG_PREFIX + "Recyle done");
      if (thumb!=null) {
        thumb.recycle();
      }
      AppUtils.freeMemory();
      // File.length returns 0 for a path with no file, so rows is 0 when nothing was stored.
      newRecord.rows = (int)(new File(newRecord.plate)).length();
      AppState.currentDocumentation.items.add(newRecord);
      photoAdapter.notifyDataSetChanged();
      updateGridVisibility();
    } catch (Exception ex) {
      Log.e("bau-mobil", LOG_PREFIX + "  AddFotoFile Tumbnail:" + ex.getMessage());
    }
  }

  /**
   * Copies the input to the file in 1024-byte chunks until read returns -1; both streams are
   * closed only on success, and errors are logged.
   */
  private void copyStream(InputStream input, String filePath) {
    OutputStream output = null;
    try {
      output = SentryFileOutputStream.Factory.create(new FileOutputStream(filePath),filePath);
      byte[] buffer = new byte[1024];
      int bytesRead;
      while ((bytesRead = input.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }
      input.close();
      output.flush();
      output.close();
    } catch (FileNotFoundException ex) {
        Log.e("bau-mobil", ex.getMessage());
    } catch (Exception e) {
        Log.e("bau-mobil", e.getMessage());
    }
  }


  /**
   * Lists the three cost center searches with actions 10, 11 and 12 and replaces menuAdapter,
   * which searchDialogListener reads when an entry is tapped.
   */
  private void showSearchMenu() {
    ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
    items.clear();
    items.add(new MenuItem2(context.getResources(), R.string.btn_Bauvorhaben, R.drawable.search_bauvorhaben, 10));
    items.add(new MenuItem2(context.getResources(), R.string.btn_Fahrzeug, R.drawable.search_fahrzeug, 11));
    items.add(new MenuItem2(context.getResources(), R.string.btn_Geraet, R.drawable.search_geraet, 12));
    menuAdapter = new MenuItemAdapter(context, items);
    AlertDialog.Builder builder = new AlertDialog.Builder(FotodokumentationErfassung.this);
    builder.setTitle(R.string.title_kostenstellensearch);
    builder.setAdapter(menuAdapter, searchDialogListener);
    builder.setInverseBackgroundForced(true);
    Dialog dialog = builder.create();
    dialog.setCancelable(true);
    dialog.show();
  }

  private void initAreaAdapter() {

    // Binds the cursor's "Bereich" column to the item's text1 view; a fresh cursor is queried each
    // time the area dialog opens.
    String[] from = { "Bereich" };
    int[] to = { R.id.text1 };

    Cursor cursor = AppState.getDatabase().getAreaCursor();
    areaAdapter = new ThemedCursorAdapter(context, R.layout.bau_mobil_dialog_item, cursor, from, to);
  }

  /**
   * Used from onSelect; only the toast shown by isValidErfassung has an effect, the result is
   * dropped.
   */
  private void validateErfassung() {
    isValidErfassung();
  }

  /**
   * Redraws cost center, area, date and note from the record. A record without a cost center first
   * takes the default from a fresh ActivityHelper for the employee; the database lookup gets "???"
   * as its fallback text, and only an id above zero shows the cost center text, otherwise a
   * prompt.
   */
  private void showErfassung(PhotoDocumentation currentRec) {
    try {
      TextView cnTextValue = (TextView) findViewById(R.id.BauvorhabenTxt);
      if (currentRec.checkedCount<=0) {
        currentRec.checkedCount = new ActivityHelper(AppState.getSettings().getEmployeeId()).getCostCenter().getId();
      }
      CostCenter costCenter = AppState.getDatabase().getCostCenter(currentRec.checkedCount, "???");
      if (costCenter.getId() > 0) {
        cnTextValue.setText( costCenter.toString() );
      } else {
        cnTextValue.setText(R.string.label_Kostenstelle_waehlen);
      }

      TextView areaValue = (TextView) findViewById(R.id.BereichTxt);
      if (currentRec.errorCount > 0) {
        areaValue.setText(AppState.getDatabase().getAreaName(currentRec.errorCount));
      } else {
        areaValue.setText(R.string.label_Bereich_waehlen);
      }
      TextView dateValue = (TextView) findViewById(R.id.label_TagAuswahl);
      dateValue.setText(AppState.currentDocumentation.formatDate());
      // Setting the note runs the editor's text watcher, which writes the same text back into the
      // shared record.
      textEditor.setText(currentRec.note);
    } catch (Exception ex) {
      Log.d("bau-mobil", LOG_PREFIX + "ShowErfassung:" + ex.toString());
    }

  }

  /**
   * Handles the photo menu: 100 views, 101 asks before deleting, 102 edits, and 110 does nothing
   * beyond closing. Dialog 9 is always removed afterwards so the next long press rebuilds it for
   * the newly selected photo.
   */
  final DialogInterface.OnClickListener photoDialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      MenuItem2 selectedItem = (MenuItem2) menuAdapter.getItem(which);
      dialog.dismiss();
      switch (selectedItem.action) {
        case 100:
          viewPhoto();
          break;
        case 101:
          AppUtils.showResourceDialog(FotodokumentationErfassung.this, R.string.Dialog_deleteFoto,AppUtils.DialogButtons.YESNO,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  // The photo always leaves the record, but its file is deleted only for a camera
                  // photo (level 1) whose sessionId is 0; gallery and picker copies keep their
                  // files.
                  AppState.currentDocumentation.items.remove(selectedPhoto);
                  if (selectedPhoto.sessionId==0) {
                    if (selectedPhoto.level==1) {
                      File f = new File(selectedPhoto.plate);
                      if (f.exists()) {
                        f.delete();
                      }
                    }
                  }
                  photoAdapter.notifyDataSetChanged();

                }
              }
            });
          break;
        case 102:
          editPhoto();
          break;
      }
      removeDialog(9);
    }
  };

  /**
   * Shows the keyboard-off button while the note editor has focus and hides it when focus leaves.
   */
  final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      EditText edit = (EditText) v;
      if (hasFocus) {
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          if (edit.getId() == R.id.TaetigkeitenTxtEditValue) {
            keyboardOffButton.setVisibility(View.VISIBLE);
          }
        }
        catch (Exception ex) {
          Log.i("bau-mobil", LOG_PREFIX + "InputValueFocusChangedListener:" + ex.getLocalizedMessage());
        }
      } else {
        if (edit.getId() == R.id.TaetigkeitenTxtEditValue) {
          keyboardOffButton.setVisibility(View.INVISIBLE);
        }
      }
    }
  };

  /**
   * Called back by PhotoDownloadTask; when the result is a PhotoRecord, the photo screen opens for
   * its vehicleId with its quality value as the "SERVERID" extra.
   */
  ResultCallback swipeListener = new ResultCallback() {

    @Override
    public void onResult(Object result) {
      if (result != null && result instanceof PhotoRecord) {
        PhotoRecord photo = (PhotoRecord)result;
        Intent goIntent = AppUtils.buildScreenIntent(FotodokumentationErfassung.this,1250,photo.vehicleId);
        goIntent.putExtra("SERVERID", photo.quality);
        startActivity(goIntent);
        overridePendingTransition(R.anim.grow_fade_in_center, R.anim.shrink_fade_out_center);
      }
    }
  };

  /**
   * The pressed view's id is used as the adapter position, so the adapter has to give each cell
   * its position as id; that position is kept in sortIndex for the viewer before dialog 9 opens.
   */
  final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      selectedPhoto = (PhotoRecord) photoAdapter.getItem(v.getId());
      selectedPhoto.sortIndex = v.getId();
      showDialog(9);
      return false;
    }
  };


  /**
   * Before every showing of the date dialog the wheel is moved to the record's date, or to today
   * when no record or date is set.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    if (id == 0) {
      if (AppState.currentDocumentation != null && AppState.currentDocumentation.date != null) {
        Date date = AppState.currentDocumentation.date;
        dateWheel.setCurrentItem(dateAdapter.findPosition(date));
      }
      else {
        Date date = new Date();
        dateWheel.setCurrentItem(dateAdapter.findPosition(date));
      }
    }
  }

  /**
   * A photo whose file is missing locally is downloaded first and opened by swipeListener when
   * done; otherwise the viewer opens at the photo's grid position.
   */
  private void viewPhoto() {
    File f = new File(selectedPhoto.plate);
    if (f.exists()==false) {
      PhotoDownloadTask download = new PhotoDownloadTask(this, swipeListener, selectedPhoto);
      download.execute(selectedPhoto.quality);
    }
    else {
      Intent goIntent = AppUtils.buildScreenIntent(this,1250,selectedPhoto.sortIndex);
      startActivity(goIntent);
      overridePendingTransition(R.anim.grow_fade_in_center, R.anim.shrink_fade_out_center);
    }
  }

  /**
   * Same as viewPhoto, but the local case waits for request code 102 so the grid is refreshed
   * after editing.
   */
  private void editPhoto() {
    File f = new File(selectedPhoto.plate);
    if (f.exists()==false) {
      PhotoDownloadTask download = new PhotoDownloadTask(this, swipeListener, selectedPhoto);
      download.execute(selectedPhoto.quality);
    } else {
      Intent goIntent = AppUtils.buildScreenIntent(this, 1250, selectedPhoto.sortIndex);
      startActivityForResult(goIntent, 102);
      overridePendingTransition(R.anim.grow_fade_in_center, R.anim.shrink_fade_out_center);
    }
  }

  /**
   * Asks for confirmation; only the positive button drops the shared record and leaves the screen.
   */
  private void cancelErfassung() {
    AppUtils.showResourceDialog(this,R.string.DialogErfassungEnd,AppUtils.DialogButtons.YESNO,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (which == DialogInterface.BUTTON_POSITIVE) {
            AppState.currentDocumentation = null;
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
          }
        }
      }
    );

  }

  /**
   * Stores the current cost center and area as defaults through activityHelper, then saves the id
   * and configuration when a record exists. savedBundle is always written under "CurrentConfig",
   * where onCreate looks for it.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (activityHelper != null) {
      try {
        activityHelper.setCostCenter(new CostCenter(AppState.currentDocumentation.checkedCount, ""));
        activityHelper.setAreaId(AppState.currentDocumentation.errorCount);
        activityHelper.save();
      }
      catch (Exception ex) {
        Log.e("bau-mobil", LOG_PREFIX + " onSaveInstanceState (Voreinstellungen)");
      }
    }
    if (AppState.currentDocumentation != null) {
      savedConfig.currentId = AppState.currentDocumentation.pageIndex;
      int newId = savedBundle.getInt("ID");
      outState.putInt("ID",newId);
      outState.putParcelable("currentActivityData",savedConfig);
    }

    outState.putBundle("CurrentConfig", savedBundle);
  }

  /**
   * Left empty so the default finish does not happen; the back key is handled in onKeyDown
   * instead.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first back event of a press asks for exit confirmation; held-key repeats are
    // ignored.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      confirmExit();
    }
    // Consuming the menu key keeps it from opening anything, in line with onCreateOptionsMenu
    // returning false.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onSelect(int id) {

    switch (id) {
    case 2:
      validateErfassung();
      break;
    default:
      break;

    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

  }

  /**
   * Shows a success or no-data toast, then always finishes with the slide-out animation.
   */
  public void finishWithResult(boolean reult) {
    if (reult) {
      AppUtils.showToastWithGravity(
          getApplicationContext(),
          R.string.DataSaveSucces,
          R.drawable.toastbackground_positivemessage,2);

    }else {
      AppUtils.showToastWithGravity(
          getApplicationContext(),
          R.string.NoDataSaved,
          R.drawable.toastbackground_positivemessage,2);
    }
    finish();
    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      try {
        switch (requestCode) {
        case 3:
          // Inserts the chosen text module. An empty editor takes it as is; a cursor at the end
          // appends it after a newline; otherwise it goes in at the cursor after a space with its
          // newlines flattened. Example: "abc|def" plus "x\ny" gives "abc x ydef". The cursor then
          // moves to the end.
          if (textEditor.getText().length() > 0) {
            int curPos = textEditor.getSelectionStart();
            if (curPos != textEditor.getText().length()) {
              String currentNote = textEditor.getText().toString();
              String addString = data.getStringExtra("TXT").replace("\n", " ");
              currentNote = currentNote.substring(0, curPos) + " " +addString+currentNote.substring(curPos);
              textEditor.setText(currentNote);
            }
            else {
              textEditor.setText(textEditor.getText() + "\n" + data.getStringExtra("TXT"));
            }
          }
          else {
            textEditor.setText(data.getStringExtra("TXT"));
          }
          textEditor.setSelection(textEditor.getText().length(), textEditor.getText().length());
          break;
          case 7654398:
            // The in-app gallery returns its choices as a "FOTOS" list of URIs, each added as
            // source 2.
            ArrayList<Uri> resultUris = data.getParcelableArrayListExtra("FOTOS");
            for( Uri result : resultUris) {
              addPhotoFile(result,2);
            }
            break;
          case 5:
            // A multi-select pick arrives as ClipData, a single pick only through getData; both
            // add photos as source 3.
            if (data.getClipData()!=null) {
              for(int i=0;i<data.getClipData().getItemCount();i++) {
                Uri imageUri = data.getClipData().getItemAt(i).getUri();
                addPhotoFile(imageUri,3);
              }
            } else { 
              Uri selectedImageUri = data.getData();
              addPhotoFile(selectedImageUri,3);
            }

          break;
          case 1142541:
            Uri imageUri = null;
            if (data!=null) {
              imageUri = data.getData();
            }
            // The temp file written by the camera takes precedence over any URI in the result
            // data.
            if (tempFile!=null) {
              imageUri = Uri.fromFile(tempFile);
            }
            addPhotoFile(imageUri,1);
            break;
          case 10:
          case 11:
          case 12:
            // All three searches return the chosen id in the "ID" extra; it becomes the record's
            // cost center and is stored as the new default.
            Integer newSearchID= data.getExtras().getInt("ID");
            AppState.currentDocumentation.checkedCount = newSearchID;
            savedConfig.currentBauvorhaben = newSearchID;
            CostCenter costCenter = new CostCenter(newSearchID.intValue(),"");
            activityHelper.setCostCenter(costCenter);
            activityHelper.save();
            showErfassung(AppState.currentDocumentation);
            break;
          case 102:
            photoAdapter.notifyDataSetChanged();
            break;
          default:
            break;
        }
      } catch (Exception ex) {
        Log.e("bau-mobil", LOG_PREFIX + " OnActivityResult:" + String.valueOf(requestCode) + " " + ex.getMessage());
      }
    } else {
      switch (requestCode) {
      // A cancelled capture leaves an unused temp file, which is deleted here.
      case 1142541:
        try {
          tempFile.delete();
        } catch(Exception ex) {
        }
        break;
      }
    }
    // Undoes the rotation lock set before the capture, on the same orientation resource test as
    // takePicture.
    int orientType = getResources().getInteger(R.integer.screenorientation);
    if (orientType!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      //wenn kein Hochformat
      Log.d("bau-mobil", LOG_PREFIX + " .setRequestedOrientation :ORIENTATION_FULL_SENSOR " + String.valueOf(orientType) );
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  /**
   * Builds dialog 0 (date wheel) and dialog 9 (photo menu); any other id, or a failure while
   * building, returns null.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (id==0) {
      try {
        Dialog dateDialog = new Dialog(this, R.style.BaumobilTranslucent);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        LinearLayout borderLayout = new LinearLayout(this);
        borderLayout.setOrientation(LinearLayout.VERTICAL);
        borderLayout.setGravity(Gravity.CENTER);
        LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(borderLayout);

        borderLayout.setBackgroundResource(R.drawable.transparent40);
        View dialogView = inflater.inflate(R.layout.datechoice_dialog, null);

        borderLayout.addView(dialogView);
        dateDialog.setContentView(borderLayout);
        dateWheel = (WheelView) dialogView.findViewById(R.id.wheel_Datum);
        dateWheel.setLongClickable(true);
        // OK and a tap on a wheel item both close the dialog and apply the date under the wheel;
        // Abbruch only closes it.
        dateAdapter = new WheelDateAdapter2(3, context);
        dateDialog.setContentView(borderLayout);
        dateWheel.setViewAdapter(dateAdapter);

        dateWheel.addScrollingListener(wheelScrollListener);
        dateWheel.addChangingListener(wheelChangedListener);
        Button btn = (Button) dialogView.findViewById(R.id.Button_OK);
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dateDialog.dismiss();
            applyDate(dateWheel);
          }
        });

        dateWheel.addClickingListener(new WheelClickListener() {
          @Override
          public void onItemClicked(WheelView wheel, int itemIndex) {
            dateDialog.dismiss();
            applyDate(wheel);
          }
        });

        Button btn2 = (Button) dialogView.findViewById(R.id.Button_Abbruch);
        btn2.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dateDialog.dismiss();

          }
        });
        return dateDialog;
      } catch (Exception ex) {
        Log.e("bau-mobil", LOG_PREFIX + "onCreateDialog:" + ex.getMessage(), ex);
      }
    }
    else if (id == 9) {
      try {
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        items.clear();
        // Removing dialog 9 here keeps a cached copy from being reused, so each long press gets a
        // menu built for the selected photo.
        removeDialog(9);
        // Photos with a userId of zero or below can be edited and deleted; others can only be
        // viewed. Every variant ends with the back entry (action 110).
        if (selectedPhoto.userId <= 0) {
          items.add(new MenuItem2(context.getResources(), R.string.item_edit_foto, R.drawable.menu_green_view, 102));
          items.add(new MenuItem2(context.getResources(), R.string.item_delete_foto, R.drawable.menu_green_delete, 101));
        }
        else {
          items.add(new MenuItem2(context.getResources(), R.string.item_view_foto, R.drawable.menu_green_view, 100));
        }
        items.add(new MenuItem2(context.getResources(), R.string.item_back_erfassung, R.drawable.menu_green_back, 110));

        menuAdapter = new MenuItemAdapter(context, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(FotodokumentationErfassung.this);
        builder.setTitle(R.string.title_foto);

        // The selected photo's thumbnail becomes the dialog icon.
        Drawable bitmapIcon = new BitmapDrawable(getResources(), selectedPhoto.toBitmap());
        builder.setIcon(bitmapIcon);
        builder.setAdapter(menuAdapter, photoDialogListener);
        builder.setInverseBackgroundForced(true);
        AlertDialog dialog = builder.create();
        return dialog;
      } catch (Exception ex) {
        Log.e("bau-mobil", LOG_PREFIX + "onCreateDialog:" + ex.getMessage(), ex);
      }
    }
    return null;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  /**
   * Runs only when the activity handles configuration changes itself, and then only the column
   * count follows the new orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d("bau-mobil", LOG_PREFIX + " onConfigurationChanged:" +  String.valueOf(newConfig.orientation) );
    if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
      photoGrid.setNumColumns(5);
    }
    else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
      photoGrid.setNumColumns(3);
    }
  }

  /**
   * Parses the EXIF date pattern "yyyy:MM:dd HH:mm:ss" and falls back to AppUtils.parseDate for
   * other formats; a null string or two failed parses give null.
   */
  private Date parseExifDate(String dateString) {
    SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    Date result = null;
    if (dateString != null) {
      try {
        result = exifFormat.parse(dateString);
      } catch (ParseException ex) {
        try {
          result = AppUtils.parseDate(dateString);
        } catch (Exception ex1) {
          Log.i("bau-mobil",LOG_PREFIX +" Parse Foto Datum:" + ex1.getLocalizedMessage());
        }
      }
    }
    return  result;
  }

  /**
   * Uses five columns when the display is wider than tall, else three. Each cell is (width minus 5
   * per column) divided by the column count, with height at 0.66 of that. Example: 1080 wide
   * portrait gives (1080-15)/3 = 355 and a height of 234.
   */
  private void updateGridColumns() {
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int columns = 3;
    if (display.getWidth()>display.getHeight()) {
      columns = 5;
    } else {
      columns = 3;
    }
    int colSize = (int)((display.getWidth()-columns*5)/(double)columns);
    photoGrid.setNumColumns(columns);
    photoAdapter.setImageSize(colSize,(int)(colSize * 0.66));
  }

}
