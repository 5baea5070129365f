package com.draritia.pppbase;

/**
 * Receives progress updates of a long-running task.
 *
 */
public interface ProgressListener {
    /**
     * Called with the bytes of one read of url's body of contentLength bytes; done marks the end.
     */
    void onProgress(
            String url,
            long bytesRead,
            long contentLength,
            boolean done
    );
}
