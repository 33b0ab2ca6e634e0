package model;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Shows and hides the entry block of a recording screen (the driver block of ErfassungFahrer, hidden while no
 * driver times are recorded). The block slides in from below when it is shown; hiding takes it away at once.
 */
public class ErfassungController {

    /** How the block moves: {@link #movedown} slides it in from the bottom of the display. */
    public enum Mode {
        movedown
    }

    private final Context context;
    private final View block;
    private final Mode mode;
    private final Animation.AnimationListener listener;
    private final int displayHeight;

    /**
     * @param context       a context
     * @param block         the block's layout
     * @param position      the block shown (index of the entry); the whole block moves, whatever entry it shows
     * @param mode          how the block moves in
     * @param listener      told when the block has slid in; may be null
     * @param displayHeight the display height in pixels: the distance the block slides
     */
    public ErfassungController(Context context, View block, int position, Mode mode, Animation.AnimationListener listener,
                               int displayHeight) {
        this.context = context;
        this.block = block;
        this.mode = mode;
        this.listener = listener;
        this.displayHeight = displayHeight;
    }

    /** Shows the block, sliding it in. */
    public void show() {
        if (block == null) {
            return;
        }
        block.setVisibility(View.VISIBLE);
        // With a display height of 0 or less, the block just appears, without an animation.
        if (mode == Mode.movedown && displayHeight > 0) {
            // Starts displayHeight pixels below the block's place and ends at its place.
            Animation slide = new TranslateAnimation(0, 0, displayHeight, 0);
            // Uses the system's short animation time, or 200 ms without a context.
            slide.setDuration(context != null ? context.getResources().getInteger(android.R.integer.config_shortAnimTime) : 200);
            if (listener != null) {
                // The listener is called only when the block slides. Without an animation it is
                // never told.
                slide.setAnimationListener(listener);
            }
            block.startAnimation(slide);
        }
    }

    /** Hides the block. */
    public void hide() {
        if (block == null) {
            return;
        }
        // Stops a running slide-in, so the block does not keep animating while it is gone.
        block.clearAnimation();
        block.setVisibility(View.GONE);
    }
}
