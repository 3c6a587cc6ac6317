package com.dalvovo.sr;

/**
 * Loading and menu events that FeedManager sends to the listener of a category.
 */
public interface BaseCallbacks {

	public void initMenu();
	public void initProgress();
	public void ready();
	public void refreshNotifications();
	public void showRetryRequest();
	public void openSweepstakes();

}
