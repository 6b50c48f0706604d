/*
 * Checked exception whose only constructor wraps an underlying cause for search failures.
 */
package com.nortazo.orange.exception;

public class ISearchException extends Exception {
    public ISearchException(Throwable cause) {
        super(cause);
    }
}
