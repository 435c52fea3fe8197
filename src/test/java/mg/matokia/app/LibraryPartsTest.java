/*
 * Unit tests for library code compiled into the app. Each test builds the parts by hand and calls
 * them the way their own library would, without MainActivity or the Harness channel. Many go
 * through MethodChannelHandler, which is built from an integer and a target and then invoked
 * through the method that fits that target: execute, apply, onComplete, onSuccess, onFailure,
 * reply, create or run. The tests rely on Robolectric's application, preferences, package manager,
 * SQLite, location and power services. The log upload runs against a JDK HttpServer on a loopback
 * port.
 */
package mg.matokia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;
import app.mesh.HelpPhraseListener;
import app.mesh.VoiceSampler;
import app.nativebridge.CoreResponse;
import app.nativebridge.MethodChannelHandler;
import app.nativebridge.ResultCallback;
import appcore.AppInstance;
import background.BindRequest;
import background.WakeLockHolder;
import background.WorkInitializer;
import binding.ArgumentBinder;
import binding.BindingOwner;
import cct.CctTransportBackend;
import cct.HttpResponse;
import codec.StreamCodec;
import components.EventBus;
import connection.ActiveCall;
import connection.PooledConnection;
import connection.RouteFinder;
import encoders.DataEncoder;
import errors.ErrorCodes;
import fused.FusedLocationClient;
import geolocator.PositionCallbacks;
import geolocator.ResultHolder;
import http.ResponseBuilder;
import http2.ShutdownError;
import http2.StreamErrorCode;
import http2.StreamResetError;
import json.EncoderConfig;
import loader.LoaderManagerImpl;
import loader.LoaderViewModel;
import location.LocationSettingsResponse;
import location.LocationSettingsStates;
import persistence.EventStore;
import proto.BatchedLogRequest;
import runtime.TransportContext;
import scheduling.Uploader;
import settings.DataCollectionSettings;
import tasks.Task;
import transport.TransportHolder;

