package com.dalvovo.sr.derived;

import android.content.BroadcastReceiver;

/**
 * Receiver for connectivity broadcasts; DalvoVo supplies onReceive.
 */
public abstract class SRNetworkStateReceiver extends BroadcastReceiver {
}
