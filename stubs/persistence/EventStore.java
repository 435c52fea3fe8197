package persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.functions.Function1;

/**
 * Stand-in for data transport's SQLiteEventStore, over the tables the app's SQL names: stored
 * transport contexts, dropped-event counts and the global state with the last metrics upload.
 */
public final class EventStore extends SQLiteOpenHelper {
    /** The wall clock that stamps uploads. */
    public interface WallClock {
        long getTime();
    }

    public final WallClock wallClock;

    public EventStore(Context context, String name, WallClock wallClock) {
        super(context, name, null, 1);
        this.wallClock = wallClock;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count BIGINT NOT NULL)");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT PRIMARY KEY)");
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[]{wallClock.getTime()});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /** Runs the function on the database in one transaction and returns its result. */
    public Object inTransaction(Function1 function) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            Object result = function.invoke(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
