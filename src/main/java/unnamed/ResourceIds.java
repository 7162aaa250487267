/*
 * Holds three public int resource identifiers, set once in the static initializer.
 */
package unnamed;

public abstract class ResourceIds {
   public static final int primaryResId;
   public static final int secondaryResId;
   public static final int tertiaryResId;

   static {
      primaryResId = 2131361794;
      secondaryResId = 2131361831;
      tertiaryResId = 2131361843;
   }
}
