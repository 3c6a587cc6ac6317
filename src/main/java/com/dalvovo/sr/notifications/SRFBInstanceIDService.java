package com.dalvovo.sr.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.i;
import com.google.firebase.iid.r;
import com.dalvovo.sr.utils.Logger;

public class SRFBInstanceIDService
        extends FirebaseInstanceIdService
{ private static final Logger log = new Logger("SRFBInstanceIDService");

    @Override
    public final void onTokenRefresh() {
        log.logInfo("onTokenRefresh()");

        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        r token = instanceID.b();
        if (token == null || token.b(i.c))
            FirebaseInstanceIdService.a(instanceID.b.a());

        String freshToken = token != null ? token.a : null;
        // Logs only whether a token string was obtained, never its value. A missing token logs
        // "null".
        log.logVerbose("Refreshed token: " + (freshToken != null ? "[received]" : null));
    } // onTokenRefresh()

} // class SRFBInstanceIDService
