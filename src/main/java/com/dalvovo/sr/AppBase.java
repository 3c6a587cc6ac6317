package com.dalvovo.sr;

/**
 * Build-wide switches shared through AppConstants.
 */
public interface AppBase {

	/**
	 * Native ads in the feed lists and the banner on feed screens.
	 */
	public final static boolean ADS_ENABLED = true;

}
