package cct;

import java.net.URL;

/** Stand-in for data transport's CCT HttpResponse: code, redirect target and next request delay. */
public final class HttpResponse {
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public HttpResponse(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
