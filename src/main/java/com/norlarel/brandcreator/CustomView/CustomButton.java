/*
 * Button whose typeface comes from an asset font file named by a string resource: both
 * constructors apply the normal font, and boldFont, lightFont and condensedBlackFont swap in
 * another one. Each call builds a new Typeface from the assets before applying it, so nothing is
 * cached between calls.
 */
package com.norlarel.brandcreator.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.norlarel.brandcreator.R;

public class CustomButton extends Button {

	Typeface csTypeFace = null;

	public CustomButton(Context context) {
		super(context);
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

	/**
	 * The XML inflation path applies the same normal font as the code-only constructor.
	 */
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		csTypeFace = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.normalFont));
		this.setTypeface(csTypeFace);
	}
}
