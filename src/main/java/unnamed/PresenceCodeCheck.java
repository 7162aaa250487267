/*
 * Single validator that reports a code as present only when ErrorCodes.ENTRIES finds an entry for
 * it.
 */
package unnamed;

final class PresenceCodeCheck implements CodeValidator {
    static final CodeValidator INSTANCE = new PresenceCodeCheck();

    private PresenceCodeCheck() {
    }

    @Override
    public final boolean isPresent(int code) {
        return ErrorCodes.ENTRIES.find(code) != null;
    }
}
