/*
 * Checked exception whose only constructor wraps an underlying cause for maintenance failures.
 */
package com.nortazo.orange.exception;

public class IMaintenanceException extends Exception {
    public IMaintenanceException(Throwable cause) {
        super(cause);
    }
}
