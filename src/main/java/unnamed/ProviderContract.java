/*
 * Combines dispatching and disposal with a disposable handle accessor and a two-argument process
 * operation.
 */
package unnamed;

public interface ProviderContract extends Dispatcher, Disposable {
    ProviderHandle handle();
    Object process(Object first, Object second);

    public interface ProviderHandle extends HandleBase, Disposable {
    }
}
