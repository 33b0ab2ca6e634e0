/*
 * Tab activity base that passes touch events to a gesture detector built on this activity. Its
 * confirmExit asks with a yes/no dialog and, on yes, opens the screen built by
 * AppUtils.buildScreenIntent(context, 1, 0). It clears the activities above that screen, then
 * finishes this one with a slide-right animation. Subclasses must implement onSelect.
 */
package app.model;

import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

public abstract class SwipeTabActivity extends TabActivity implements OnSelectListener {

  /**
   * Gesture detector
   */
  private GestureDetector gestureDetector = new GestureDetector(new TouchGestureListener(this));   
         
  /**
   * Standard onTouchEvent
   * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Android calls this only for touches that no view consumed, and returning false leaves the
    // event unhandled.
    return gestureDetector.onTouchEvent(event);
  }

  public void confirmExit() {
      // Captured here because inside the anonymous listener, this refers to the listener and not
      // the activity.
      Context context = this;
      AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO,new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              if(which == DialogInterface.BUTTON_POSITIVE) {

                  Intent intent = AppUtils.buildScreenIntent(context, 1, 0);
                  // If the target activity is already in the task, the activities above it are
                  // closed rather than a new copy being stacked.
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(intent);
                  finish();
                  // Called right after startActivity and finish so the slide animation replaces
                  // the default transition.
                  overridePendingTransition(de.bravonor.baumobil.R.anim.slide_right_in, R.anim.slide_right_out);


              }
          }});
  }
}
