package unnamed;

final class EmptyAction extends LambdaBase implements Action {
  public static final EmptyAction INSTANCE = new EmptyAction();

  EmptyAction() {
    super(0);
  }

  @Override
  public Object invoke() {
    doNothing();
    return UnitValue.INSTANCE;
  }

  public final void doNothing() {}
}
