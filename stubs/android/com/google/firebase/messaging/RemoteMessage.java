// Stand-in for a Firebase push message, built from a Bundle as the real one is: "from" is the
// sender, "gcm.notification.body" the notification text (none for a data message), and every other
// string entry not starting with "google." or "gcm." is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                mData.put(key, (String) value);
            }
        }
        String body = bundle.getString("gcm.notification.body");
        mNotification = body != null ? new Notification(body) : null;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
