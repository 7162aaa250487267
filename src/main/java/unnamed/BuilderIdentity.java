package unnamed;

import android.app.AlertDialog;

final class BuilderIdentity extends LambdaBase implements CancelHandler {
  public static final BuilderIdentity INSTANCE = new BuilderIdentity();

  BuilderIdentity() {
    super(1);
  }

  public final AlertDialog.Builder apply(AlertDialog.Builder builder) {
    NullChecks.checkParameter(builder, "");
    return builder;
  }

  @Override
  public Object invoke(Object o) {
    return apply((AlertDialog.Builder) o);
  }
}
