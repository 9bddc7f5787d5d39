// Stand-in for CommonsWare's CWAC TouchListView (com.commonsware.cwac.tlv), an Android library project no registry serves.
// A ListView whose rows are dragged to a new place by their grabber view and removed by sliding them sideways.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private static final int SLIDE_RIGHT = 1;
	private static final int SLIDE_LEFT = 2;

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int normalHeight = 64;
	private int grabberId;
	private int removeMode = -1;

	private Bitmap dragBitmap;
	private final Paint dragPaint = new Paint();
	private int dragFrom = INVALID_POSITION;
	private int dragOffsetY;
	private int startX;
	private int dragX;
	private int dragY;

	/**
	 * Unlike the CWAC library, which reads normal height, grabber and remove mode from the view's
	 * XML attributes here, this stub passes attrs only to ListView. Those values stay at 64 px, no
	 * grabber and no removal until setAttrs is called, and with no grabber no drag starts.
	 */
	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(180);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	/** normalHeight: row height in px (also the auto-scroll step); grabberId: the drag handle's id; removeMode: 1 slide right, 2 slide left, other none. */
	public void setAttrs(int normalHeight, int grabberId, int removeMode) {
		this.normalHeight = normalHeight;
		this.grabberId = grabberId;
		this.removeMode = removeMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)
				&& startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION || grabberId == 0)
			return false;
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = row == null ? null : row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != VISIBLE)
			return false;
		Rect hit = new Rect();
		grabber.getDrawingRect(hit);
		if (grabber != row)
			((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, hit);
		if (!hit.contains(x - row.getLeft(), y - row.getTop()) || row.getWidth() <= 0 || row.getHeight() <= 0)
			return false;
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragFrom = pos;
		dragOffsetY = y - row.getTop();
		startX = dragX = x;
		dragY = y;
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null)
			return super.onTouchEvent(ev);
		dragX = (int) ev.getX();
		dragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (dragY < normalHeight)
				smoothScrollBy(-normalHeight / 2, 50);
			else if (dragY > getHeight() - normalHeight)
				smoothScrollBy(normalHeight / 2, 50);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			stopDrag();
			int slid = dragX - startX;
			if (removeListener != null && ((removeMode == SLIDE_RIGHT && slid > getWidth() / 2)
					|| (removeMode == SLIDE_LEFT && -slid > getWidth() / 2))) {
				removeListener.remove(from);
			} else if (dropListener != null) {
				int to = dropPosition();
				if (to != INVALID_POSITION && to != from)
					dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private int dropPosition() {
		int to = pointToPosition(getWidth() / 2, dragY);
		if (to == INVALID_POSITION && getChildCount() > 0) {
			if (dragY < getChildAt(0).getTop())
				to = getFirstVisiblePosition();
			else if (dragY >= getChildAt(getChildCount() - 1).getBottom())
				to = getLastVisiblePosition();
		}
		return to;
	}

	private void stopDrag() {
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		dragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			int left = (removeMode == SLIDE_RIGHT || removeMode == SLIDE_LEFT) ? dragX - startX : 0;
			canvas.drawBitmap(dragBitmap, left, dragY - dragOffsetY, dragPaint);
		}
	}
}
