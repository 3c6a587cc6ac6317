/*
 * Handles incoming Firebase Cloud Messaging data messages. It reads title, message and a numeric
 * type from the data payload, then, depending on the type, posts a system notification, stores
 * text in preferences, or sets a session flag. Posting goes through the app's notification manager
 * with an id of type times 100, so a later message of the same type replaces the earlier one. Most
 * branches post only while DalvoVo.isAppAlive() is true, and every branch posts only when message
 * is non-blank.
 */
package com.dalvovo.sr.notifications;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

import java.util.Map;

public class SRFBMessagingService
        extends FirebaseMessagingService
        implements AppConstants
{ private static final Logger log = new Logger("SRFBMessagingService");

    public SRFBMessagingService()
    { } // constructor

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        log.logInfo("onMessageReceived()");

        log.logVerbose("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> messageData = remoteMessage.getData();
        // A message with an absent or empty data payload does nothing here.
        if (messageData != null && !messageData.isEmpty()) {
            log.logVerbose("Message data payload: " + messageData);

            // A missing title becomes the literal "No title", which buildNotification does not
            // treat as blank, so it is shown as the title. A missing message becomes empty, which
            // stops every branch below from posting.
            String title = messageData.containsKey("title")
                    ? messageData.get("title") : "No title";
            log.logVerbose("title: " + title);

            String message = messageData.containsKey("message")
                    ? messageData.get("message") : "";
            log.logVerbose("message: " + message);

        /** FCM message type definitions:
         *      1 - Hourly
         *      3 - Sweepstakes start
         *      4 - Sweepstakes reminder
         *      6 - New version available
         *      7 - Type Message
         */
            if (messageData.containsKey("type")) {
                // A type value that is not an integer throws NumberFormatException out of this
                // method; a type with no case below is parsed and then ignored.
                int messageType = Integer.parseInt(messageData.get("type"));
                log.logVerbose("type: " + messageType);

                // Example: type 4 gives id 400. Because each type has one id, a new message
                // replaces the same-type notification still showing, along with its PendingIntent
                // extras.
                int notificationId = messageType * 100;

                switch (messageType) {
                    case 1:
                        log.logVerbose("EC_HOURLY");

                        // Skip entries that were already shown.
                        if (DalvoVo.isAppAlive()) {
                            // Without an entryId the hourly message is dropped. With one, it is
                            // posted only if DalvoVo has not recorded that entry as shown.
                            if (messageData.containsKey("entryId")
                                    && !DalvoVo.isExclusiveFeedShown(messageData.get("entryId"))) {
                                Bundle bundle = new Bundle();
                                // Every payload entry, including title, message and type, is
                                // copied into the extras that MainActivity receives when the
                                // notification is tapped.
                                for (Map.Entry<String, String> entry : messageData.entrySet()) {
                                    bundle.putString(entry.getKey(), entry.getValue());
                                } // for

                                if (SRUtils.isNotBlank(message)) {
                                    String sound = "default";
                                    DalvoVo.getNotificationManager().sendNotification(notificationId,
                                            title, message, sound, bundle);
                                }
                            } // if
                        }   // session active check
                        break;

                    case 3: {
                        log.logVerbose("SWEEPSTAKES_START");
                        Bundle bundle = new Bundle();
                        for (Map.Entry<String, String> entry : messageData.entrySet()) {
                            bundle.putString(entry.getKey(), entry.getValue());
                        } // for

                        // When session is active show the notification... otherwise flag it for the app.
                        if (DalvoVo.isAppAlive()) {
                            if (SRUtils.isNotBlank(message)) {
                                String sound = "default";
                                DalvoVo.getNotificationManager().sendNotification(notificationId,
                                        title, message, sound, bundle);
                            } // message provided
                        } // if
                        else {
                            // When the app is not alive nothing is posted, and only the session
                            // flag is set.
                            DalvoVo.getSession().flagSweepstakesStart();
                        } // else
                        break;
                    } // sweepstakes start

                    case 4:
                        log.logVerbose("SWEEPSTAKES_REMINDER");
                        // Notification should only be shown if session is active && user is not registered yet.
                        if (DalvoVo.isAppAlive() && !DalvoVo.alreadyRegisteredToday()) {
                            Bundle bundle = new Bundle();
                            for (Map.Entry<String, String> entry : messageData.entrySet()) {
                                bundle.putString(entry.getKey(), entry.getValue());
                            } // for

                            if (SRUtils.isNotBlank(message)) {
                                String sound = "default";
                                DalvoVo.getNotificationManager().sendNotification(notificationId,
                                        title, message, sound, bundle);
                            } // message provided
                        } // if
                        break;

                    case 6:
                        // The version is saved and the message stored under new_version_message
                        // even when the app is not alive; only posting the notification depends on
                        // isAppAlive.
                        if (messageData.containsKey("newVersion")
                                && SRUtils.isNotBlank(message)) {
                            String newVersion = messageData.get("newVersion");
                            DalvoVo.saveNewVersionAvailable(newVersion);
                            SRUtils.setPreference("new_version_message", messageData.get("message"));
                            if (DalvoVo.isAppAlive()) {
                                // This bundle stays empty, so tapping the new-version notification
                                // opens MainActivity with no payload extras.
                                Bundle bundle = new Bundle();

                                if (SRUtils.isNotBlank(message)) {
                                    String sound = "default";
                                    DalvoVo.getNotificationManager().sendNotification(notificationId,
                                            title, message, sound, bundle);
                                }
                            } // active session check
                        } // new version provided
                        break;

                    case 7: {
                        /** Message text and link are saved to preferences. */
                        log.logVerbose("TYPE MESSAGE");

                        // Unlike the other types, type 7 stores its text and link and posts
                        // without checking isAppAlive.
                        if (SRUtils.isNotBlank(message)) {
                            SRUtils.setPreference("new_message", messageData.get("message"));
                        }

                        // The link is stored whenever the key is present, even if the message is
                        // blank and nothing is posted.
                        if (messageData.containsKey("messageLink")) {
                            SRUtils.setPreference("new_message_link", messageData.get("messageLink"));
                        }

                        Bundle bundle = new Bundle();
                        for (Map.Entry<String, String> entry : messageData.entrySet()) {
                            bundle.putString(entry.getKey(), entry.getValue());
                        } // for

                        if (SRUtils.isNotBlank(message)) {
                            String sound = "default";
                            DalvoVo.getNotificationManager().sendNotification(notificationId,
                                    title, message, sound, bundle);
                        }
                        break;
                    } // type message
                } // switch
            } // type provided
            else {
                // A payload without a type is only logged; no notification or preference results.
                log.logError("Notification is missing type field.");
            } // else no type provided
        } // if there is message data

    } // onMessageReceived()

} // class SRFBMessagingService
