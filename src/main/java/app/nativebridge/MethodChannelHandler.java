/*
 * Adapts one object to many unrelated callback interfaces. Each instance pairs an integer kind
 * with a target object. Each interface method casts target to the type it needs, and where it
 * switches on kind, that choice also decides what the method does. The work spans several areas: a
 * database cleanup transaction, a gzip JSON POST that returns an HttpResponse, task and location
 * completions, and a large method-call dispatcher. That dispatcher drives Bluetooth LE mesh
 * advertising and scanning, a GATT voice relay, fake-call alarms, voice guarding, SMS, calls and
 * settings screens for a MainActivity. Much of the shared state lives in static fields of MeshBle,
 * BluetoothPttRelay and VoiceTemplates, and in the "matokia_native" SharedPreferences file.
 */
package app.nativebridge;

import alarms.FakeCallScheduler;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;

import apicompat.StatusBarCompat;

import background.BindRequest;
import background.WakeLockHolder;
import background.WorkInitializer;

import cct.CctTransportBackend;
import cct.HttpResponse;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.ViewVisitor;

import compat.ReceiverCompat;

import components.ComponentContainer;
import components.ComponentFactory;

import content.ServiceStarter;

import encoders.DataEncoder;

import encoding.EncodingException;

import errors.ErrorCodes;

import functions.DispatchFunction;

import fused.FusedLocationClient;

import geolocator.PositionCallbacks;
import geolocator.ResultHolder;

import guard.CriticalSection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import json.EncoderConfig;
import json.JsonEncoderContext;

import keyevent.EventResponseHandler;

import location.LocationSettingsResponse;
import location.LocationSettingsStates;

import messages.MessageReply;

import mg.matokia.app.FakeCallReceiver;
import mg.matokia.app.MainActivity;
import mg.matokia.app.ProtectionService;
import mg.matokia.app.R;
import mg.matokia.app.SosTileService;
import mg.matokia.app.VoiceGuardService;

import org.json.JSONException;
import org.json.JSONObject;

import persistence.EventStore;

import plugin.Result;

import proto.BatchedLogRequest;
import proto.LogResponse;

import tasks.TaskRunnable;

import runtime.TransportContext;

import app.mesh.BluetoothPttRelay;
import app.mesh.HelpPhraseListener;
import app.mesh.IntegerConsumer;
import app.mesh.MainActivityAction;
import app.mesh.MainActivityCallback;
import app.mesh.MeshBle;
import app.mesh.MeshScanCallback;
import app.mesh.MeshSosCallback;
import app.mesh.RadarScanCallback;
import app.mesh.SosStateHolder;
import app.mesh.SpeechResultListener;
import app.mesh.TokenAdvertiseCallback;
import app.mesh.VoiceSampler;
import app.mesh.VoiceTemplates;

import scheduling.Uploader;

import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

import transport.TransportHolder;

import util.FakeCallNotifier;

/**
 * One class serves as a view predicate, a critical section, a component factory, a message reply,
 * task listeners and a method-call handler. Only some methods read kind: execute, onComplete and
 * onSuccess branch on it. run, create, reply, apply, onMethodCall and onFailure each assume a
 * single fixed target type. A handler built with a target of the wrong type fails with
 * ClassCastException only when the matching callback fires.
 */
public final class MethodChannelHandler implements OnCompleteListener, ComponentFactory, MessageReply, OnSuccessListener, OnFailureListener, MethodCallHandler, CriticalSection, ViewVisitor {

    /**
     * Selects the branch in execute, onComplete and onSuccess. Values not matched there fall into
     * each switch's default branch rather than being rejected.
     */
    public final int kind;

    /**
     * Holds the object the callbacks act on; its runtime type must match what the invoked method
     * casts it to (a Class array, Uploader, WorkInitializer, MainActivity, and so on).
     */
    public final Object target;

