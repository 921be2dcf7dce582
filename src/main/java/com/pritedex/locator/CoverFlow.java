package com.pritedex.locator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// Shell so the theme selection compiles; issue 6 fills it in.
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
