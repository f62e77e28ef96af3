/*
 * Clips the canvas to a circle centred in the view, then lets ImageView draw the image inside it,
 * so anything outside the circle is never drawn.
 */
package com.norlarel.brandcreator.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cropped to the largest circle that fits the view.
 */
public class RoundImageView extends ImageView {

	/**
	 * Kept as a field and reset on each draw, so onDraw allocates nothing.
	 */
	private final Path csClipPath = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side. For example, a 200x120 view gets radius 60 centred
		// at (100, 60), so the circle touches the top and bottom edges.
		float fRadius = Math.min(getWidth(), getHeight()) / 2f;
		// addCircle appends to the path, so without the reset, circles from earlier sizes would
		// pile up in the clip.
		csClipPath.reset();
		csClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, fRadius, Path.Direction.CW);
		// The clip must be set before super.onDraw so that the image drawing is limited by it.
		canvas.clipPath(csClipPath);
		super.onDraw(canvas);
	}
}
