/*
 * Each apply stores the value in the target under the fixed key and returns that same target.
 */
package unnamed;

final class ValueAppender implements BundleFunction {
  private final ValueBundle target;
  private final String key;

  public ValueAppender(ValueBundle target, String key) {
    this.target = target;
    this.key = key;
  }

  @Override
  public final ValueBundle apply(StoredValue value) {
    target.put(key, value);
    return target;
  }
}
