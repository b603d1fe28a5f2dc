package com.drarano.framework.nusp;

/**
 * Called from the command's own worker thread, not from the thread that issued the command.
 */
public interface ResponseListener {
    /**
     * Called when a command has completed.
     * 
     * @param command
     *            Command identifier
     * @param requestResult
     *            Response status code, or -1 on an I/O failure
     * @param response
     *            Response object
     */
    public void onResult(int command, int requestResult, NusResponse response);
}
