/*
 * Runs a BinderCall, and on SecurityException retries it once with the calling Binder identity
 * cleared.
 */
package unnamed;

import android.os.Binder;

public abstract class BinderCallUtils {
   public static Object callWithIdentityFallback(BinderCall block) {
      Object result;
      try {
         result = block.call();
      } catch (SecurityException e) {
         long identity = Binder.clearCallingIdentity();

         try {
            result = block.call();
         } finally {
            // Restored in finally, so a failing retry still resets the identity before its
            // exception propagates.
            Binder.restoreCallingIdentity(identity);
         }
      }

      return result;
   }
}
