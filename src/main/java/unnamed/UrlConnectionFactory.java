/*
 * Holds one factory, a DefaultUrlConnectionFactory to start with, which getInstance returns under
 * a class lock. Subclasses open a URLConnection from a URL and a string.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public abstract class UrlConnectionFactory {
    private static UrlConnectionFactory factory = new DefaultUrlConnectionFactory();

    public abstract URLConnection openConnection(URL url, String str) throws IOException;

    public synchronized static UrlConnectionFactory getInstance() {
        return factory;
    }
}
