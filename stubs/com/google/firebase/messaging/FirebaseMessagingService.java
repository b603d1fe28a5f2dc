/*
 * Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is not served
 * here): the app's subclass receives each message through onMessageReceived and new tokens
 * through onNewToken; binding is not supported.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
