/*
 * A ListView that claims every touch it receives, passes each dispatched event on to forwardView
 * as well, and reports long presses that land outside all rows. dispatchTouchEvent and
 * onTouchEvent both return true. onTouchEvent feeds each event to a GestureDetector, whose
 * onLongPress does the row test.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public final class TouchListView extends ListView {

	View forwardView;
	LongPressListener listener;
	
	private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			Rect rect = new Rect();
			int count = getChildCount();
			int[] xy = new int[2];
			getLocationOnScreen(xy);
			// Raw screen coordinates minus the list's screen origin give list-relative
			// coordinates, the same frame as the children's hit rectangles.
			int x = (int) e.getRawX() - xy[0], y = (int) e.getRawY() - xy[1];
			
			// only a long press outside every row is reported
			for (int i = 0; i < count; ++i) {
				View v = getChildAt(i);
				v.getHitRect(rect);
				if (rect.contains(x, y)) {
					return;
				}
			}
			// setListener must have been called before a long press can reach this line.
			listener.onOutsideLongPress();
		}
	});
	
	public TouchListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent e) {
		// Returning false never takes events away from the rows.
		return false;
	}
	
	public interface LongPressListener {
		void onOutsideLongPress();
	}
	
	void setListener(LongPressListener l) {
		listener = l;
	}
	
	void setForwardView(View v) {
		forwardView = v;
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent e) {
		// The list handles the event first, then forwardView receives the same event.
		super.dispatchTouchEvent(e);
		if (forwardView != null) {
			forwardView.dispatchTouchEvent(e);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
		// The detector sees every event so that it can detect long presses. forwardView already
		// has the event from dispatchTouchEvent.
		gestureDetector.onTouchEvent(event);
		return true;
	}
};
