package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Maps built from {@link Pair}s. */
public final class MapBuilders {
   private MapBuilders() {
   }

   public static HashMap hashMapOf(Pair[] pairs) {
      HashMap map = new HashMap();
      for (Pair pair : pairs) {
         map.put(pair.getFirst(), pair.getSecond());
      }
      return map;
   }

   public static Map mapOf(Pair pair) {
      return Collections.singletonMap(pair.getFirst(), pair.getSecond());
   }
}
