/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging is not
 * served here). Only the members the app calls: the installation's registration token, made here
 * from random bytes and kept until deleted, handed back through a gms Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;
    private boolean autoInitEnabled = true;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<String>();
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
        }
        source.setResult(token);
        return source.getTask();
    }

    public synchronized Task<Void> deleteToken() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        token = null;
        source.setResult(null);
        return source.getTask();
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }
}
