/*
 * Touch handling and scrolling share the last touch point. onInterceptTouchEvent takes over a
 * gesture once it moves past the slop, and onTouchEvent turns each move into a scrollTo.
 * smoothScrollTo hands a Scroller to computeScroll, which steps it frame by frame. Every path ends
 * in scrollTo, which clamps the offset with maxScrollX and maxScrollY, so the child's size decides
 * how far it scrolls.
 */
package zaldenix.android.app.appsboxcore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import zaldenix.android.app.appsboxcore.R;

/**
 * Scrolls its one child both ways. A drag past the touch slop scrolls; a touch down is never
 * claimed, and the parent's interception is never blocked, so the parent can still take a touch
 * for dragging items. With fillViewport the child is at least as large as this view.
 */
public class BothScrollView02 extends FrameLayout {

	private final Scroller mScroller;
	private final int mTouchSlop;
	private boolean mFillViewport;
	private boolean mBeingDragged;
	private float mLastX;
	private float mLastY;

	public BothScrollView02(Context context) {
		this(context, null);
	}

	public BothScrollView02(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.bothScrollViewStyle);
	}

	public BothScrollView02(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BothScrollView, defStyle, 0);
		mFillViewport = a.getBoolean(R.styleable.BothScrollView_fillViewport, false);
		a.recycle();
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// The child is measured with no limit in either direction, so it takes its full size and
		// can be larger than this view.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!mFillViewport || getChildCount() == 0) {
			return;
		}
		View child = getChildAt(0);
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		// The child is only ever grown, never shrunk. Example: a view 300 wide with 10 padding on
		// each side leaves 280, so a 200 x 500 child is measured again at exactly 280 x 500.
		if (child.getMeasuredWidth() < width || child.getMeasuredHeight() < height) {
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, child.getMeasuredWidth()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(height, child.getMeasuredHeight()), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Clamps the current offset again after a size change, so a smaller child does not leave
		// the view scrolled past its end.
		scrollTo(getScrollX(), getScrollY());
	}

	private int maxScrollX() {
		if (getChildCount() == 0) {
			return 0;
		}
		// How far the child overflows the padded inside, never negative: a 1000-wide child in a
		// 400-wide view without padding gives 600.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int maxScrollY() {
		if (getChildCount() == 0) {
			return 0;
		}
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	/** Kept inside the child: no scroll past its edges. */
	@Override
	public void scrollTo(int x, int y) {
		// With a limit of 600, x = 700 becomes 600 and x = -5 becomes 0.
		x = Math.max(0, Math.min(x, maxScrollX()));
		y = Math.max(0, Math.min(y, maxScrollY()));
		if (x != getScrollX() || y != getScrollY()) {
			super.scrollTo(x, y);
		}
	}

	public void smoothScrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, maxScrollX()));
		y = Math.max(0, Math.min(y, maxScrollY()));
		// Any running animation is stopped and the new one starts from the current offset, so a
		// new target replaces the old one without a jump.
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving past the slop on either axis starts a drag. The last point is reset here so
			// the first scroll step does not include the slop distance.
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
				mBeingDragged = true;
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		// true hands the rest of the gesture to onTouchEvent; a down alone always returns false.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastX = ev.getX();
			mLastY = ev.getY();
			// A down reaches this method only when no child took it. Claiming it keeps the
			// following moves coming here, and it also stops a running smooth scroll.
			return true;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: a finger moving 10 px left gives mLastX - x = 10, so
			// the offset grows by 10 and the content moves left.
			scrollTo(getScrollX() + (int) (mLastX - ev.getX()), getScrollY() + (int) (mLastY - ev.getY()));
			mLastX = ev.getX();
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
