/*
 * Converts density-independent pixels to pixels using the display density.
 */
package com.dralafen.rcforb.client.helper;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Resolution converter
 *
 */
public class ResolutionConverter {

	/**
	 * Converts dp to px
	 * @param mContext Activitys' context
	 * @param dp size in dp
	 * @return px
	 */
	public static float dpTodx(Context mContext, int dp) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		float fpixels = dp * metrics.density;
		// Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15.0, and
		// Math.round(15.0) returns 15.
		return (float) Math.round(fpixels);
	}

};
