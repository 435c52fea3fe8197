package app.mesh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.speech.SpeechRecognizer;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import appcore.AppInstance;
import codec.StreamCodec;
import components.EventBus;
import connection.ActiveCall;
import connection.PooledConnection;
import connection.RouteFinder;
import events.EventSubscriber;
import http.ResponseBuilder;
import http2.ShutdownError;
import http2.StreamErrorCode;
import http2.StreamResetError;
import messaging.AutoInitHandler;
import settings.DataCollectionSettings;
import tasks.TaskRunnable;

/**
 * Each constructor fills the fields with different types, so a method works only on an instance
 * built by the constructor whose casts it uses. For example, containsHelpPhrase needs the keyword
 * list set by the Context constructor.
 */
public final class HelpPhraseListener {
    public final Object keywords;
    public final Object context;
    public Object listener;
    public Object recognizer;
    public boolean active;

    public HelpPhraseListener(Context context, MainActivityCallback callback) {
        this.context = context;
        this.listener = callback;
        this.keywords = CollectionsKt.listOf(new String[]{"vonjeo", "vonjy", "vonje", "vonjeko", "secours", "au secours", "aidez",
                "a l aide", "help"});
    }

    public HelpPhraseListener(String libraryName, String assetsPath, String libraryDir, String extra, boolean debug) {
        this.context = libraryName == null ? "libapp.so" : libraryName;
        this.listener = assetsPath == null ? "flutter_assets" : assetsPath;
        this.keywords = extra;
        this.recognizer = libraryDir == null ? "" : libraryDir;
        this.active = debug;
    }

    public HelpPhraseListener(ActiveCall call, RouteFinder finder, StreamCodec codec) {
        this.context = call;
        this.listener = finder;
        this.recognizer = codec;
        this.keywords = codec.connection();
    }

    public HelpPhraseListener(FirebaseMessaging messaging, EventSubscriber subscriber) {
        this.keywords = messaging;
        this.context = subscriber;
    }

    /**
     * Returns true as soon as any phrase, after normalising, matches any keyword as a
     * substring. A null list returns false. Normalising lowercases the phrase,
     * turns every character outside a-z into a space, then collapses and trims spaces, so "Help!!"
     * becomes "help".
     */
    public static final boolean containsHelpPhrase(HelpPhraseListener helpListener, ArrayList list) {
        if (list == null) {
                return false;
        }
        Iterator phrases = list.iterator();
        while (phrases.hasNext()) {
                String phrase = (String) phrases.next();
                // Locale.ROOT makes lowercasing independent of the device language.
                String lower = phrase.toLowerCase(Locale.ROOT);
                // keep only letters and spaces, then collapse repeated spaces
                String lettersOnly = Pattern.compile("[^a-z ]").matcher(lower).replaceAll(" ");
                String collapsed = Pattern.compile(" +").matcher(lettersOnly).replaceAll(" ");
                String normalized = StringsKt.trim(collapsed).toString();
                List keywords = (List) helpListener.keywords;
                // With an empty keyword list every phrase is skipped, so the result is false.
                if (keywords.isEmpty()) {
                        continue;
                }
                Iterator keywordIterator = keywords.iterator();
                while (keywordIterator.hasNext()) {
                        if (StringsKt.contains(normalized, (String) keywordIterator.next(), false)) {
                                return true;
                        }
                }
        }
        return false;
    }

    /**
     * This runs its body once per instance, because active is set at the end. It is synchronized
     * so concurrent callers cannot both subscribe a handler. A handler is subscribed only when
     * neither a stored flag nor a manifest flag exists.
     */
    public synchronized void ensureInitialized() {
        if (this.active) {
                return;
        }
        this.recognizer = readAutoInitFlag();
        if (this.recognizer == null) {
                AutoInitHandler handler = new AutoInitHandler(this);
                this.listener = handler;
                ((EventBus) (EventSubscriber) this.context).subscribe(handler);
        }
        this.active = true;
    }

    /**
     * An explicit flag takes precedence. Otherwise the app-wide data collection setting decides,
     * and it is read under that settings object's lock.
     */
    public synchronized boolean isAutoInitEnabled() {
        ensureInitialized();
        Boolean flag = (Boolean) this.recognizer;
        if (flag != null) {
                return flag.booleanValue();
        } else {
                AppInstance app = ((FirebaseMessaging) this.keywords).app;
                app.verifyActive();
                DataCollectionSettings settings = (DataCollectionSettings) app.dataCollection.get();
                synchronized (settings) {
                        return settings.enabled;
                }
        }
    }

