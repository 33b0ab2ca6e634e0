package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * Base activity that passes touch events to a swipe gesture detector
 * and can ask the user to end the current entry.
 */
public abstract class SwipeResultActivity extends  BaseActivity implements OnSelectListener {
	
	/**
	 * Gesture detector
	 */
	private GestureDetector gestureDetector = new GestureDetector(new TouchGestureListener(this));	
	/**
	 * Standard finalizer
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		releaseResources();
		super.finalize();
	}
	
	@Override
	public void onSelect(int selectedItem) {
		
	}
	/**
	 * Standard onDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Gets the app context
	 * @return The app context
	 */
	public Context getAppContext() {
		return getApplicationContext();
	}	
	
	/**
	 * Standard onTouchEvent
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event))
			return true;
		else
			return false;
	}

	public void confirmExit() {
		// Kept in a local because this inside the listener refers to the listener.
		Context context = this;
		AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO,new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if(which == DialogInterface.BUTTON_POSITIVE) {
					// The result must be set before finish so the caller receives the
					// cancellation.
					setResult(Activity.RESULT_CANCELED, getIntent());							
					// Cleared before the next screen starts, so it is null from then on.
					AppState.recording = null;
					Intent intent = AppUtils.buildScreenIntent(context, 1, 0);
					// CLEAR_TOP closes activities above the target if it is already in the task;
					// finish also removes this one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					// Must follow startActivity and finish to apply to them.
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

				}
			}});
	}	
	
	
	/**
	 * Releases all resources
	 */
	public void releaseResources() {
		return;
	}
	


        		
}
