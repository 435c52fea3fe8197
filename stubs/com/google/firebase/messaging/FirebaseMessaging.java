package com.google.firebase.messaging;

import appcore.AppInstance;

/** Stand-in for Firebase Messaging (a push service, not rebuilt): the app it belongs to. */
public final class FirebaseMessaging {
    public final AppInstance app;

    public FirebaseMessaging(AppInstance app) {
        this.app = app;
    }
}
