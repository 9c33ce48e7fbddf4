package com.qihoo.h5game.component;

import android.content.Context;
import android.widget.TextView;

import com.qihoo.h5game.res.ResourceLoader;

/**
 * TextView that shows a GSR image beside its text.
 */
public class H5ImgTextView extends TextView {
	public H5ImgTextView(Context context) {
		super(context);
	}

	/**
	 * Takes PayDialog's style code; no style is defined, so the view keeps its look.
	 */
	public void setStyle(int style) {
	}

	/**
	 * Shows the GSR art resId left of the text; 0 shows none.
	 */
	public void setImageRes(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(
				ResourceLoader.getInstance(getContext()).getDrawable(resId), null, null, null);
	}
}
