package unnamed;

/** The logger under the name the sidebar adapter uses: the same {@link Logger.Tree}. */
public final class AppLog {
    public static final Logger.Tree logger = Logger.INSTANCE;

    private AppLog() {
    }
}
