/*
 * Hands the outcome of a font load to a FontLoader.Callback on a given Handler. dispatch checks
 * the result's success flag and posts either onLoaded with the typeface or onFailed with the
 * reason, so the callback runs from the handler's queue rather than on the thread calling
 * dispatch.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Handler;

class FontCallbackDispatcher {
    private final FontLoader.Callback callback;
    private final Handler handler;

    FontCallbackDispatcher(FontLoader.Callback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    private void notifyFailure(final int reason) {
        // The callback is copied into a final local so the posted Runnable can capture it.
        final FontLoader.Callback cb = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onFailed(reason);
            }
        });
    }

    private void notifySuccess(final Typeface typeface) {
        final FontLoader.Callback cb = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onLoaded(typeface);
            }
        });
    }

    void dispatch(FontWorker.Result result) {
        if (result.isSuccess()) {
            notifySuccess(result.typeface);
        } else {
            notifyFailure(result.reason);
        }
    }
}
