/*
 * Draws a segment as a vertical gradient box with a thin border, then lets the RadioButton draw
 * its centred text on top. Colours are picked on every draw from whether the button is checked, so
 * checking it needs no extra state. The constructor removes the radio circle and sets up the
 * border paint.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.zenvevia.amp.lib.R;

/**
 * One segment of a segmented control: a RadioButton drawn as a gradient box (selected or not
 * selected colours) with its text centred and no radio circle.
 */
public class SegmentedControlButton extends RadioButton {

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF box = new RectF();

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Removes the radio circle, so only the box and the text remain.
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		borderPaint.setColor(getResources().getColor(R.color.seg_section_bkg));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean on = isChecked();
		// Colours are looked up on each draw, so the look always follows the current checked
		// state.
		int start = getResources().getColor(on ? R.color.seg_button_selected_start_color : R.color.seg_button_not_selected_start_color);
		int end = getResources().getColor(on ? R.color.seg_button_selected_end_color : R.color.seg_button_not_selected_end_color);
		// The text colour is set before super.onDraw, which paints the text with it.
		setTextColor(getResources().getColor(on ? R.color.seg_button_selected_text_color : R.color.seg_button_not_selected_text_color));
		box.set(0, 0, getWidth(), getHeight());
		// A new shader is built on every draw, so a change in height still runs the gradient from
		// the top edge to the bottom edge.
		fillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), start, end, Shader.TileMode.CLAMP));
		canvas.drawRect(box, fillPaint);
		// Moving the 1-pixel stroke half a pixel inward keeps the whole border inside the view.
		// Otherwise half of the line would fall outside and be clipped.
		box.inset(0.5f, 0.5f);
		canvas.drawRect(box, borderPaint);
		// Called last, so the text is painted over the box and not hidden by it.
		super.onDraw(canvas);
	}
}
