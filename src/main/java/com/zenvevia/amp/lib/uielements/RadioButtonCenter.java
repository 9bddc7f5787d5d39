/*
 * Takes the android:button drawable away from the normal CompoundButton drawing and paints it
 * itself, centred. The constructor reads the attribute and clears the superclass button. State
 * changes keep the drawable's state in step with the view, and onDraw centres it over whatever the
 * superclass has drawn.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zenvevia.amp.lib.R;

/**
 * RadioButton whose android:button drawable is drawn in the middle of the view instead of at its
 * left edge (used for icon-only toggle buttons).
 */
public class RadioButtonCenter extends RadioButton {

	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
		buttonDrawable = a.getDrawable(R.styleable.CompoundButton_android_button);
		a.recycle();
		// Without this, the superclass would also draw the drawable at the left edge.
		setButtonDrawable(null);
		if (buttonDrawable != null) {
			// The callback, together with verifyDrawable, lets the drawable's own invalidations
			// redraw this view.
			buttonDrawable.setCallback(this);
			buttonDrawable.setState(getDrawableState());
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			// Redraws so that a checked or pressed change shows at once.
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == buttonDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (buttonDrawable != null) {
			int w = buttonDrawable.getIntrinsicWidth();
			int h = buttonDrawable.getIntrinsicHeight();
			// A drawable with no intrinsic size reports -1, so it is stretched to the whole view.
			if (w < 0) w = getWidth();
			if (h < 0) h = getHeight();
			// Centring example: a 100-pixel-wide view with a 40-pixel drawable gives left = (100 -
			// 40) / 2 = 30, so the drawable spans 30 to 70.
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			buttonDrawable.setBounds(left, top, left + w, top + h);
			buttonDrawable.draw(canvas);
		}
	}
}
