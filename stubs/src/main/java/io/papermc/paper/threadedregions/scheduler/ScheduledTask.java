// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package io.papermc.paper.threadedregions.scheduler;

/** A task on one of Paper's schedulers. */
public interface ScheduledTask {

    /** Stops the task; a run already started finishes. */
    void cancel();
}
