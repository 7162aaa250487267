/*
 * Declares execute, which takes a Continuation, plus a getter for the result.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface Executable {
   Object execute(Continuation continuation);

   Object getResult();
}
