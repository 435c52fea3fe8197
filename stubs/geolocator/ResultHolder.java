package geolocator;

import plugin.Result;

/** Stand-in for the geolocator plugin's holder of the Result that a location settings check answers. */
public final class ResultHolder {
    public final Result result;

    public ResultHolder(Result result) {
        this.result = result;
    }
}
