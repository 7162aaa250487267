/*
 * Declares a check for whether a Throwable can be handled, and a separate process step.
 */
package unnamed;

public interface ExceptionHandler {
  boolean canHandle(Throwable throwable);

  Object process(Object object);
}