    /**
     * Stores both values without checks, so a mismatched pair is only detected when a callback
     * casts target.
     */
    public MethodChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Treats target as an array of classes and reports whether the view is an instance of any of
     * them; an empty array yields false, and the first matching class ends the loop.
     */
    @Override
    public boolean run(View view) {
        for (Class cls : (Class[]) this.target) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs work for a critical section; kind 15 clears dropped-event records, and every other kind
     * reschedules transport contexts. Both branches return null.
     */
    @Override
    public Object execute() {
        switch (this.kind) {
            // Deletes all rows of log_event_dropped and stamps global_log_event_state with the
            // store's wall-clock time in one transaction, so both changes apply together or not at
            // all.
            case 15: {
                EventStore store = ((Uploader) this.target).metricsStore;
                SQLiteDatabase db = store.getDb();
                // SQLite rolls the transaction back at endTransaction unless
                // setTransactionSuccessful was reached, so an exception from either statement
                // leaves both tables unchanged.
                db.beginTransaction();
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The timestamp is appended to the SQL text as a number; store.wallClock
                    // supplies it, so tests can substitute the clock through the store.
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.getTime()).execute();
                    db.setTransactionSuccessful();
                } finally {
                    // Placed in finally so the transaction is closed even when a statement throws;
                    // the exception still propagates after the rollback.
                    db.endTransaction();
                }
                return null;
            }
            default: {
                // Treats target as a WorkInitializer: its store yields, inside a transaction, an
                // iterable of transport contexts, and each one is handed to its scheduler.
                WorkInitializer initializer = (WorkInitializer) this.target;
                // DispatchFunction(19) is the function run inside the store transaction; its
                // result is cast to an iterable of TransportContext, so it must return that shape.
                for (TransportContext transportContext : (Iterable<TransportContext>) ((EventStore) initializer.store).inTransaction(new DispatchFunction(19))) {
                    ((TransportHolder) initializer.scheduler).schedule(transportContext, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Ignores the container and returns the same target on every call, so the factory always
     * provides one shared instance.
     */
    @Override
    public Object create(ComponentContainer container) {
        return this.target;
    }

    /**
     * Treats target as another MethodChannelHandler whose own target is an EventResponseHandler,
     * and forwards whether the framework handled a key event.
     */
    @Override
    public void reply(Object message) {
        MethodChannelHandler handler = (MethodChannelHandler) this.target;
        // Defaults to false, so a null message, or one without a boolean "handled" entry, reports
        // the event as unhandled.
        boolean handled = false;
        if (message != null) {
            try {
                // The message must be a JSONObject; a missing or non-boolean "handled" key raises
                // JSONException, which is logged instead of rethrown.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((EventResponseHandler) handler.target).onFrameworkResponse(handled);
    }

    /**
     * Sends one batched log request as a gzip-compressed JSON POST and turns the outcome into an
     * HttpResponse. The first argument is the status code, the second a redirect URL, the third
     * the delay the server asks for before the next request. Connection and encoding failures
     * become synthetic 500 and 400 responses. Failures while reading the response propagate as
     * IOException.
     */
    public HttpResponse apply(TransportHolder request) throws IOException {
        CctTransportBackend backend = (CctTransportBackend) this.target;
        URL url = (URL) request.url;
        String tag = ReceiverCompat.getTag("CctTransportBackend");
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        // The cast to HttpURLConnection assumes an http or https URL; openConnection does not
        // contact the server yet.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds (30000 ms), while the read timeout comes from
        // the backend so callers can tune it.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically; 301, 302 and 307 are returned to the caller
        // with the Location URL so it can decide whether to retry there.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        // Announces a gzip request body and accepts a gzip response; the body written below must
        // really be gzip-compressed to match this header.
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.apiKey;
        // The API key header is sent only when the request carries a key; a null key sends the
        // request without it.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try {
            // getOutputStream is where the network connection is actually opened, so connection
            // failures surface here and are caught by the handlers below.
            OutputStream outputStream = connection.getOutputStream();
            try {
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                try {
                    DataEncoder encoder = backend.dataEncoder;
                    BatchedLogRequest requestBody = (BatchedLogRequest) request.requestBody;
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                    EncoderConfig config = (EncoderConfig) encoder.config;
                    // Builds a JSON encoder over a buffered writer that feeds the gzip stream,
                    // configured with the encoder maps, fallback encoder and null-handling flag
                    // from the backend's DataEncoder.
                    JsonEncoderContext encoderContext = new JsonEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
                    encoderContext.add(requestBody);
                    // endNesting closes the JSON document and flush pushes buffered text into the
                    // gzip stream; both must happen before gzipOutputStream.close writes the gzip
                    // trailer, or the body would be truncated.
                    encoderContext.endNesting();
                    encoderContext.jsonWriter.flush();
                } catch (Throwable th) {
                    try {
                        gzipOutputStream.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
                gzipOutputStream.close();
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                }
                throw th;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            ReceiverCompat.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new HttpResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            ReceiverCompat.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new HttpResponse(400, null, 0L);
        }
        // Reading the response code may itself throw IOException; that is not caught here and
        // leaves the method.
        int responseCode = connection.getResponseCode();
        String statusTag = ReceiverCompat.getTag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)));
        }
        ReceiverCompat.logDebug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        ReceiverCompat.logDebug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
        // Redirects carry the Location header as a URL; a missing header makes new URL fail with
        // MalformedURLException.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return new HttpResponse(responseCode, new URL(connection.getHeaderField("Location")), 0L);
        }
        // Any other non-200 status is returned without reading the body, with a zero next-request
        // delay.
        if (responseCode != 200) {
            return new HttpResponse(responseCode, null, 0L);
        }
        InputStream inputStream = connection.getInputStream();
        HttpResponse response;
        try {
            InputStream responseStream;
            // The response is decompressed only when the server declares gzip Content-Encoding;
            // otherwise the raw stream is parsed.
            if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(inputStream);
            } else {
                responseStream = inputStream;
            }
            try {
                // Only nextRequestMillis is taken from the parsed LogResponse; a parse failure
                // closes both streams and is rethrown.
                long nextRequestMillis = LogResponse.fromJson(new BufferedReader(new InputStreamReader(responseStream))).nextRequestMillis;
                response = new HttpResponse(responseCode, null, nextRequestMillis);
            } catch (Throwable th) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                }
                throw th;
            }
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable suppressed) {
                    th.addSuppressed(suppressed);
                }
            }
            throw th;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return response;
    }

    /**
     * Dispatches a finished task by kind. Kinds 0 and 1 reply through a ResultCallback, 5 reports
     * location-settings state, 12 releases a wakeful intent and 13 completes a bind request. Any
     * other kind cancels a ScheduledFuture.
     */
    @Override
    public void onComplete(Task task) {
        switch (this.kind) {
            case 0: {
                // On success the reply list gets null prepended at index 0, so the receiver finds
                // the result slot first followed by whatever wrapped already held. All three
                // callback kinds build the reply the same way.
                ResultCallback callback = (ResultCallback) this.target;
                if (task.isSuccessful()) {
                    switch (callback.kind) {
                        case 0: {
                            ArrayList wrapped = callback.wrapped;
                            wrapped.add(0, null);
                            callback.reply.reply(wrapped);
                            return;
                        }
                        case 1: {
                            ArrayList wrapped = callback.wrapped;
                            wrapped.add(0, null);
                            callback.reply.reply(wrapped);
                            return;
                        }
                        default: {
                            ArrayList wrapped = callback.wrapped;
                            wrapped.add(0, null);
                            callback.reply.reply(wrapped);
                            return;
                        }
                    }
                } else {
                    // On failure the task's exception goes to callback.fail instead of the reply
                    // list.
                    callback.fail(task.getException());
                    return;
                }
            }
            case 1: {
                ResultCallback callback = (ResultCallback) this.target;
                if (task.isSuccessful()) {
                    // The task result is prepended to the reply list and cast by callback kind: 3
                    // expects a CoreResponse, 4 a List, and any other kind a CoreOptions. A result
                    // of a different type throws ClassCastException.
                    Object value = task.getResult();
                    switch (callback.kind) {
                        case 3: {
                            CoreResponse coreResponse = (CoreResponse) value;
                            ArrayList wrapped = callback.wrapped;
                            wrapped.add(0, coreResponse);
                            callback.reply.reply(wrapped);
                            return;
                        }
                        case 4: {
                            List list = (List) value;
                            ArrayList wrapped = callback.wrapped;
                            wrapped.add(0, list);
                            callback.reply.reply(wrapped);
                            return;
                        }
                        default: {
                            CoreOptions options = (CoreOptions) value;
                            ArrayList wrapped = callback.wrapped;
                            wrapped.add(0, options);
                            callback.reply.reply(wrapped);
                            return;
                        }
                    }
                } else {
                    callback.fail(task.getException());
                    return;
                }
            }
            case 5: {
                // Answers a location-settings check through the plugin Result held by the target.
                Result result = ((ResultHolder) this.target).result;
                if (!task.isSuccessful()) {
                    // A failed settings task is reported as locationServicesDisabled rather than
                    // passing the task's exception through.
                    ErrorCodes error = ErrorCodes.locationServicesDisabled;
                    result.error(error.toString(), error.toDescription(), null);
                    return;
                }
                LocationSettingsResponse settingsResponse = (LocationSettingsResponse) task.getResult();
                if (settingsResponse != null) {
                    LocationSettingsStates states = settingsResponse.response.settingsStates;
                    // A null settingsStates counts as neither GPS nor network usable, so the reply
                    // is true if at least one provider is usable.
                    boolean gpsUsable = states != null && states.gpsUsable;
                    boolean networkUsable = states != null && states.networkLocationUsable;
                    result.success(gpsUsable || networkUsable);
                    return;
                }
                // A successful task with a null response is also reported as
                // locationServicesDisabled.
                ErrorCodes error = ErrorCodes.locationServicesDisabled;
                result.error(error.toString(), error.toDescription(), null);
                return;
            }
            case 12:
                // Kind 12 releases the wakeful work tied to the given intent once the task
                // finishes, whether or not it succeeded.
                WakeLockHolder.completeWakefulIntent((Intent) this.target);
                return;
            case 13:
                ((BindRequest) this.target).taskSource.trySetResult(null);
                return;
            default:
                ((ScheduledFuture) this.target).cancel(false);
                return;
        }
    }

    /**
     * Dispatches a method call by name for the MainActivity in target. Each recognized name
     * replies through result, except voiceEnrollSample, which passes result to a worker thread to
     * answer later. Unrecognized names reach notImplemented at the end.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        MainActivity activity = (MainActivity) this.target;
        // Shared fallback used when the phones argument is missing, so syncState and sendSms work
        // with an empty list instead of null.
        List emptyList = CollectionsKt.emptyList();
        // The getClass calls in this method serve only to throw NullPointerException early when a
        // value is null; their result is unused.
        call.getClass();
        String method = call.method;
        // Switches on the method name's hash and then checks equals in each case, so a different
        // name that happens to share a hash falls through to break and notImplemented.
        switch (method.hashCode()) {
            case -2085269953:
                if (method.equals("getLaunchAction")) {
                    // Replies with the action MainActivity derives from the intent that launched
                    // the activity.
                    result.success(MainActivity.actionFromIntent(activity.getIntent()));
                    return;
                }
                break;
            case -1916820688:
                if (method.equals("requestExactAlarmPermission")) {
                    // The exact-alarm permission screen exists only from Android 12 (S); on older
                    // versions, or if no activity handles the intent, the call still succeeds with
                    // null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            activity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                        }
                    }
                    result.success(null);
                    return;
                }
                break;
            case -1701897392:
                if (method.equals("showCommunityAlert")) {
                    // Missing arguments fall back to an empty token, the fixed title "Safeguard"
                    // and an empty body, so the alert is shown even with partial arguments.
                    String token = (String) call.argument("token");
                    if (token == null) {
                        token = "";
                    }
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Safeguard";
                    }
                    String body = (String) call.argument("body");
                    SosStateHolder.showIncomingAlert(activity, token, title, body != null ? body : "", true);
                    result.success(null);
                    return;
                }
                break;
            case -1636033572:
                if (method.equals("meshAdvertiseStop")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // Stops the mesh advertisement that meshAdvertiseStart stored in MeshBle.
                    MeshBle.stopAdvertising(applicationContext);
                    result.success(null);
                    return;
                }
                break;
            case -1562852333:
                if (method.equals("resakaConnect")) {
                    activity.getClass();
                    // Installs activity callbacks for link state (kind 2) and playback (kind 3)
                    // before connecting, so events raised during the connection attempt reach the
                    // activity.
                    BluetoothPttRelay.stateListener = new MainActivityCallback(activity, 2);
                    BluetoothPttRelay.playingListener = new MainActivityCallback(activity, 3);
                    // Connects to the device stored in MeshBle.connectedDevice; with none stored
                    // the call replies false without touching any existing client connection.
                    BluetoothDevice device = MeshBle.connectedDevice;
                    if (device == null) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // Closes any previous client GATT first so only one client link exists at a
                    // time.
                    BluetoothPttRelay.closeClientGatt();
                    Log.i("SafeguardResaka", "client: connecting to " + device.getAddress());
                    BluetoothGatt gatt;
                    try {
                        // autoConnect is false for a direct connection attempt, and TRANSPORT_LE
                        // forces Bluetooth LE; exceptions such as a missing permission are logged
                        // and treated as a failed connect.
                        gatt = device.connectGatt(applicationContext, false, BluetoothPttRelay.linkCallback, BluetoothDevice.TRANSPORT_LE);
                    } catch (Exception e) {
                        Log.e("SafeguardResaka", "connectGatt failed: " + e.getMessage());
                        gatt = null;
                    }
                    BluetoothPttRelay.clientGatt = gatt;
                    // True means connectGatt returned a handle and the connection was started; the
                    // link state itself arrives later through BluetoothPttRelay.linkCallback.
                    result.success(Boolean.valueOf(gatt != null));
                    return;
                }
                break;
            case -1385675384:
                // Opens the voice relay's GATT server once; a second call while
                // BluetoothPttRelay.gattServer is set replies true without rebuilding anything.
                if (method.equals("resakaServerStart")) {
                    activity.getClass();
                    BluetoothPttRelay.stateListener = new MainActivityCallback(activity, 2);
                    BluetoothPttRelay.playingListener = new MainActivityCallback(activity, 3);
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    boolean serverUp;
                    if (BluetoothPttRelay.gattServer == null) {
                        serverUp = false;
                        BluetoothManager bluetoothManager = applicationContext.getSystemService(BluetoothManager.class);
                        if (bluetoothManager != null) {
                            BluetoothGattServer server;
                            try {
                                // BluetoothPttRelay.pendingWrites is passed as the server
                                // callback, so incoming writes and connection events are handled
                                // there.
                                server = bluetoothManager.openGattServer(applicationContext, BluetoothPttRelay.pendingWrites);
                            } catch (Exception e) {
                                Log.e("SafeguardResaka", "server open failed: " + e.getMessage());
                                server = null;
                            }
                            if (server != null) {
                                // The primary service carries two characteristics: one the client
                                // subscribes to for notifications, and one the client writes to,
                                // with or without a response.
                                BluetoothGattService service = new BluetoothGattService(BluetoothPttRelay.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                                BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(BluetoothPttRelay.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                                // The client characteristic configuration descriptor must be
                                // readable and writable so a client can enable notifications on
                                // the notify characteristic.
                                notifyChar.addDescriptor(new BluetoothGattDescriptor(BluetoothPttRelay.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                                BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(BluetoothPttRelay.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                                service.addCharacteristic(notifyChar);
                                service.addCharacteristic(writeChar);
                                server.addService(service);
                                // The server and notify characteristic are published only after
                                // the service is added, so other code never sees a half-built
                                // server.
                                BluetoothPttRelay.gattServer = server;
                                BluetoothPttRelay.notifyCharacteristic = notifyChar;
                                Log.i("SafeguardResaka", "voice server UP");
                                serverUp = true;
                            }
                        }
                    } else {
                        serverUp = true;
                    }
                    result.success(Boolean.valueOf(serverUp));
                    return;
                }
                break;
            case -1349819184:
                // Returns and clears the SOS data saved natively under the pending* keys, so each
                // saved entry is delivered once.
                if (method.equals("takePendingNativeSos")) {
                    activity.getClass();
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("matokia_native", Context.MODE_PRIVATE);
                    sharedPreferences.getClass();
                    String token = sharedPreferences.getString("pendingToken", "");
                    if (token == null) {
                        token = "";
                    }
                    Map pending;
                    // An empty stored token means nothing is pending, and the reply is null
                    // instead of a map.
                    if (token.length() == 0) {
                        pending = null;
                    } else {
                        String latText = sharedPreferences.getString("pendingLat", "");
                        latText.getClass();
                        // Coordinates are stored as text; values that do not parse as a double
                        // become null in the reply.
                        Double lat = StringsKt.toDoubleOrNull(latText);
                        String lngText = sharedPreferences.getString("pendingLng", "");
                        lngText.getClass();
                        Double lng = StringsKt.toDoubleOrNull(lngText);
                        Pair[] entries = new Pair[4];
                        long timestamp = sharedPreferences.getLong("pendingTs", 0L);
                        // All four keys are removed before replying; apply writes asynchronously,
                        // but the values were already read into locals.
                        sharedPreferences.edit().remove("pendingToken").remove("pendingTs").remove("pendingLat").remove("pendingLng").apply();
                        entries[0] = new Pair("token", token);
                        entries[1] = new Pair("ts", Long.valueOf(timestamp));
                        entries[2] = new Pair("lat", lat);
                        entries[3] = new Pair("lng", lng);
                        // The reply map holds token, ts (0 if no timestamp was stored), lat and
                        // lng.
                        pending = MapsKt.mapOf(entries);
                    }
                    result.success(pending);
                    return;
                }
                break;
            case -1264207816:
                if (method.equals("voiceEnrolledCount")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // Replies with the number of enrolled voice templates found for this app.
                    result.success(Integer.valueOf(VoiceTemplates.countTemplates(applicationContext)));
                    return;
                }
                break;
            case -1241475899:
                if (method.equals("resakaTalkStop")) {
                    // Clears the recording flag; the push-to-talk thread started by
                    // resakaTalkStart is not joined here.
                    BluetoothPttRelay.recording = false;
                    result.success(null);
                    return;
                }
                break;
            case -1206023187:
                if (method.equals("cancelFakeCall")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // Cancels the fake-call alarm and silences any ringtone, in that order;
                    // ringtoneStop does the same two steps in reverse order.
                    FakeCallScheduler.cancel(applicationContext);
                    FakeCallNotifier.stopRingtone(applicationContext);
                    result.success(null);
                    return;
                }
                break;
            case -1196516312:
                if (method.equals("radarStop")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    MeshBle.stopRadarScan(applicationContext);
                    result.success(null);
                    return;
                }
                break;
            case -1155103990:
                if (method.equals("scheduleFakeCall")) {
                    Integer seconds = (Integer) call.argument("seconds");
                    // Defaults to 15 seconds when the seconds argument is missing.
                    int delaySeconds = seconds != null ? seconds.intValue() : 15;
                    String caller = (String) call.argument("caller");
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // The delay is widened to long before multiplying by 1000 to avoid int
                    // overflow; for example, 15 seconds gives now plus 15000 ms.
                    long triggerAt = System.currentTimeMillis() + ((long) delaySeconds) * 1000;
                    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("matokia_native", Context.MODE_PRIVATE);
                    sharedPreferences.getClass();
                    // Caller name and trigger time are saved so the receiver and fakeCallRemaining
                    // can read them later; a missing caller is stored as an empty string.
                    sharedPreferences.edit().putString("fakeCaller", caller == null ? "" : caller).apply();
                    sharedPreferences.edit().putLong("fakeCallAt", triggerAt).apply();
                    AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                    // The PendingIntent uses a fixed request code and action with
                    // FLAG_UPDATE_CURRENT, so scheduling again updates the same intent, and
                    // AlarmManager replaces the earlier alarm for it.
                    PendingIntent broadcast = PendingIntent.getBroadcast(applicationContext, 1004, new Intent(applicationContext, FakeCallReceiver.class).setAction("mg.matokia.FAKE_CALL"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    broadcast.getClass();
                    try {
                        // Exact alarms are used below Android 12, or when the app is allowed to
                        // schedule them; otherwise an inexact alarm that may still fire in idle
                        // mode is set.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                        } else {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                        }
                    } catch (SecurityException ignored) {
                        // If the exact-alarm call is refused with SecurityException, the inexact
                        // alarm is set instead so the fake call still happens.
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                    }
                    result.success(null);
                    return;
                }
                break;
            case -1049626504:
                if (method.equals("meshScanStart")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    MeshSosCallback meshSosCallback = new MeshSosCallback(activity);
                    boolean started = false;
                    // Without scan permission, a Bluetooth adapter or an LE scanner, the call
                    // replies false and no scan state changes.
                    if (MeshBle.hasScanPermission(applicationContext)) {
                        BluetoothAdapter bluetoothAdapter = MeshBle.getBluetoothAdapter(applicationContext);
                        if (bluetoothAdapter != null) {
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (bluetoothLeScanner != null) {
                                // Stops any earlier primary scan and clears MeshBle.seenTokens
                                // before starting a new one.
                                MeshBle.stopPrimaryScan(applicationContext);
                                MeshBle.seenTokens.clear();
                                // Matches only advertisements whose service data under
                                // MeshBle.SOS_SERVICE_UUID starts with the byte 1. The mask byte
                                // -1 is 0xFF, so all eight bits of that first byte must equal 1,
                                // the version byte that meshAdvertiseStart writes at payload[0].
                                ScanFilter filter = new ScanFilter.Builder().setServiceData(MeshBle.SOS_SERVICE_UUID, new byte[]{1}, new byte[]{-1}).build();
                                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                                MeshScanCallback meshScanCallback = new MeshScanCallback(meshSosCallback);
                                try {
                                    // Scanner and callback are stored only after startScan
                                    // returns, so stopPrimaryScan can stop the same scan later; a
                                    // throwing startScan leaves them as they were and replies
                                    // false.
                                    bluetoothLeScanner.startScan(CollectionsKt.listOf(filter), settings, meshScanCallback);
                                    MeshBle.scanner = bluetoothLeScanner;
                                    MeshBle.scanCallback = meshScanCallback;
                                    Log.i("SafeguardMesh", "scan STARTED");
                                    started = true;
                                } catch (Exception e) {
                                    Log.e("SafeguardMesh", "scan exception: " + e.getMessage());
                                }
                            }
                        }
                    }
                    result.success(Boolean.valueOf(started));
                    return;
                }
                break;
            case -913222715:
                if (method.equals("voiceServiceStop")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // Stops VoiceGuardService; this does not stop the in-activity listener that
                    // startVoiceGuard may have started.
                    applicationContext.stopService(new Intent(applicationContext, VoiceGuardService.class));
                    result.success(null);
                    return;
                }
                break;
            case -865142484:
                if (method.equals("meshScanStop")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    MeshBle.stopPrimaryScan(applicationContext);
                    result.success(null);
                    return;
                }
                break;
            case -515369276:
                if (method.equals("ringtoneStop")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    FakeCallNotifier.stopRingtone(applicationContext);
                    FakeCallScheduler.cancel(applicationContext);
                    result.success(null);
                    return;
                }
                break;
            case -310010987:
                if (method.equals("stopCommunityAlert")) {
                    String token = (String) call.argument("token");
                    if (token == null) {
                        token = "";
                    }
                    activity.getClass();
                    // The notification id is derived from the token: its hash is masked to 0–255
                    // and offset by 20000, so ids fall in 20000–20255, and different tokens can
                    // share an id.
                    activity.getSystemService(NotificationManager.class).cancel((token.hashCode() & 255) + 20000);
                    result.success(null);
                    return;
                }
                break;
            case -182202157:
                if (method.equals("resakaDisconnect")) {
                    // Closes the client GATT link opened by resakaConnect.
                    BluetoothPttRelay.closeClientGatt();
                    result.success(null);
                    return;
                }
                break;
            case 168939519:
                if (method.equals("resakaTalkStart")) {
                    activity.getApplicationContext().getClass();
                    // The active flag keeps a second call from starting a second push-to-talk
                    // thread while one is running.
                    if (!BluetoothPttRelay.active) {
                        BluetoothPttRelay.active = true;
                        BluetoothPttRelay.recording = true;
                        // Starts the work immediately on a non-daemon thread named "resaka-ptt"
                        // with default priority.
                        ThreadsKt.thread(true, false, null, "resaka-ptt", -1, new TaskRunnable(5, null));
                    }
                    result.success(null);
                    return;
                }
                break;
            case 215427291:
                if (method.equals("startProtection")) {
                    Intent intent = new Intent(activity, ProtectionService.class);
                    // From Android 8 (O) the protection service is started as a foreground
                    // service; older versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ServiceStarter.startForegroundService(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                    result.success(null);
                    return;
                }
                break;
            case 223309287:
                if (method.equals("directCall")) {
                    String number = (String) call.argument("number");
                    if (number == null) {
                        number = "";
                    }
                    // The call is placed only for a non-blank number with CALL_PHONE granted;
                    // otherwise the reply is false and nothing is launched.
                    boolean permitted = ReceiverCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
                    if (!StringsKt.isBlank(number) && permitted) {
                        try {
                            // The reply is true once the activity starts; an exception from
                            // startActivity makes it false.
                            activity.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:".concat(number))));
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception ignored) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                    } else {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case 353475194:
                if (method.equals("requestIgnoreBatteryOptimizations")) {
                    try {
                        // Opens the per-app exemption request first; if that fails, the general
                        // battery-optimization settings screen is tried, and a second failure is
                        // ignored. Either way the reply is null.
                        activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {
                        try {
                            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        } catch (Exception ignoredAgain) {
                        }
                    }
                    result.success(null);
                    return;
                }
                break;
            case 363285141:
                if (method.equals("startVoiceGuard")) {
                    Double sensitivityArg = (Double) call.argument("sensitivity");
                    // Sensitivity defaults to 0.5 here, while voiceServiceStart defaults to 0.35.
                    double sensitivity = sensitivityArg != null ? sensitivityArg.doubleValue() : 0.5d;
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // With at least one enrolled template, template matching is used; otherwise a
                    // speech-recognition listener for a help phrase is used instead.
                    if (VoiceTemplates.countTemplates(applicationContext) > 0) {
                        VoiceTemplates.start(applicationContext, sensitivity, new MainActivityAction(activity, 0));
                    } else {
                        // The listener is created once and kept on the activity, so later calls
                        // reuse it.
                        if (activity.speechHolder == null) {
                            activity.speechHolder = new HelpPhraseListener(Objects.requireNonNull(activity.getApplicationContext()), new MainActivityCallback(activity, 0));
                        }
                        HelpPhraseListener helpPhraseListener = activity.speechHolder;
                        if (helpPhraseListener != null) {
                            Context listenerContext = (Context) helpPhraseListener.context;
                            // Recognition starts only if the listener is not already active and
                            // the device offers speech recognition; this keeps a second recognizer
                            // from being created.
                            if (!helpPhraseListener.active && SpeechRecognizer.isRecognitionAvailable(listenerContext)) {
                                helpPhraseListener.active = true;
                                SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(listenerContext);
                                speechRecognizer.setRecognitionListener(new SpeechResultListener(helpPhraseListener));
                                helpPhraseListener.recognizer = speechRecognizer;
                                helpPhraseListener.startListening();
                            }
                        }
                    }
                    result.success(null);
                    return;
                }
                break;
            case 377119867:
                if (method.equals("stopProtection")) {
                    activity.stopService(new Intent(activity, ProtectionService.class));
                    result.success(null);
                    return;
                }
                break;
            case 483467958:
                if (method.equals("syncState")) {
                    List phonesArg = (List) call.argument("phones");
                    // Missing string arguments become empty strings, and cancelSeconds defaults to
                    // 5.
                    List phones = phonesArg == null ? emptyList : phonesArg;
                    String displayName = (String) call.argument("displayName");
                    if (displayName == null) {
                        displayName = "";
                    }
                    String smsTemplate = (String) call.argument("smsTemplate");
                    if (smsTemplate == null) {
                        smsTemplate = "";
                    }
                    String smsNoGpsTemplate = (String) call.argument("smsNoGpsTemplate");
                    if (smsNoGpsTemplate == null) {
                        smsNoGpsTemplate = "";
                    }
                    Integer cancelSecondsArg = (Integer) call.argument("cancelSeconds");
                    int cancelSeconds = cancelSecondsArg != null ? cancelSecondsArg.intValue() : 5;
                    String trackBaseUrl = (String) call.argument("trackBaseUrl");
                    if (trackBaseUrl == null) {
                        trackBaseUrl = "";
                    }
                    activity.getClass();
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("matokia_native", Context.MODE_PRIVATE);
                    sharedPreferences.getClass();
                    // Phones are joined with "|" and no limit (-1), so every entry is kept; a list
                    // of "A" and "B" is stored as "A|B". All values go in one edit applied
                    // together.
                    sharedPreferences.edit().putString("phones", CollectionsKt.joinToString(phones, "|", "", "", -1, "...", null)).putString("displayName", displayName).putString("smsTemplate", smsTemplate).putString("smsNoGpsTemplate", smsNoGpsTemplate).putInt("cancelSeconds", cancelSeconds).putString("trackBaseUrl", trackBaseUrl).apply();
                    result.success(null);
                    return;
                }
                break;
            case 524977717:
                if (method.equals("stopVoiceGuard")) {
                    // Marks the listener inactive, then stops and destroys its recognizer,
                    // ignoring errors from either step, and drops the reference so a later start
                    // builds a new one.
                    HelpPhraseListener helpPhraseListener = activity.speechHolder;
                    if (helpPhraseListener != null) {
                        helpPhraseListener.active = false;
                        try {
                            SpeechRecognizer recognizer = (SpeechRecognizer) helpPhraseListener.recognizer;
                            if (recognizer != null) {
                                recognizer.stopListening();
                            }
                            SpeechRecognizer recognizerToDestroy = (SpeechRecognizer) helpPhraseListener.recognizer;
                            if (recognizerToDestroy != null) {
                                recognizerToDestroy.destroy();
                            }
                        } catch (Exception ignored) {
                        }
                        helpPhraseListener.recognizer = null;
                    }
                    // Template matching is left running while VoiceGuardService.isRunning is set.
                    if (!VoiceGuardService.isRunning) {
                        VoiceTemplates.stop();
                    }
                    result.success(null);
                    return;
                }
                break;
            case 550754370:
                if (method.equals("voiceEnrollSample")) {
                    Integer index = (Integer) call.argument("index");
                    // Recording runs on a new thread with the index (default 0), and VoiceSampler
                    // gets result, so the reply comes from that thread.
                    new Thread(new VoiceSampler(activity, index != null ? index.intValue() : 0, result, 0)).start();
                    return;
                }
                break;
            case 679856099:
                if (method.equals("fakeCallRemaining")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("matokia_native", Context.MODE_PRIVATE);
                    sharedPreferences.getClass();
                    // A stored time of 0 means no fake call is scheduled, and the reply is 0.
                    long callAt = sharedPreferences.getLong("fakeCallAt", 0L);
                    int remainingSeconds = 0;
                    if (callAt != 0) {
                        long remainingMillis = callAt - System.currentTimeMillis();
                        if (remainingMillis > 0) {
                            // Rounds up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2,
                            // and 1000 ms gives 1, so the reply is 0 only when no time remains.
                            remainingSeconds = (int) ((remainingMillis + 999) / 1000);
                        }
                    }
                    result.success(Integer.valueOf(remainingSeconds));
                    return;
                }
                break;
            case 766916929:
                if (method.equals("meshSupported")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    BluetoothAdapter bluetoothAdapter = MeshBle.getBluetoothAdapter(applicationContext);
                    // Mesh is reported as supported only when an adapter exists, is enabled and
                    // supports multiple advertisements.
                    result.success(Boolean.valueOf(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.isMultipleAdvertisementSupported()));
                    return;
                }
                break;
            case 822553544:
                if (method.equals("meshAdvertiseStart")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    String token = (String) call.argument("token");
                    if (token == null) {
                        token = "";
                    }
                    Double lat = (Double) call.argument("lat");
                    Double lng = (Double) call.argument("lng");
                    boolean started;
                    // From Android 12 the BLUETOOTH_ADVERTISE permission is required; without it
                    // the call replies false before touching the adapter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ReceiverCompat.checkSelfPermission(applicationContext, "android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED) {
                        Log.e("SafeguardMesh", "advertise: no permission");
                        started = false;
                    } else {
                        BluetoothAdapter bluetoothAdapter = MeshBle.getBluetoothAdapter(applicationContext);
                        BluetoothLeAdvertiser bluetoothLeAdvertiser;
                        if (bluetoothAdapter != null && (bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser()) != null) {
                            // Any earlier advertisement is stopped first, so only the latest token
                            // is broadcast.
                            MeshBle.stopAdvertising(applicationContext);
                            // The short form, the first four characters plus an ellipsis, is used
                            // for logs and the callback.
                            String shortToken = StringsKt.take(token, 4).concat("\u2026");
                            // A 24-character hex token is packed into 12 raw bytes
                            byte[] tokenBytes;
                            if (token.length() == 24) {
                                try {
                                    tokenBytes = new byte[12];
                                    for (int i = 0; i < 12; i++) {
                                        int charIndex = i * 2;
                                        // Each pair of hex characters forms one byte: for "4f",
                                        // '4' gives 4 << 4 = 64 and 'f' gives 15, so the byte is
                                        // 64 | 15 = 79. A non-hex character throws and leaves
                                        // tokenBytes null.
                                        int high = CharsKt.digitToInt(token.charAt(charIndex), 16) << 4;
                                        tokenBytes[i] = (byte) (CharsKt.digitToInt(token.charAt(charIndex + 1), 16) | high);
                                    }
                                } catch (Exception e) {
                                    tokenBytes = null;
                                }
                            } else {
                                tokenBytes = null;
                            }
                            // Payload: version byte, 12 token bytes, then latitude and longitude in micro-degrees
                            byte[] payload;
                            // An encoding failure (wrong length or a bad hex character) leaves
                            // payload null, which is logged and answered with false.
                            if (tokenBytes == null || tokenBytes.length != 12) {
                                payload = null;
                            } else {
                                // Size 21 = 1 version byte + 12 token bytes + 4 bytes of latitude
                                // + 4 bytes of longitude.
                                payload = new byte[21];
                                payload[0] = 1;
                                System.arraycopy(tokenBytes, 0, payload, 1, 12);
                                // Degrees are multiplied by 1E06 and truncated to int, so -18.9
                                // becomes -18900000; a missing coordinate is written as
                                // Integer.MIN_VALUE. Latitude goes at offset 13 and longitude at
                                // offset 17.
                                MeshBle.writeBigEndianInt(payload, 13, lat != null ? (int) (lat.doubleValue() * 1E06) : Integer.MIN_VALUE);
                                MeshBle.writeBigEndianInt(payload, 17, lng != null ? (int) (lng.doubleValue() * 1E06) : Integer.MIN_VALUE);
                            }
                            if (payload == null) {
                                Log.e("SafeguardMesh", "advertise: encode failed for token=".concat(shortToken));
                                started = false;
                            } else {
                                // Low-latency mode at high transmit power, and connectable, so
                                // peers can also open a GATT link to this device.
                                AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).build();
                                // Device name and transmit power are left out, leaving the
                                // advertisement for the service data payload.
                                AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false).setIncludeTxPowerLevel(false).addServiceData(MeshBle.SOS_SERVICE_UUID, payload).build();
                                TokenAdvertiseCallback advertiseCallback = new TokenAdvertiseCallback(shortToken, payload);
                                try {
                                    bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);
                                    // Advertiser and callback are stored only once
                                    // startAdvertising returns, so stopAdvertising can find them;
                                    // true means the request was made, and the actual start or
                                    // failure is reported to TokenAdvertiseCallback.
                                    MeshBle.advertiser = bluetoothLeAdvertiser;
                                    MeshBle.advertiseCallback = advertiseCallback;
                                    Log.i("SafeguardMesh", "advertise requested, dataLen=" + payload.length);
                                    started = true;
                                } catch (Exception e) {
                                    Log.e("SafeguardMesh", "advertise exception: " + e.getMessage());
                                    started = false;
                                }
                            }
                        } else {
                            Log.e("SafeguardMesh", "advertise: no LE advertiser (BT off?)");
                            started = false;
                        }
                    }
                    result.success(Boolean.valueOf(started));
                    return;
                }
                break;
            case 827196186:
                if (method.equals("canScheduleExactAlarms")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        result.success(Boolean.valueOf(alarmManager.canScheduleExactAlarms()));
                        return;
                    }
                    // Before Android 12 no special exact-alarm permission exists, so the reply is
                    // true.
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 1147822323:
                if (method.equals("requestAddSosTile")) {
                    // Adding a tile programmatically needs Android 13 (TIRAMISU); older versions
                    // reply false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            StatusBarCompat.requestAddTileService(activity.getSystemService(StatusBarManager.class), new ComponentName(activity, SosTileService.class), Icon.createWithResource(activity, R.drawable.ic_sos_tile), activity.getMainExecutor(), new IntegerConsumer());
                            // True means the add-tile request was issued; the user's answer goes
                            // to IntegerConsumer, not to this reply.
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception ignored) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                    } else {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case 1203408352:
                if (method.equals("ringtoneStart")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    FakeCallNotifier.startRingtone(applicationContext);
                    result.success(null);
                    return;
                }
                break;
            case 1562686716:
                if (method.equals("radarStart")) {
                    String token = (String) call.argument("token");
                    if (token == null) {
                        token = "";
                    }
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    MainActivityCallback radarListener = new MainActivityCallback(activity, 1);
                    boolean started = false;
                    if (MeshBle.hasScanPermission(applicationContext)) {
                        BluetoothAdapter bluetoothAdapter = MeshBle.getBluetoothAdapter(applicationContext);
                        if (bluetoothAdapter != null) {
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (bluetoothLeScanner != null) {
                                // Radar uses its own scan slot, separate from the primary mesh
                                // scan, with the same version-1 filter. A restart replaces any
                                // earlier radar scan.
                                MeshBle.stopRadarScan(applicationContext);
                                ScanFilter filter = new ScanFilter.Builder().setServiceData(MeshBle.SOS_SERVICE_UUID, new byte[]{1}, new byte[]{-1}).build();
                                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                                RadarScanCallback radarScanCallback = new RadarScanCallback(token, radarListener);
                                try {
                                    bluetoothLeScanner.startScan(CollectionsKt.listOf(filter), settings, radarScanCallback);
                                    MeshBle.radarScanner = bluetoothLeScanner;
                                    MeshBle.radarCallback = radarScanCallback;
                                    Log.i("SafeguardMesh", "radar STARTED for " + StringsKt.take(token, 4) + "\u2026");
                                    started = true;
                                } catch (Exception e) {
                                    Log.e("SafeguardMesh", "radar exception: " + e.getMessage());
                                }
                            }
                        }
                    }
                    result.success(Boolean.valueOf(started));
                    return;
                }
                break;
            case 1595950495:
                if (method.equals("voiceClearEnrollment")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    // until(0, 5) excludes 5, so template files for indices 0 through 4 are
                    // deleted; the result of each delete is ignored.
                    IntIterator iterator = RangesKt.until(0, 5).iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        int sampleIndex = iterator.nextInt();
                        VoiceTemplates.templateFile(applicationContext, sampleIndex).delete();
                    }
                    result.success(null);
                    return;
                }
                break;
            case 1667228534:
                if (method.equals("voiceGuardAvailable")) {
                    // Replies true without checking the device.
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 1754853631:
                if (method.equals("voiceServiceStart")) {
                    Context applicationContext = activity.getApplicationContext();
                    applicationContext.getClass();
                    Double sensitivityArg = (Double) call.argument("sensitivity");
                    double sensitivity = sensitivityArg != null ? sensitivityArg.doubleValue() : 0.35d;
                    // Sensitivity travels to the service as an intent extra; it is started as a
                    // foreground service from Android 8 onward.
                    Intent intent = new Intent(applicationContext, VoiceGuardService.class).putExtra("sensitivity", sensitivity);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ServiceStarter.startForegroundService(applicationContext, intent);
                    } else {
                        applicationContext.startService(intent);
                    }
                    result.success(null);
                    return;
                }
                break;
            case 1756416540:
                if (method.equals("resakaServerStop")) {
                    try {
                        // Closes the GATT server, ignoring errors, then clears the relay's server,
                        // connected device and notify characteristic so resakaServerStart builds a
                        // fresh server next time.
                        BluetoothGattServer gattServer = BluetoothPttRelay.gattServer;
                        if (gattServer != null) {
                            gattServer.close();
                        }
                    } catch (Exception ignored) {
                    }
                    BluetoothPttRelay.gattServer = null;
                    BluetoothPttRelay.connectedDevice = null;
                    BluetoothPttRelay.notifyCharacteristic = null;
                    // frameSize is put back to 20 together with the other state.
                    BluetoothPttRelay.frameSize = 20;
                    result.success(null);
                    return;
                }
                break;
            case 1979902129:
                if (method.equals("sendSms")) {
                    List phonesArg = (List) call.argument("phones");
                    List phones = phonesArg == null ? emptyList : phonesArg;
                    String message = (String) call.argument("message");
                    // A missing message becomes an empty string; the reply is whatever
                    // SosStateHolder.sendSms returns.
                    result.success(SosStateHolder.sendSms(activity, phones, message == null ? "" : message));
                    return;
                }
                break;
            case 2079768210:
                if (method.equals("isIgnoringBatteryOptimizations")) {
                    PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    // Replies whether this package is exempt from battery optimizations.
                    result.success(Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())));
                    return;
                }
                break;
        }
        // Reached by any name not matched above, including a name whose hash matched a case but
        // whose text differed.
        result.notImplemented();
    }

    /**
     * Reports errorWhileAcquiringPosition to the PositionCallbacks target for any failure, and
     * does not pass on the exception.
     */
    @Override
    public void onFailure(Exception exception) {
        PositionCallbacks callbacks = (PositionCallbacks) this.target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        callbacks.onError(ErrorCodes.errorWhileAcquiringPosition);
    }

    /**
     * Kind 6 reacts to a passed location-settings check by starting position updates; any other
     * kind forwards the value, which must be a Location, to the position callbacks.
     */
    @Override
    public void onSuccess(Object value) {
        switch (this.kind) {
            case 6: {
                FusedLocationClient client = (FusedLocationClient) this.target;
                LocationSettingsResponse settingsResponse = (LocationSettingsResponse) value;
                // The settings response is not inspected; its arrival alone triggers updates with
                // the options already stored in the client.
                client.requestPositionUpdates(client.locationOptions);
                return;
            }
            default:
                ((PositionCallbacks) this.target).onPositionChanged((Location) value);
                return;
        }
    }
}
