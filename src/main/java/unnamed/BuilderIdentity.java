/*
 * One-argument function that returns the AlertDialog.Builder it receives unchanged, so the shared
 * INSTANCE serves as a do-nothing builder customization.
 */
package unnamed;

import android.app.AlertDialog;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BuilderIdentity extends Lambda implements Function1 {
  public static final BuilderIdentity INSTANCE = new BuilderIdentity();

  BuilderIdentity() {
    super(1);
  }

  public final AlertDialog.Builder apply(AlertDialog.Builder builder) {
    Intrinsics.checkNotNullParameter(builder, "");
    return builder;
  }

  @Override
  public Object invoke(Object o) {
    // The cast means a non-builder argument throws ClassCastException, and null fails the not-null
    // check.
    return apply((AlertDialog.Builder) o);
  }
}
