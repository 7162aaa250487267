/*
 * Abstract read-only view of an access configuration (path, read-only flag, enabled flag, options
 * and access mode) that produces an AccessSpec through build.
 */
package unnamed;

public abstract class AccessConfig {
    /**
     * The shared DEFAULT is disabled, writable, in READ_AND_WRITE mode, and never sets options.
     */
    public static final AccessConfig DEFAULT = new AccessConfigBuilder()
            .setPath("")
            .setReadOnly(false)
            .setEnabled(false)
            .setAccessMode(AccessMode.READ_AND_WRITE)
            .build();

    public abstract String getPath();

    public abstract boolean isReadOnly();

    public abstract boolean isEnabled();

    public abstract AccessOptions getOptions();

    public abstract AccessMode getAccessMode();

    public abstract AccessSpec build();
}
