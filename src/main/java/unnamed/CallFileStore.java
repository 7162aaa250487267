/*
 * Maps a call id and a file name to a file in a per-call folder inside the app's cache directory.
 * getCallDir resolves the cache root lazily once the app instance exists and can create the call
 * folder. getCallFile URL-encodes the name so it stays a single path element, and
 * getCallFileOrThrow rejects an empty name or a null id.
 */
package unnamed;

import com.dorvetia.main.DorvetiaApp;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public final class CallFileStore {
    public static final CallFileStore INSTANCE = new CallFileStore();
    /**
     * Set on the first lookup made after the app instance exists, then reused.
     */
    private static File cacheDir = null;
    private static final String TAG = CallFileStore.class.getName();


    private CallFileStore() {
    }

    public static final File getCallDir(UUID callId, boolean create) {
        Intrinsics.checkNotNullParameter(callId, "callId");
        // The call files live in a folder of the app's cache directory; every lookup returns null
        // before the app has started.
        if (cacheDir == null && DorvetiaApp.getInstance() != null) {
            cacheDir = new File(DorvetiaApp.getInstance().getCacheDir(), TAG);
        }
        if (cacheDir == null) {
            return null;
        }
        File file = new File(cacheDir, callId.toString());
        if (create && !file.exists()) {
            // mkdirs also creates missing parent folders. With create false, the folder is
            // returned whether or not it exists.
            file.mkdirs();
        }
        return file;
    }

    public static final File getCallFile(UUID callId, String filename, boolean create) {
        Intrinsics.checkNotNullParameter(callId, "callId");
        File callDir = getCallDir(callId, create);
        if (callDir == null) {
            return null;
        }
        try {
            // For the file name a b/c.txt the stored name is a+b%2Fc.txt, which keeps the file
            // inside the call folder.
            return new File(callDir, URLEncoder.encode(filename, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static final File getCallFileOrThrow(UUID callId, String filename) throws FileNotFoundException {
        if (!StringUtils.isNullOrEmpty(filename) && callId != null) {
            // Never creates the folder, and still returns null if the app has not started.
            return getCallFile(callId, filename, false);
        }
        throw new FileNotFoundException();
    }
}
