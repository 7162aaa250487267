/*
 * Message type holding name, label, version code and description strings, read through getters and
 * a shared default instance. The ProtoMessage base drives it through dynamicMethod, which hands
 * back a new instance, a Builder, message info, the default instance or a lazily built shared
 * parser. The static initializer creates and registers the default instance before any of these
 * paths can use it.
 */
package unnamed;

public final class AppInfoMessage extends ProtoMessage implements ProtoMessageOrBuilder {
    private int bitField0;
    private String name_ = "";
    private String label_ = "";
    private int versionCode_;
    private String description_ = "";
    private static final AppInfoMessage DEFAULT_INSTANCE;
    private static volatile ProtoParser PARSER;

    private AppInfoMessage() {
    }

    public final String getName() {
        return name_;
    }

    public final String getLabel() {
        return label_;
    }

    public final int getVersionCode() {
        return versionCode_;
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // The method number indexes MethodSwitchMap.ORDINALS at method - 1, so numbering starts at
        // 1 and out-of-range numbers throw before the switch; unmapped ordinals throw
        // UnsupportedOperationException.
        switch (MethodSwitchMap.ORDINALS[method - 1]) {
            case 1:
                return new AppInfoMessage();
            case 2:
                return new Builder();
            case 3:
                Object[] objects = {"", "", "", "", ""};
                String info =
                        "";
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // Double-checked locking: the volatile PARSER is read once without a lock and
                // again under the class lock, so concurrent first calls create only one parser.
                ProtoParser parser = PARSER;
                if (parser == null) {
                    synchronized (AppInfoMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new ProtoMessage.DefaultParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends ProtoMessage.Builder implements ProtoMessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

    }

    static {
        AppInfoMessage defaultInstance = new AppInfoMessage();
        DEFAULT_INSTANCE = defaultInstance;
        ProtoMessage.registerDefaultInstance(AppInfoMessage.class, defaultInstance);
    }

    public static AppInfoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
