/*
 * Checked exception whose only constructor wraps an underlying cause for planning failures.
 */
package com.nortazo.orange.exception;

public class IPlanningException extends Exception {
    public IPlanningException(Throwable cause) {
        super(cause);
    }
}
