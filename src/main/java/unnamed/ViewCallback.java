/*
 * Receives a View when it is attached, refreshed or detached.
 */
package unnamed;

import android.view.View;

public interface ViewCallback {
    void attachView(View view);
    void refreshView(View view);
    void detachView(View view);
}
