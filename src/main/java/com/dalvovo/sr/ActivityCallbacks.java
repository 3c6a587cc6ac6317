/*
 * Lifecycle hooks an activity sends to its screens: show, hide, back press and refresh.
 */
package com.dalvovo.sr;

public interface ActivityCallbacks extends BaseCallbacks {

	public void onShow();
	public void onHide();
	public void onBackPressed();
	public void onRefresh();

}
