/*
 * Immutable, Serializable holder of two values that may be null, with equality, hashing and a
 * "(first, second)" string built from both.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
   private final Object first;
   private final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   public final Object getFirst() {
      return this.first;
   }

   public final Object getSecond() {
      return this.second;
   }

   /**
    * Returns the same fields as the getters, under the componentN names that Kotlin destructuring
    * uses.
    */
   public final Object component1() {
      return this.first;
   }

   public final Object component2() {
      return this.second;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Pair)) {
         return false;
      } else {
         Pair that = (Pair)other;
         // Intrinsics.areEqual compares null-safely, so two pairs that both hold null in the same
         // slot are equal.
         if (!Intrinsics.areEqual(this.first, that.first)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.second, that.second);
         }
      }
   }

   @Override
   public int hashCode() {
      Object value = this.first;
      int firstHash;
      if (value == null) {
         firstHash = 0;
      } else {
         firstHash = value.hashCode();
      }

      // Null counts as 0, and the hash is first * 31 + second: hashes 2 and 3 give 65, and two
      // nulls give 0.
      int result = firstHash * 31;
      value = this.second;
      int secondHash;
      if (value == null) {
         secondHash = 0;
      } else {
         secondHash = value.hashCode();
      }

      return result + secondHash;
   }

   @Override
   public String toString() {
      return "(" + this.first + ", " + this.second + ")";
   }
}
