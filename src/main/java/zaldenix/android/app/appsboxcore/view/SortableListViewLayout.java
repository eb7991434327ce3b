/*
 * A LinearLayout that lets an outside object claim its touch events through two optional listener
 * interfaces. Each override asks its listener first; a true result consumes the event, while false
 * or no listener falls back to the normal LinearLayout handling.
 */
package zaldenix.android.app.appsboxcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SortableListViewLayout extends LinearLayout {
	private static final String TAG = SortableListViewLayout.class.getSimpleName();
	
	public interface OnSortableInterceptTouchListener {
		public abstract boolean onInterceptTouchEvent(MotionEvent evt);
	}
	
	public interface OnSortableTouchListener {
		public abstract boolean onTouchEvent(MotionEvent evt);
	}
	
	private OnSortableInterceptTouchListener mInterceptTouchListener;
	private OnSortableTouchListener mTouchListener;
	
	public SortableListViewLayout(Context context) {
		super(context, null);
	}

	public SortableListViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnInterceptTouchListener(OnSortableInterceptTouchListener listener) {
		mInterceptTouchListener = listener;
	}
	
	/**
	 * This overloads View's setOnTouchListener with the custom listener type rather than replacing
	 * it; the listener is called from onTouchEvent below.
	 */
	public void setOnTouchListener(OnSortableTouchListener listener) {
		mTouchListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		boolean ret = false;
		if (mInterceptTouchListener != null) {
			ret = mInterceptTouchListener.onInterceptTouchEvent(evt);
		}
		// Returning true from the intercept listener steals the gesture from child views.
		if (ret == true) { return true; }
		return super.onInterceptTouchEvent(evt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean ret = false;
		if (mTouchListener != null) {
			ret = mTouchListener.onTouchEvent(evt);
		}
		if (ret == true) { return true; }
		return super.onTouchEvent(evt);
	}
}
