package com.google.firebase.messaging;

import appcore.AppInstance;

/** Stand-in for Firebase Messaging (a push service, not rebuilt): a holds the app it belongs to. */
public final class FirebaseMessaging {
    public final AppInstance a;

    public FirebaseMessaging(AppInstance a) {
        this.a = a;
    }
}
