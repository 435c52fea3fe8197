package encoders;

/** Stand-in for Firebase encoders' DataEncoder: config is the JSON EncoderConfig it encodes with. */
public final class DataEncoder {
    public final Object config;

    public DataEncoder(Object config) {
        this.config = config;
    }
}
