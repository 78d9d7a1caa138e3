// Stand-in for the ad service, which is not part of this app: shows no ads.
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and leaves the
 * ad container empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout container)
	{
	}

	public static void reset()
	{
	}
}
