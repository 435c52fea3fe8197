/*
 * Only mode 19 runs, listing each transport context's backend name and priority; other modes
 * throw.
 */
package functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

import runtime.TransportContext;

/** Stand-in for data transport's store lambdas; mode 19 reads every stored transport context. */
public final class DispatchFunction implements Function1 {
    public final int mode;

    public DispatchFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public Object invoke(Object db) {
        if (mode != 19) throw new UnsupportedOperationException("store function " + mode);
        ArrayList<TransportContext> contexts = new ArrayList<>();
        try (Cursor cursor = ((SQLiteDatabase) db).rawQuery("SELECT backend_name, priority FROM transport_contexts", new String[0])) {
            while (cursor.moveToNext()) contexts.add(new TransportContext(cursor.getString(0), cursor.getInt(1)));
        }
        return contexts;
    }
}
