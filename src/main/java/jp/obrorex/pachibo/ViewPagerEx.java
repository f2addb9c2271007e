/*
 * A ViewPager that can refuse paging in one direction. The setter flags are copied at ACTION_DOWN,
 * so a change in the middle of a gesture waits for the next touch. On each move, the finger's X is
 * compared with the previous X to pick which copied flag applies, and a move in a disabled
 * direction is not intercepted.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerEx extends ViewPager{
	boolean rightSwipeEnabled = true;
	boolean leftSwipeEnabled = true;
	boolean rightSwipeAtDown;
	boolean leftSwipeAtDown;
	float lastTouchX;
	
	public ViewPagerEx (Context context, AttributeSet attrs) {
		super (context, attrs);
	}
	
	public void setRightSwipeEnabled (boolean enabled){
		rightSwipeEnabled = enabled;
	}
	
	public void setLeftSwipeEnabled (boolean enabled){
		leftSwipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		switch (action& MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_DOWN: {
				rightSwipeAtDown = rightSwipeEnabled;
				leftSwipeAtDown = leftSwipeEnabled;
				lastTouchX = ev.getX(0);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// A finger moving left counts as a right swipe here. For example, going from X 200
				// to X 180 gives 200 - 180 = 20 > 0, so rightSwipeAtDown decides.
				boolean rightSwipeOK = ((lastTouchX - ev.getX(0)) > 0)?rightSwipeAtDown:true;
				boolean leftSwipeOK = ((lastTouchX - ev.getX(0)) < 0)?leftSwipeAtDown:true;
				lastTouchX = ev.getX(0);
				if(!rightSwipeOK || !leftSwipeOK) return false;
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

}
