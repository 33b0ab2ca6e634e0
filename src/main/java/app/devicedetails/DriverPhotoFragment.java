/*
 * Shows a device's driver details and photo on one tab, and lets the user replace that photo from
 * the camera, the system picker or the in-app photo gallery. onCreateView binds the views and
 * restores the pending camera file, and onStart and onResume each start the photo download and the
 * driver load at most once. onResume binds the host's menu buttons only when the settings allow
 * writing. A chosen image flows through onActivityResult into addPhotoFile, which scales,
 * recompresses and rotates it and hands the Bitmap to onResult. onResult is the shared callback
 * for the background tasks, the host and this class, and switches on the result's runtime type.
 */
package app.devicedetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.task.CostCenterPhotoUploadTask;
import app.task.DriverLoadTask;
import app.task.PhotoDownloadTask;

import app.photos.ImageUtils;

import app.model2.NamedItem;
import app.model2.Employee;
import app.model2.PhotoRecord;

import app.model.ResultCallback;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.fotodokumentation.FotodokumentationGallery;
import de.bravonor.geraetemenue.geraetedetails.GeraeteDetailsHost;

import state.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Receives all asynchronous results through onResult, where each payload type (Bitmap, TextView,
 * UUID, Boolean, NamedItem) triggers its own UI or upload step.
 */
public class DriverPhotoFragment extends Fragment implements ResultCallback {

	private static final String logTag = DriverPhotoFragment.class.getSimpleName() + ",";
	/**
	 * Static so the camera target file survives recreation of this fragment while the camera app
	 * is in front; onCreateView also rebuilds it from activityConfig.text when it is null.
	 */
	private static File pendingPhoto = null;
	/**
	 * Longest edge in pixels an image may keep before addPhotoFile picks a sample size above 1.
	 */
	private static int maxImageSize = 1920;
	/**
	 * Holds the last created camera file's absolute path with a "file:" prefix, set in
	 * createImageFile.
	 */
	private String photoPath;