    /**
     * Does nothing until active. It asks for partial results, up to 3 alternatives, and offline
     * recognition. A null recognizer is ignored, while a failure to start schedules a retry.
     */
    public void startListening() {
        if (!this.active) {
                return;
        } else {
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", Locale.getDefault());
                intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                intent.putExtra("android.speech.extra.PREFER_OFFLINE", true);
                intent.putExtra("android.speech.extra.MAX_RESULTS", 3);
                try {
                        SpeechRecognizer speechRecognizer = (SpeechRecognizer) this.recognizer;
                        if (speechRecognizer != null) {
                                speechRecognizer.startListening(intent);
                                return;
                        }
                } catch (Exception e) {
                        this.restartListening();
                        return;
                }
                return;
        }
    }

    public void restartListening() {
        if (!this.active) {
                return;
        } else {
                // The retry is posted to the main looper 400 ms later.
                new Handler(((Context) this.context).getMainLooper()).postDelayed(new TaskRunnable(8, this), 400L);
                return;
        }
    }

    /**
     * Sets active and reports the failure to the route finder before updating the connection's
     * counters.
     */
    public void trackFailure(IOException e) {
        this.active = true;
        ((RouteFinder) this.listener).trackFailure(e);
        PooledConnection connection = ((StreamCodec) this.recognizer).connection();
        ActiveCall call = (ActiveCall) this.context;
        // The counters change while holding the connection's monitor.
        synchronized (connection) {
                if (e instanceof StreamResetError) {
                        StreamErrorCode errorCode = ((StreamResetError) e).errorCode;
                        // The first refused stream is tolerated. From the second one on, the
                        // connection takes no new exchanges and the route failure count grows.
                        if (errorCode == StreamErrorCode.REFUSED_STREAM) {
                                connection.refusedStreamCount = connection.refusedStreamCount + 1;
                                if (connection.refusedStreamCount > 1) {
                                        connection.noNewExchanges = true;
                                        connection.routeFailureCount = connection.routeFailureCount + 1;
                                }
                        } else if (errorCode != StreamErrorCode.CANCEL || !call.canceled) {
                                connection.noNewExchanges = true;
                                ++connection.routeFailureCount;
                        }
                } else if (connection.http2Connection == null || e instanceof ShutdownError) {
                        connection.noNewExchanges = true;
                        if (connection.successCount == 0) {
                                PooledConnection.connectFailed(call.client, connection.route, e);
                                ++connection.routeFailureCount;
                        }
                }
        }
    }

    /**
     * Lookup order is the stored "auto_init" preference, then the manifest meta-data. It returns
     * null if neither is present or if the package info cannot be read. 128 is
     * PackageManager.GET_META_DATA, which is needed to fill metaData.
     */
    public Boolean readAutoInitFlag() {
        AppInstance app = ((FirebaseMessaging) this.keywords).app;
        app.verifyActive();
        Context appContext = app.context;
        SharedPreferences preferences = appContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        if (preferences.contains("auto_init")) {
                return Boolean.valueOf(preferences.getBoolean("auto_init", false));
        }
        try {
                PackageManager packageManager = appContext.getPackageManager();
                if (packageManager == null) {
                        return null;
                }
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                        BaseBundle metaData = applicationInfo.metaData;
                        if (metaData != null && metaData.containsKey("firebase_messaging_auto_init_enabled")) {
                                return Boolean.valueOf(applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled"));
                        }
                }
                return null;
        } catch (PackageManager.NameNotFoundException unused) {
                return null;
        }
    }

    /**
     * Tags a non-null builder with this exchange. IOExceptions are recorded through trackFailure
     * before being rethrown, and other exceptions pass through unchanged.
     */
    public ResponseBuilder readResponseHeaders(boolean expectContinue) {
        try {
                ResponseBuilder builder = ((StreamCodec) this.recognizer).readResponseHeaders(expectContinue);
                if (builder != null) {
                        builder.exchange = this;
                }
                return builder;
        } catch (Exception e) {
                if (e instanceof IOException) {
                        trackFailure((IOException) e);
                }
                throw e;
        }
    }
}
