package unnamed;

/**
 * Holds the provider in use, which starts out as a default instance.
 */
public abstract class DefaultProviderHolder {
    private static final Provider DEFAULT_PROVIDER;

    private static volatile Provider provider;

    static {
        DEFAULT_PROVIDER = new DefaultProvider(null);
        provider = DEFAULT_PROVIDER;
    }

    /**
     * Returns the current {@link Provider}.
     */
    public static Provider getProvider() {
        return provider;
    }

}
