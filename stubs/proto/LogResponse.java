package proto;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

/** Stand-in for data transport's LogResponse: when the server wants the next request, in ms. */
public final class LogResponse {
    public final long nextRequestMillis;

    public LogResponse(long nextRequestMillis) {
        this.nextRequestMillis = nextRequestMillis;
    }

    /** Reads nextRequestMillis (a number or a numeric string) from a JSON object; 0 when absent. */
    public static LogResponse fromJson(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        try {
            json.beginObject();
            while (json.hasNext()) {
                if (json.nextName().equals("nextRequestMillis")) {
                    long value = json.peek() == JsonToken.STRING ? Long.parseLong(json.nextString()) : json.nextLong();
                    return new LogResponse(value);
                }
                json.skipValue();
            }
            return new LogResponse(0L);
        } finally {
            json.close();
        }
    }
}
