package app.model;

import android.content.Context;
import android.widget.Scroller;

public class SlowScroller extends Scroller {

	/**
	 * In milliseconds. Both startScroll overloads use it, so every scroll lasts 1.5 seconds
	 * whatever the caller asks for.
	 */
	private int duration = 1500;

	public SlowScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Ignore received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Ignore received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
