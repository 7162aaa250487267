package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public abstract class ConfigurationContextKt {
   public static final Context wrapWithConfiguration(Context context) {
      return applyConfigurationForSdk21(context);
   }

   private static final Context applyConfigurationForSdk21(Context context) {
      int sdk = Build.VERSION.SDK_INT;
      // On API 21 and 22 the context is replaced by one built from a fresh Configuration.
      if (Build.VERSION_CODES.LOLLIPOP <= sdk && sdk < Build.VERSION_CODES.M) {
         context = context.createConfigurationContext(new Configuration());
      }
      return context;
   }
}
