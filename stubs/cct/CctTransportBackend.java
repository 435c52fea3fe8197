package cct;

import encoders.DataEncoder;

/** Stand-in for data transport's CctTransportBackend: its read timeout and request encoder. */
public final class CctTransportBackend {
    public final int readTimeout;
    public final DataEncoder dataEncoder;

    public CctTransportBackend(int readTimeout, DataEncoder dataEncoder) {
        this.readTimeout = readTimeout;
        this.dataEncoder = dataEncoder;
    }
}
