package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public abstract class ConfigurationContextKt {
   public static final Context wrapWithConfiguration(Context $this$wrapWithConfiguration) {
      return applyConfigurationForSdk21($this$wrapWithConfiguration);
   }

   private static final Context applyConfigurationForSdk21(Context $this$applyConfigurationForSdk21) {
      int sdk = Build.VERSION.SDK_INT;
      // On API 21 and 22 the context is replaced by one built from a fresh Configuration.
      if (21 <= sdk && sdk < 23) {
         $this$applyConfigurationForSdk21 = $this$applyConfigurationForSdk21.createConfigurationContext(new Configuration());
      }
      return $this$applyConfigurationForSdk21;
   }
}
