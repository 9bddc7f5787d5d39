/*
 * Lays out adapter item views left to right from a content offset. onLayout recycles children that
 * have scrolled out of [offset, offset + width), fills the gaps on both sides through obtainView,
 * and learns maxOffset once the last item is attached. If the offset then exceeds it, the offset
 * is clamped and the layout is run once more. Dragging changes the offset directly, a fling runs a
 * Scroller read back in computeScroll, and a tap without a drag clicks the child under it.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out left to right that scrolls sideways by drag and fling. Only the items in view
 * are attached; item views that scroll out are handed back to the adapter as convert views.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** content x of the view's left edge */
	private int offset;
	/**
	 * Unknown until the last item has been attached, so it stays at the maximum int value until
	 * then and does not limit scrolling.
	 */
	private int maxOffset = Integer.MAX_VALUE;
	/** adapter position and content x of the first attached child */
	private int firstPos;
	private int firstLeft;
	/**
	 * Set by the observer; the next layout drops all children but keeps the scroll offset.
	 */
	private boolean dataChanged;
	/**
	 * Detached item views, offered back to the adapter as convert views, oldest first.
	 */
	private final LinkedList<View> recycled = new LinkedList<View>();
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private float downX, lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidated data set also loses the scroll position.
			reset();
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		minFlingVelocity = conf.getScaledMinimumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
		// Views from the previous adapter are not offered to the new one.
		recycled.clear();
		requestLayout();
	}

	private void reset() {
		removeAllViewsInLayout();
		offset = 0;
		maxOffset = Integer.MAX_VALUE;
		firstPos = 0;
		firstLeft = 0;
		scroller.forceFinished(true);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so the item at the position is the first one shown. */
	@Override
	public void setSelection(int position) {
		reset();
		// Each earlier item is measured to add up its width. Example: widths 100 and 120 with
		// position 2 give offset 220. The measured views go to the recycle queue.
		for (int i = 0; adapter != null && i < position && i < adapter.getCount(); i++) {
			View v = obtainView(i);
			offset += v.getMeasuredWidth();
			recycled.add(v);
		}
		firstLeft = offset;
		// The position is capped at the item count, matching the loop above.
		firstPos = Math.min(position, adapter == null ? 0 : adapter.getCount());
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the first item decides it, capped by an AT_MOST limit.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View v = obtainView(0);
			int h = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			}
			// The view used for measuring goes back to the queue for reuse.
			recycled.add(v);
			setMeasuredDimension(getMeasuredWidth(), h);
		}
	}

	private View obtainView(int position) {
		// poll gives null when the queue is empty, so the adapter then creates a new view.
		View v = adapter.getView(position, recycled.poll(), this);
		LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			v.setLayoutParams(lp);
		}
		// Before the first layout the height is 0, and then items are measured with no height
		// limit.
		int h = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		int hSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: h > 0 ? MeasureSpec.makeMeasureSpec(h, lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int wSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(wSpec, hSpec);
		return v;
	}

	private void recycle(View v) {
		removeViewInLayout(v);
		recycled.add(v);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			int keep = offset;
			while (getChildCount() > 0) {
				recycle(getChildAt(0));
			}
			reset();
			dataChanged = false;
			offset = keep;
		}
		int width = getWidth();
		int count = adapter.getCount();
		// Guards against the list having shrunk below the remembered first position.
		firstPos = Math.min(firstPos, count);
		// A second pass runs only when the offset was past the maxOffset found in the first pass.
		// It is clamped and the children are refilled.
		for (int pass = 0; pass < 2; pass++) {
			offset = Math.max(0, Math.min(offset, maxOffset));
			// Children whose right edge is at or left of the offset are no longer visible.
			while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= offset) {
				firstLeft += getChildAt(0).getMeasuredWidth();
				firstPos++;
				recycle(getChildAt(0));
			}
			int right = firstLeft;
			for (int i = 0; i < getChildCount(); i++) {
				right += getChildAt(i).getMeasuredWidth();
			}
			// Children whose left edge is at or past offset + width are no longer visible.
			while (getChildCount() > 0 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= offset + width) {
				right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
				recycle(getChildAt(getChildCount() - 1));
			}
			if (getChildCount() == 0) {
				right = firstLeft;
			}
			// Fills leftwards while the first child still starts right of the view's left edge.
			while (firstPos > 0 && firstLeft > offset) {
				View v = obtainView(--firstPos);
				addViewInLayout(v, 0, v.getLayoutParams(), true);
				firstLeft -= v.getMeasuredWidth();
			}
			int pos = firstPos + getChildCount();
			while (pos < count && right < offset + width) {
				View v = obtainView(pos++);
				addViewInLayout(v, -1, v.getLayoutParams(), true);
				right += v.getMeasuredWidth();
			}
			// Known only once the last item is attached. Example: right 1500 with width 480 gives
			// 1020; content narrower than the view gives 0.
			maxOffset = pos >= count ? Math.max(0, right - width) : Integer.MAX_VALUE;
			if (offset <= maxOffset) {
				break;
			}
		}
		// Screen x of the first child, the content x minus the scroll offset plus padding.
		int x = firstLeft - offset + getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private void scrollToOffset(int newOffset) {
		// The offset is kept between 0 and maxOffset; the next layout then moves the children.
		offset = Math.max(0, Math.min(newOffset, maxOffset));
		requestLayout();
	}

	@Override
	public void computeScroll() {
		// Each animation frame moves the offset to the Scroller's position and asks for another
		// frame until the fling ends.
		if (scroller.computeScrollOffset()) {
			scrollToOffset(scroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch during a fling stops it and counts as a drag, so the tap does not click an
			// item.
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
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
			downX = lastX = ev.getX();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Moving the finger left (smaller x) raises the offset and shows later items.
				scrollToOffset(offset + (int) (lastX - ev.getX()));
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Velocity in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				int vx = (int) velocityTracker.getXVelocity();
				if (Math.abs(vx) > minFlingVelocity) {
					// The content moves opposite to the finger, and the fling is bounded by 0 and
					// maxOffset.
					scroller.fling(offset, 0, -vx, 0, 0, maxOffset, 0, 0);
					invalidate();
				}
			} else {
				clickChildAt((int) ev.getX());
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	private void clickChildAt(int x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child bounds are in this view's coordinates, the same space as the touch x.
			if (x >= child.getLeft() && x < child.getRight()) {
				int position = firstPos + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}
}
