/*
 * Stand-in for the maker's ad service, which is not rebuilt here: it shows no ad. It holds only
 * the members that MainActivity calls; onBackPressed hands on to the rating prompt.
 */
package hundred.five.tools.ads;

import android.app.Activity;

import hf.proworks.soundboosterpro.AppRater;

public class HfAds
{
	public interface OnSplashClose
	{
		void onSplashClose();
	}

	public HfAds(Activity activity, OnSplashClose onSplashClose)
	{
	}

	public void onCreate() {}

	public void onResume() {}

	public void onPause() {}

	public void loadAppNext() {}

	/**
	 * Returns true when the screen may close, false when the rating prompt has just been shown.
	 */
	public boolean onBackPressed(AppRater appRater)
	{
		return appRater.doRate();
	}
}
