/*
 * Binds by Java type: floats and doubles as doubles, other numbers and booleans as longs;
 * unsupported types throw.
 */
package binding;

import android.database.sqlite.SQLiteProgram;

/** Stand-in for AndroidX SQLite's FrameworkSQLiteProgram: binds one argument by its type. */
public final class ArgumentBinder {
    public final SQLiteProgram program;

    public ArgumentBinder(SQLiteProgram program) {
        this.program = program;
    }

    public void bind(int index, Object value) {
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof byte[]) {
            program.bindBlob(index, (byte[]) value);
        } else if (value instanceof Float || value instanceof Double) {
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            program.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            program.bindLong(index, (Boolean) value ? 1L : 0L);
        } else if (value instanceof String) {
            program.bindString(index, (String) value);
        } else {
            throw new IllegalArgumentException("Argument " + index + " is a " + value.getClass().getSimpleName()
                    + ", which SQLite does not store");
        }
    }
}
