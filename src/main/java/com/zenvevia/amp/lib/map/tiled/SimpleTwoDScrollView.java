/*
 * Scrolls a single child in both axes. Drags move the scroll offset directly, and releases above
 * the minimum fling speed hand off to a Scroller that computeScroll advances frame by frame. Every
 * offset, from drag or fling, goes through scrollTo, which keeps it between 0 and the child size
 * minus the padded view size. onInterceptTouchEvent takes a gesture from children once it moves
 * past the touch slop or lands during a fling.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * FrameLayout that scrolls its content in both directions by drag and fling. Children are
 * measured without limits, so the content may be larger than the view. Subclasses keep the
 * current zoom level in {@link #zoom}.
 */
public class SimpleTwoDScrollView extends FrameLayout {

	protected int zoom;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private float lastX, lastY;
	private boolean dragging;

	public SimpleTwoDScrollView(Context context) {
		super(context);
		init();
	}

	public SimpleTwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SimpleTwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		scroller = new Scroller(getContext());
		setFocusable(true);
		setWillNotDraw(false);
		ViewConfiguration conf = ViewConfiguration.get(getContext());
		touchSlop = conf.getScaledTouchSlop();
		minFlingVelocity = conf.getScaledMinimumFlingVelocity();
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		child.measure(childSpec(child.getLayoutParams().width), childSpec(child.getLayoutParams().height));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		child.measure(childSpec(child.getLayoutParams().width), childSpec(child.getLayoutParams().height));
	}

	/**
	 * Fixed sizes are imposed exactly; MATCH_PARENT and WRAP_CONTENT, both negative, become
	 * UNSPECIFIED so the child can outgrow the view.
	 */
	private static int childSpec(int size) {
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	private int getMaxScrollX() {
		int content = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
		// Example: a 1000-pixel child in a 400-pixel view with 20 padding on each side gives 1000
		// - 360 = 640; a smaller child gives 0, so there is no scrolling.
		return Math.max(0, content - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getMaxScrollY() {
		int content = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		return Math.max(0, content - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A touch that lands while a fling is still running is intercepted at once, so it
			// stops the fling instead of reaching a child.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
				// Resetting the last point when dragging starts keeps onTouchEvent from jumping by
				// the slop distance on its first move.
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Offsets are last minus current because content moves opposite to the finger:
			// dragging 30 pixels right lowers scrollX by 30.
			int dx = (int) (lastX - ev.getX());
			int dy = (int) (lastY - ev.getY());
			lastX = ev.getX();
			lastY = ev.getY();
			scrollTo(getScrollX() + dx, getScrollY() + dy);
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			int vx = (int) velocityTracker.getXVelocity();
			int vy = (int) velocityTracker.getYVelocity();
			if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
				// Velocities are negated for the same reason, and the fling is bounded to the same
				// range that scrollTo clamps to.
				scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
				invalidate();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// The tracker is obtained on the first event of a gesture and returned to the pool
			// here, so each gesture starts with a fresh one.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}
}
