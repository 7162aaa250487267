/*
 * Schedules jobs from a spec and later cancels or completes them.
 */
package unnamed;

public interface JobCoordinator {
    ScheduledJob schedule(ScheduledJob.JobSpec jobSpec);

    void cancel(ScheduledJob job);

    void complete(ScheduledJob job);
}
