/*
 * An API call that, when executed, sends its service a request carrying new ClientCallbacks for
 * this call and the handle's request id. A failure's Status is used directly as the result.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class ClientApiCall extends ApiCallBase {
    ClientApiCall(ApiListener listener) {
        super(listener);
    }

    @Override
    protected final void doExecute(ApiClient.ApiClientHandle handle) throws RemoteException {
        final ClientImpl impl = (ClientImpl)handle;
        ClientService service = (ClientService)impl.getService();
        service.request(new ClientCallbacks(this), impl.getRequestId());
    }

    @Override
    protected final ApiResult createFailedResult(Status status) {
        return status;
    }
}
