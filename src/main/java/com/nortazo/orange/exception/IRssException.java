/*
 * Checked exception whose only constructor wraps an underlying cause for RSS failures.
 */
package com.nortazo.orange.exception;

public class IRssException extends Exception {
    public IRssException(Throwable cause) {
        super(cause);
    }
}
