/*
 * Holds a client object, an integer client id and a callback, each set once in the constructor and
 * read directly as public fields.
 */
package unnamed;

public final class ApiCallRegistration {
    public final com.google.android.gms.common.api.internal.y client;
    public final int clientId;
    public final ApiCallback callback;

    public ApiCallRegistration(com.google.android.gms.common.api.internal.y client, int clientId, ApiCallback callback) {
        this.client = client;
        this.clientId = clientId;
        this.callback = callback;
    }
}
