/*
 * Receives the exceptions a chain cannot deliver: ones hidden by a later exception, and ones no
 * link handled.
 */
package com.obtazo.future;

public interface ExceptionHandler
{
    /**
     * oldEx was replaced by newEx further down a chain.
     */
    void handleMasked(Exception oldEx, Exception newEx);

    /**
     * ex reached a link that had no handler.
     */
    void handleUncaught(Exception ex);
}
