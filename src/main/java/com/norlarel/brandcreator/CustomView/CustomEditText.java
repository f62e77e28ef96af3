/*
 * EditText that applies asset fonts the same way as the other custom views, caps input length on
 * demand, and reports back-key releases to an optional listener before the input method handles
 * the key. A caller registers an EditTextImeBackListener through setOnEditTextImeBackListener, and
 * onKeyPreIme then passes it this view and its current text.
 */
package com.norlarel.brandcreator.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.norlarel.brandcreator.R;

public class CustomEditText extends EditText {

	Typeface csTypeFace = null;

	public CustomEditText(Context context) {
		super(context);
		csTypeFace = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.normalFont));
		this.setTypeface(csTypeFace);

	}

	/**
	 * Replaces every filter on the view with a single length cap, so any filter set earlier is
	 * dropped; for example, setLimit(20) stops input at 20 characters.
	 */
	public void setLimit(int limit) {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(limit);
		this.setFilters(FilterArray);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the release half of a back press notifies, so the listener fires once per
			// press; with no listener set, nothing is reported.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mOnImeBack != null)
					mOnImeBack.onImeBack(this, getText().toString());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private EditTextImeBackListener mOnImeBack;

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}

	public interface EditTextImeBackListener {
		public abstract void onImeBack(CustomEditText ctrl, String text);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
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
}
