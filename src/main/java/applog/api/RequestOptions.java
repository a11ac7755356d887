/*
 * Handed to HeaderProvider.getHeaders on every SDK request, so the headers can depend on the HTTP
 * method.
 */
package applog.api;

/**
 * Describes a request the SDK is about to make, for HeaderProvider.
 */
public final class RequestOptions {

    /** The HTTP method: GET or POST. */
    public final String method;

    public RequestOptions(String method) {
        this.method = method;
    }
}