	private ImageView photoView;
	private int index = 0;
	TableLayout infoTable = null;
	TableRow phoneRow = null;
	private TextView saveButton = null;
	private TextView driverName = null;
	private TextView driverPhone = null;
	private TextView driverEmail = null;
	private Context context;
	private TextView cameraButton;
	private TextView galleryButton;
	private GeraeteDetailsHost host;
	private Bundle currentConfig;
	private ActivitySavedConfiguration activityConfig = null;
	/**
	 * Each task is created once per fragment instance; the null checks in onStart and onResume
	 * keep a second call from starting it again.
	 */
	PhotoDownloadTask pDownLoader = null;
	DriverLoadTask driverLoad = null;
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			// Views other than the phone field that are neither the camera nor the gallery button
			// end here; the dial block below acts only when the view's tag is an Employee, which
			// onResume sets only on the phone field.
			if (id != R.id.FahrerTelefon) {
				if (id == R.id.MENU_CAMERA_BUTTON) {
					takePicture();
					return;
				}
				if (id != R.id.MENU_GALLERY_BUTTON) {
					return;
				}
				// the gallery button goes on to the dial check below
				pickPicture();
			}
			if (v.getTag() != null && v.getTag() instanceof Employee) {
				String number = ((Employee) v.getTag()).phone;
				// Keeps digits, '+' and '|' only; for example "+1 (555) 010-99" becomes
				// "+155501099", and a number left empty opens no dialer.
				number = number.replaceAll("[^0-9|\\+]", "");
				if (number.length() > 0) {
					Intent dial = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + number));
					// The fragment's inflater context is used to start the dialer, so the new-task
					// flag is added for contexts that are not an Activity.
					dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(dial);
				}
			}
		}
	};
	/**
	 * Turns one image URI into a displayed Bitmap, with iMode stored as the record's level (1
	 * camera, 2 in-app gallery, 3 system picker, as onActivityResult passes them). EXIF supplies
	 * orientation, GPS and fallback sizes; a bounds-only decode supplies the real size. Any image
	 * above maxImageSize on an edge, or larger than 50000 bytes, is decoded with a sample size and
	 * recompressed as JPEG at quality 70 into memory. Otherwise the raw bytes are copied. The
	 * bytes are decoded, rotated by the EXIF orientation and passed to onResult, and the save
	 * button is shown.
	 */
	private void addPhotoFile(Uri uri,int iMode) {
		PhotoRecord fotoFile = new PhotoRecord();
		ExifInterface exif = null;
		InputStream inputData = null;
		long imageSize = 0;
		Bitmap bmScaled = null;
		int ratio = 1;
		ActivityManager am = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		System.gc();
		Log.d("bau-mobil", logTag + " AddFotoFile :" + String.valueOf(Runtime.getRuntime().maxMemory())+" / memoryClass:"+Integer.toString(memoryClass));
		try {
			System.gc();
			fotoFile.level = iMode;
			inputData = host.getContentResolver().openInputStream( uri );
			// The byte length from the asset descriptor chooses between recompressing and plain
			// copying further down.
			imageSize = host.getApplicationContext().getContentResolver().openAssetFileDescriptor(uri,"r").getLength();
			exif = new ExifInterface(inputData);
			try {
				byte[] thumbnail = null;
				if (exif.hasThumbnail()) {
					thumbnail = exif.getThumbnail();
					if(thumbnail!=null && thumbnail.length>0){
						Bitmap bmapThumb = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						Log.i("bau-mobil"," Size:"+String.valueOf(bmapThumb.getWidth())+";"+String.valueOf(bmapThumb.getHeight()));
					}	
					exif.getAttributeInt(ExifInterface.TAG_THUMBNAIL_ORIENTATION, 0);
				}	
				// The EXIF orientation is kept in status; values above 1 later trigger rotation.
				fotoFile.status = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				float[] latlong = new float[2];
				// If the image has no GPS tags the array stays at 0,0, so latitude and longitude
				// are stored as zero.
				exif.getLatLong(latlong);
				fotoFile.latitude = latlong[0];   
				fotoFile.longitude = latlong[1];
				fotoFile.width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
				fotoFile.height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			} catch (Exception ee) {
				Log.e("bau-mobil", logTag+ ", Error on reading Exif :"+ee.getMessage());
			}
			ParcelFileDescriptor pfd = host.getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor photoFile = pfd.getFileDescriptor();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and the returned
			// bitmap is null, so the else branch uses EXIF sizes when those were found.
			bmScaled = BitmapFactory.decodeFileDescriptor(photoFile, null, options);
			if(options.outWidth>0){
				fotoFile.width = options.outWidth;
				fotoFile.height = options.outHeight;
			}else if(bmScaled!=null && fotoFile.width==0){
				fotoFile.width = bmScaled.getWidth();
				fotoFile.height = bmScaled.getHeight();
			}	
			Log.i("bau-mobil", logTag +" get Foto Infos");
			options.inJustDecodeBounds = false;
			options.inPurgeable=true;
			
			// Worked example: 4000x3000 gives round(4000/1920)=2 and round(3000/1920)=2, so ratio
			// is 2 and the decode is about 2000x1500; 2500x1000 gives 1 and 1, so ratio stays 1.
			if (options.outHeight > maxImageSize || options.outWidth > maxImageSize) {
				ratio = Math.round((float) options.outHeight / maxImageSize);
				int ratioW = Math.round((float) options.outWidth / maxImageSize);
				if (ratio < ratioW) ratio = ratioW;
			} 
			try {
				String filename = UUID.randomUUID().toString();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// A small-dimension file above 50000 bytes still takes this path with inSampleSize
				// 1, so it is re-encoded at quality 70 without being downscaled.
				if (ratio > 1 || imageSize > 50000){
					Log.d("bau-mobil", logTag +" have Scale Picture");
					options.inSampleSize = ratio;

					try {
						// The second decode reads the same descriptor, now without
						// inJustDecodeBounds, producing pixel data at the chosen sample size.
						bmScaled = BitmapFactory.decodeFileDescriptor(photoFile, null, options);
						if (bmScaled != null) {
							fotoFile.width = bmScaled.getWidth();
							fotoFile.height = bmScaled.getHeight();
							fotoFile.plate = AppUtils.getPhotoStorageDir()+"/f"+filename+".jpg";
							// The JPEG bytes go only to the in-memory stream, and that stream is
							// decoded again below for display.
							bmScaled.compress(Bitmap.CompressFormat.JPEG, 70, bos);
							try {
								bos.flush();
								bos.close();
							} catch (Exception ex) {
								Log.e("bau-mobil", logTag + "could not copy EXIF :"+ ex.getMessage());
							}finally {
								fotoFile.rows = (int)(new File(fotoFile.plate).length());
							}	
						}else if (iMode == 1){ //Camera take picture
							fotoFile.plate = AppUtils.getPhotoStorageDir()+"/f"+filename+".jpg";
						}	
						Log.d("bau-mobil", logTag +" have Scale Done");
					} catch (Exception ee) {
						Log.e("bau-mobil", logTag + "Scale Exeption :"+ ee.getMessage());
					}	
				}else {
					Log.d("bau-mobil", logTag +" just copy  Picture");
					fotoFile.plate = AppUtils.getPhotoStorageDir()+"/f"+filename+".jpg";
					if(iMode!=1){
						// A fresh stream is opened because the first one was consumed by the EXIF
						// reader.
						inputData = host.getContentResolver().openInputStream( uri );
						copyStream(inputData, bos); // to copy EXIF
					}		
				}
				byte[] i = bos.toByteArray();
				Bitmap bmp = BitmapFactory.decodeByteArray(i, 0, i.length);			
				// Orientation values 0 and 1 need no turn; ImageUtils maps the others to degrees,
				// and only a nonzero result rotates.
				if (fotoFile.status > 1 ){
					int degrees = ImageUtils.getRotationDegrees(fotoFile.status);
					if (degrees != 0) {
						bmp = rotateBitmap(Bitmap.createBitmap(bmp), degrees);
					}
				}
				// The decoded bitmap goes through the same onResult path as a downloaded photo,
				// which displays it and keeps a copy in the view's tag for upload.
				onResult(bmp);
				saveButton.setVisibility(View.VISIBLE);				
			}catch(Exception eas){
				Log.e("bau-mobil", logTag +" Camerafile Null:"+ eas.getMessage());
			}
			Log.i("bau-mobil", logTag + "Have to recycle");
			if(bmScaled!=null) bmScaled.recycle();
			Log.i("bau-mobil", logTag + "Recyle done");
			System.gc();
			// rows is set from the length of the file at plate, read after the bitmap work
			// finishes.
			fotoFile.rows = (int)(new File(fotoFile.plate).length());
		} catch (Exception es){
			Log.e("bau-mobil", logTag + "  AddFotoFile Tumbnail:"+es.getMessage());
		}	
	}
	/**
	 * Returns true when the external media store returns at least one image row; the query asks
	 * for only the newest image. On Android R and later the limit is passed as a URI query
	 * parameter, before that as a suffix of the sort order. Any exception, such as a null cursor
	 * or a missing permission, gives false.
	 */
	private boolean hasGalleryImages(){
		String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
		
		Cursor mImageCursor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            	projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.MediaColumns.IS_FAVORITE};
            	Uri queryUri = MediaStore.Images.Media.getContentUri("external").buildUpon().encodedQuery("limit=0,1").build();
                mImageCursor = host.getApplication().getContentResolver().query(queryUri, projection,null,null, "datetaken DESC");
            } else {
            	mImageCursor = host.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,null, null, "datetaken DESC LIMIT 1");
            }
            if(mImageCursor.getCount()>0){
            	return true;
            }
        } catch (Exception e) {
        	Log.e("bau-mobil", logTag+e.getMessage());
        }
        return false;
	}
	/**
	 * Needs host (bound in onResume) and activityConfig (created in onCreateView). Screen rotation
	 * is locked while the camera runs unless the layout resource already forces portrait, and the
	 * target file path is written into activityConfig so it can be restored after recreation.
	 */
	private void takePicture() {
		try{
			WindowManager windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Log.d("bau-mobil", logTag + " ScreenOrientation:" + String.valueOf(display.getOrientation()));
			int screenOrientation = this.getResources().getInteger(R.integer.screenorientation);
			if(screenOrientation!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT  ) lockScreenRotation(display.getOrientation());
			try {
				pendingPhoto = this.createImageFile();
				this.activityConfig.text = pendingPhoto.getAbsolutePath();			
			} catch (IOException ioe) {
				Log.i("bau-mobil", logTag+"IOException:" + ioe.getMessage());
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (intent.resolveActivity(host.getPackageManager()) != null) {
				if (pendingPhoto != null) {
					// From Android N the file is shared through a FileProvider URI under the
					// package name plus ".provider"; older releases pass a plain file URI.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(host, host.getApplicationContext().getPackageName()+".provider", 
							pendingPhoto) : Uri.fromFile(pendingPhoto));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Request code 1141 is the one onActivityResult treats as a camera capture.
					startActivityForResult(intent, 1141);
				}	
			}
		}catch(Exception ex) {
			Log.e("bau-mobil", logTag + " TakePicture :" + ex.getLocalizedMessage());
		}
	}
	/**
	 * Copies the input stream to the end in 1024-byte chunks, then closes both streams; errors are
	 * logged and the copied part is kept.
	 */
	private void copyStream(InputStream anInput, ByteArrayOutputStream anOutput) {
		try {
			byte[] buffer = new byte[1024];
			int bytesRead = -1;
			while ((bytesRead = anInput.read(buffer)) != -1) {
				anOutput.write(buffer, 0, bytesRead);
			}
			anInput.close();
			anOutput.flush();
			anOutput.close();
		} catch (Exception e) {
			Log.e("bau-mobil", e.getMessage());
		}
	}
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp;
		timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!storageDir.exists()) {
			storageDir.createNewFile();
		}	
		File cacheDir = host.getExternalCacheDir();	
		if (!cacheDir.exists()) {
			cacheDir.createNewFile();
		}
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg",  cacheDir);
		photoPath = "file:" + image.getAbsolutePath();
		return image;
	}
	/**
	 * Display rotations 90 and 180 lock the activity to portrait; 0, 270 and any other value clear
	 * the request.
	 */
	private void lockScreenRotation(int screenOrientation){
		Log.d("bau-mobil", logTag + " lockScreenRotation:" + String.valueOf(screenOrientation));
		switch (screenOrientation) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_180:
			host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
	}
	/**
	 * From Android Q, the system ACTION_PICK chooser (request 5) is used when a preferred picker
	 * package is set or the media store returns no image. In every other case the in-app gallery
	 * activity opens with request 7698.
	 */
	private void pickPicture() {
		try{
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && (AppState.getSettings().getFotoPicker()!=null || !hasGalleryImages() )) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

				// A preferred package containing "gallery" or equal to one of the named apps is
				// pinned to its own activity, but only if that package is among the activities
				// that can answer the pick intent; otherwise the normal chooser opens.
				if(AppState.getSettings().getFotoPicker()!=null && (AppState.getSettings().getFotoPicker().equals("com.android.gallery")||
						AppState.getSettings().getFotoPicker().equals("com.sec.android.gallery3d")||
						AppState.getSettings().getFotoPicker().contains("gallery") ||
						AppState.getSettings().getFotoPicker().equals("com.google.android.apps.photos"))){

					List<ResolveInfo> resInfos = host.getPackageManager().queryIntentActivities(intent, 0);
					for (int i = 0; i < resInfos.size(); i++) {
						if (resInfos.get(i) != null) {
							String packageName = resInfos.get(i).activityInfo.packageName;
							if (AppState.getSettings().getFotoPicker().equals(packageName)) {
								intent.setComponent(new ComponentName(packageName, resInfos.get(i).activityInfo.name));
								break;
							}
						}
					}
				}
				startActivityForResult(intent, 5);
			}else {
				Intent iPhotos = new Intent(host, FotodokumentationGallery.class);
				startActivityForResult(iPhotos, 7698);
			}	
		} catch (Exception es) {
			Log.e("bau-mobil", logTag + " pickPicture :" + es.getLocalizedMessage());
		}	
	}
	/**
	 * Rotates about the bitmap's centre with filtering and returns the result; when a new bitmap
	 * is created the input is recycled, so callers must not use the argument afterwards. A zero
	 * angle or null input is returned as it is, and an out-of-memory error goes to the caller.
	 */
	public static Bitmap rotateBitmap(Bitmap original, int degrees) {
		if (degrees != 0 && original != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees, (float) original.getWidth() / 2,
					(float) original.getHeight() / 2);
			try {
				Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
				if (original != rotatedBitmap) {
					original.recycle();
					original = rotatedBitmap;
				}
			} catch (OutOfMemoryError ex) {
				throw ex;
			}
		}
		return original;
	}
	/**
	 * The camera and gallery buttons belong to the host's menu, so they are hidden while this tab
	 * is not in front; onResume shows them again only when writing is allowed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (cameraButton != null)
			cameraButton.setVisibility(View.GONE);
		if (galleryButton != null)
			galleryButton.setVisibility(View.GONE);
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d("bau-mobil", logTag +"onResume");
		// A device with a photo id starts the download once; when no photo is shown yet and no id
		// is set, the placeholder image is used.
		if (AppState.currentDevice.guid != null
				&& !AppState.currentDevice.guid.equals(UUID
						.fromString("00000000-0000-0000-0000-000000000000"))) {
			if (pDownLoader == null) {
				pDownLoader = new PhotoDownloadTask(this.context, this);
				pDownLoader.execute(AppState.currentDevice.guid);
			}	
		} else if (photoView.getTag() == null) {
			photoView.setImageResource(R.drawable.no_image);
		}
		if (driverLoad==null) {
			driverLoad = new DriverLoadTask(context, this);
			driverLoad.execute(AppState.currentDevice.priority);
	}
		// host is assigned here, so takePicture and pickPicture are reachable only after this
		// block has run for a user allowed to write; a failure here is swallowed and leaves the
		// buttons unbound.
		if(AppState.getSettings().isCanWriteGeraeteStamm()){
		try {
			host = ((GeraeteDetailsHost) getActivity());
			this.saveButton = (TextView) host
					.findViewById(R.id.MENU_SAVE_BUTTON);
			cameraButton = (TextView) host.findViewById(R.id.MENU_CAMERA_BUTTON);
			galleryButton = (TextView) host.findViewById(R.id.MENU_GALLERY_BUTTON);
			host.registerListener(this);	
			
			cameraButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);

			cameraButton.setOnClickListener(clickListener);
			galleryButton.setOnClickListener(clickListener);
		}catch(Exception exr) {
		
		}}
		// The device's priority value is used as the employee key; a phone of five or more
		// characters is shown and tagged with the Employee so a tap can dial it, otherwise the
		// phone row is hidden but still takes up space.
		if (AppState.currentDevice.priority > 0) {
			Employee driver = AppState.getDatabase().getEmployee(AppState.currentDevice.priority);
			if(driver.loaded){
				driverName.setText(driver.toString());
				if(driver.phone!=null && driver.phone.length()>4){
					driverPhone.setText(driver.phone);
					driverPhone.setTag(driver);
				}else{
					phoneRow.setVisibility(View.INVISIBLE);
				}	
			} 
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// activityConfig carries the pending camera file path, which onCreateView reads back into
		// pendingPhoto.
		savedInstanceState.putBundle("CurrentConfig", currentConfig);
		savedInstanceState.putParcelable("currentActivityData", activityConfig);
	}
	@Override
	public void onStart() {
		super.onStart();
		Log.d("bau-mobil", logTag+"onStart");
		if (AppState.currentDevice.guid != null
				&& !AppState.currentDevice.guid.equals(UUID
						.fromString("00000000-0000-0000-0000-000000000000"))) {
			if (pDownLoader == null) {
				pDownLoader = new PhotoDownloadTask(this.context, this);
				pDownLoader.execute(AppState.currentDevice.guid);
			}
		}else if (photoView.getTag() == null)
			photoView.setImageResource(R.drawable.no_image);
	}
	@Override
	public void onResult(Object result) {
		try {
			if ((result!=null) && (photoView!=null) && (result instanceof Bitmap)) {
				photoView.setImageBitmap((Bitmap) result);
				// The tag keeps its own copy so the upload still has pixels if the displayed
				// bitmap is later replaced or recycled.
				Bitmap tmp = ((Bitmap) result).copy(((Bitmap) result).getConfig(), true);
				photoView.setTag(tmp);
			}
			if (result!=null && this.photoView != null && this.photoView.getTag() != null && result instanceof TextView
					&& this.photoView.getTag() instanceof Bitmap && this.photoView.getTag() != null) {
				final Bitmap bitmap = (Bitmap) this.photoView.getTag();
				saveButton = (TextView) result;
				CostCenterPhotoUploadTask uploader = new CostCenterPhotoUploadTask(context, bitmap,
						AppState.currentDevice.guid, this);
				uploader.execute(AppState.currentDevice.getId());

			}
			if (result!=null && result instanceof UUID && this.saveButton != null) {
				try {
					Bitmap tmpBitmap = ((Bitmap) this.photoView.getTag());
					tmpBitmap.recycle();
				}catch (Exception exrr) {
					Log.e("bau-mobil", logTag + "bitmap.recycle: " + exrr.getMessage());
				}
				// Storing the returned id and clearing the tag means a later save has no bitmap to
				// upload until a new photo is chosen.
				AppState.currentDevice.guid = (UUID) result;
				this.photoView.setTag(null);
				saveButton.setVisibility(View.GONE);
		    }
		    if (result!=null && result instanceof Boolean && saveButton!=null) {
			    saveButton.setVisibility(View.GONE);
		    }	
		    if (result!=null && result instanceof NamedItem){
		    	NamedItem empResult = (NamedItem) result;
		    	driverEmail.setText(empResult.key);
			    // The phone field is overwritten only when the code has five or more characters,
			    // so a shorter code keeps the number already shown.
			    if(empResult.code!=null && empResult.code.length()>4){
			    	driverPhone.setText(empResult.code);
			    }	
			    driverName.setText(empResult.toString());
		    
		    }	
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.d("bau-mobil", logTag + " onConfigurationChanged:" + String.valueOf(newConfig.orientation));
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request 5 is the system picker (mode 3), 1141 the camera (mode 1) and 7698 the in-app
		// gallery, whose URIs arrive in the "FOTOS" extra (mode 2).
		if(resultCode==Activity.RESULT_OK) {
			try {
				Uri uri = null;
				if (requestCode == 5) {
					// Although the picker was asked for one image, clip data is still read, and
					// each item is shown in turn so the last one stays visible.
					if ( data.getClipData()!=null) {
						final int count = data.getClipData().getItemCount();
						for (int i = 0; i < count; ++i) {
							Uri item = data.getClipData().getItemAt(i).getUri();
							addPhotoFile(item,3);
						}   
					} else {
						uri = data.getData();
						addPhotoFile(uri,3);
					}
				}else if (requestCode == 1141) {
					if (data != null) {
						uri = data.getData();	
					}
	
		        	// The known target file takes priority over any URI the camera app returns,
		        	// because with EXTRA_OUTPUT the image is written to that file.
		        	File photoFile = pendingPhoto;
					if(photoFile!=null) {
						uri = Uri.fromFile(photoFile);
					}
					
					addPhotoFile(uri,1);
				}else if (requestCode == 7698) {				
					for (Uri item:data.<Uri>getParcelableArrayListExtra("FOTOS")) {
						addPhotoFile(item, 2);
					}  
				}	
			}catch(Exception ex){
				Log.e("bau-mobil", logTag +" OnActivityResult:"+String.valueOf(requestCode) +" "+ ex.getMessage());	
			}
		}else {
			if (requestCode == 1141) {
				//remove empty file on capture aboarding
				try {
					// A cancelled or failed capture leaves the empty temp file from
					// createImageFile, so it is deleted here.
					pendingPhoto.delete();
				}catch(Exception e) {
					//ignore
				}
			}	
		}
		// Undoes the lock set in takePicture, whatever the result, unless the layout resource
		// forces portrait.
		int screenOrientation = this.getResources().getInteger(R.integer.screenorientation);
		if(screenOrientation!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
		  Log.d("bau-mobil", logTag +" .setRequestedOrientation :ORIENTATION_FULL_SENSOR "+String.valueOf(screenOrientation));
		  host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.geraetedetails_fahrer_tab, container, false);

		// context is taken from the inflater here and is used later for the dialer and for
		// starting the tasks.
		this.context = inflater.getContext();
		try {
			photoView = (ImageView) rootView.findViewById(R.id.FotoView);
			driverName = (TextView)  rootView.findViewById(R.id.Fahrer);
			phoneRow = (TableRow) rootView.findViewById(R.id.RowFahrertelefon);
			driverPhone = (TextView)  rootView.findViewById(R.id.FahrerTelefon);
			driverPhone.setOnClickListener(clickListener);
			driverEmail = (TextView)  rootView.findViewById(R.id.FahrerEmail);
			currentConfig = new Bundle();
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("CurrentConfig")) {
					currentConfig = savedInstanceState.getBundle("CurrentConfig");
				}
				if (savedInstanceState.containsKey("currentActivityData")) {
					this.activityConfig = savedInstanceState.getParcelable("currentActivityData");
					// After recreation the static pendingPhoto may already be set; only when it is
					// null is it rebuilt from the saved path.
					if (pendingPhoto == null && this.activityConfig != null && this.activityConfig.text != null) pendingPhoto = new File(this.activityConfig.text);
				}	
			}
			// A fresh configuration is made when nothing was restored, so takePicture can always
			// write the file path into it.
			if (this.activityConfig == null) {
				this.activityConfig = new ActivitySavedConfiguration();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "onCreateView:" + ex.toString());
		}
		return rootView;
	}
}
