/*
 * Value record of one process holding its name, pid, importance and whether it is the default
 * process. Its equals, hashCode and toString all use all four fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ProcessDetails {
    private final int pid;
    private final String processName;
    private final boolean defaultProcess;
    private final int importance;
    public ProcessDetails(String processName, int pid, int importance, boolean defaultProcess) {
        // Only the name is null-checked, because the other fields are primitives.
        Intrinsics.checkNotNullParameter(processName, "processName");
        this.processName = processName;
        this.pid = pid;
        this.importance = importance;
        this.defaultProcess = defaultProcess;
    }

    public final int getImportance() {
        return this.importance;
    }

    public final int getPid() {
        return this.pid;
    }

    public final String getProcessName() {
        return this.processName;
    }

    public final boolean isDefaultProcess() {
        return this.defaultProcess;
    }

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once; otherwise the fields are compared as name, pid,
        // importance, then the flag, returning false at the first difference.
        if (this != other) {
            if (!(other instanceof ProcessDetails)) {
                return false;
            }
            ProcessDetails otherDetails = (ProcessDetails)other;
            if (!Intrinsics.areEqual(this.processName, otherDetails.processName)) {
                return false;
            }
            if (this.pid != otherDetails.pid) {
                return false;
            }
            if (this.importance != otherDetails.importance) {
                return false;
            }
            if (this.defaultProcess != otherDetails.defaultProcess) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // processName cannot be null after the constructor check, so no null case is needed here.
        int hashCode = processName.hashCode();
        int pidHashed = Integer.hashCode(this.pid);
        int importanceHashed = Integer.hashCode(this.importance);
        int defaultProcessHashed = this.defaultProcess ? 1 : 0;
        // Folds the fields with multiplier 31: for name hash 0, pid 1, importance 2 and flag true,
        // ((0*31+1)*31+2)*31+1 gives 1024.
        return ((((hashCode * 31 + pidHashed) * 31 + importanceHashed) * 31) + defaultProcessHashed);
    }

    @Override
    public String toString() {
        // Produces text such as ProcessDetails(processName=main, pid=42, importance=100,
        // isDefaultProcess=true).
        StringBuilder sb = new StringBuilder();
        sb.append("ProcessDetails(");
        sb.append("processName=");
        sb.append(this.processName);
        sb.append(", ");
        sb.append("pid=");
        sb.append(this.pid);
        sb.append(", ");
        sb.append("importance=");
        sb.append(this.importance);
        sb.append(", ");
        sb.append("isDefaultProcess=");
        sb.append(this.defaultProcess);
        sb.append(')');
        return sb.toString();
    }
}
