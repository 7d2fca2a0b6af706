/*
 * Stand-in for the ad service's view, which is not rebuilt here: a plain view that layout
 * inflation creates and that the game shows and hides. It fetches and shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
