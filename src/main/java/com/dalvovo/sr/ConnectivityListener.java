package com.dalvovo.sr;

/**
 * Defines a listener for connectivity events, registered using the addListener() and removeListener() methods,
 * and notified through the methods in this interface.
 * @see DalvoVo
 */
public interface ConnectivityListener {

	/**
	 * Called when the network connectivity changes.
	 */
	public void onConnectivityChanged(boolean connected);
}
