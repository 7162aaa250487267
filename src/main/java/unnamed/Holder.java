/*
 * Declares access to a value, its Class, a count, and a release step.
 */
package unnamed;

public interface Holder {
  Class getType();

  Object get();

  int getCount();

  void release();
}
