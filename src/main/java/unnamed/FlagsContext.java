/*
 * Value object pairing a non-null Context with optional file overrides; equality and hashing cover
 * both fields.
 */
package unnamed;

import android.content.Context;

final class FlagsContext extends FlagsContextBase {
    private final Context context;
    private final FileOverrides hermeticFileOverrides;
    FlagsContext(Context context, FileOverrides fileOverrides) {
        // A null context throws NullPointerException, while null overrides are accepted.
        if (context != null) {
            this.context = context;
            this.hermeticFileOverrides = fileOverrides;
            return;
        }
        throw new NullPointerException("Null context");
    }

    @Override
    final Context getContext() {
        return this.context;
    }

    @Override
    final FileOverrides getHermeticFileOverrides() {
        return this.hermeticFileOverrides;
    }

    @Override
    public final boolean equals(Object obj) {
        FileOverrides fileOverrides;
        if (obj == this) {
            return true;
        }
        // Compares against any FlagsContextBase through its getters, not only this class; the
        // overrides match when both are null or equal.
        if (obj instanceof FlagsContextBase) {
            FlagsContextBase flagsContextBase = (FlagsContextBase) obj;
            if (this.context.equals(flagsContextBase.getContext()) && ((fileOverrides = this.hermeticFileOverrides) != null ? fileOverrides.equals(flagsContextBase.getHermeticFileOverrides()) : flagsContextBase.getHermeticFileOverrides() == null)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes (contextHash ^ 1000003) * 1000003, then xors in the overrides' hash, which
        // counts as 0 when the overrides are null.
        int hashCode = (this.context.hashCode() ^ 1000003) * 1000003;
        FileOverrides fileOverrides = this.hermeticFileOverrides;
        return hashCode ^ (fileOverrides == null ? 0 : fileOverrides.hashCode());
    }

    @Override
    public final String toString() {
        return "FlagsContext{context=" + this.context + ", hermeticFileOverrides=" + this.hermeticFileOverrides + "}";
    }
}
