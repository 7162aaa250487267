package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's CharSequence.contains with its default-argument mask (bit 2: ignoreCase left out). */
public final class StringSearch {
   private StringSearch() {
   }

   public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
      return StringsKt.contains(text, other, (mask & 2) == 0 && ignoreCase);
   }
}
