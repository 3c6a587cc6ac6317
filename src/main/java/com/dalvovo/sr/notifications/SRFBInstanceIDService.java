/*
 * Firebase calls onTokenRefresh when the instance ID token changes; the method fetches the current
 * token and only logs whether one was received.
 */
package com.dalvovo.sr.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalvovo.sr.utils.Logger;

public class SRFBInstanceIDService
        extends FirebaseInstanceIdService
{ private static final Logger log = new Logger("SRFBInstanceIDService");

    @Override
    public final void onTokenRefresh() {
        log.logInfo("onTokenRefresh()");

        // getToken() asks for a new token when there is none.
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        String freshToken = instanceID.getToken();
        // Logs a placeholder rather than the token value itself.
        log.logVerbose("Refreshed token: " + (freshToken != null ? "[received]" : null));
    } // onTokenRefresh()

} // class SRFBInstanceIDService