/** The library parts merged into the app's classes, each called as its library calls it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Auto-init

    private HelpPhraseListener autoInit(DataCollectionSettings settings, EventBus bus) {
        // The settings supplier returns the same object on every call, so changing its enabled
        // field later changes what the listener reports without rebuilding it.
        return new HelpPhraseListener(new FirebaseMessaging(new AppInstance(app, () -> settings)), bus);
    }

    @Test
    public void autoInitFlagPrecedence() {
        DataCollectionSettings settings = new DataCollectionSettings(true);
        EventBus bus = new EventBus();
        HelpPhraseListener check = autoInit(settings, bus);
        assertTrue(check.isAutoInitEnabled());
        // With no stored preference and no manifest flag, the answer follows the data-collection
        // setting as it stands at each check.
        settings.enabled = false;
        assertFalse(check.isAutoInitEnabled());
        // In that case the listener registered exactly one handler on the bus.
        assertEquals(1, bus.handlers.size());
        // A stored auto_init preference decides on its own: the check reports true although the
        // setting is false, and nothing is registered on the bus.
        app.getSharedPreferences("com.google.firebase.messaging", 0).edit().putBoolean("auto_init", true).commit();
        EventBus stored = new EventBus();
        assertTrue(autoInit(settings, stored).isAutoInitEnabled());
        assertTrue(stored.handlers.isEmpty());
        // Clears the preference, so the next check sees only the manifest meta-data flag.
        app.getSharedPreferences("com.google.firebase.messaging", 0).edit().clear().commit();
        Bundle metaData = new Bundle();
        metaData.putBoolean("firebase_messaging_auto_init_enabled", true);
        // Puts the flag into the package info the shadow package manager returns for this app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertTrue(autoInit(settings, new EventBus()).isAutoInitEnabled());
    }

    // Exchange

    private static final class Codec implements StreamCodec {
        /**
         * The connection every exchange on this codec reports. readResponseHeaders returns a fresh
         * ResponseBuilder, or throws failure once a test has set it.
         */
        final PooledConnection connection;
        IOException failure;

        Codec(PooledConnection connection) {
            this.connection = connection;
        }

        @Override
        public PooledConnection connection() {
            return connection;
        }

        @Override
        public ResponseBuilder readResponseHeaders(boolean expectContinue) {
            // failure is a checked IOException that readResponseHeaders does not declare, so it
            // goes out through sneaky unchanged.
            if (failure != null) throw LibraryPartsTest.<RuntimeException>sneaky(failure);
            return new ResponseBuilder();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable leaves with its own type and
        // identity; the caller picks RuntimeException as T only to satisfy the compiler.
        throw (T) thrown;
    }

    @Test
    public void trackFailureCountingRules() {
        // This connection gets a non-null second constructor argument; the route-b connection
        // below gets null.
        PooledConnection http2 = new PooledConnection("route-a", new Object());
        ActiveCall call = new ActiveCall(new HashSet<>());
        HelpPhraseListener exchange = new HelpPhraseListener(call, new RouteFinder(), new Codec(http2));
        // One REFUSED_STREAM does not stop new exchanges; the second one does and counts one
        // failure against the route.
        exchange.trackFailure(new StreamResetError(StreamErrorCode.REFUSED_STREAM));
        assertFalse(http2.noNewExchanges);
        exchange.trackFailure(new StreamResetError(StreamErrorCode.REFUSED_STREAM));
        assertTrue(http2.noNewExchanges);
        assertEquals(1, http2.routeFailureCount);
        // From here on the call stays cancelled: a CANCEL reset is then not counted, while
        // PROTOCOL_ERROR still is.
        call.canceled = true;
        exchange.trackFailure(new StreamResetError(StreamErrorCode.CANCEL));
        assertEquals(1, http2.routeFailureCount);
        exchange.trackFailure(new StreamResetError(StreamErrorCode.PROTOCOL_ERROR));
        assertEquals(2, http2.routeFailureCount);
        // No route is recorded in the call's set until the shutdown error, which adds this
        // connection's route-a.
        assertTrue(call.client.isEmpty());
        exchange.trackFailure(new ShutdownError());
        assertEquals(Collections.singleton("route-a"), call.client);

        PooledConnection http1 = new PooledConnection("route-b", null);
        // With one earlier success on the connection, a plain IOException stops new exchanges but
        // neither counts a route failure nor records route-b.
        http1.successCount = 1;
        new HelpPhraseListener(call, new RouteFinder(), new Codec(http1)).trackFailure(new IOException("reset"));
        assertTrue(http1.noNewExchanges);
        assertEquals(0, http1.routeFailureCount);
        assertFalse(call.client.contains("route-b"));
    }

    @Test
    public void readResponseHeadersTagsOrRecords() {
        Codec codec = new Codec(new PooledConnection("route-c", null));
        RouteFinder finder = new RouteFinder();
        ActiveCall call = new ActiveCall(new HashSet<>());
        HelpPhraseListener exchange = new HelpPhraseListener(call, finder, codec);
        // On success the builder comes back tagged with the exchange that read it.
        assertSame(exchange, exchange.readResponseHeaders(false).exchange);
        codec.failure = new IOException("closed");
        try {
            exchange.readResponseHeaders(false);
            fail();
        } catch (Exception e) {
            // The same exception object is rethrown; before that, the route finder counted it as
            // an other failure and the call's set recorded route-c.
            assertSame(codec.failure, e);
        }
        assertEquals(1, finder.otherFailureCount);
        assertTrue(call.client.contains("route-c"));
    }

    // Log upload

    private HttpResponse upload(int port) throws IOException {
        // Tells the encoder how to write each class: a BatchedLogRequest as {"logRequest": its
        // list} and a TransportContext as {"backend": its name}. The plain "raw" string is written
        // as it is.
        Map<Class<?>, java.util.function.Function<Object, Map<String, Object>>> objects = new HashMap<>();
        objects.put(BatchedLogRequest.class, body -> Collections.singletonMap("logRequest", ((BatchedLogRequest) body).logRequests));
        objects.put(TransportContext.class, context -> Collections.singletonMap("backend", ((TransportContext) context).backendName));
        DataEncoder encoder = new DataEncoder(new EncoderConfig(objects, new HashMap<>(), null, true));
        // Android's HttpURLConnection sends the body as it is written, so getOutputStream connects;
        // the JDK's buffers it unless it streams.
        URL url = new URL(null, "http://127.0.0.1:" + port + "/log", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL target) throws IOException {
                // Reopens the same URL with the default handler; a chunk length of 0 lets the JDK
                // choose its default chunk size.
                HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
                connection.setChunkedStreamingMode(0);
                return connection;
            }
        });
        TransportHolder request = new TransportHolder(url, "key-1",
                new BatchedLogRequest(Arrays.asList(new TransportContext("cct", 1), "raw")));
        // apply runs the upload synchronously and returns the parsed HttpResponse.
        return new MethodChannelHandler(0, new CctTransportBackend(5000, encoder)).apply(request);
    }

    @Test
    public void logUploadAgainstLocalServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> received = new CompletableFuture<>();
        // Held in an array so the handler lambda sees each status the test sets later.
        int[] status = {200};
        server.createContext("/log", exchange -> {
            try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                body.transferTo(text);
                // Records the method, the api key header, the content encoding and the unzipped
                // body as one line. Only the first request's line is kept, because completing an
                // already completed future does nothing.
                received.complete(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-goog-api-key")
                        + " " + exchange.getRequestHeaders().getFirst("Content-encoding") + " " + text.toString("UTF-8"));
            }
            if (status[0] == 302) exchange.getResponseHeaders().add("Location", "http://127.0.0.1/elsewhere");
            byte[] reply = "{\"nextRequestMillis\":1234}".getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which the redirect and error replies use.
            exchange.sendResponseHeaders(status[0], status[0] == 200 ? reply.length : -1);
            if (status[0] == 200) exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            HttpResponse ok = upload(port);
            assertEquals(200, ok.code);
            // The nextRequestMillis field of the JSON reply is carried into the response.
            assertEquals(1234L, ok.nextRequestMillis);
            assertEquals("POST key-1 gzip {\"logRequest\":[{\"backend\":\"cct\"},\"raw\"]}", received.get(5, TimeUnit.SECONDS));
            status[0] = 302;
            // A 302 is reported through redirectUrl, taken from the Location header.
            assertEquals("http://127.0.0.1/elsewhere", upload(port).redirectUrl.toString());
            status[0] = 404;
            assertEquals(404, upload(port).code);
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, and the upload reports code 500 instead of
        // throwing.
        assertEquals(500, upload(port).code);
    }

    // Event store

    @Test
    public void eventStoreCriticalSections() {
        // The store's clock always returns 4242, so any time it writes can be compared exactly.
        EventStore store = new EventStore(app, "events.db", () -> 4242L);
        SQLiteDatabase db = store.getDb();
        // Seeds one dropped-event count, two transport contexts with priorities 0 and 2, and a
        // metrics upload time of zero.
        db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", new Object[]{"src", 1, 3});
        db.execSQL("INSERT INTO transport_contexts (backend_name, priority) VALUES (?, ?)", new Object[]{"cct", 0});
        db.execSQL("INSERT INTO transport_contexts (backend_name, priority) VALUES (?, ?)", new Object[]{"fcm", 2});
        db.execSQL("UPDATE global_log_event_state SET last_metrics_upload_ms = 0");
        // This pass empties log_event_dropped and stamps last_metrics_upload_ms with the clock's
        // 4242.
        new MethodChannelHandler(15, new Uploader(store)).execute();
        try (Cursor dropped = db.rawQuery("SELECT COUNT(*) FROM log_event_dropped", null);
                Cursor stamp = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)) {
            dropped.moveToFirst();
            stamp.moveToFirst();
            assertEquals(0, dropped.getInt(0));
            assertEquals(4242L, stamp.getLong(0));
        }
        TransportHolder scheduler = new TransportHolder(null, null, null);
        // Schedules one entry per stored transport context, two here; the second is fcm at
        // priority 2, recorded with a second value of 1.
        new MethodChannelHandler(1, new WorkInitializer(store, scheduler)).execute();
        assertEquals(2, scheduler.scheduled.size());
        assertEquals(new TransportContext("fcm", 2), scheduler.scheduled.get(1)[0]);
        assertEquals(1, scheduler.scheduled.get(1)[1]);
        store.close();
    }

    // Callbacks

    private static final class Replies implements messages.MessageReply {
        /**
         * Every reply a callback sends, in order, so the test can check that each completion
         * produced exactly one.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void reply(Object message) {
            got.add(message);
        }
    }

    @Test
    public void taskCallbacksReplyOnce() throws Exception {
        Replies replies = new Replies();
        new MethodChannelHandler(0, new ResultCallback(2, replies)).onComplete(new Task("ignored", null));
        // This callback's success reply is a one-element list holding null; the task's result is
        // ignored.
        assertEquals(Collections.singletonList(null), replies.got.get(0));
        new MethodChannelHandler(0, new ResultCallback(0, replies)).onComplete(new Task(null, new IllegalStateException("no app")));
        // A failed task replies with a list whose first element is the exception's simple class
        // name.
        assertEquals("IllegalStateException", ((List) replies.got.get(1)).get(0));
        CoreResponse response = new CoreResponse("[DEFAULT]");
        new MethodChannelHandler(1, new ResultCallback(3, replies)).onComplete(new Task(response, null));
        // Here the first element of the reply is the task's result object itself.
        assertSame(response, ((List) replies.got.get(2)).get(0));

        Harness.Reply located = new Harness.Reply();
        LocationSettingsResponse usable = new LocationSettingsResponse(
                new LocationSettingsResponse.Result(new LocationSettingsStates(false, true)));
        // A LocationSettingsResponse with these states answers success with true.
        new MethodChannelHandler(5, new ResultHolder(located)).onComplete(new Task(usable, null));
        assertEquals(true, located.value);
        List<String> answers = new ArrayList<>();
        plugin.Result counting = new plugin.Result() {
            public void success(Object value) { answers.add("success"); }
            public void error(String code, String message, Object details) { answers.add(code); }
            public void notImplemented() { answers.add("none"); }
        };
        new MethodChannelHandler(5, new ResultHolder(counting)).onComplete(new Task(null, new RuntimeException("off")));
        new MethodChannelHandler(5, new ResultHolder(counting)).onComplete(new Task(null, null));
        // A failed task and a task with neither a result nor an exception both answer with the
        // same error code.
        assertEquals(Arrays.asList("locationServicesDisabled", "locationServicesDisabled"), answers);

        PowerManager.WakeLock lock = app.getSystemService(PowerManager.class).newWakeLock(1, "test");
        lock.acquire();
        WakeLockHolder.wakeLock = lock;
        // The wakeful extra makes completion release the lock held in WakeLockHolder.
        new MethodChannelHandler(12, new Intent().putExtra(WakeLockHolder.EXTRA_WAKEFUL_INTENT, true)).onComplete(new Task());
        assertFalse(lock.isHeld());
        BindRequest bind = new BindRequest();
        new MethodChannelHandler(13, bind).onComplete(new Task());
        // Completion marks the bind request's task source successful.
        assertTrue(bind.taskSource.isSuccessful());
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> timeout = timer.schedule(() -> { }, 1, TimeUnit.HOURS);
        // Completion cancels the pending timeout; the one-hour delay ensures it has not run
        // before.
        new MethodChannelHandler(9, timeout).onComplete(new Task());
        assertTrue(timeout.isCancelled());
        // Shuts the executor down so its thread does not outlive the test.
        timer.shutdown();
    }

    @Test
    public void locationAndKeyEventCallbacks() throws Exception {
        List<Object> events = new ArrayList<>();
        PositionCallbacks callbacks = new PositionCallbacks() {
            public void onPositionChanged(Location location) { events.add(location); }
            public void onError(ErrorCodes errorCode) { events.add(errorCode); }
        };
        FusedLocationClient client = new FusedLocationClient(app, callbacks, LocationManager.GPS_PROVIDER);
        // onSuccess with null starts location updates, which shows up as one GPS listener on the
        // shadow location manager.
        new MethodChannelHandler(6, client).onSuccess(null);
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        new MethodChannelHandler(7, callbacks).onSuccess(fix);
        new MethodChannelHandler(8, callbacks).onFailure(new Exception("none"));
        // A success passes the fix through unchanged, and a failure becomes
        // errorWhileAcquiringPosition.
        assertEquals(Arrays.asList(fix, ErrorCodes.errorWhileAcquiringPosition), events);

        List<Boolean> handled = new ArrayList<>();
        MethodChannelHandler keys = new MethodChannelHandler(0, (keyevent.EventResponseHandler) handled::add);
        // A key event counts as handled only when the JSON sets handled to true; a missing key and
        // a null reply both give false.
        new MethodChannelHandler(0, keys).reply(new JSONObject("{\"handled\":true}"));
        new MethodChannelHandler(0, keys).reply(new JSONObject("{}"));
        new MethodChannelHandler(0, keys).reply(null);
        assertEquals(Arrays.asList(true, false, false), handled);

        // create ignores its argument and returns the wrapped client.
        assertSame(client, new MethodChannelHandler(0, client).create(null));
        MethodChannelHandler visitor = new MethodChannelHandler(0, new Class[]{TextView.class});
        // run reports whether the view is an instance of one of the given classes: Button extends
        // TextView, while a bare View does not.
        assertTrue(visitor.run(new Button(app)));
        assertFalse(visitor.run(new View(app)));
    }

    // Loader manager and binding

    private static final class Owner implements LifecycleOwner {
        @Override
        public Lifecycle getLifecycle() {
            // Nothing in these tests reads the lifecycle.
            return null;
        }
    }

    @Test
    public void loaderManagerKeepsOneModelPerStore() {
        ViewModelStore store = new ViewModelStore();
        Owner owner = new Owner();
        LoaderManagerImpl first = new LoaderManagerImpl(owner, store);
        new LoaderManagerImpl(owner, store);
        // The second manager on the same store reuses the LoaderViewModel the first one put there.
        assertEquals(1, store.map.size());
        assertTrue(store.map.values().iterator().next() instanceof LoaderViewModel);
        // toString shows the manager's hash in hex and the owner's simple class name with its own
        // hex hash.
        assertTrue(first.toString(), first.toString().matches("LoaderManager\\{[0-9a-f]+ in Owner\\{[0-9a-f]+}}"));
    }

    @Test
    public void statementArgumentBinding() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // SQLite's || joins the two bound arguments as text, so a string and a long give "sos44".
        SQLiteStatement statement = db.compileStatement("SELECT ? || ?");
        BindingOwner owner = new BindingOwner(new ArgumentBinder(statement));
        // Each run binds its value at the index it was given: 1 for the string, 2 for the long.
        new VoiceSampler(owner, 1, "sos", 1).run();
        new VoiceSampler(owner, 2, 44L, 1).run();
        assertEquals("sos44", statement.simpleQueryForString());
        db.close();
    }
}
