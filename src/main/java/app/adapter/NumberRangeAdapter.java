/*
 * Wheel adapter mapping between index and value as value = offset + index: for offset 7 and count
 * 10, toValue(3) is 10, toValue(10) is -1 and toIndex(5) clamps to 0, while toIndex has no upper
 * bound.
 */
package app.adapter;

import android.content.Context;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class NumberRangeAdapter extends NumericWheelAdapter {

	private int offset = 0;
	private int count = 23;
	
	public NumberRangeAdapter( Context context, int offset, int count) {
		super(context, offset, count);
		this.offset = offset;
		this.count = count;
	}

	@Override

	public int getCount() {
		return( count);
	}
	
	public int toIndex( int value) {
		int result = value - offset;
		return( result < 0 ? 0 : result);
	}

	public Integer toValue( int index) {
		
		Integer result = -1;
		
		if( index >= 0 && index < getCount()) {
			result = offset + index;
		}
		return( result);
	}
}
