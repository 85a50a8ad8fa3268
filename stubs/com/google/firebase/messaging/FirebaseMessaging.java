// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers: getToken()
// gives a completed task whose result is a token made once per process.
package com.google.firebase.messaging;

import java.util.UUID;

import p2.i_2;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public i_2<String> getToken() {
        return new i_2<>(token, null);
    }
}
