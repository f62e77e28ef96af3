/*
 * TextView that loads its typeface from an asset font named by a string resource: the constructors
 * apply the normal font and the three font methods replace it, each building a fresh Typeface on
 * every call.
 */
package com.norlarel.brandcreator.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlarel.brandcreator.R;

public class CustomTextView extends TextView {

	Typeface csTypeFace = null;

	public CustomTextView(Context context) {
		super(context);
		// The field initializer runs after super returns and resets csTypeFace to null, so this
		// branch always loads the font.
		if (csTypeFace == null)
			csTypeFace = Typeface.createFromAsset(context.getAssets(),
					context.getString(R.string.normalFont));
		this.setTypeface(csTypeFace);
	}

	public void boldFont(Context ctx) {
		csTypeFace = Typeface.createFromAsset(ctx.getAssets(),
				ctx.getString(R.string.boldFont));
		this.setTypeface(csTypeFace);
	}

	public void lightFont(Context ctx) {
		csTypeFace = Typeface.createFromAsset(ctx.getAssets(),
				ctx.getString(R.string.lightFont));
		this.setTypeface(csTypeFace);
	}

	public void condensedBlackFont(Context ctx) {
		csTypeFace = Typeface.createFromAsset(ctx.getAssets(),
				ctx.getString(R.string.condensedBlackFont));
		this.setTypeface(csTypeFace);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (csTypeFace == null)
			csTypeFace = Typeface.createFromAsset(context.getAssets(),
					context.getString(R.string.normalFont));
		this.setTypeface(csTypeFace);
	}
}
