package com.draritia.pppbase;

/**
 * Receives progress updates of a long-running task.
 *
 */
public interface ProgressListener {
    /**
     * Called with cur of max for the subtask; isPercentage flags the values' kind.
     */
    void onProgress(
            String subtaskDescription,
            long cur,
            long max,
            boolean isPercentage
    );
}
