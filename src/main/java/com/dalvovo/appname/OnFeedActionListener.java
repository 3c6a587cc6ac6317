/*
 * Declares callbacks a listener implements to hear of an error, a change in loading state and a
 * retry.
 */
package com.dalvovo.appname;

public interface OnFeedActionListener {

    public void onError();

    public void onLoadingChanged(boolean loading);

    public void onRetry();

}
