package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

import encoding.EncodingException;

/**
 * Stand-in for Firebase encoders' JsonValueObjectEncoderContext: add opens the root object and
 * writes its fields, endNesting closes it.
 */
public final class JsonEncoderContext {
    public final JsonWriter jsonWriter;
    private final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
    private final Map<Class<?>, Function<Object, String>> valueEncoders;
    private final Function<Object, Map<String, Object>> fallbackEncoder;
    private final boolean ignoreNullValues;
    private boolean open;

    public JsonEncoderContext(Writer writer, Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders,
            Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncoderContext add(Object root) throws IOException {
        jsonWriter.beginObject();
        open = true;
        writeFields(fieldsOf(root));
        return this;
    }

    public void endNesting() throws IOException {
        if (open) jsonWriter.endObject();
        open = false;
    }

    private Map<String, Object> fieldsOf(Object value) {
        Function<Object, Map<String, Object>> encoder = objectEncoders.get(value.getClass());
        if (encoder == null) encoder = fallbackEncoder;
        if (encoder == null) throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        return encoder.apply(value);
    }

    private void writeFields(Map<String, Object> fields) throws IOException {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() == null && ignoreNullValues) continue;
            jsonWriter.name(field.getKey());
            writeValue(field.getValue());
        }
    }

    /**
     * Unlike the Firebase context, which writes maps as objects and arrays as JSON arrays (byte
     * arrays as Base64), this stub has no case for a Map or an array: such a value falls through
     * to the object encoders like any other type.
     */
    private void writeValue(Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value instanceof Boolean) {
            jsonWriter.value((Boolean) value);
        } else if (value instanceof CharSequence) {
            jsonWriter.value(value.toString());
        } else if (value instanceof Iterable) {
            jsonWriter.beginArray();
            for (Object item : (Iterable<?>) value) writeValue(item);
            jsonWriter.endArray();
        } else if (valueEncoders.containsKey(value.getClass())) {
            jsonWriter.value(valueEncoders.get(value.getClass()).apply(value));
        } else {
            jsonWriter.beginObject();
            writeFields(fieldsOf(value));
            jsonWriter.endObject();
        }
    }
}
