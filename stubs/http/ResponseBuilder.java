package http;

/** Stand-in for OkHttp's Response.Builder: exchange is the exchange that read the response. */
public final class ResponseBuilder {
    public Object exchange;
}
