/*
 * ContentAdapterBase bound to a host, adding nothing of its own.
 */
package unnamed;

public class ContentAdapter extends ContentAdapterBase {
    public ContentAdapter(AdapterHost adapterHost) {
        super(adapterHost);
    }
}
